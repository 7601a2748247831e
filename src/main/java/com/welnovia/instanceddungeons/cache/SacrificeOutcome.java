/*
 * Sacrifice outcome choices; Requirement falls back to SPECTATOR for null or unknown values.
 */
package com.welnovia.instanceddungeons.cache;

public enum SacrificeOutcome {
    SPECTATOR,
    KICK
}
