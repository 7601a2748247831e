/*
 * Replaces the opening of a tagged chest inside a dungeon instance with a one-time loot drop. The
 * chest's loot id is read from its persistent data and looked up in the instance config. The event
 * is then cancelled, effects are played, a list of item stacks is built and dropped above the
 * chest, and the chest is removed. Mission key entries are always generated and sit outside the
 * item limits. Other entries are rolled by chance up to the maximum, then padded up to the minimum
 * with random picks. createItemStacks turns each entry into stacks according to its source,
 * returning an empty list on failure.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonInstance;
import com.welnovia.instanceddungeons.loot.LootChest;
import com.welnovia.instanceddungeons.loot.LootEntry;
import com.welnovia.instanceddungeons.registry.CustomItemResolver;
import com.welnovia.instanceddungeons.registry.SpecialItems;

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
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles opening loot chests and distributing loot.
 */
public class LootChestOpenListener implements Listener {

    private final InstancedDungeonsPlugin plugin;
    /**
     * Only chests carrying a string under this plugin-namespaced key are treated as loot chests,
     * and that string is the loot chest id.
     */
    private final NamespacedKey lootChestKey;
    /**
     * A single Random is shared for chance rolls, amount rolls and minimum-fill picks.
     */
    private final Random random;

    public LootChestOpenListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.lootChestKey = new NamespacedKey(plugin, "loot_chest_id");
        this.random = new Random();
    }

    @EventHandler
    public void onChestOpen(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // Only Material.CHEST qualifies, so trapped chests, other blocks and clicks on air return
        // without cancelling anything.
        if (block == null || block.getType() != Material.CHEST) {
            return;
        }

        Player player = event.getPlayer();

        // Check if player is in a dungeon instance
        DungeonInstance instance = plugin.getInstanceManager().getPlayerInstance(player.getUniqueId());
        // Outside an instance, chests behave normally.
        if (instance == null) {
            return;
        }

        // Exceptions anywhere in the loot handling are caught and logged below instead of escaping
        // the event handler.
        try {
            BlockState state = block.getState();
            if (!(state instanceof Chest chest)) {
                return;
            }

            // Check if this is a tagged loot chest
            if (!chest.getPersistentDataContainer().has(lootChestKey, PersistentDataType.STRING)) {
                return;
            }

            String chestId = chest.getPersistentDataContainer().get(lootChestKey, PersistentDataType.STRING);
            // The id is resolved against the config of the player's own instance. An unknown id
            // logs a warning and returns before the event is cancelled, so the chest opens
            // normally.
            LootChest lootChest = instance.getConfig().getLootChest(chestId);

            if (lootChest == null) {
                plugin.getLogger().warning("Loot chest not found: " + chestId);
                return;
            }

            // Cancel default open and handle loot manually
            event.setCancelled(true);

            Location chestLoc = block.getLocation();
            // The block location is its minimum corner, and adding 0.5 on each axis centres the
            // effects on the block.
            Location particleLoc = chestLoc.clone().add(0.5, 0.5, 0.5);

            block.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, particleLoc,
                30, 0.4, 0.4, 0.4, 0.1);
            block.getWorld().spawnParticle(Particle.END_ROD, particleLoc,
                15, 0.3, 0.3, 0.3, 0.05);
            block.getWorld().spawnParticle(Particle.GLOW, particleLoc,
                20, 0.5, 0.5, 0.5, 0.02);
            block.getWorld().spawnParticle(Particle.ENCHANT, particleLoc,
                10, 0.4, 0.4, 0.4, 0.3);

            // Play magical sound (reduced volume)
            block.getWorld().playSound(chestLoc, Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.5f);

            // A maximum of zero or less means no cap, and a minimum of zero or less means no
            // padding.
            int minItems = lootChest.getMinItemsPerDrop();
            int maxItems = lootChest.getMaxItemsPerDrop();

            // Working on a copy keeps the config's loot table untouched.
            List<LootEntry> eligibleItems = new ArrayList<>(lootChest.getLootTable());
            List<LootEntry> rollableItems = new ArrayList<>();
            List<ItemStack> generatedItems = new ArrayList<>();
            int rollableItemsDropped = 0;

            for (LootEntry lootItem : eligibleItems) {
                // Mission KEY entries are always generated with their configured quantity, never
                // rolled, and do not count toward the minimum or maximum; every other entry goes
                // to rollableItems.
                if (isMissionKeyEntry(lootItem)) {
                    List<ItemStack> drops = createItemStacks(
                        instance,
                        chestLoc,
                        chestId,
                        lootItem,
                        lootItem.getQuantity()
                    );
                    for (ItemStack drop : drops) {
                        if (drop != null) {
                            generatedItems.add(drop);
                        }
                    }
                } else {
                    rollableItems.add(lootItem);
                }
            }

            for (LootEntry lootItem : rollableItems) {
                // Once the cap is reached, the remaining entries are not rolled at all, so entries
                // earlier in the table have priority.
                if (maxItems > 0 && rollableItemsDropped >= maxItems) {
                    break;
                }

                // The roll is uniform in [0, 100), so chance works as a percentage: chance 25
                // passes about one time in four, 100 or more always passes, and 0 never does.
                double roll = random.nextDouble() * 100;
                if (roll < lootItem.getChance()) {
                    int amount = lootItem.getMinAmount();
                    if (lootItem.getMaxAmount() > lootItem.getMinAmount()) {
                        // The bound covers the inclusive range: with min 2 and max 5, nextInt(4)
                        // gives 0..3 and the amount becomes 2..5.
                        amount += random.nextInt(lootItem.getMaxAmount() - lootItem.getMinAmount() + 1);
                    }

                    List<ItemStack> drops = createItemStacks(instance, chestLoc, chestId, lootItem, amount);
                    for (ItemStack drop : drops) {
                        // The cap counts stacks, not item units. An entry that yields several
                        // stacks uses one slot per stack, and stacks past the maximum are
                        // discarded.
                        if (drop != null && (maxItems <= 0 || rollableItemsDropped < maxItems)) {
                            generatedItems.add(drop);
                            rollableItemsDropped++;
                        }
                    }
                }
            }

            // If min_items is set and we haven't reached it, add random items
            if (minItems > 0 && rollableItemsDropped < minItems && !rollableItems.isEmpty()) {
                // Padding picks entries uniformly with replacement and ignores chance, so
                // duplicates can occur. For example, min 3 with 1 dropped gives 2 picks. A pick
                // that yields no stack still uses up its iteration, so the minimum can fall short.
                int itemsNeeded = minItems - rollableItemsDropped;
                for (int i = 0; i < itemsNeeded; i++) {
                    LootEntry lootItem = rollableItems.get(random.nextInt(rollableItems.size()));
                    int amount = lootItem.getMinAmount();
                    if (lootItem.getMaxAmount() > lootItem.getMinAmount()) {
                        amount += random.nextInt(lootItem.getMaxAmount() - lootItem.getMinAmount() + 1);
                    }

                    List<ItemStack> drops = createItemStacks(instance, chestLoc, chestId, lootItem, amount);
                    for (ItemStack drop : drops) {
                        // A pick that yields several stacks is trimmed so the padding stops
                        // exactly at the minimum.
                        if (drop != null && rollableItemsDropped < minItems) {
                            generatedItems.add(drop);
                            rollableItemsDropped++;
                        }
                    }
                }
            }

            for (ItemStack item : generatedItems) {
                // Block.getLocation returns a new Location, so add moves only the drop point, one
                // block above the chest centre.
                block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 1, 0.5), item);
            }

            // The count includes mission key stacks. The block is turned to air afterwards, which
            // makes each loot chest yield loot only once.
            int lootDropped = generatedItems.size();

            // Remove the chest block
            block.setType(Material.AIR);

            player.sendMessage(ChatColor.GREEN + "Loot chest opened! " + lootDropped + " item(s) dropped.");
            plugin.debug("Loot chest '" + chestId + "' opened by " + player.getName() + " - " + lootDropped + " items dropped");

        } catch (Exception e) {
            plugin.getLogger().warning("Error handling loot chest: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private boolean isMissionKeyEntry(LootEntry lootItem) {
        // The KEY id is matched case-insensitively, and a null entry is never a key.
        return lootItem != null
            && lootItem.getSource() == LootEntry.LootSource.MISSION
            && "KEY".equalsIgnoreCase(lootItem.getItemId());
    }

    /**
     * This method returns an empty list instead of throwing for unknown ids, refused key drops or
     * creation errors.
     */
    private List<ItemStack> createItemStacks(
        DungeonInstance instance,
        Location chestLocation,
        String chestId,
        LootEntry lootItem,
        int amount
    ) {
        try {
            if (lootItem.getSource() == LootEntry.LootSource.MISSION) {
                if (!"KEY".equalsIgnoreCase(lootItem.getItemId())) {
                    // Mission entries other than KEY produce nothing.
                    return List.of();
                }
                String stageId = lootItem.getMissionStageId();
                if (stageId == null || stageId.isBlank()) {
                    // A missing or blank stage id falls back to stage_1.
                    stageId = "stage_1";
                }
                // For mission keys the amount parameter is ignored. The entry's quantity goes to
                // claimKeyDrop, whose result sets the key amount, and a result of zero or less
                // yields no key.
                int keyAmount = plugin.getStageManager().claimKeyDrop(
                    instance,
                    chestLocation,
                    chestId != null ? chestId : "unknown",
                    stageId,
                    lootItem.getQuantity()
                );
                if (keyAmount <= 0) {
                    return List.of();
                }
                return List.of(plugin.getStageManager().createKeyItem(
                    stageId,
                    instance.getInstanceId(),
                    keyAmount,
                    lootItem.getLore()
                ));
            }

            if (lootItem.getSource() == LootEntry.LootSource.VANILLA) {
                // A vanilla id may expand to several stacks, and an empty result is treated as an
                // unrecognised id.
                List<ItemStack> items = SpecialItems.createItems(lootItem.getItemId(), amount);
                if (items.isEmpty()) {
                    plugin.getLogger().warning("Invalid material for loot: " + lootItem.getItemId());
                    return List.of();
                }
                if (!lootItem.getEnchantments().isEmpty()) {
                    for (ItemStack item : items) {
                        ItemMeta meta = item.getItemMeta();
                        if (meta == null) {
                            continue;
                        }
                        // The true flag lets enchantment levels exceed their normal maximum.
                        lootItem.getEnchantments().forEach((enchantment, level) -> meta.addEnchant(enchantment, level, true));
                        item.setItemMeta(meta);
                    }
                }
                return items;
            }

            // All other sources go through CustomItemResolver, where a null result means no item.
            ItemStack item = CustomItemResolver.createItem(plugin, lootItem.getSource(), lootItem.getItemId(), amount);
            return item != null ? List.of(item) : List.of();
        } catch (Exception e) {
            plugin.getLogger().warning("Error creating loot item: " + e.getMessage());
            return List.of();
        }
    }
}
