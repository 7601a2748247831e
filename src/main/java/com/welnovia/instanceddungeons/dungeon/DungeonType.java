package com.welnovia.instanceddungeons.dungeon;

/**
 * The kind of a dungeon.
 */
public enum DungeonType {
    /**
     * Enum.valueOf matches these names exactly, including case.
     */
    SINGLE,
    TOWER
}
