/*
 * Kinds of stage mission; writeTo switches over all nine constants.
 */
package com.welnovia.instanceddungeons.stage;

public enum StageMissionType {
    KILL_MOBS,
    LEVER,
    BUTTON,
    PRESSURE_PLATE,
    REQUIRED_KEY,
    TIME,
    SACRIFICE,
    MONEY_PAYMENT,
    ITEM_PAYMENT
}
