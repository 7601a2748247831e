/*
 * Checks the rules a running instance enforces: lives and death behaviour, loot chest drops, the
 * command blacklist, keeping outsiders out, item and block restrictions, TNT modes, flight and
 * damage. Each test sets d's config, starts one or more runs, and then does one of two things.
 * Either it fires a Bukkit event and reads its cancelled flag through cancelled, or it changes
 * player state and lets the scheduler run before asserting. Tests comparing two settings reload
 * between runs and start the next run with new players after the setting has changed.
 */
package com.welnovia.instanceddungeons.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.welnovia.instanceddungeons.DungeonFixture;
import com.welnovia.instanceddungeons.config.DungeonInstance;

import standin.StandInPlayer;

/** What happens to players inside a running instance: deaths, loot chests and the instance rules. */
class InstanceRulesTest extends DungeonFixture {

    /**
     * Health zero is the death. The one scheduler tick after it lets work queued after the death
     * run before the caller checks the result.
     */
    private void die(StandInPlayer player) {
        player.setHealth(0);
        server.getScheduler().runTicks(1);
    }

    /**
     * Passes the event to every listener and reports whether one of them cancelled it. The cast
     * throws ClassCastException for events that are not Cancellable, so only such events may be
     * passed.
     */
    private boolean cancelled(Event event) {
        server.getPluginManager().callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    /** Sets the key of d's config.yml and reloads. */
    private void reload(String key, Object value) throws Exception {
        set("config.yml", key, value);
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");
    }

    @Test
    void deathsCostLivesThenEliminateToSpectatorAndTheRunFailsWhenNobodyIsLeft() throws Exception {
        // With two lives and ELIMINATE_AS_SPECTATOR, Ann's first death only costs a life. She
        // respawns at X 10.5 in the instance and Bob reads 1 of 2 lives left.
        dungeon("trigger", "death-behavior", "ELIMINATE_AS_SPECTATOR", "lives.amount", 2);
        StandInPlayer ann = join("Ann", false);
        StandInPlayer bob = join("Bob", false);
        DungeonInstance instance = run(ann, bob);

        die(ann);
        assertFalse(ann.isDead());
        assertEquals(instance.getWorld(), ann.getWorld());
        assertEquals(10.5, ann.getLocation().getX());
        assertTrue(chat(bob).contains("Ann died. Lives left: 1/2"), chat(bob));

        // The second death uses her last life. She stays in the instance world as a spectator
        // while the run goes on for Bob.
        die(ann);
        assertEquals(GameMode.SPECTATOR, ann.getGameMode());
        assertEquals(instance.getWorld(), ann.getWorld());
        assertTrue(instance.isRunning());
        // A spectator leaves without confirmation.
        server.playerCommand(ann, "/dungeon exit");
        assertEquals(world, ann.getWorld());
        assertEquals(GameMode.SURVIVAL, ann.getGameMode());
        assertTrue(instance.isRunning());

        // Bob also needs two deaths. Once he is out no living player remains, so the run fails
        // with "All players are dead" and Bob is restored to survival at the exit X 0.5.
        die(bob);
        die(bob);
        assertFalse(instance.isRunning());
        assertTrue(chat(bob).contains("All players are dead"), chat(bob));
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        assertEquals(0.5, bob.getLocation().getX());
    }

    @Test
    void theLastTeamLifeFailsTheRun() throws Exception {
        // TEAM scope shares one pool of two lives. Ann's death leaves 1, and Bob's death empties
        // the pool, fails the run and sends him to the main world.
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
        // With one life and ELIMINATE_TO_EXIT, Ann's first death sends her out to the main world.
        // keep-inventory must keep the diamond added below, and the run goes on because Bob
        // remains.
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
        // In edit mode the admin registers loot chest c, takes the tagged chest item and places it
        // at 7/64/7. The BlockPlaceEvent is what records it, since setType fires no event. Saving
        // and reloading then make the chest part of the template.
        StandInPlayer admin = join("Admin", true);
        server.playerCommand(admin, "/dungeon edit d");
        server.playerCommand(admin, "/dungeon addlootchest c");
        server.playerCommand(admin, "/dungeon lootchest give c");
        world.getBlockAt(7, 64, 7).setType(Material.CHEST);
        server.getPluginManager().callEvent(new BlockPlaceEvent(world.getBlockAt(7, 64, 7), admin,
                admin.getInventory().getItemInMainHand()));
        server.playerCommand(admin, "/dungeon save");
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");
        // The admin quits so the run below holds only Ann.
        server.quit(admin);
        StandInPlayer ann = join("Ann", false);
        DungeonInstance instance = run(ann);

        // The click on the chest is cancelled. Instead the instance's chest becomes air and
        // between 1 and 5 diamonds lie as item entities, while the template world keeps its chest.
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

        // The blacklisted /home is refused and playerCommand returns false. /dungeon exit is not
        // blocked and only asks for confirmation.
        assertFalse(server.playerCommand(ann, "/home set"));
        assertTrue(chat(ann).contains("cannot use /home"), chat(ann));
        server.playerCommand(ann, "/dungeon exit");
        assertTrue(chat(ann).contains("again"), chat(ann));

        // Carl belongs to no run, so one tick after teleporting in he is back in the main world
        // and told he cannot enter.
        carl.teleport(new Location(instance.getWorld(), 10.5, 64, 10.5));
        server.getScheduler().runTicks(1);
        assertEquals(world, carl.getWorld());
        assertTrue(chat(carl).contains("cannot enter"), chat(carl));

        // Teleporting out of the instance world leaves the run at once, without the exit
        // confirmation.
        ann.teleport(new Location(world, 3, 64, 3));
        assertNull(instanceOf(ann));
        assertTrue(chat(ann).contains("left the dungeon world"), chat(ann));
    }

    @Test
    void restrictedItemsAndBlockChangesAreRefused() throws Exception {
        dungeon("trigger", "item-restrictions.block-ender-pearls", true);
        StandInPlayer ann = join("Ann", false);
        DungeonInstance instance = run(ann);

        // A right click in the air has no block, hence null. With block-ender-pearls on, the event
        // is cancelled and Ann is told why.
        PlayerInteractEvent pearl = new PlayerInteractEvent(ann, Action.RIGHT_CLICK_AIR,
                new ItemStack(Material.ENDER_PEARL), null, BlockFace.UP);
        server.getPluginManager().callEvent(pearl);
        assertTrue(pearl.isCancelled());
        assertTrue(chat(ann).contains("cannot use Ender pearls"), chat(ann));

        // No setting here allows block changes, so both breaking and placing inside the instance
        // are refused.
        BlockBreakEvent breaking = new BlockBreakEvent(instance.getWorld().getBlockAt(1, 63, 1), ann);
        server.getPluginManager().callEvent(breaking);
        assertTrue(breaking.isCancelled());
        BlockPlaceEvent placing = new BlockPlaceEvent(instance.getWorld().getBlockAt(1, 64, 1), ann,
                new ItemStack(Material.STONE));
        server.getPluginManager().callEvent(placing);
        assertTrue(placing.isCancelled());
    }

    @Test
    void tntFollowsTheTntModeAndNeverBreaksStageBlocks() throws Exception {
        dungeon("trigger");
        // The stone at 3/64/8 is set in the template before any run. Stage one names it as its
        // gate and needs a mob kill that never happens, so the gate stays in force in every run.
        world.getBlockAt(3, 64, 8).setType(Material.STONE);
        set("stages/one.yml", "stage-id", "one", "stage-order", 1, "missions", List.of(Map.of("type", "KILL_MOBS",
                "required", 1)), "gate-blocks", List.of(Map.of("x", 3, "y", 64, "z", 8)));
        // DISABLED cancels priming and also removes the TNT entity.
        reload("tnt-mode", "DISABLED");
        World disabled = run(join("Ann", false)).getWorld();
        Entity tnt = disabled.spawnEntity(new Location(disabled, 2, 64, 8), EntityType.TNT);
        assertTrue(cancelled(new ExplosionPrimeEvent(tnt)));
        assertFalse(tnt.isValid());

        reload("tnt-mode", "ONLY_DMG");
        // ONLY_DMG empties the block list so nothing breaks. VANILLA keeps the floor at 2/63/8 but
        // takes the stage gate out of the list.
        assertEquals(List.of(), explode(run(join("Bob", false)).getWorld()));
        reload("tnt-mode", "VANILLA");
        World vanilla = run(join("Carl", false)).getWorld();
        assertEquals(List.of(vanilla.getBlockAt(2, 63, 8)), explode(vanilla));
    }

    /** TNT at 2/64/8 blows up the floor below it and the stage gate at 3/64/8; the blocks it still breaks. */
    private List<Block> explode(World instance) {
        Location at = new Location(instance, 2, 64, 8);
        // blockList must be a mutable ArrayList because listeners remove blocks from it; List.of
        // would throw UnsupportedOperationException on removal.
        EntityExplodeEvent event = new EntityExplodeEvent(instance.spawnEntity(at, EntityType.TNT), at,
                new ArrayList<>(List.of(instance.getBlockAt(2, 63, 8), instance.getBlockAt(3, 64, 8))), 1F);
        server.getPluginManager().callEvent(event);
        return event.blockList();
    }

    @Test
    void flightIsTakenInTheInstanceUnlessAllowed() throws Exception {
        // With allow-fly false the toggle is cancelled and Ann's permission to fly is taken away.
        dungeon("trigger", "allow-fly", false);
        StandInPlayer ann = join("Ann", false);
        run(ann);
        ann.setAllowFlight(true);
        assertTrue(cancelled(new PlayerToggleFlightEvent(ann, true)));
        assertFalse(ann.getAllowFlight());

        // After the reload a new run for Bob lets the same toggle pass and keeps his flight.
        reload("allow-fly", true);
        StandInPlayer bob = join("Bob", false);
        run(bob);
        bob.setAllowFlight(true);
        assertFalse(cancelled(new PlayerToggleFlightEvent(bob, true)));
        assertTrue(bob.getAllowFlight());
    }

    @Test
    void partyPvpFollowsItsSettingWhileSpectatorsAndArmorStandsTakeNoDamage() throws Exception {
        // allow-party-pvp true lets damage between Ann and Bob through. With one life, Bob's death
        // turns him into a spectator.
        dungeon("trigger", "allow-party-pvp", true, "death-behavior", "ELIMINATE_AS_SPECTATOR", "lives.amount", 1);
        StandInPlayer ann = join("Ann", false);
        StandInPlayer bob = join("Bob", false);
        World instance = run(ann, bob).getWorld();
        assertFalse(cancelled(new EntityDamageByEntityEvent(ann, bob)));
        die(bob);
        assertEquals(GameMode.SPECTATOR, bob.getGameMode());
        // A spectator takes no damage while a living member still does, and an armor stand spawned
        // in the instance is protected too.
        assertTrue(cancelled(new EntityDamageEvent(bob)));
        assertFalse(cancelled(new EntityDamageEvent(ann)));
        assertTrue(cancelled(new EntityDamageEvent(instance.spawnEntity(new Location(instance, 5, 64, 5), EntityType.ARMOR_STAND))));

        // With party pvp off, the same attack between Carl and Dan in a new run is cancelled.
        reload("allow-party-pvp", false);
        StandInPlayer carl = join("Carl", false);
        StandInPlayer dan = join("Dan", false);
        run(carl, dan);
        assertTrue(cancelled(new EntityDamageByEntityEvent(carl, dan)));
    }
}
