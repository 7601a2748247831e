/*
 * Handles proximity-triggered spawns and flight limits for players in dungeon instances. Every
 * move refreshes the player's flight state through the instance manager. A move into a new block
 * inside the player's instance world is then checked against each player-near spawner and the boss
 * spawner, which either spawns at once or schedules a delayed spawn. Attempts to start flying are
 * cancelled when the instance manager blocks flight, and game-mode changes queue a flight refresh
 * for the next tick.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonInstance;
import com.welnovia.instanceddungeons.spawner.MobSpawner;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;

public class TriggerZoneListener implements Listener {

    private final InstancedDungeonsPlugin plugin;

    public TriggerZoneListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onToggleFlight(PlayerToggleFlightEvent event) {
        // Only attempts to start flying are cancelled, never landing; updateFlight then brings the
        // player's flight state back in line with the blocked state.
        if (event.isFlying() && plugin.getInstanceManager().isFlightBlocked(event.getPlayer())) {
            event.setCancelled(true);
            plugin.getInstanceManager().updateFlight(event.getPlayer());
        }
    }

    /**
     * With MONITOR and ignoreCancelled, this runs only for changes that will actually happen. The
     * refresh is deferred one tick because Bukkit fires this event before the new game mode is
     * applied, and the online check covers a player who leaves in between.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();
        if (plugin.getInstanceManager().getPlayerInstance(player.getUniqueId()) == null) {
            return;
        }
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                plugin.getInstanceManager().updateFlight(player);
            }
        });
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // This runs on every move, including pure head turns, before the block filter, so flight
        // state is refreshed even when the trigger check is skipped.
        plugin.getInstanceManager().updateFlight(player);

        // Triggers are checked only when the block coordinates change; moving x from 10.2 to 10.9
        // returns here, while 10.9 to 11.1 continues.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
            && event.getFrom().getBlockY() == event.getTo().getBlockY()
            && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
            return;
        }

        DungeonInstance instance = plugin.getInstanceManager().getPlayerInstance(player.getUniqueId());
        if (instance == null || instance.getWorld() == null) {
            return;
        }

        // Instance members who stand in another world trigger nothing.
        if (!player.getWorld().equals(instance.getWorld())) {
            return;
        }

        checkTriggers(instance, event.getTo());
    }

    /**
     * The location is the move's destination. Player-near spawners are checked first, then the
     * boss spawner.
     */
    private void checkTriggers(DungeonInstance instance, Location location) {
        for (Map.Entry<String, MobSpawner> entry : instance.getPlayerNearTriggers().entrySet()) {
            String key = entry.getKey();
            MobSpawner spawner = entry.getValue();

            if (spawner.getSpawnLocation() == null) {
                continue;
            }

            if (!isWithinRange(location, spawner)) {
                continue;
            }

            // Delayed spawners are passed to the instance manager's scheduler, and their key is
            // not ignored here; immediate spawners spawn now, and then their key is marked
            // ignored.
            if (spawner.getTrigger() == MobSpawner.SpawnTrigger.ON_PLAYER_NEAR_ON_DELAY) {
                plugin.getInstanceManager().scheduleDelayedSpawn(instance, key, spawner);
            } else {
                spawner.spawnMobs(instance);
                instance.ignoreKey(key);
            }
        }

        // The boss trigger is only checked while the boss is not defeated and the "boss" key has
        // not been ignored.
        if (instance.getConfig().getBossSpawner() != null && !instance.isBossDefeated()) {
            MobSpawner spawner = instance.getConfig().getBossSpawner();
            String key = "boss";
            // This returns from the whole method once the "boss" key has been ignored by an
            // earlier immediate boss spawn.
            if (instance.getIgnoredKeys().contains(key)) {
                return;
            }
            if ((spawner.getTrigger() == MobSpawner.SpawnTrigger.ON_PLAYER_NEAR
                || spawner.getTrigger() == MobSpawner.SpawnTrigger.ON_PLAYER_NEAR_ON_DELAY)
                && spawner.getSpawnLocation() != null
                && isWithinRange(location, spawner)) {
                if (spawner.getTrigger() == MobSpawner.SpawnTrigger.ON_PLAYER_NEAR_ON_DELAY) {
                    plugin.getInstanceManager().scheduleDelayedBossSpawn(instance, spawner);
                } else {
                    spawner.spawnBoss(instance);
                    instance.ignoreKey(key);
                }
            }
        }
    }

    /**
     * Squared distances are compared, so no square root is needed; with a trigger distance of 5
     * and an offset of (3, 0, 4), 25 <= 25 counts as in range. A negative distance never matches,
     * and 0 matches only the exact spawn point.
     */
    private boolean isWithinRange(Location location, MobSpawner spawner) {
        double range = spawner.getTriggerDistance();
        if (range < 0) {
            return false;
        }
        Location spawnerLoc = spawner.getSpawnLocation();
        double dx = location.getX() - spawnerLoc.getX();
        double dy = location.getY() - spawnerLoc.getY();
        double dz = location.getZ() - spawnerLoc.getZ();
        return (dx * dx + dy * dy + dz * dz) <= (range * range);
    }
}
