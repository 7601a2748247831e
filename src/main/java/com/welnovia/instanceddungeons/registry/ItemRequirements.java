/*
 * Counts, removes and rolls items against a player's inventory. Each requirement is sent to one of
 * two paths by its provider. VANILLA names go through SpecialItems.matchesItem, which matches
 * potions and single-enchant books by key and everything else by material. Any other provider
 * resolves each stack's id with CustomItemResolver.getItemId and compares it to the requirement
 * name, ignoring case. The count methods only read the inventory, while removeRequirement and
 * takeRequirement change it slot by slot and never check the total first, so a player who is short
 * loses whatever matching items they do have.
 */
package com.welnovia.instanceddungeons.registry;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.ItemSource;
import com.welnovia.instanceddungeons.loot.LootEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Checks, consumes and rolls item requirements/rewards from the player inventory.
 * Supports vanilla items, enchanted books and potions via {@link SpecialItems}, plus any
 * custom plugin item resolvable through {@link CustomItemResolver}.
 */
public class ItemRequirements {

    /**
     * One generator shared by every call to rollItems, for both the chance roll and the amount
     * roll.
     */
    private static final Random random = new Random();

    // ───────────────────────────── requirement checks ─────────────────────────────

    public static boolean hasAllRequirements(Player player, List<ItemSource> requirements) {
        // An empty list passes, because allMatch on an empty stream is true. Each source counts
        // the whole inventory independently, so two entries each needing 3 of the same item both
        // pass with only 3 in hand.
        return requirements.stream().allMatch(source -> hasRequirement(player, source));
    }

    /**
     * @return the still-missing amount per item source that the player is short on, keyed by source.
     */
    public static Map<ItemSource, Integer> getMissingAmounts(Player player, List<ItemSource> requirements) {
        // Only sources with a positive shortfall are added, so an empty map means every
        // requirement is met.
        Map<ItemSource, Integer> missing = new HashMap<>();
        for (ItemSource source : requirements) {
            int shortfall = getMissingAmount(player, source);
            if (shortfall > 0) {
                missing.put(source, shortfall);
            }
        }
        return missing;
    }

    public static int getMissingAmount(Player player, ItemSource requirement) {
        int owned = countOwned(player, requirement);
        // Clamped at zero so a surplus never gives a negative result: needing 5 and owning 8 gives
        // 0, while owning 2 gives 3.
        return Math.max(0, requirement.getAmount() - owned);
    }

    public static int countOwned(Player player, ItemSource requirement) {
        // The provider picks the counting path; VANILLA names are matched by SpecialItems, and all
        // other providers go through the custom item resolver.
        return requirement.getProvider() == ItemSource.ItemProvider.VANILLA
                ? countVanilla(player, requirement.getName())
                : countCustomItems(player, requirement);
    }

    public static boolean hasRequirement(Player player, ItemSource requirement) {
        // Same outcome as getMissingAmount returning 0.
        return requirement.getProvider() == ItemSource.ItemProvider.VANILLA
                ? countVanilla(player, requirement.getName()) >= requirement.getAmount()
                : countCustomItems(player, requirement) >= requirement.getAmount();
    }

    // ───────────────────────────── consume ─────────────────────────────

    public static void removeAll(Player player, List<ItemSource> requirements) {
        // Requirements are removed in list order, and nothing is checked beforehand, so a short
        // player still loses the matching items they have.
        for (ItemSource requirement : requirements) {
            removeRequirement(player, requirement);
        }
    }

    /**
     * Removes every requirement from {@code player} and returns the stacks that were taken
     * (with their meta).
     */
    public static List<ItemStack> takeAll(Player player, List<ItemSource> requirements) {
        List<ItemStack> taken = new ArrayList<>();
        for (ItemSource requirement : requirements) {
            taken.addAll(takeRequirement(player, requirement));
        }
        return taken;
    }

    public static void removeRequirement(Player player, ItemSource requirement) {
        if (requirement.getProvider() == ItemSource.ItemProvider.VANILLA) {
            // Slots are visited in index order until the amount is met. Stacks that fit are
            // cleared and the last one is shrunk. Needing 10 with stacks of 6 then 16 clears the
            // first (4 left) and leaves 12 in the second.
            int remaining = requirement.getAmount();
            for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
                ItemStack item = player.getInventory().getItem(i);
                if (!SpecialItems.matchesItem(item, requirement.getName())) {
                    continue;
                }
                int amount = item.getAmount();
                if (amount <= remaining) {
                    player.getInventory().setItem(i, null);
                    remaining -= amount;
                } else {
                    // The stack returned by getItem is shrunk in place rather than written back
                    // with setItem.
                    item.setAmount(amount - remaining);
                    remaining = 0;
                }
            }
        } else {
            int remaining = requirement.getAmount();
            InstancedDungeonsPlugin plugin = InstancedDungeonsPlugin.getInstance();
            for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
                ItemStack item = player.getInventory().getItem(i);
                // Empty slots are skipped before the resolver is asked for an id.
                if (item == null || item.getType().isAir()) continue;
                String id = CustomItemResolver.getItemId(plugin, item, requirement.getProvider());
                // A null id means the resolver found no item of this provider in the stack.
                if (id == null || !id.equalsIgnoreCase(requirement.getName())) continue;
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

    public static List<ItemStack> takeRequirement(Player player, ItemSource requirement) {
        List<ItemStack> taken = new ArrayList<>();
        if (requirement.getProvider() == ItemSource.ItemProvider.VANILLA) {
            int remaining = requirement.getAmount();
            for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
                ItemStack item = player.getInventory().getItem(i);
                if (!SpecialItems.matchesItem(item, requirement.getName())) {
                    continue;
                }
                // The copy is cloned before the source stack is changed, so it keeps the original
                // meta and carries exactly the amount deducted. With 4 remaining and a stack of
                // 12, the copy holds 4, the slot keeps 8 and remaining becomes 0.
                int deducted = Math.min(item.getAmount(), remaining);
                ItemStack donated = item.clone();
                donated.setAmount(deducted);
                taken.add(donated);
                // This compares against remaining before it is reduced, so a stack equal to the
                // remaining amount is cleared rather than set to 0.
                if (item.getAmount() <= remaining) {
                    player.getInventory().setItem(i, null);
                } else {
                    item.setAmount(item.getAmount() - deducted);
                }
                remaining -= deducted;
            }
            return taken;
        }

        int remaining = requirement.getAmount();
        InstancedDungeonsPlugin plugin = InstancedDungeonsPlugin.getInstance();
        for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item == null || item.getType().isAir()) continue;
            String id = CustomItemResolver.getItemId(plugin, item, requirement.getProvider());
            if (id == null || !id.equalsIgnoreCase(requirement.getName())) continue;

            // Same deduct-and-copy step as the vanilla branch, for items found by the custom
            // resolver.
            int deducted = Math.min(item.getAmount(), remaining);
            ItemStack donated = item.clone();
            donated.setAmount(deducted);
            taken.add(donated);

            if (item.getAmount() <= remaining) {
                player.getInventory().setItem(i, null);
            } else {
                item.setAmount(item.getAmount() - deducted);
            }
            remaining -= deducted;
        }
        return taken;
    }

    // ───────────────────────────── rewards ─────────────────────────────

    public static ItemStack rollOne(LootEntry entry) {
        // Special items come back as many single-item clones, so for a potion rolled with amount 3
        // this returns only one potion.
        List<ItemStack> items = rollItems(entry);
        return items.isEmpty() ? null : items.get(0);
    }

    public static List<ItemStack> rollItems(LootEntry entry) {
        // The chance is read as a percent against a value in [0, 100). With chance 25 the roll
        // succeeds only when the value is at most 25. A chance of 100 or more always succeeds.
        if (random.nextDouble() * 100 > entry.getChance()) {
            return List.of();
        }

        int amount = entry.getMinAmount();
        if (entry.getMaxAmount() > entry.getMinAmount()) {
            // Picks a value from min to max, inclusive. With min 2 and max 5, nextInt(4) gives 0
            // to 3, so the amount is 2 to 5. If max is not above min, the amount stays at min.
            amount = entry.getMinAmount() + random.nextInt(entry.getMaxAmount() - entry.getMinAmount() + 1);
        }

        if (entry.getSource() == LootEntry.LootSource.VANILLA) {
            // createItems raises the amount to at least 1. It returns one stack per unit for
            // potions and books, and a single stack for a plain material.
            List<ItemStack> special = SpecialItems.createItems(entry.getItemId(), amount);
            if (special.isEmpty()) {
                return List.of();
            }
            if (!entry.getEnchantments().isEmpty()) {
                for (ItemStack stack : special) {
                    ItemMeta meta = stack.getItemMeta();
                    if (meta != null) {
                        // The third argument allows levels above the enchantment's normal maximum.
                        // Every stack gets the same enchantment map.
                        entry.getEnchantments().forEach((enchant, level) -> meta.addEnchant(enchant, level, true));
                        stack.setItemMeta(meta);
                    }
                }
            }
            return special;
        }

        // Any source other than VANILLA is built by the custom resolver, and a null result becomes
        // an empty list.
        ItemStack custom = CustomItemResolver.createItem(InstancedDungeonsPlugin.getInstance(), entry.getSource(), entry.getItemId(), amount);
        return custom != null ? List.of(custom) : List.of();
    }

    // ───────────────────────────── internals ─────────────────────────────

    private static int countVanilla(Player player, String itemName) {
        int count = 0;
        // matchesItem returns false for null or air, so empty slots add nothing.
        for (ItemStack item : player.getInventory().getContents()) {
            if (SpecialItems.matchesItem(item, itemName)) {
                count += item.getAmount();
            }
        }
        return count;
    }

    private static int countCustomItems(Player player, ItemSource source) {
        InstancedDungeonsPlugin plugin = InstancedDungeonsPlugin.getInstance();
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            // Empty slots are skipped before the resolver is called. Ids are compared to the
            // source name ignoring case, as on the removal path.
            if (item == null || item.getType().isAir()) continue;
            String id = CustomItemResolver.getItemId(plugin, item, source.getProvider());
            if (id != null && id.equalsIgnoreCase(source.getName())) {
                count += item.getAmount();
            }
        }
        return count;
    }
}
