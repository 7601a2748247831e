/*
 * Kinds of requirement; Requirement.saveTo writes a different set of keys for each constant.
 */
package com.welnovia.instanceddungeons.cache;

public enum RequirementType {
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
