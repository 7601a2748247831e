/*
 * Tests loot chests inside a run. The helper open tags a chest at 7/64/7 of the instance with a
 * loot chest id, clicks it and collects the dropped item entities. Each test checks those drops
 * against the table it wrote under d/loot-chests: stack counts and amounts, provider items that
 * cannot be resolved, and old enchantment names.
 */
package com.welnovia.instanceddungeons.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import com.welnovia.instanceddungeons.DungeonFixture;

import standin.StandInPlayer;

/** Opening a tagged chest inside a run drops a roll of its loot table; unknown provider items are never given. */
class LootChestTest extends DungeonFixture {

    @Test
    void chestDropsBetweenItsMinAndMaxStacksRolledByChance() throws Exception {
        dungeon("trigger");
        write("d/loot-chests/c1.yml", """
                min-items-per-drop: 2
                max-items-per-drop: 3
                loot-table:
                - {type: VANILLA, item: DIAMOND, min-amount: 2, max-amount: 4, chance: 100.0}
                - {type: VANILLA, item: GOLD_INGOT, chance: 50.0}
                - {type: VANILLA, item: EMERALD, chance: 50.0}
                - {type: VANILLA, item: APPLE, chance: 50.0}
                """);
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");
        StandInPlayer ann = join("Ann", false);
        World instance = run(ann).getWorld();

        Set<Integer> stackCounts = new HashSet<>();
        Set<Integer> diamonds = new HashSet<>();
        int withGold = 0;
        // 60 openings make it practically certain that stack counts 2 and 3 and diamond amounts 2,
        // 3 and 4 all appear, and that the 50% gold entry is neither always nor never dropped. The
        // 100% diamond entry must come first in every drop, and the chest block must be gone each
        // time.
        for (int i = 0; i < 60; i++) {
            List<ItemStack> drops = open(ann, instance, "c1");
            stackCounts.add(drops.size());
            assertEquals(Material.DIAMOND, drops.get(0).getType());
            diamonds.add(drops.get(0).getAmount());
            withGold += drops.stream().anyMatch(item -> item.getType() == Material.GOLD_INGOT) ? 1 : 0;
            assertEquals(Material.AIR, instance.getBlockAt(7, 64, 7).getType());
        }
        assertEquals(Set.of(2, 3), stackCounts);
        assertEquals(Set.of(2, 3, 4), diamonds);
        assertTrue(withGold > 0 && withGold < 60, "gold in " + withGold + " of 60");
        assertTrue(chat(ann).contains("Loot chest opened!"), chat(ann));
    }

    @Test
    void unknownProviderItemsAreReportedButNotGiven() throws Exception {
        dungeon("trigger");
        write("d/loot-chests/c2.yml", """
                loot-table:
                - {type: ORAXEN, item: ruby_sword, chance: 100.0}
                - {type: VANILLA, item: DIAMOND, chance: 100.0}
                """);
        set("trigger.yml", "rewards.enabled", true, "rewards.items", List.of(
                Map.of("type", "NEXO", "item", "ruby", "amount", 1, "chance", 100.0),
                Map.of("type", "VANILLA", "item", "EMERALD", "amount", 2, "chance", 100.0)));
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");
        // The reload must report an issue sourced from the chest file that names the unresolvable
        // item. Opening the chest then drops only the diamond.
        assertTrue(plugin.getDungeonManager().getDungeonInfo(D).getIssues().stream()
                .anyMatch(issue -> issue.getSource().startsWith("loot-chests/c2.yml") && issue.getMessage().contains("ruby_sword")));

        StandInPlayer ann = join("Ann", false);
        World instance = run(ann).getWorld();
        List<ItemStack> drops = open(ann, instance, "c2");
        assertEquals(List.of(Material.DIAMOND), drops.stream().map(ItemStack::getType).toList());

        // The trigger rewards skip their unresolvable entry too, so the inventory holds exactly
        // the two emeralds.
        click(ann, 5, 64, 5);
        assertEquals(List.of("EMERALD x 2"), Arrays.stream(ann.getInventory().getContents())
                .filter(item -> item != null).map(item -> item.getType() + " x " + item.getAmount()).toList());
    }

    @Test
    void oldEnchantmentNamesStillEnchantTheLoot() throws Exception {
        dungeon("trigger");
        write("d/loot-chests/c3.yml", """
                loot-table:
                - {type: VANILLA, item: DIAMOND_PICKAXE, chance: 100.0, enchantments: {DURABILITY: 3, LOOT_BONUS_BLOCKS: 2, DIG_SPEED: 4}}
                - {type: VANILLA, item: DIAMOND_SWORD, chance: 100.0, enchantments: {LOOT_BONUS_MOBS: 1}}
                """);
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");
        StandInPlayer ann = join("Ann", false);
        // DURABILITY, LOOT_BONUS_BLOCKS, DIG_SPEED and LOOT_BONUS_MOBS must become UNBREAKING,
        // FORTUNE, EFFICIENCY and LOOTING. Whole stacks are compared, so the drops may carry no
        // other meta.
        List<ItemStack> drops = open(ann, run(ann).getWorld(), "c3");
        assertEquals(enchanted(Material.DIAMOND_PICKAXE, Map.of(Enchantment.UNBREAKING, 3, Enchantment.FORTUNE, 2,
                Enchantment.EFFICIENCY, 4)), drops.get(0));
        assertEquals(enchanted(Material.DIAMOND_SWORD, Map.of(Enchantment.LOOTING, 1)), drops.get(1));
    }

    /**
     * Builds the expected stack for equality. Passing true ignores level limits, so the levels
     * match the table exactly.
     */
    private static ItemStack enchanted(Material material, Map<Enchantment, Integer> enchantments) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        enchantments.forEach((enchantment, level) -> meta.addEnchant(enchantment, level, true));
        item.setItemMeta(meta);
        return item;
    }

    /** Puts a chest tagged with the loot chest id at 7/64/7 of the instance, opens it, returns and clears the drops. */
    private List<ItemStack> open(StandInPlayer player, World instance, String chestId) {
        instance.getBlockAt(7, 64, 7).setType(Material.CHEST);
        Chest chest = (Chest) instance.getBlockAt(7, 64, 7).getState();
        chest.getPersistentDataContainer().set(new NamespacedKey(plugin, "loot_chest_id"), PersistentDataType.STRING, chestId);
        // getState returns a snapshot, and update writes the tag back to the block. Without it the
        // click would not find a loot chest id.
        chest.update();
        click(player, 7, 64, 7);
        // Removing the drops keeps the next call from counting them. The returned stacks are read
        // from the removed entities.
        List<Item> items = instance.getEntities().stream().filter(Item.class::isInstance).map(Item.class::cast).toList();
        items.forEach(Item::remove);
        return items.stream().map(Item::getItemStack).toList();
    }
}
