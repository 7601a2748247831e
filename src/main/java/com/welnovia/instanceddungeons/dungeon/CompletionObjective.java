package com.welnovia.instanceddungeons.dungeon;

/**
 * Dungeon completion objective strategy.
 * BOSS completes on boss death, TRIGGER completes on trigger conditions.
 */
public enum CompletionObjective {
    /**
     * Default for new dungeons and whenever null is set.
     */
    BOSS,
    TRIGGER
}
