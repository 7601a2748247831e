/*
 * Applies dungeon death rules when a player in a running instance dies. The handler fires the
 * death command event and sets inventory and level keeping. It then counts lives per player or as
 * a shared team pool, depending on lives scope. With lives left or unlimited lives the player
 * respawns at the instance start. When lives run out, a team-scoped instance ends, while a
 * player-scoped elimination sends the player out or makes them a spectator, which can end the
 * instance once nobody is alive. Respawn, elimination and ending run one tick after the death
 * through the scheduler.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DeathRule;
import com.welnovia.instanceddungeons.config.DungeonInstance;
import com.welnovia.instanceddungeons.config.GroupType;

import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Handles player deaths and respawns based on configuration.
 */
public class PlayerDeathListener implements Listener {
    private final InstancedDungeonsPlugin plugin;

    public PlayerDeathListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        DungeonInstance instance = plugin.getInstanceManager().getPlayerInstance(player.getUniqueId());

        if (instance == null || !instance.isRunning()) {
            return;
        }

        // This fires for every death in a running instance, before lives are counted.
        plugin.getEventCommandManager().fireInstanceEvent(instance, "on-player-death-command", player);

        // Keep-inventory dungeons clear drops and keep the inventory. Otherwise items drop normally.
        // Levels are always kept.
        boolean keepInventory = instance.getConfig().isKeepInventory();
        if (keepInventory) {
            event.getDrops().clear();
        }
        // Keep-inventory is also set explicitly to false, which overrides any keep-inventory
        // setting for dungeons without it.
        event.setKeepInventory(keepInventory);
        event.setKeepLevel(true);

        // The lives amount is per player. 0 or less means unlimited respawns.
        int livesPerPlayer = instance.getConfig().getLivesAmount();

        if (livesPerPlayer <= 0) {
            respawnPlayer(player, instance);
            return;
        }

        // While marked dead and not a spectator, the teleport handler in
        // CommandRestrictionListener does not treat the respawn teleport as leaving the instance.
        instance.markDead(player.getUniqueId());

        if (instance.getConfig().getLivesScope() == GroupType.TEAM) {
            // recordTeamDeath returns the team's shared death count. For example, with
            // 3 lives the third death leaves 0 and ends the instance.
            int teamDeaths = instance.recordTeamDeath();
            // Remaining lives are clamped at 0, so an extra death after depletion still shows 0.
            int remainingTeamLives = Math.max(0, livesPerPlayer - teamDeaths);

            if (teamDeaths >= livesPerPlayer) {
                broadcast(instance, "dungeon-team-lives-depleted-by-player", Map.of(
                    "%player%", player.getName(),
                    "%lives%", String.valueOf(remainingTeamLives),
                    "%max_lives%", String.valueOf(livesPerPlayer)));
                handleTeamLivesDepleted(player, instance);
                return;
            }

            broadcast(instance, "dungeon-team-death-remaining", Map.of(
                "%player%", player.getName(),
                "%lives%", String.valueOf(remainingTeamLives),
                "%max_lives%", String.valueOf(livesPerPlayer)));

            respawnPlayer(player, instance);
            return;
        }

        // recordDeath returns this player's death count. With 3 lives, a first death broadcasts 2
        // remaining, and the third death eliminates the player.
        int deathCount = instance.recordDeath(player.getUniqueId());
        int remainingLives = Math.max(0, livesPerPlayer - deathCount);

        if (deathCount >= livesPerPlayer) {
            announceElimination(player, instance);
            handleElimination(player, instance);
        } else {
            broadcast(instance, "dungeon-player-death-remaining", Map.of(
                "%player%", player.getName(),
                "%lives%", String.valueOf(remainingLives),
                "%max_lives%", String.valueOf(livesPerPlayer)));
            // The dead mark is cleared here right away, and respawnPlayer's task clears it again.
            instance.getDeadPlayers().remove(player.getUniqueId());
            respawnPlayer(player, instance);
        }
    }

    /**
     * The location is computed now, and the task runs one tick later. It respawns the player,
     * teleports them to the start in the instance world if there is one, sets SURVIVAL and clears
     * the dead mark.
     */
    private void respawnPlayer(Player player, DungeonInstance instance) {
        Location respawnLocation = getRespawnLocation(instance);

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }

            player.spigot().respawn();

            if (respawnLocation != null) {
                player.teleport(respawnLocation);
            }

            player.setGameMode(GameMode.SURVIVAL);
            instance.getDeadPlayers().remove(player.getUniqueId());

            plugin.getMessageManager().send(player, "player-respawned");
        }, 1L);
    }

    /**
     * ELIMINATE_TO_EXIT teleports the player to the exit location if one is set and leaves the
     * instance. Every other death rule turns the player into a spectator at the start location.
     */
    private void handleElimination(Player player, DungeonInstance instance) {
        DeathRule respawnMode = instance.getConfig().getDeathRule();

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }

            player.spigot().respawn();

            if (respawnMode == DeathRule.ELIMINATE_TO_EXIT) {
                Location exitLocation = instance.getConfig().getExitLocation();
                if (exitLocation != null) {
                    player.teleport(exitLocation);
                }
                plugin.getMessageManager().send(player, "player-eliminated-to-exit");
                plugin.getInstanceManager().leaveInstance(player);
            } else {
                Location spectatorLocation = getRespawnLocation(instance);
                if (spectatorLocation != null) {
                    player.teleport(spectatorLocation);
                }
                player.setGameMode(GameMode.SPECTATOR);
                // Putting the spectator in the spectator set lets it pass the world entry checks that
                // accept spectators.
                instance.addSpectator(player.getUniqueId());
                // The spectator is registered both on the instance and with the instance manager.
                plugin.getInstanceManager().addSpectator(instance, player.getUniqueId());
                plugin.getMessageManager().send(player, "became-spectator");
                // This runs inside the task, after the spectator is registered, so the alive set
                // already reflects this player.
                checkAllDead(instance);
            }
        }, 1L);
    }

    /**
     * The message key follows the death rule. %lives% is fixed at "0".
     */
    private void announceElimination(Player player, DungeonInstance instance) {
        boolean exitMode = instance.getConfig().getDeathRule() == DeathRule.ELIMINATE_TO_EXIT;
        broadcast(instance,
            exitMode ? "dungeon-player-eliminated-exit" : "dungeon-player-eliminated-spectator",
            Map.of(
                "%player%", player.getName(),
                "%lives%", "0",
                "%max_lives%", String.valueOf(instance.getConfig().getLivesAmount())));
    }

    private void broadcast(DungeonInstance instance, String messageKey, Map<String, String> placeholders) {
        // Participants who are offline have no Player object and get no message.
        for (UUID uuid : instance.getAllParticipants()) {
            Player participant = plugin.getServer().getPlayer(uuid);
            if (participant != null) {
                plugin.getMessageManager().send(participant, messageKey, placeholders);
            }
        }
    }

    private void handleTeamLivesDepleted(Player player, DungeonInstance instance) {
        // The instance is ended even when the dying player has gone offline; only the respawn
        // needs them online.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                player.spigot().respawn();
            }
            plugin.getInstanceManager().endInstance(instance, "team-lives-depleted");
        }, 1L);
    }

    private void checkAllDead(DungeonInstance instance) {
        // Ending the instance for "all dead" only happens when fail-if-all-players-dead is set.
        if (!instance.getConfig().isFailIfAllPlayersDead()) {
            return;
        }

        if (instance.getAlivePlayers().isEmpty()) {
            plugin.getInstanceManager().endInstance(instance, "all-players-dead");
        }
    }

    /**
     * Copies the start location so the config's own location stays unchanged, and moves the copy
     * to the instance world. It returns null if either is missing, and the respawn then leaves the
     * player where the server placed them.
     */
    private Location getRespawnLocation(DungeonInstance instance) {
        if (instance.getConfig().getStartLocation() == null || instance.getWorld() == null) {
            return null;
        }

        Location respawn = instance.getConfig().getStartLocation().clone();
        respawn.setWorld(instance.getWorld());
        return respawn;
    }
}
