/*
 * Sacrifice mode choices; Requirement falls back to LEADER_SELECTS for null or unknown values.
 */
package com.welnovia.instanceddungeons.cache;

public enum SacrificeMode {
    LEADER_SELECTS,
    PARTY_VOTE,
    FIRST_PLAYER_DECISION
}
