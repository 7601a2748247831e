package com.welnovia.instanceddungeons.validation;

/**
 * How bad a validation issue is. Only errors stop a dungeon from opening.
 */
public enum IssueSeverity {
    ERROR,
    WARNING
}
