/*
 * How a sacrifice mission's choice is made; LEADER_SELECTS is the fallback.
 */
package com.welnovia.instanceddungeons.stage;

public enum StageSacrificeMode {
    LEADER_SELECTS,
    PARTY_VOTE,
    FIRST_PLAYER_DECISION
}
