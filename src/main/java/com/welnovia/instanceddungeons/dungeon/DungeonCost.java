package com.welnovia.instanceddungeons.dungeon;

/**
 * Represents a cost configuration for joining a dungeon
 */
public class DungeonCost {
    private final CostType type;
    private final String itemId;
    private final int amount;
    
    /**
     * Nothing is checked, so a null type or item id and a zero or negative amount are stored as
     * given.
     */
    public DungeonCost(CostType type, String itemId, int amount) {
        this.type = type;
        this.itemId = itemId;
        this.amount = amount;
    }
    
    public CostType getType() {
        return type;
    }
    
    public String getItemId() {
        return itemId;
    }
    
    public int getAmount() {
        return amount;
    }
    
    /**
     * Types of costs supported
     */
    public enum CostType {
        VANILLA,        // Bukkit material (e.g., GOLD_INGOT)
        ITEMSADDER,     // ItemsAdder custom item
        ORAXEN,         // Oraxen custom item
        NEXO,           // Nexo custom item
        MYTHIC_ITEM     // Mythic item
    }
}
