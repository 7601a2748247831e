package com.welnovia.instanceddungeons.reward;

/**
 * Who is eligible to receive a reward.
 */
public enum RewardRecipients {

    /** Drops as items on the ground for the whole party. */
    PARTY_SHARED,

    /** The dungeon leader. */
    LEADER,

    /** The player who killed the creature. */
    KILLER,

    /** The player who activated the object. */
    ACTIVATOR,

    /** Every living player in the instance world at reward time. */
    EVERY_ALIVE
}
