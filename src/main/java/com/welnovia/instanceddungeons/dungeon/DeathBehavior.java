package com.welnovia.instanceddungeons.dungeon;

/**
 * Defines what happens when a player dies in a dungeon
 */
public enum DeathBehavior {
    /**
     * Player respawns after death
     */
    INFINITE_RESPAWN,
    
    /**
     * Player becomes a spectator after death
     */
    ELIMINATE_AS_SPECTATOR,
    
    /**
     * Player is removed from the dungeon after death
     */
    ELIMINATE_TO_EXIT
}
