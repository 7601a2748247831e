/*
 * Party lifecycle states; a new party starts OPEN, and setState rejects an unchanged state.
 */
package com.welnovia.instanceddungeons.party;

public enum PartyState {
    OPEN, PREPARING_START, IN_DUNGEON, COMPLETED, ABANDONED
}
