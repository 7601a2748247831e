/*
 * Declares three room positions in order, FIRST, MIDDLE and LAST, with no behavior.
 */
package com.welnovia.instanceddungeons.config;

public enum RoomPosition {
    FIRST,
    MIDDLE,
    LAST
}
