/*
 * Handles block placement for the dungeon editor and inside running instances. A placed item is
 * checked in a fixed order. A trigger item tagged with a dungeon id moves that dungeon's
 * completion trigger to the block and writes it to the dungeon's trigger.yml. A loot chest item
 * copies its loot chest id onto the placed chest. Next, the stage manager may claim mission or
 * gate blocks. Otherwise, for a player in an instance, placement is refused on stage blocks, and
 * everywhere else unless the player is an admin editor or the dungeon allows placing.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonConfig;
import com.welnovia.instanceddungeons.config.DungeonInstance;
import com.welnovia.instanceddungeons.config.TriggerConfig;

import java.io.File;
import java.util.ArrayList;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles trigger-related block events:
 * - Placing loot chest items to mark chests as loot chests
 * - Placing trigger items to mark completion trigger location
 * - Preventing block placement inside dungeon instances
 */
public class LootTriggerListener implements Listener {

    private final InstancedDungeonsPlugin plugin;
    /**
     * These keys hold the loot chest id, the target dungeon id and the trigger material name in
     * the persistent data of items and chests, all namespaced to the plugin.
     */
    private final NamespacedKey LOOT_CHEST_KEY;
    private final NamespacedKey TRIGGER_ITEM_KEY;
    private final NamespacedKey TRIGGER_MATERIAL_KEY;

    public LootTriggerListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.LOOT_CHEST_KEY = new NamespacedKey(plugin, "loot_chest_id");
        this.TRIGGER_ITEM_KEY = new NamespacedKey(plugin, "trigger_item");
        this.TRIGGER_MATERIAL_KEY = new NamespacedKey(plugin, "trigger_material");
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItemInHand();
        Block block = event.getBlock();

        // Check if placing a trigger material block (from trigger-item tag)
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.getPersistentDataContainer().has(TRIGGER_ITEM_KEY, PersistentDataType.STRING)) {
                placeTrigger(event, block, meta);
                return;
            }
        }

        // Check if placing a loot chest item
        if (block.getType() == Material.CHEST && item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.getPersistentDataContainer().has(LOOT_CHEST_KEY, PersistentDataType.STRING)) {
                String lootChestId = meta.getPersistentDataContainer().get(LOOT_CHEST_KEY, PersistentDataType.STRING);
                // Mark the placed chest as a loot chest
                if (block.getState() instanceof Chest chest) {
                    // The id moves from the item's data to the chest's tile data. A BlockState is
                    // a snapshot, so update() is needed to write the change to the world.
                    chest.getPersistentDataContainer().set(LOOT_CHEST_KEY, PersistentDataType.STRING, lootChestId);
                    chest.update();
                    plugin.debug("Loot chest placed: " + lootChestId + " at " + block.getLocation());

                    // Track change
                    String dungeonId = plugin.getDungeonManager().getEditingDungeon(player.getUniqueId().toString());
                    plugin.publishEditorUpdate(dungeonId, player, "placed loot chest " + lootChestId);
                }
                // The method returns even when the state is not a chest, so a tagged loot chest
                // item never falls through to the instance rules.
                return;
            }
        }

        // Stage mission blocks and gate blocks placed by an editor
        if (plugin.getStageManager().handleEditorMissionBlockPlace(player, block, item)
                || plugin.getStageManager().handleEditorGateBlockPlace(player, block)) {
            return;
        }

        // Check if placing blocks is allowed
        DungeonInstance instance = plugin.getInstanceManager().getPlayerInstance(player.getUniqueId());
        if (instance != null) {
            // Stage blocks are checked before the admin exemption, so even an admin in editor mode
            // cannot place on them.
            if (plugin.getStageManager().isStageBlock(instance, block)) {
                event.setCancelled(true);
                // Spectators are blocked silently; only others get the message.
                if (!instance.getSpectators().contains(player.getUniqueId())) {
                    plugin.getMessageManager().send(player, "cannot-place-blocks");
                }
                return;
            }

            // Admins in editor mode may always place blocks.
            if (player.hasPermission("instanceddungeons.admin")
                    && plugin.getDungeonManager().isEditing(player.getUniqueId().toString())) {
                return;
            }

            // Check if block placement is allowed
            if (instance.getConfig().isAllowBlockPlace()) {
                return;
            }

            event.setCancelled(true);
            if (!instance.getSpectators().contains(player.getUniqueId())) {
                plugin.getMessageManager().send(player, "cannot-place-blocks");
            }
        }
    }

    /**
     * Moves the dungeon's single completion trigger to the placed block. The placement is
     * cancelled when the item names no known dungeon or carries no material.
     */
    private void placeTrigger(BlockPlaceEvent event, Block block, ItemMeta meta) {
        Player player = event.getPlayer();
        String dungeonId = meta.getPersistentDataContainer().get(TRIGGER_ITEM_KEY, PersistentDataType.STRING);
        String materialName = meta.getPersistentDataContainer().get(TRIGGER_MATERIAL_KEY, PersistentDataType.STRING);

        DungeonConfig dungeon = plugin.getDungeonManager().getDungeon(dungeonId);
        if (dungeon == null || materialName == null) {
            event.setCancelled(true);
            return;
        }

        TriggerConfig existingTrigger = dungeon.getTriggerObjective();
        if (existingTrigger != null && existingTrigger.getLocation() != null && existingTrigger.getLocation().getWorld() != null) {
            Block oldBlock = existingTrigger.getLocation().getBlock();
            // The old trigger block is cleared only when it stands elsewhere; placing at the same
            // spot keeps the new block.
            if (!oldBlock.getLocation().equals(block.getLocation())) {
                oldBlock.setType(Material.AIR);
                plugin.getMessageManager().send(player, "trigger-replaced");
            }
        }

        // Save trigger location and material to dungeon trigger.yml
        try {
            File triggerFile = new File(plugin.getDataFolder(), "dungeons/" + dungeonId + "/trigger.yml");
            // loadConfiguration returns an empty configuration for a missing file, so the first
            // trigger placed creates trigger.yml.
            YamlConfiguration triggerConfig = YamlConfiguration.loadConfiguration(triggerFile);

                triggerConfig.set("material", materialName);
            triggerConfig.set("location.world", block.getWorld().getName());
            triggerConfig.set("location.x", block.getX());
            triggerConfig.set("location.y", block.getY());
            triggerConfig.set("location.z", block.getZ());
            // Default yaw/pitch
            triggerConfig.set("location.yaw", 0);
            triggerConfig.set("location.pitch", 0);
            // Reward settings are written only when absent, so rewards configured earlier survive
            // moving the trigger.
            if (!triggerConfig.contains("rewards.enabled")) {
                triggerConfig.set("rewards.enabled", false);
                triggerConfig.set("rewards.items", new ArrayList<>());
            }

            triggerConfig.save(triggerFile);

            // An existing TriggerConfig is updated in place, keeping its other settings.
            // matchMaterial yields null for a name it does not recognise.
            TriggerConfig trigger = existingTrigger != null ? existingTrigger : new TriggerConfig();
            trigger.setMaterial(Material.matchMaterial(materialName));
            trigger.setLocation(block.getLocation());
            trigger.setRewardsEnabled(triggerConfig.getBoolean("rewards.enabled", false));
            dungeon.setTriggerObjective(trigger);

            plugin.getMessageManager().send(player, "trigger-placed");
            plugin.publishEditorUpdate(dungeonId, player, "completion trigger");
        } catch (Exception e) {
            // Any failure, such as the file not saving, cancels the placement so the block does
            // not stand without a saved location.
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Failed to save trigger location.");
            plugin.getLogger().warning("Failed to save trigger for dungeon " + dungeonId + ": " + e.getMessage());
        }
    }
}
