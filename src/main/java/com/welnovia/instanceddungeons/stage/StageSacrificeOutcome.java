/*
 * Sacrifice outcome options; StageMission falls back to SPECTATOR for unknown values.
 */
package com.welnovia.instanceddungeons.stage;

public enum StageSacrificeOutcome {
    SPECTATOR,
    KICK
}
