/*
 * Payment mode choices; Requirement falls back to ANY_PLAYER for null or unknown values.
 */
package com.welnovia.instanceddungeons.cache;

public enum PaymentMode {
    LEADER_ONLY,
    ANY_PLAYER
}
