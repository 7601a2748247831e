/*
 * Tells how a list applies; DungeonConfig commands default to BLACKLIST.
 */
package com.welnovia.instanceddungeons.config;

public enum ListMode {
    BLACKLIST,
    WHITELIST
}
