/*
 * Declares three item drop modes, VANILLA, ONLY_DMG and DISABLED, without behavior.
 */
package com.welnovia.instanceddungeons.config;

public enum ItemDropMode {
    VANILLA,
    ONLY_DMG,
    DISABLED
}
