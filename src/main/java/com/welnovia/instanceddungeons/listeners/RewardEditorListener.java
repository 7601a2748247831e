/*
 * Lets a player edit a dungeon's boss or trigger rewards through a 27-slot chest inventory.
 * Opening the editor fills the inventory from the configured rewards and writes three string
 * markers into the player's persistent data: an editor flag, the dungeon name and the mode key.
 * Closing any inventory checks for the flag and clears all three markers. It then turns each
 * non-empty slot into a loot entry with the stack's amount and the fixed value 100, and writes the
 * list to the dungeon's boss.yml or trigger.yml. The same list replaces the rewards in the loaded
 * dungeon config, and the player gets a count message.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonConfig;
import com.welnovia.instanceddungeons.config.TriggerConfig;
import com.welnovia.instanceddungeons.loot.LootEntry.LootSource;
import com.welnovia.instanceddungeons.registry.CustomItemResolver;
import com.welnovia.instanceddungeons.registry.SpecialItems;
import com.welnovia.instanceddungeons.reward.LootEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class RewardEditorListener implements Listener {

    private final InstancedDungeonsPlugin plugin;
    /**
     * These key names must match the ones openRewardEditor builds on its own, because that method
     * is static and cannot reach these fields.
     */
    private final NamespacedKey markerKey;
    private final NamespacedKey dungeonKey;
    private final NamespacedKey targetKey;

    public RewardEditorListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.markerKey = new NamespacedKey(plugin, "boss_reward_editor");
        this.dungeonKey = new NamespacedKey(plugin, "boss_reward_dungeon");
        this.targetKey = new NamespacedKey(plugin, "reward_editor_target");
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        PersistentDataContainer data = player.getPersistentDataContainer();
        // Only the presence of the marker is checked, not its value; it is what tells the editor
        // inventory apart from any other inventory the player closes.
        if (!data.has(markerKey, PersistentDataType.STRING)) {
            return;
        }

        String dungeonName = data.get(dungeonKey, PersistentDataType.STRING);
        // A missing or unknown mode key falls back to BOSS through fromKey.
        RewardMode target = RewardMode.fromKey(data.get(targetKey, PersistentDataType.STRING));
        // The markers are cleared before any other check, so a blank dungeon name or a failed save
        // cannot leave the player flagged and turn their next unrelated inventory close into a
        // reward save.
        data.remove(markerKey);
        data.remove(dungeonKey);
        data.remove(targetKey);

        if (dungeonName == null || dungeonName.isBlank()) {
            return;
        }

        List<LootEntry> rewards = new ArrayList<>();
        for (ItemStack item : event.getInventory().getContents()) {
            // Items that SpecialItems reports as multi-enchanted books are still saved; the player
            // only gets a notice for each such item.
            if (SpecialItems.isMultiEnchantedBook(item)) {
                player.sendMessage(ChatColor.GOLD
                    + "Enchanted equipment/item support is available in InstancedDungeons Pro. "
                    + ChatColor.YELLOW
                    + "This reward was saved as the base vanilla item.");
                plugin.sendProUpgradeMessage(player, "More info:");
            }
            LootEntry reward = toRewardEntry(item);
            if (reward != null) {
                rewards.add(reward);
            }
        }
        // If the editor is closed with every slot empty, an empty list is saved, which disables
        // the rewards both in the file and in memory.
        saveRewards(player, dungeonName, target, rewards);
    }

    public static void openBossRewardEditor(InstancedDungeonsPlugin plugin, Player player, DungeonConfig config) {
        openRewardEditor(plugin, player, config, RewardMode.BOSS);
    }

    public static void openTriggerRewardEditor(InstancedDungeonsPlugin plugin, Player player, DungeonConfig config) {
        openRewardEditor(plugin, player, config, RewardMode.TRIGGER);
    }

    private static void openRewardEditor(InstancedDungeonsPlugin plugin, Player player, DungeonConfig config, RewardMode mode) {
        // With 27 slots, rewards past the 27th are not shown, and the close handler rebuilds the
        // list from the visible slots only.
        Inventory inventory = Bukkit.createInventory(null, 27, mode.title);
        List<LootEntry> rewards = getRewardEntries(config, mode);
        // The index moves on only when an item is placed, so rewards that cannot be turned into
        // items leave no empty slot.
        int index = 0;
        for (LootEntry reward : rewards) {
            if (index >= inventory.getSize()) {
                break;
            }
            ItemStack item = toItemStack(plugin, reward);
            if (item == null) {
                continue;
            }
            inventory.setItem(index++, item);
        }

        PersistentDataContainer data = player.getPersistentDataContainer();
        // The keys are rebuilt here with the same names as in the constructor; if the names
        // differ, the close handler never sees the marker.
        data.set(new NamespacedKey(plugin, "boss_reward_editor"), PersistentDataType.STRING, "true");
        data.set(new NamespacedKey(plugin, "boss_reward_dungeon"), PersistentDataType.STRING, config.getName());
        data.set(new NamespacedKey(plugin, "reward_editor_target"), PersistentDataType.STRING, mode.key);
        player.openInventory(inventory);
    }

    private static List<LootEntry> getRewardEntries(DungeonConfig config, RewardMode mode) {
        if (mode == RewardMode.TRIGGER) {
            TriggerConfig trigger = config.getTriggerObjective();
            // A dungeon without a trigger objective opens an empty editor.
            return trigger != null ? trigger.getRewards() : List.of();
        }
        return config.getBossRewards();
    }

    /**
     * Each custom-item source is tried in turn, and the first non-blank id wins. Otherwise the
     * item is stored as VANILLA under its SpecialItems key if it has one, else its material name;
     * for example, 5 diamonds become VANILLA, "DIAMOND", amount 5, 100.
     */
    private LootEntry toRewardEntry(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        for (LootSource source : List.of(
            LootSource.ITEMSADDER,
            LootSource.ORAXEN,
            LootSource.NEXO,
            LootSource.MYTHIC_ITEM
        )) {
            String id = CustomItemResolver.getItemId(plugin, item, source);
            if (id == null || id.isBlank()) {
                continue;
            }
            return new LootEntry(source, id, item.getAmount(), 100D);
        }

        String itemId = SpecialItems.lookupKey(item).orElse(item.getType().name());
        return new LootEntry(LootSource.VANILLA, itemId, item.getAmount(), 100D);
    }

    private void saveRewards(Player player, String dungeonName, RewardMode mode, List<LootEntry> rewards) {
        try {
            // The file is dungeons/<name>/boss.yml or trigger.yml under the plugin data folder.
            // The file is loaded first, so its other keys are kept and only the rewards section is
            // overwritten.
            File yamlFile = new File(plugin.getDataFolder(), "dungeons/" + dungeonName + "/" + mode.fileName);
            YamlConfiguration config = YamlConfiguration.loadConfiguration(yamlFile);
            List<Map<String, Object>> serialized = rewards.stream()
                .map(LootEntry::toMap)
                .toList();

            // rewards.enabled is true exactly when at least one item was saved.
            config.set("rewards.enabled", !serialized.isEmpty());
            config.set("rewards.items", serialized);
            config.save(yamlFile);

            // The loaded DungeonConfig is updated only after the file write succeeds, so the
            // change takes effect without a reload; if the dungeon is not loaded, only the file
            // changes.
            DungeonConfig loaded = plugin.getDungeonManager().getDungeon(dungeonName);
            if (loaded != null && mode == RewardMode.BOSS) {
                // Boss mode ties setBossRewardsEnabled to whether any rewards exist.
                loaded.setBossRewardsEnabled(!rewards.isEmpty());
                loaded.setBossRewards(rewards);
            } else if (loaded != null && mode == RewardMode.TRIGGER) {
                TriggerConfig trigger = loaded.getTriggerObjective();
                if (trigger == null) {
                    // A dungeon without a trigger objective gets a new TriggerConfig so the
                    // trigger rewards can be held in memory.
                    trigger = new TriggerConfig();
                    loaded.setTriggerObjective(trigger);
                }
                trigger.setRewardsEnabled(!rewards.isEmpty());
                trigger.setRewards(rewards);
            }

            plugin.getMessageManager().send(player, mode.messageKey,
                Map.of("%count%", String.valueOf(rewards.size())));
            plugin.publishEditorUpdate(dungeonName, player, mode.publishKey);
        } catch (Exception e) {
            // Any exception in the save, update or notify steps ends up here; the player sees
            // mode.label in the message, and the logger records the dungeon name.
            player.sendMessage(ChatColor.RED + "Failed to save " + mode.label + " rewards.");
            plugin.getLogger().warning("Failed to save " + mode.label + " rewards for "
                + dungeonName + ": " + e.getMessage());
        }
    }

    private static ItemStack toItemStack(InstancedDungeonsPlugin plugin, LootEntry reward) {
        // A VANILLA entry is tried first as a SpecialItems key, with the amount set on that single
        // item. Otherwise createItems builds it, and only the first stack it returns is shown.
        if (reward.getType() == LootSource.VANILLA) {
            ItemStack item = SpecialItems.createItem(reward.getItem());
            if (item != null) {
                item.setAmount(reward.getAmount());
                return item;
            }
            List<ItemStack> vanilla = SpecialItems.createItems(reward.getItem(), reward.getAmount());
            return vanilla.isEmpty() ? null : vanilla.get(0);
        }

        // Other sources go through CustomItemResolver; if it returns null, the caller skips the
        // reward without using a slot.
        return CustomItemResolver.createItem(plugin, reward.getType(), reward.getItem(), reward.getAmount());
    }

    /**
     * Each mode holds its persisted key, target file, inventory title, label for failure messages,
     * message key for the success message, and the key passed to publishEditorUpdate.
     */
    private enum RewardMode {
        BOSS("boss", "boss.yml", "Boss Rewards", "boss", "boss-rewards-saved", "boss rewards"),
        TRIGGER("trigger", "trigger.yml", "Trigger Rewards", "trigger", "trigger-rewards-saved", "trigger rewards");

        private final String key;
        private final String fileName;
        private final String title;
        private final String label;
        private final String messageKey;
        private final String publishKey;

        RewardMode(String key, String fileName, String title, String label, String messageKey, String publishKey) {
            this.key = key;
            this.fileName = fileName;
            this.title = title;
            this.label = label;
            this.messageKey = messageKey;
            this.publishKey = publishKey;
        }

        /**
         * The key is matched without regard to case, and null or unmatched values return BOSS.
         */
        private static RewardMode fromKey(String value) {
            if (value != null) {
                for (RewardMode mode : values()) {
                    if (mode.key.equalsIgnoreCase(value)) {
                        return mode;
                    }
                }
            }
            return BOSS;
        }
    }
}
