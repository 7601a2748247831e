/*
 * Checks that an item from a separately enabled custom-item plugin, held in the admin's hand, is
 * stored in a loot chest's table under that plugin's source and its namespaced id rather than as a
 * vanilla item. It also checks that the plugin's listing command shows the item. itemPlugin runs
 * first, so the hook is in place when dungeon "d" is built and the editor commands run.
 */
package com.welnovia.instanceddungeons.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import com.welnovia.instanceddungeons.DungeonFixture;
import com.welnovia.instanceddungeons.loot.LootEntry;

import standin.StandInItemPlugin;
import standin.StandInPlayer;

/** Items of a custom-item plug-in, reached by reflection, in the admin commands. */
class CustomItemTest extends DungeonFixture {

    @Test
    void aHeldItemsAdderItemIsAddedToALootChestAsSuchAndListed() throws Exception {
        StandInItemPlugin itemsAdder = itemPlugin("ItemsAdder");
        // "gems:ruby" is backed by an emerald, so a plain vanilla reading would store EMERALD. The
        // assertions require the custom source and id instead.
        itemsAdder.define("gems:ruby", Material.EMERALD);
        dungeon("boss");
        StandInPlayer admin = join("Editor", true);
        server.playerCommand(admin, "/dungeon edit d");
        server.playerCommand(admin, "/dungeon addlootchest c1");
        admin.getInventory().setItemInMainHand(itemsAdder.create("gems:ruby"));
        server.playerCommand(admin, "/dungeon lootchest loot c1 add");
        // getLast is the entry the add command just appended.
        List<LootEntry> table = plugin.getDungeonManager().getDungeon(D).getLootChests().get("c1").getLootTable();
        assertEquals(LootEntry.LootSource.ITEMSADDER, table.getLast().getSource());
        assertEquals("gems:ruby", table.getLast().getItemId());

        server.playerCommand(admin, "/dungeon itemsadder");
        assertTrue(chat(admin).contains("- gems:ruby"), chat(admin));
    }

    /** Adds and enables the item plug-in, then enables this plug-in again so that it hooks it. */
    private StandInItemPlugin itemPlugin(String name) {
        StandInItemPlugin items = new StandInItemPlugin(name, "1.0");
        server.getPluginManager().addPlugin(items);
        server.getPluginManager().enablePlugin(items);
        server.getPluginManager().disablePlugin(plugin);
        server.getPluginManager().enablePlugin(plugin);
        return items;
    }
}
