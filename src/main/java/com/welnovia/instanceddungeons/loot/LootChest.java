/*
 * Builds a loot chest from a configuration section. load reads the minimum and maximum items per
 * drop, then turns each map in the 'loot-table' list into a configuration and passes it to
 * LootEntry.fromConfig, adding each result to the chest's list. Warnings go to the plugin's
 * logger, or to a logger named after this class when no plugin instance is available.
 */
package com.welnovia.instanceddungeons.loot;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;

/**
 * Represents a loot chest configuration
 */
public class LootChest {
    
    /**
     * Stays null unless setLocation is called; load never sets it.
     */
    private Location location;
    /**
     * Created once in the constructor and returned as-is by getLootTable, so callers that change
     * the returned list change this chest's table.
     */
    private final List<LootEntry> lootTable;
    private int minItemsPerDrop;
    private int maxItemsPerDrop;
    
    public LootChest() {
        this.lootTable = new ArrayList<>();
        this.minItemsPerDrop = 0;
        this.maxItemsPerDrop = 0;
    }
    
    public Location getLocation() {
        return location;
    }
    
    public void setLocation(Location location) {
        this.location = location;
    }
    
    public List<LootEntry> getLootTable() {
        return lootTable;
    }
    
    public void addLoot(LootEntry item) {
        this.lootTable.add(item);
    }
    
    public int getMinItemsPerDrop() {
        return minItemsPerDrop;
    }
    
    public void setMinItemsPerDrop(int minItemsPerDrop) {
        this.minItemsPerDrop = minItemsPerDrop;
    }
    
    public int getMaxItemsPerDrop() {
        return maxItemsPerDrop;
    }
    
    public void setMaxItemsPerDrop(int maxItemsPerDrop) {
        this.maxItemsPerDrop = maxItemsPerDrop;
    }
    
    /**
     * Loads a loot chest configuration from a configuration section
     */
    @SuppressWarnings("unchecked")
    public static LootChest load(ConfigurationSection config) {
        LootChest chest = new LootChest();
        
        // Each bound defaults to 0 when its key is absent, and each is read independently of the
        // other.
        chest.setMinItemsPerDrop(config.getInt("min-items-per-drop", 0));
        chest.setMaxItemsPerDrop(config.getInt("max-items-per-drop", 0));
        
        // Load loot table
        if (config.contains("loot-table")) {
            List<?> lootList = config.getList("loot-table");
            // A null or empty list returns early with both bounds already set and an empty loot
            // table.
            if (lootList == null || lootList.isEmpty()) {
                getLogger().warning("Loot chest config has an invalid 'loot-table' section. " +
                    "Expected a YAML list; no loot items were loaded.");
                return chest;
            }

            for (Object obj : lootList) {
                // Entries that are not maps, such as plain strings, are skipped without a warning.
                if (obj instanceof Map) {
                    // Convert map to ConfigurationSection
                    MemoryConfiguration memConfig = 
                        new MemoryConfiguration();
                    // After the map is added as defaults, each key is also set explicitly, so its
                    // values are stored in the section itself rather than only as defaults.
                    memConfig.addDefaults((Map<String, Object>) obj);
                    // Copy values
                    for (String key : (Set<String>) ((Map<?, ?>) obj).keySet()) {
                        memConfig.set(key, ((Map<?, ?>) obj).get(key));
                    }
                    // An unknown "type" makes LootEntry.fromConfig throw. That is not caught here,
                    // so the exception leaves this method too.
                    LootEntry item = LootEntry.fromConfig(memConfig);
                    chest.addLoot(item);
                }
            }
        } else {
            // The chest is still returned, with its bounds set and an empty loot table.
            getLogger().warning("Loot chest config is missing the 'loot-table' section.");
        }
        
        return chest;
    }

    /**
     * Uses a logger named after this class when InstancedDungeonsPlugin.getInstance() returns
     * null, so logging still has a target when no plugin instance exists.
     */
    private static Logger getLogger() {
        InstancedDungeonsPlugin plugin = InstancedDungeonsPlugin.getInstance();
        return plugin != null ? plugin.getLogger() : Logger.getLogger(LootChest.class.getName());
    }
}
