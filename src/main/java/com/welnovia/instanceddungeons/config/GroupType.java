/*
 * Declares two grouping kinds, PLAYER and TEAM, with no fields or behavior.
 */
package com.welnovia.instanceddungeons.config;

public enum GroupType {
    PLAYER,
    TEAM
}
