/*
 * Declares three death-handling choices: infinite respawn, elimination as spectator, or
 * elimination to exit.
 */
package com.welnovia.instanceddungeons.config;

public enum DeathRule {
    INFINITE_RESPAWN,
    ELIMINATE_AS_SPECTATOR,
    ELIMINATE_TO_EXIT
}
