/*
 * Lifecycle states of a DungeonInstance, which starts in WAITING.
 */
package com.welnovia.instanceddungeons.config;

public enum InstanceState {
    
    WAITING,
    RUNNING,
    BOSS_FIGHT,
    FINISHED,
    FAILED,
    CLEANUP
}
