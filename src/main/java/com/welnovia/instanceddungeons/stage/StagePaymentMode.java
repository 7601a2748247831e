/*
 * Who may pay a payment mission; ANY_PLAYER is the fallback.
 */
package com.welnovia.instanceddungeons.stage;

public enum StagePaymentMode {
    LEADER_ONLY,
    ANY_PLAYER
}
