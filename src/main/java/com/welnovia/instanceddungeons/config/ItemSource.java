/*
 * Immutable description of an item to produce: which provider it comes from, its name within that
 * provider, and an amount. Values are stored exactly as given, with no validation, and are exposed
 * only through getters.
 */
package com.welnovia.instanceddungeons.config;

public class ItemSource {

    public enum ItemProvider {
        VANILLA,
        ITEMSADDER,
        ORAXEN,
        NEXO,
        MYTHIC_ITEM;
    }

    private final ItemProvider provider;
    private final String name;
    private final int amount;

    public ItemSource(ItemProvider provider, String name, int amount) {
        this.provider = provider;
        this.name = name;
        this.amount = amount;
    }

    public ItemProvider getProvider() {
        return provider;
    }

    public String getName() {
        return name;
    }

    public int getAmount() {
        return amount;
    }
}
