/*
 * Declares two layout choices, SINGLE and TOWER, with no fields or behavior.
 */
package com.welnovia.instanceddungeons.config;

public enum DungeonLayout {
    SINGLE,
    TOWER
}
