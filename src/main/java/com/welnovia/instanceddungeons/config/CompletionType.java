/*
 * Declares two completion kinds, BOSS and TRIGGER, with no behavior attached.
 */
package com.welnovia.instanceddungeons.config;

public enum CompletionType {
    BOSS,
    TRIGGER
}
