/*
 * Turns marked chests into one-time loot drops for players in a dungeon instance. A click on a
 * chest whose persistent data holds a loot chest id cancels the interaction and plays effects. It
 * then builds items from that id's template in the instance config, drops them above the chest and
 * removes the block. Key mission entries drop outside the roll and do not count toward the limits.
 * Other entries are rolled by percent chance, capped by the maximum, then topped up to the minimum
 * by random picks. createLootItems turns each entry into stacks according to its source.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonInstance;
import com.welnovia.instanceddungeons.loot.LootChest;
import com.welnovia.instanceddungeons.loot.LootEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles loot chest opening and loot distribution.
 */
public class LootChestListener implements Listener {
    private final InstancedDungeonsPlugin plugin;
    /**
     * A chest counts only if it carries a STRING under the plugin-namespaced key "loot_chest_id".
     */
    private final NamespacedKey lootChestKey;
    private final Random random;

    public LootChestListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.lootChestKey = new NamespacedKey(plugin, "loot_chest_id");
        this.random = new Random();
    }

    /**
     * The click action is not checked, so any interaction with a marked chest opens it.
     */
    @EventHandler
    public void onChestInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.CHEST) {
            return;
        }

        Player player = event.getPlayer();
        DungeonInstance instance = plugin.getInstanceManager().getPlayerInstance(player.getUniqueId());
        if (instance == null) {
            return;
        }

        try {
            if (!(block.getState() instanceof Chest chest)) {
                return;
            }

            if (!chest.getPersistentDataContainer().has(lootChestKey, PersistentDataType.STRING)) {
                return;
            }

            String chestId = chest.getPersistentDataContainer().get(lootChestKey, PersistentDataType.STRING);
            LootChest lootTemplate = instance.getConfig().getLootChest(chestId);
            // An unknown id only logs a warning. The event is not yet cancelled, so the chest
            // behaves as a normal chest.
            if (lootTemplate == null) {
                plugin.getLogger().warning("Loot chest not found: " + chestId);
                return;
            }

            // Cancelling stops the chest inventory from opening, because the loot is dropped
            // instead.
            event.setCancelled(true);

            Location chestLocation = block.getLocation();
            Location effectLocation = chestLocation.clone().add(0.5, 0.5, 0.5);
            block.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, effectLocation, 30, 0.4, 0.4, 0.4, 0.1);
            block.getWorld().spawnParticle(Particle.END_ROD, effectLocation, 15, 0.3, 0.3, 0.3, 0.05);
            block.getWorld().spawnParticle(Particle.GLOW, effectLocation, 20, 0.5, 0.5, 0.5, 0.02);
            block.getWorld().spawnParticle(Particle.ENCHANT, effectLocation, 10, 0.4, 0.4, 0.4, 0.3);
            block.getWorld().playSound(chestLocation, Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.5f);

            // A maximum of 0 or less means no cap. dropped counts ItemStacks from rolled and
            // top-up entries, not item amounts, and key stacks are not included.
            int guaranteed = lootTemplate.getMinItemsPerDrop();
            int maxDrops = lootTemplate.getMaxItemsPerDrop();
            int dropped = 0;

            List<LootEntry> allLoot = new ArrayList<>(lootTemplate.getLootTable());
            List<LootEntry> randomLoot = new ArrayList<>();
            List<ItemStack> itemsToDrop = new ArrayList<>();

            // Key missions always drop; everything else is rolled
            for (LootEntry entry : allLoot) {
                if (isKeyMission(entry)) {
                    // A key uses the entry's quantity, not a rolled amount, and its stacks do not
                    // raise dropped.
                    for (ItemStack item : createLootItems(instance, chestLocation, chestId, entry, entry.getQuantity())) {
                        if (item != null) {
                            itemsToDrop.add(item);
                        }
                    }
                } else {
                    randomLoot.add(entry);
                }
            }

            for (LootEntry entry : randomLoot) {
                // The cap is checked before each roll and again for each stack, because one entry
                // can yield several stacks.
                if (maxDrops > 0 && dropped >= maxDrops) {
                    break;
                }

                // The roll lies in [0, 100) and the chance is a percent. A chance of 25 passes
                // when the roll is under 25. A chance of 100 or more always passes, and 0 never
                // does.
                double roll = random.nextDouble() * 100;
                if (roll < entry.getChance()) {
                    // The amount is uniform over min..max inclusive. For example, min 2 and max 5
                    // give 2 + nextInt(4), so 2 to 5. If max is not above min, the amount is min.
                    int amount = entry.getMinAmount();
                    if (entry.getMaxAmount() > entry.getMinAmount()) {
                        amount += random.nextInt(entry.getMaxAmount() - entry.getMinAmount() + 1);
                    }

                    for (ItemStack item : createLootItems(instance, chestLocation, chestId, entry, amount)) {
                        if (item == null || (maxDrops > 0 && dropped >= maxDrops)) {
                            continue;
                        }
                        itemsToDrop.add(item);
                        dropped++;
                    }
                }
            }

            // Top up to the guaranteed minimum with random picks
            if (guaranteed > 0 && dropped < guaranteed && !randomLoot.isEmpty()) {
                // One pick is made for each missing item. For example, with guaranteed 5 and
                // dropped 1, 4 picks are made, whatever the number of random entries.
                int needed = guaranteed - dropped;
                for (int i = 0; i < needed; i++) {
                    // Picks are made with replacement and ignore chance and maxDrops, so a
                    // guaranteed value above the maximum can push dropped past it. A pick that
                    // yields no item is not retried, so fewer than guaranteed may drop.
                    LootEntry entry = randomLoot.get(random.nextInt(randomLoot.size()));
                    int amount = entry.getMinAmount();
                    if (entry.getMaxAmount() > entry.getMinAmount()) {
                        amount += random.nextInt(entry.getMaxAmount() - entry.getMinAmount() + 1);
                    }

                    for (ItemStack item : createLootItems(instance, chestLocation, chestId, entry, amount)) {
                        // Once guaranteed is reached, the remaining stacks of a multi-stack entry
                        // are skipped.
                        if (item == null || dropped >= guaranteed) {
                            continue;
                        }
                        itemsToDrop.add(item);
                        dropped++;
                    }
                }
            }

            // Each item drops from the centre of the block above the chest, and dropItemNaturally
            // adds a small random offset.
            for (ItemStack item : itemsToDrop) {
                block.getWorld().dropItemNaturally(
                    block.getLocation().add(0.5, 1.0, 0.5),
                    item);
            }

            int totalItems = itemsToDrop.size();
            // The chest is removed after the drops, so each marked chest block gives loot once.
            // totalItems counts stacks, keys included.
            block.setType(Material.AIR);

            player.sendMessage(ChatColor.GREEN + "Loot chest opened! " + totalItems + " item(s) dropped.");

            plugin.debug("Loot chest '" + chestId + "' opened by " + player.getName() + " - " + totalItems + " items dropped");

        } catch (Exception e) {
            // Any failure after the cancel leaves the chest in place, with no drops or message.
            plugin.getLogger().warning("Error handling loot chest: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private boolean isKeyMission(LootEntry entry) {
        // The entry is a MISSION entry whose item id equals "KEY", ignoring case.
        return entry != null
                && entry.getSource() == LootEntry.LootSource.MISSION
                && "KEY".equalsIgnoreCase(entry.getItemId());
    }

    /**
     * Returns a list and never null, and any failure gives an empty list. Several stacks are
     * possible for VANILLA sources.
     */
    private List<ItemStack> createLootItems(DungeonInstance instance, Location chestLocation, String chestId,
                                            LootEntry entry, int rolledAmount) {
        try {
            if (entry.getSource() == LootEntry.LootSource.MISSION) {
                // Non-key mission entries stay in the random pool but give nothing when rolled or
                // picked.
                if (!"KEY".equalsIgnoreCase(entry.getItemId())) {
                    return List.of();
                }

                String stageId = entry.getMissionStageId();
                if (stageId == null || stageId.isBlank()) {
                    // A missing or blank stage id falls back to "stage_1".
                    stageId = "stage_1";
                }

                // The stage manager decides how many keys this chest hands out. A result of 0 or
                // less gives no item.
                int keyAmount = plugin.getStageManager().claimKeyDrop(
                    instance,
                    chestLocation,
                    chestId != null ? chestId : "unknown",
                    stageId,
                    entry.getQuantity());
                if (keyAmount <= 0) {
                    return List.of();
                }

                ItemStack key = plugin.getStageManager().createKeyItem(
                    stageId,
                    instance.getInstanceId(),
                    keyAmount,
                    entry.getLore());
                return List.of(key);
            }

            if (entry.getSource() == LootEntry.LootSource.VANILLA) {
                // An empty result is treated as an unknown item id.
                List<ItemStack> items = com.welnovia.instanceddungeons.registry.SpecialItems.createItems(entry.getItemId(), rolledAmount);
                if (items.isEmpty()) {
                    plugin.getLogger().warning("Invalid material for loot: " + entry.getItemId());
                    return List.of();
                }

                if (!entry.getEnchantments().isEmpty()) {
                    for (ItemStack item : items) {
                        ItemMeta meta = item.getItemMeta();
                        if (meta == null) {
                            continue;
                        }
                        // Passing true to addEnchant allows levels above the enchantment's normal
                        // maximum.
                        entry.getEnchantments().forEach((enchantment, level) -> meta.addEnchant(enchantment, level, true));
                        item.setItemMeta(meta);
                    }
                }
                return items;
            }

            // Every other source goes to CustomItemResolver, and a null item gives an empty list.
            ItemStack item = com.welnovia.instanceddungeons.registry.CustomItemResolver.createItem(plugin, entry.getSource(), entry.getItemId(), rolledAmount);
            return item != null ? List.of(item) : List.of();

        } catch (Exception e) {
            plugin.getLogger().warning("Error creating loot item: " + e.getMessage());
            return List.of();
        }
    }
}
