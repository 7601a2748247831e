package com.welnovia.instanceddungeons.dungeon;

/**
 * Command filter mode for dungeons.
 * BLACKLIST blocks configured commands.
 * WHITELIST allows configured commands and blocks all others.
 */
public enum CommandFilterMode {
    /**
     * Default for new dungeons and whenever null is set.
     */
    BLACKLIST,
    WHITELIST
}
