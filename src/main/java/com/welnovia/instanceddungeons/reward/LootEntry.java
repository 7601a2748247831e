/*
 * Holds one loot table row (source type, item key, stack amount and percent chance) with values
 * normalised on construction, read from a config section and written back under the same keys by
 * toMap.
 */
package com.welnovia.instanceddungeons.reward;

import com.welnovia.instanceddungeons.loot.LootEntry.LootSource;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public class LootEntry {
    private final LootSource type;
    private final String item;
    private final int amount;
    private final double chance;

    public LootEntry(LootSource type, String item, int amount, double chance) {
        this.type = type != null ? type : LootSource.VANILLA;
        this.item = item;
        // Zero or negative amounts become 1.
        this.amount = Math.max(1, amount);
        // The chance is a percentage clamped to 0–100, so 150 becomes 100 and -5 becomes 0.
        this.chance = Math.max(0, Math.min(100, chance));
    }

    public LootSource getType() { return type; }
    public String getItem() { return item; }
    public int getAmount() { return amount; }
    public double getChance() { return chance; }

    public static LootEntry fromSection(ConfigurationSection section) {
        if (section == null) return null;
        LootSource type = LootSource.VANILLA;
        try {
            // Matching is case-insensitive; an unknown type string is swallowed and the entry
            // stays VANILLA.
            type = LootSource.valueOf(section.getString("type", "VANILLA").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {}
        String item = section.getString("item");
        // Rows without an item return null, which LootDistributor skips when rolling.
        if (item == null || item.isBlank()) return null;
        return new LootEntry(type, item, section.getInt("amount", 1), section.getDouble("chance", 100.0));
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("item", item);
        map.put("amount", amount);
        map.put("chance", chance);
        return map;
    }
}
