package com.welnovia.instanceddungeons.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.welnovia.instanceddungeons.DungeonFixture;
import com.welnovia.instanceddungeons.config.DungeonInstance;

import standin.StandInPlayer;

/** What happens to players inside a running instance: deaths, loot chests and the instance rules. */
class InstanceRulesTest extends DungeonFixture {

    private void die(StandInPlayer player) {
        player.setHealth(0);
        server.getScheduler().runTicks(1);
    }

    @Test
    void deathsCostLivesThenEliminateToSpectatorAndTheRunFailsWhenNobodyIsLeft() throws Exception {
        dungeon("trigger", "death-behavior", "ELIMINATE_AS_SPECTATOR", "lives.amount", 2);
        StandInPlayer ann = join("Ann", false);
        StandInPlayer bob = join("Bob", false);
        DungeonInstance instance = run(ann, bob);

        die(ann);
        assertFalse(ann.isDead());
        assertEquals(instance.getWorld(), ann.getWorld());
        assertEquals(10.5, ann.getLocation().getX());
        assertTrue(chat(bob).contains("Ann died. Lives left: 1/2"), chat(bob));

        die(ann);
        assertEquals(GameMode.SPECTATOR, ann.getGameMode());
        assertEquals(instance.getWorld(), ann.getWorld());
        assertTrue(instance.isRunning());
        // A spectator leaves without confirmation.
        server.playerCommand(ann, "/dungeon exit");
        assertEquals(world, ann.getWorld());
        assertEquals(GameMode.SURVIVAL, ann.getGameMode());
        assertTrue(instance.isRunning());

        die(bob);
        die(bob);
        assertFalse(instance.isRunning());
        assertTrue(chat(bob).contains("All players are dead"), chat(bob));
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        assertEquals(0.5, bob.getLocation().getX());
    }

    @Test
    void theLastTeamLifeFailsTheRun() throws Exception {
        dungeon("trigger", "lives.scope", "TEAM", "lives.amount", 2);
        StandInPlayer ann = join("Ann", false);
        StandInPlayer bob = join("Bob", false);
        DungeonInstance instance = run(ann, bob);

        die(ann);
        assertTrue(chat(bob).contains("Team lives left: 1/2"), chat(bob));
        die(bob);
        assertFalse(instance.isRunning());
        assertTrue(chat(ann).contains("no lives left"), chat(ann));
        assertEquals(world, bob.getWorld());
    }

    @Test
    void anEliminatedPlayerGoesToTheExitKeepingTheInventory() throws Exception {
        dungeon("trigger", "death-behavior", "ELIMINATE_TO_EXIT", "lives.amount", 1, "keep-inventory", true);
        StandInPlayer ann = join("Ann", false);
        StandInPlayer bob = join("Bob", false);
        DungeonInstance instance = run(ann, bob);
        ann.getInventory().addItem(new ItemStack(Material.DIAMOND));

        die(ann);
        assertNull(instanceOf(ann));
        assertEquals(world, ann.getWorld());
        assertEquals(1, count(ann, Material.DIAMOND));
        assertTrue(chat(bob).contains("Ann is out of lives"), chat(bob));
        assertTrue(instance.isRunning());
    }

    @Test
    void aLootChestDropsItsLootOnceInTheInstance() throws Exception {
        dungeon("trigger");
        StandInPlayer admin = join("Admin", true);
        server.playerCommand(admin, "/dungeon edit d");
        server.playerCommand(admin, "/dungeon addlootchest c");
        server.playerCommand(admin, "/dungeon lootchest give c");
        world.getBlockAt(7, 64, 7).setType(Material.CHEST);
        server.getPluginManager().callEvent(new BlockPlaceEvent(world.getBlockAt(7, 64, 7), admin,
                admin.getInventory().getItemInMainHand()));
        server.playerCommand(admin, "/dungeon save");
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");
        server.quit(admin);
        StandInPlayer ann = join("Ann", false);
        DungeonInstance instance = run(ann);

        assertTrue(click(ann, 7, 64, 7).isCancelled());
        assertEquals(Material.AIR, instance.getWorld().getBlockAt(7, 64, 7).getType());
        List<Item> drops = instance.getWorld().getEntities().stream()
                .filter(Item.class::isInstance).map(Item.class::cast).toList();
        int diamonds = drops.stream().mapToInt(item -> item.getItemStack().getAmount()).sum();
        assertTrue(diamonds >= 1 && diamonds <= 5, "diamonds: " + diamonds);
        assertTrue(drops.stream().allMatch(item -> item.getItemStack().getType() == Material.DIAMOND));
        assertEquals(Material.CHEST, world.getBlockAt(7, 64, 7).getType());
    }

    @Test
    void listedCommandsAreBlockedAndOutsidersAreSentOut() throws Exception {
        dungeon("trigger");
        set("command-blacklist.yml", "commands", List.of("/home"));
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");
        StandInPlayer ann = join("Ann", false);
        StandInPlayer carl = join("Carl", false);
        DungeonInstance instance = run(ann);

        assertFalse(server.playerCommand(ann, "/home set"));
        assertTrue(chat(ann).contains("cannot use /home"), chat(ann));
        server.playerCommand(ann, "/dungeon exit");
        assertTrue(chat(ann).contains("again"), chat(ann));

        carl.teleport(new Location(instance.getWorld(), 10.5, 64, 10.5));
        server.getScheduler().runTicks(1);
        assertEquals(world, carl.getWorld());
        assertTrue(chat(carl).contains("cannot enter"), chat(carl));

        ann.teleport(new Location(world, 3, 64, 3));
        assertNull(instanceOf(ann));
        assertTrue(chat(ann).contains("left the dungeon world"), chat(ann));
    }

    @Test
    void restrictedItemsAndBlockChangesAreRefused() throws Exception {
        dungeon("trigger", "item-restrictions.block-ender-pearls", true);
        StandInPlayer ann = join("Ann", false);
        DungeonInstance instance = run(ann);

        PlayerInteractEvent pearl = new PlayerInteractEvent(ann, Action.RIGHT_CLICK_AIR,
                new ItemStack(Material.ENDER_PEARL), null, BlockFace.UP);
        server.getPluginManager().callEvent(pearl);
        assertTrue(pearl.isCancelled());
        assertTrue(chat(ann).contains("cannot use Ender pearls"), chat(ann));

        BlockBreakEvent breaking = new BlockBreakEvent(instance.getWorld().getBlockAt(1, 63, 1), ann);
        server.getPluginManager().callEvent(breaking);
        assertTrue(breaking.isCancelled());
        BlockPlaceEvent placing = new BlockPlaceEvent(instance.getWorld().getBlockAt(1, 64, 1), ann,
                new ItemStack(Material.STONE));
        server.getPluginManager().callEvent(placing);
        assertTrue(placing.isCancelled());
    }
}
