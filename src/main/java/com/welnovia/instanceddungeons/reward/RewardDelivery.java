package com.welnovia.instanceddungeons.reward;

/**
 * Are rewards dropped as items on the ground or added straight to receivers' inventories.
 */
public enum RewardDelivery {

    /** Dropped as items at a location in the instance world. */
    GROUND,

    /** Added to each receiver's inventory; overflow is dropped at the receiver. */
    INVENTORY
}
