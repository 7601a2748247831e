/*
 * Holds one configured reward, made of a loot source, an item id, an amount and a percent chance,
 * and converts it to and from Bukkit config data. fromConfig and toConfigMap use the same four
 * keys (type, item, amount, chance), so a written map can be read back into an equal reward.
 */
package com.welnovia.instanceddungeons.reward;

import com.welnovia.instanceddungeons.loot.LootEntry.LootSource;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public class RewardItem {

    private final LootSource type;
    private final String itemId;
    private final int amount;
    private final double chance;

    /**
     * Normalizes its input: a null type becomes VANILLA, an amount below 1 becomes 1, and the
     * chance is clamped to 0–100, so 150 becomes 100 and -5 becomes 0.
     */
    public RewardItem(LootSource type, String itemId, int amount, double chance) {
        this.type = type != null ? type : LootSource.VANILLA;
        this.itemId = itemId;
        this.amount = Math.max(1, amount);
        this.chance = Math.max(0.0D, Math.min(100.0D, chance));
    }

    public LootSource getType() {
        return type;
    }

    public String getItemId() {
        return itemId;
    }

    public int getAmount() {
        return amount;
    }

    public double getChance() {
        return chance;
    }

    public static RewardItem fromConfig(ConfigurationSection config) {
        if (config == null) {
            return null;
        }

        LootSource type;
        try {
            // The type is matched case-insensitively, so "mmoitems" would resolve like "MMOITEMS";
            // any unrecognized name falls back to VANILLA instead of failing the whole entry.
            type = LootSource.valueOf(config.getString("type", "VANILLA").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            type = LootSource.VANILLA;
        }

        String itemId = config.getString("item");
        // A missing or blank item id yields null rather than a reward, so callers must tolerate
        // null entries in reward lists.
        if (itemId == null || itemId.isBlank()) {
            return null;
        }

        return new RewardItem(
                type,
                itemId,
                config.getInt("amount", 1),
                config.getDouble("chance", 100.0D)
        );
    }

    public Map<String, Object> toConfigMap() {
        // LinkedHashMap keeps the keys in the order type, item, amount, chance when the map is
        // saved.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("item", itemId);
        map.put("amount", amount);
        map.put("chance", chance);
        return map;
    }
}
