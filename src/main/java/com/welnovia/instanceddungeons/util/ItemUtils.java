/*
 * Checks, counts and takes dungeon entry costs from a player's inventory, and rolls loot drops.
 * Vanilla costs are matched through SpecialVanillaItem. Other cost types are matched by asking
 * CustomItemBridge for each stack's custom id and comparing it to the cost's id, ignoring case.
 * Removal walks inventory slots in index order and can also return clones of what it took. Loot
 * rolling draws both chance and amount from one shared Random, then builds vanilla stacks or
 * delegates to CustomItemBridge.createItem.
 */
package com.welnovia.instanceddungeons.util;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.dungeon.DungeonCost;
import com.welnovia.instanceddungeons.loot.LootEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemUtils {
    /**
     * Shared by all loot rolls and used for both the chance roll and the amount roll.
     */
    private static final Random random = new Random();

    /**
     * True only if every cost is met. It stops at the first unmet cost, and an empty list passes.
     */
    public static boolean hasRequiredItems(Player player, List<DungeonCost> costs) {
        for (DungeonCost cost : costs) {
            if (!hasItem(player, cost)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a map of missing items for a player based on required costs.
     * Map key is the DungeonCost, value is the amount missing.
     */
    public static Map<DungeonCost, Integer> getMissingItems(Player player, List<DungeonCost> costs) {
        // Only costs with a shortfall above zero are added, so an empty map means every cost is
        // covered.
        Map<DungeonCost, Integer> missing = new HashMap<>();

        for (DungeonCost cost : costs) {
            int needed = getMissingAmount(player, cost);
            if (needed > 0) {
                missing.put(cost, needed);
            }
        }

        return missing;
    }

    /**
     * Returns the missing item amount for one cost.
     */
    public static int getMissingAmount(Player player, DungeonCost cost) {
        int haveAmount = getItemCount(player, cost);
        // For example, needing 5 and having 8 gives -3, which is clamped to 0; needing 5 and
        // having 2 gives 3.
        int needed = cost.getAmount() - haveAmount;
        return Math.max(0, needed);
    }

    public static int getItemCount(Player player, DungeonCost cost) {
        // Vanilla stacks are matched by SpecialVanillaItem against the cost's item id, and their
        // amounts are summed across the whole inventory.
        if (cost.getType() == DungeonCost.CostType.VANILLA) {
            int count = 0;
            for (ItemStack item : player.getInventory().getContents()) {
                if (SpecialVanillaItem.matches(item, cost.getItemId())) {
                    count += item.getAmount();
                }
            }
            return count;
        } else {
            return countCustomItems(player, cost);
        }
    }

    /**
     * Repeats getItemCount's vanilla loop inline rather than calling it, so both must change
     * together.
     */
    public static boolean hasItem(Player player, DungeonCost cost) {
        if (cost.getType() == DungeonCost.CostType.VANILLA) {
            int count = 0;
            for (ItemStack item : player.getInventory().getContents()) {
                if (SpecialVanillaItem.matches(item, cost.getItemId())) {
                    count += item.getAmount();
                }
            }
            return count >= cost.getAmount();
        } else {
            return countCustomItems(player, cost) >= cost.getAmount();
        }
    }

    /**
     * Takes each cost in list order without checking availability first. If the inventory is
     * short, whatever matches is removed and the rest of the cost is simply not taken.
     */
    public static void removeItems(Player player, List<DungeonCost> costs) {
        for (DungeonCost cost : costs) {
            removeItem(player, cost);
        }
    }

    /**
     * Removes entry costs from the player and returns the removed stacks.
     * The returned stacks are clones of the items that were actually taken from the inventory.
     */
    public static List<ItemStack> removeItemsAndCollect(Player player, List<DungeonCost> costs) {
        List<ItemStack> removedItems = new ArrayList<>();
        for (DungeonCost cost : costs) {
            removedItems.addAll(removeItemAndCollect(player, cost));
        }
        return removedItems;
    }

    public static void removeItem(Player player, DungeonCost cost) {
        if (cost.getType() == DungeonCost.CostType.VANILLA) {
            int remaining = cost.getAmount();
            // Slots are visited in index order, and the loop ends as soon as the amount is
            // covered. For example, with 10 needed, slot 0 holds 4 and is cleared, leaving 6; slot
            // 5 holds 16 and is reduced to 10.
            for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
                ItemStack item = player.getInventory().getItem(i);
                if (SpecialVanillaItem.matches(item, cost.getItemId())) {
                    int amount = item.getAmount();
                    if (amount <= remaining) {
                        player.getInventory().setItem(i, null);
                        remaining -= amount;
                    } else {
                        item.setAmount(amount - remaining);
                        remaining = 0;
                    }
                }
            }
        } else {
            int remaining = cost.getAmount();

            InstancedDungeonsPlugin plugin = InstancedDungeonsPlugin.getInstance();
            for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
                ItemStack item = player.getInventory().getItem(i);
                if (item == null || item.getType().isAir()) {
                    continue;
                }

                // Each stack's custom id is read through the bridge for this cost type, and a null
                // id never matches.
                String customId = CustomItemBridge.getCustomIdFromItem(plugin, item, cost.getType());
                if (customId != null && customId.equalsIgnoreCase(cost.getItemId())) {
                    int amount = item.getAmount();
                    if (amount <= remaining) {
                        player.getInventory().setItem(i, null);
                        remaining -= amount;
                    } else {
                        item.setAmount(amount - remaining);
                        remaining = 0;
                    }
                }
            }
        }
    }

    /**
     * Same removal as removeItem, except each matched stack is cloned before it is changed, and
     * the clone's amount is set to what was taken.
     */
    public static List<ItemStack> removeItemAndCollect(Player player, DungeonCost cost) {
        List<ItemStack> removedItems = new ArrayList<>();

        if (cost.getType() == DungeonCost.CostType.VANILLA) {
            int remaining = cost.getAmount();
            for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
                ItemStack item = player.getInventory().getItem(i);
                if (SpecialVanillaItem.matches(item, cost.getItemId())) {
                    // For example, if 3 are still needed and the slot holds 5, the refund clone
                    // holds 3 and the slot drops to 2.
                    int removedAmount = Math.min(item.getAmount(), remaining);
                    ItemStack refundStack = item.clone();
                    refundStack.setAmount(removedAmount);
                    removedItems.add(refundStack);

                    if (item.getAmount() <= remaining) {
                        player.getInventory().setItem(i, null);
                    } else {
                        item.setAmount(item.getAmount() - removedAmount);
                    }

                    remaining -= removedAmount;
                }
            }
            return removedItems;
        }

        int remaining = cost.getAmount();
        InstancedDungeonsPlugin plugin = InstancedDungeonsPlugin.getInstance();
        for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item == null || item.getType().isAir()) {
                continue;
            }

            String customId = CustomItemBridge.getCustomIdFromItem(plugin, item, cost.getType());
            if (customId != null && customId.equalsIgnoreCase(cost.getItemId())) {
                int removedAmount = Math.min(item.getAmount(), remaining);
                ItemStack refundStack = item.clone();
                refundStack.setAmount(removedAmount);
                removedItems.add(refundStack);

                if (item.getAmount() <= remaining) {
                    player.getInventory().setItem(i, null);
                } else {
                    item.setAmount(item.getAmount() - removedAmount);
                }

                remaining -= removedAmount;
            }
        }
        return removedItems;
    }

    public static ItemStack generateLootItem(LootEntry lootItem) {
        List<ItemStack> items = generateLootItems(lootItem);
        // Only the first stack is returned, so any further vanilla stacks from the same roll are
        // dropped.
        return items.isEmpty() ? null : items.get(0);
    }

    public static List<ItemStack> generateLootItems(LootEntry lootItem) {
        // The chance is a percentage. The roll falls in [0, 100), so a chance of 25 passes about a
        // quarter of the time, and 100 or more always passes.
        if (random.nextDouble() * 100 > lootItem.getChance()) {
            return List.of();
        }

        int amount = lootItem.getMinAmount();
        // The range is inclusive: min 2 and max 5 give nextInt(4), so 2 to 5. When max is not
        // above min, the amount is just min.
        if (lootItem.getMaxAmount() > lootItem.getMinAmount()) {
            amount = lootItem.getMinAmount() +
                    random.nextInt(lootItem.getMaxAmount() - lootItem.getMinAmount() + 1);
        }

        if (lootItem.getSource() == LootEntry.LootSource.VANILLA) {
            // createItemStacks can return more than one stack for the amount, and each stack gets
            // the same enchantments.
            List<ItemStack> items = SpecialVanillaItem.createItemStacks(lootItem.getItemId(), amount);
            if (items.isEmpty()) {
                return List.of();
            }

            if (!lootItem.getEnchantments().isEmpty()) {
                for (ItemStack item : items) {
                    ItemMeta meta = item.getItemMeta();
                    if (meta != null) {
                        // The true argument lets levels exceed normal limits. The meta is a copy,
                        // so it must be set back on the stack afterwards.
                        lootItem.getEnchantments().forEach((enchant, level) -> {
                            meta.addEnchant(enchant, level, true);
                        });
                        item.setItemMeta(meta);
                    }
                }
            }
            return items;
        } else {
            ItemStack item = CustomItemBridge.createItem(
                    InstancedDungeonsPlugin.getInstance(),
                    lootItem.getSource(),
                    lootItem.getItemId(),
                    amount);
            // A null from the bridge, such as from a disabled provider or an unknown id, means no
            // drop.
            return item != null ? List.of(item) : List.of();
        }
    }

    /**
     * Counts every non-air stack whose custom id matches the cost id, ignoring case.
     */
    private static int countCustomItems(Player player, DungeonCost cost) {
        InstancedDungeonsPlugin plugin = InstancedDungeonsPlugin.getInstance();
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType().isAir()) {
                continue;
            }

            String customId = CustomItemBridge.getCustomIdFromItem(plugin, item, cost.getType());
            if (customId != null && customId.equalsIgnoreCase(cost.getItemId())) {
                count += item.getAmount();
            }
        }
        return count;
    }
}
