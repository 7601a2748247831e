/*
 * Holds one loot item definition, and fromConfig builds it from a YAML section by reading the
 * type, item, amount, chance, stage, quantity, lore and enchantment keys. The type, item id,
 * amount range, chance and enchantment map are fixed once built. Stage id, quantity and lore can
 * be replaced through setters, which normalise their input. Enchantment names are resolved by
 * parseEnchantment in three steps: as a full namespaced key, then as a minecraft key, then through
 * a table of older constant names.
 */
package com.welnovia.instanceddungeons.loot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;

/**
 * Represents an item that can be looted from a chest
 */
public class LootEntry {
    
    /**
     * fromConfig upper-cases the "type" value and passes it to valueOf, so only these exact names
     * are accepted; anything else throws IllegalArgumentException out of fromConfig.
     */
    public enum LootSource {
        VANILLA,
        ITEMSADDER,
        ORAXEN,
        NEXO,
        MYTHIC_ITEM,
        MISSION
    }
    
    private final LootSource type;
    private final String itemId;
    private final int minAmount;
    private final int maxAmount;
    private final double chance;
    private final Map<Enchantment, Integer> enchantments;
    private String missionStageId;
    private int quantity;
    private List<String> lore;
    
    /**
     * Starts with an empty stage id, a quantity of 1, and empty lore and enchantment collections,
     * so none of the getters return null for these.
     */
    public LootEntry(LootSource type, String itemId, int minAmount, int maxAmount, double chance) {
        this.type = type;
        this.itemId = itemId;
        this.minAmount = minAmount;
        this.maxAmount = maxAmount;
        this.chance = chance;
        this.enchantments = new HashMap<>();
        this.missionStageId = "";
        this.quantity = 1;
        this.lore = new ArrayList<>();
    }
    
    public LootSource getSource() {
        return type;
    }
    
    public String getItemId() {
        return itemId;
    }
    
    public int getMinAmount() {
        return minAmount;
    }
    
    public int getMaxAmount() {
        return maxAmount;
    }
    
    public double getChance() {
        return chance;
    }
    
    /**
     * Returns the internal map itself, so callers that change it change this entry.
     */
    public Map<Enchantment, Integer> getEnchantments() {
        return enchantments;
    }
    
    public String getMissionStageId() {
        return missionStageId;
    }
    
    public void setMissionStageId(String missionStageId) {
        // A null stage id is stored as the empty string, and surrounding whitespace is trimmed, so
        // " s1 " becomes "s1".
        this.missionStageId = missionStageId != null ? missionStageId.trim() : "";
    }
    
    public int getQuantity() {
        return quantity;
    }
    
    public void setQuantity(int quantity) {
        // Clamps to at least 1, so 0 or -5 is stored as 1.
        this.quantity = Math.max(1, quantity);
    }
    
    public List<String> getLore() {
        return lore;
    }
    
    public void setLore(List<String> lore) {
        // A non-null list is stored as given rather than copied, and null becomes a new empty
        // list.
        this.lore = lore != null ? lore : new ArrayList<>();
    }
    
    public void addEnchantment(Enchantment enchantment, int level) {
        this.enchantments.put(enchantment, level);
    }
    
    /**
     * Loads a loot item from a configuration section
     */
    public static LootEntry fromConfig(ConfigurationSection config) {
        String typeStr = config.getString("type", "VANILLA");
        // Locale.ROOT keeps the upper-casing independent of the server locale, so "vanilla" always
        // maps to VANILLA.
        LootSource type = LootSource.valueOf(typeStr.toUpperCase(Locale.ROOT));
        
        // This is null when the "item" key is absent.
        String itemId = config.getString("item");
        // "amount" is read first, then "quantity", then 1. For example, a section with only
        // quantity: 3 gives min 3, max 3 and quantity 3.
        int amountFallback = config.getInt("amount", config.getInt("quantity", 1));
        int minAmount = config.getInt("min-amount", amountFallback);
        int maxAmount = config.getInt("max-amount", amountFallback);
        // Defaults to 100.0 when the section gives no chance.
        double chance = config.getDouble("chance", 100.0);
        
        LootEntry lootItem = new LootEntry(type, itemId, minAmount, maxAmount, chance);
        lootItem.setMissionStageId(config.getString("stage", ""));
        // An explicit "quantity" wins over "amount", and the result is clamped to at least 1 by
        // setQuantity.
        lootItem.setQuantity(config.getInt("quantity", amountFallback));
        lootItem.setLore(config.getStringList("lore"));
        
        if (config.isConfigurationSection("enchantments")) {
            ConfigurationSection enchants = config.getConfigurationSection("enchantments");
            // Only direct child keys are read. A level that is not a number reads as 0. Two names
            // that resolve to the same enchantment leave the level of whichever comes last.
            for (String enchantName : enchants.getKeys(false)) {
                // Each name is handled in its own try block, so a name that throws skips only that
                // one enchantment.
                try {
                    Enchantment enchantment = parseEnchantment(enchantName);
                    if (enchantment != null) {
                        int level = enchants.getInt(enchantName);
                        lootItem.addEnchantment(enchantment, level);
                    }
                } catch (Exception e) {
                    // Silently ignore invalid enchantment names - they're optional
                }
            }
        }
        
        return lootItem;
    }
    
    /**
     * Parses an enchantment name (supports both new and legacy formats)
     */
    private static Enchantment parseEnchantment(String enchantName) {
        if (enchantName == null || enchantName.isEmpty()) {
            return null;
        }
        
        // Try new format first (NamespacedKey format) - for custom enchants like ecoenchants:repulsion
        try {
            // Only names with a colon are tried as full keys. They are lower-cased first, so
            // "MINECRAFT:SHARPNESS" resolves too.
            if (enchantName.contains(":")) {
                // Parse as NamespacedKey (e.g., "ecoenchants:repulsion" or "minecraft:sharpness")
                NamespacedKey key = NamespacedKey.fromString(enchantName.toLowerCase());
                if (key != null) {
                    Enchantment ench = Enchantment.getByKey(key);
                    if (ench != null) {
                        return ench;
                    }
                }
            }
        } catch (Exception e) {
            // Not a valid NamespacedKey, try other methods
        }
        
        // Try as vanilla enchantment (minecraft: namespace)
        try {
            // A colon-less name such as "sharpness" resolves here as minecraft:sharpness. A name
            // with characters not allowed in a key throws, and the exception is caught.
            NamespacedKey key = NamespacedKey.minecraft(enchantName.toLowerCase());
            Enchantment ench = Enchantment.getByKey(key);
            if (ench != null) {
                return ench;
            }
        } catch (Exception e) {
            // Try next method
        }
        
        // Try legacy format mapping (for backwards compatibility with old vanilla enchant names)
        Map<String, String> legacyMapping = new HashMap<>();
        legacyMapping.put("DAMAGE_ALL", "sharpness");
        legacyMapping.put("SHARPNESS", "sharpness");
        legacyMapping.put("PROTECTION_ENVIRONMENTAL", "protection");
        legacyMapping.put("PROTECTION", "protection");
        legacyMapping.put("FIRE_ASPECT", "fire_aspect");
        legacyMapping.put("KNOCKBACK", "knockback");
        legacyMapping.put("LOOTING", "looting");
        legacyMapping.put("SWEEPING_EDGE", "sweeping");
        legacyMapping.put("UNBREAKING", "unbreaking");
        legacyMapping.put("MENDING", "mending");
        legacyMapping.put("BLAST_PROTECTION", "blast_protection");
        legacyMapping.put("FIRE_PROTECTION", "fire_protection");
        legacyMapping.put("PROJECTILE_PROTECTION", "projectile_protection");
        legacyMapping.put("THORNS", "thorns");
        legacyMapping.put("FEATHER_FALLING", "feather_falling");
        legacyMapping.put("POWER", "power");
        legacyMapping.put("PUNCH", "punch");
        legacyMapping.put("FLAME", "flame");
        legacyMapping.put("INFINITY", "infinity");
        legacyMapping.put("EFFICIENCY", "efficiency");
        legacyMapping.put("FORTUNE", "fortune");
        legacyMapping.put("SILK_TOUCH", "silk_touch");
        legacyMapping.put("SMITE", "smite");
        legacyMapping.put("BANE_OF_ARTHROPODS", "bane_of_arthropods");
        legacyMapping.put("RESPIRATION", "respiration");
        legacyMapping.put("AQUA_AFFINITY", "aqua_affinity");
        legacyMapping.put("DURABILITY", "unbreaking");
        legacyMapping.put("LOOT_BONUS_MOBS", "looting");
        legacyMapping.put("LOOT_BONUS_BLOCKS", "fortune");
        legacyMapping.put("DIG_SPEED", "efficiency");
        legacyMapping.put("PROTECTION_FIRE", "fire_protection");
        legacyMapping.put("PROTECTION_FALL", "feather_falling");
        legacyMapping.put("PROTECTION_EXPLOSIONS", "blast_protection");
        legacyMapping.put("PROTECTION_PROJECTILE", "projectile_protection");
        legacyMapping.put("ARROW_DAMAGE", "power");
        legacyMapping.put("ARROW_KNOCKBACK", "punch");
        legacyMapping.put("ARROW_FIRE", "flame");
        legacyMapping.put("ARROW_INFINITE", "infinity");
        legacyMapping.put("DAMAGE_UNDEAD", "smite");
        legacyMapping.put("DAMAGE_ARTHROPODS", "bane_of_arthropods");
        legacyMapping.put("OXYGEN", "respiration");
        legacyMapping.put("WATER_WORKER", "aqua_affinity");
        
        // For example, "damage_all" fails the step above because minecraft:damage_all is not
        // registered. Here it becomes "DAMAGE_ALL", which maps to minecraft:sharpness.
        String upperName = enchantName.toUpperCase();
        if (legacyMapping.containsKey(upperName)) {
            try {
                NamespacedKey key = NamespacedKey.minecraft(legacyMapping.get(upperName));
                // Returns whatever the registry gives for the mapped key, which may be null.
                return Enchantment.getByKey(key);
            } catch (Exception e) {
                return null;
            }
        }
        
        return null;
    }
}
