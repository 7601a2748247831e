/*
 * Drives whole dungeon runs through the test server. Each test configures dungeon d through the
 * fixture and reloads. It then joins players, starts a run, and fires commands, clicks, events or
 * scheduler ticks. Finally it asserts where players, parties, instance worlds and chat lines ended
 * up. Config edits only count after the "dungeon reload" console command, so every test that edits
 * a file dispatches it before the first run.
 */
package com.welnovia.instanceddungeons.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.Test;

import com.welnovia.instanceddungeons.DungeonFixture;

import standin.StandInLivingEntity;
import standin.StandInPlayer;

class DungeonRunTest extends DungeonFixture {

    @Test
    void triggerBlockRewardsAndCompletesTheRunAndTheWorldIsRemoved() throws Exception {
        dungeon("trigger");
        set("trigger.yml", "rewards.enabled", true,
                "rewards.items", List.of(Map.of("type", "VANILLA", "item", "EMERALD", "amount", 1, "chance", 100.0)));
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");
        StandInPlayer ann = join("Ann", false);
        StandInPlayer bob = join("Bob", false);
        DungeonInstance instance = run(ann, bob);
        assertTrue(instance.getBossBar().getPlayers().contains(ann));

        String worldName = instance.getWorld().getName();
        assertEquals(worldName, ann.getWorld().getName());
        // The test treats X 10.5 as the instance spawn and X 0.5 as the exit in the main world,
        // and uses these two values throughout to tell where a player was sent.
        assertEquals(10.5, bob.getLocation().getX());
        assertTrue(chat(ann).contains("Starting in 1"), chat(ann));

        // Bob clicks the trigger block at 5/64/5, not the owner Ann. The checks below expect every
        // party member to get the 100% emerald, return to the main world, leave the instance and
        // lose the party.
        click(bob, 5, 64, 5);
        assertEquals(1, count(ann, Material.EMERALD));
        assertEquals(1, count(bob, Material.EMERALD));
        assertEquals("world", ann.getWorld().getName());
        assertEquals(0.5, bob.getLocation().getX());
        assertNull(instanceOf(ann));
        assertFalse(plugin.getPartyManager().isInParty(ann.getUniqueId()));
        // The instance folder disappears only over later ticks, so the test waits for it to vanish
        // under the world container before expecting the world to be unloaded.
        tickUntil(() -> !new File(server.getWorldContainer(), worldName).exists());
        assertNull(server.getWorld(worldName));
    }

    @Test
    void eventCommandsRunWithTheDungeonsPlaceholders() throws Exception {
        // The check below looks up "crypt", so the created dungeon only exists if <dungeon_name>
        // became the display name crypt. It must also have been built from the template world
        // "world" filled in for <template_id>.
        dungeon("trigger", "display-name", "crypt");
        set("commands.yml", "enabled", true, "commands", List.of(Map.of("event", "on-party-create-command",
                "executor", "CONSOLE", "audience", "NONE", "run", List.of("/dungeon create <dungeon_name> <template_id> boss"))));
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");
        // Opening d must fire on-party-create-command, which makes the console run the create
        // command with its placeholders filled in.
        server.playerCommand(join("Ann", false), "/dungeon open d");
        assertEquals("world", plugin.getDungeonManager().getDungeon("crypt").getTemplateWorldName());
    }

    @Test
    void approachedBossSpawnsAndItsDeathRewardsTheKillerOnceAndCompletesAfterTheCountdown() throws Exception {
        dungeon("boss", "boss.countdown-after-death", 2);
        StandInPlayer ann = join("Ann", false);
        DungeonInstance instance = run(ann);
        // No boss exists until a player comes near. Moving into 15.5/64/15.5 spawns it inside the
        // instance world at about X 20.
        assertNull(instance.getBossEntity());
        server.getPluginManager().callEvent(new PlayerMoveEvent(ann, ann.getLocation(),
                new Location(instance.getWorld(), 15.5, 64, 15.5)));
        StandInLivingEntity boss = (StandInLivingEntity) instance.getBossEntity();
        assertEquals(instance.getWorld(), boss.getWorld());
        assertEquals(20.0, Math.floor(boss.getLocation().getX()));

        // Ann is the killer and must end with exactly 2 diamonds even after the repeated death
        // report below, so the reward is given once.
        boss.kill(ann);
        // A MythicMobs boss is reported by two listeners; the second report changes nothing.
        server.getPluginManager().callEvent(new EntityDeathEvent(boss, new ArrayList<>()));
        assertEquals(2, count(ann, Material.DIAMOND));
        assertTrue(chat(ann).contains("completes in 2 seconds"), chat(ann));
        // With boss.countdown-after-death at 2 the run stays active after the kill. 2 seconds are
        // 40 ticks at 20 ticks per second, so 41 ticks pass the countdown by one.
        assertEquals(instance, instanceOf(ann));
        server.getScheduler().runTicks(41);
        assertNull(instanceOf(ann));
        assertEquals("world", ann.getWorld().getName());
        assertTrue(chat(ann).contains("completed"), chat(ann));
    }

    @Test
    void aTimerAlertIsSentOnceWhenItsTimeIsReached() throws Exception {
        // A 61-second limit reaches the 60-second mark one second after the start. The extra 40
        // ticks give the alert two more seconds to repeat, yet exactly one line may contain "Time
        // left".
        dungeon("trigger", "time-limit", 61);
        StandInPlayer ann = join("Ann", false);
        run(ann);
        assertFalse(chat(ann).contains("Time left"));
        tickUntil(() -> chat(ann).contains("Time left: 01:00"));
        server.getScheduler().runTicks(40);
        assertEquals(1, ann.getReceivedMessages().stream().filter(line -> line.contains("Time left")).count());
    }

    @Test
    void timeLimitFailsTheRun() throws Exception {
        // With a one-second limit the run fails by itself. Ann must end at the exit X 0.5, out of
        // the party and told "Time is up".
        dungeon("trigger", "time-limit", 1);
        StandInPlayer ann = join("Ann", false);
        run(ann);
        tickUntil(() -> instanceOf(ann) == null);
        assertEquals(0.5, ann.getLocation().getX());
        assertFalse(plugin.getPartyManager().isInParty(ann.getUniqueId()));
        assertTrue(chat(ann).contains("Time is up"), chat(ann));
    }

    @Test
    void exitNeedsConfirmationAndTheLastExitAbandonsTheRun() throws Exception {
        dungeon("trigger");
        StandInPlayer ann = join("Ann", false);
        StandInPlayer bob = join("Bob", false);
        DungeonInstance instance = run(ann, bob);
        String worldName = instance.getWorld().getName();

        // The first exit only asks for confirmation ("again") and keeps Bob inside. The second
        // sends him out and tells Ann, and the run goes on because Ann is still in it.
        server.playerCommand(bob, "/dungeon exit");
        assertEquals(instance, instanceOf(bob));
        assertTrue(chat(bob).contains("again"), chat(bob));
        server.playerCommand(bob, "/dungeon exit");
        assertNull(instanceOf(bob));
        assertEquals(0.5, bob.getLocation().getX());
        assertTrue(chat(ann).contains("Bob left"), chat(ann));
        assertTrue(instance.isRunning());

        // Ann is the last member, so her confirmed exit abandons the run and disbands the party.
        // Once the world is gone, a further exit must report that she is not in a dungeon.
        server.playerCommand(ann, "/dungeon exit");
        server.playerCommand(ann, "/dungeon exit");
        assertFalse(instance.isRunning());
        assertFalse(plugin.getPartyManager().isInParty(ann.getUniqueId()));
        tickUntil(() -> server.getWorld(worldName) == null);
        server.playerCommand(ann, "/dungeon exit");
        assertTrue(chat(ann).endsWith("not in a dungeon."), chat(ann));
    }

    @Test
    void spectatorWatchesInSpectatorModeAndReturnsWhereHeStood() throws Exception {
        dungeon("trigger");
        StandInPlayer ann = join("Ann", false);
        DungeonInstance instance = run(ann);
        StandInPlayer carl = join("Carl", false);
        // Carl is moved to 3.5 first, so returning to exactly that X proves spectating remembers
        // where he stood rather than sending him to the exit at 0.5.
        carl.teleport(new Location(world, 3.5, 64, 3.5));

        // A player in the run cannot spectate it, and an unknown target must leave Carl outside
        // every instance.
        server.playerCommand(ann, "/dungeon spectate Ann");
        assertTrue(chat(ann).contains("cannot spectate"), chat(ann));
        server.playerCommand(carl, "/dungeon spectate Nobody");
        assertNull(instanceOf(carl));
        server.playerCommand(carl, "/dungeon spectate Ann");
        assertEquals(instance.getWorld(), carl.getWorld());
        assertEquals(GameMode.SPECTATOR, carl.getGameMode());
        assertTrue(instance.isExternalSpectator(carl.getUniqueId()));

        server.playerCommand(carl, "/dungeon spectator exit");
        assertEquals(world, carl.getWorld());
        assertEquals(3.5, carl.getLocation().getX());
        assertEquals(GameMode.SURVIVAL, carl.getGameMode());
        assertNull(instanceOf(carl));
        assertTrue(instance.isRunning());
    }

    @Test
    void disconnectedLeaderHandsOverTheLeadMayComeBackAndAnEmptyRunIsAbandoned() throws Exception {
        dungeon("trigger");
        StandInPlayer ann = join("Ann", false);
        StandInPlayer bob = join("Bob", false);
        DungeonInstance instance = run(ann, bob);

        // Ann owns the run. Her quitting hands ownership and party lead to Bob while the run
        // continues, and her rejoining puts her back into the same instance.
        server.quit(ann);
        assertTrue(instance.isRunning());
        assertEquals(bob.getUniqueId(), instance.getOwnerId());
        assertTrue(plugin.getPartyManager().isLeader(bob.getUniqueId()));
        server.join(ann);
        assertEquals(instance, instanceOf(ann));

        // Nobody online: the auto-cleanup check (every 10 minutes) abandons the run.
        server.quit(ann);
        server.quit(bob);
        // 12000 ticks are 10 minutes at 20 ticks per second. That is enough for a cleanup pass to
        // find nobody online, end the run and remove every party.
        server.getScheduler().runTicks(12000);
        assertFalse(instance.isRunning());
        assertTrue(plugin.getPartyManager().getParties().isEmpty());
        tickUntil(() -> server.getWorld(instance.getInstanceId()) == null);
    }

    @Test
    void exitReminderGoesToMembersInTheWorldAndDropsThoseOutside() throws Exception {
        dungeon("trigger");
        StandInPlayer ann = join("Ann", false);
        DungeonInstance instance = run(ann);
        // One second after the start, the reminder naming "/dungeon exit" reaches Ann inside the
        // instance world.
        server.getScheduler().runTicks(20);
        assertTrue(chat(ann).contains("/dungeon exit"), chat(ann));

        // Ann is placed in the main world directly. After 20 more ticks she must be dropped, and
        // with no member left the run stops.
        ann.setLocation(new Location(world, 0.5, 64, 0.5));
        server.getScheduler().runTicks(20);
        assertNull(instanceOf(ann));
        assertFalse(instance.isRunning());
    }

    @Test
    void aCompletedFirstTowerStageMovesThePartyIntoTheLastStage() throws Exception {
        // d becomes the first tower stage leading to e. e is built below as a copy of d's files
        // with tower-stage-type last and no next dungeon, so completing e ends the tower.
        dungeon("trigger", "dungeon-type", "tower", "next-dungeon", "e");
        File last = new File(plugin.getDataFolder(), "dungeons/e");
        last.mkdirs();
        // File::isFile copies only files directly under d, not subfolders. Files.copy without
        // options throws if a target exists, which the fresh e folder rules out.
        for (File file : new File(plugin.getDataFolder(), "dungeons/d").listFiles(File::isFile)) {
            Files.copy(file.toPath(), new File(last, file.getName()).toPath());
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(last, "config.yml"));
        config.set("tower-stage-type", "last");
        config.set("next-dungeon", "");
        config.save(new File(last, "config.yml"));
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");
        StandInPlayer ann = join("Ann", false);
        server.playerCommand(ann, "/dungeon open e");
        assertTrue(chat(ann).contains("Only the FIRST stage"), chat(ann));

        DungeonInstance first = run(ann);
        // Completing the first stage leads to e only after some ticks. The test waits until Ann
        // has an instance again, then expects the party to carry e's instance id and the first
        // world to be unloaded.
        click(ann, 5, 64, 5);
        tickUntil(() -> instanceOf(ann) != null);
        DungeonInstance second = instanceOf(ann);
        assertEquals("e", second.getConfig().getName());
        assertEquals(second.getWorld(), ann.getWorld());
        assertEquals(second.getInstanceId(), plugin.getPartyManager().getParty(ann.getUniqueId()).getInstanceId());
        tickUntil(() -> server.getWorld(first.getInstanceId()) == null);

        // The trigger in the last stage completes the whole tower, so Ann returns to the main
        // world without a party.
        click(ann, 5, 64, 5);
        assertEquals(world, ann.getWorld());
        assertFalse(plugin.getPartyManager().isInParty(ann.getUniqueId()));
    }
}
