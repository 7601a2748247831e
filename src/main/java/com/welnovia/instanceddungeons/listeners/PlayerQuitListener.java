/*
 * Cleans up after a player disconnects, in a fixed order: stage state, then any editor session,
 * then a pending dungeon start. A cancelled start ends handling there. Otherwise an instance
 * member is handed to handleDisconnect, and anyone else goes through leaveInstance.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonInstance;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Handles player disconnects.
 */
public class PlayerQuitListener implements Listener {
    private final InstancedDungeonsPlugin plugin;

    public PlayerQuitListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        String playerUUID = player.getUniqueId().toString();

        plugin.getStageManager().cleanupPlayer(player);

        // Editor state is keyed by the UUID string. The player is returned, set to SURVIVAL, and
        // their session is exited and cleared.
        if (plugin.getDungeonManager().getEditingDungeon(playerUUID) != null) {
            Location exitLocation = plugin.getDungeonManager().getReturnLocation(playerUUID);
            if (exitLocation != null) {
                player.teleport(exitLocation);
            }
            player.setGameMode(GameMode.SURVIVAL);
            plugin.getDungeonManager().exitEditor(playerUUID);
            plugin.getDungeonManager().clearEditingState(playerUUID);
        }

        if (plugin.getDungeonStartManager().cancelOnPlayerLeft(player)) {
            return;
        }

        DungeonInstance instance = plugin.getInstanceManager().getPlayerInstance(player.getUniqueId());
        // Spectators and players without an instance are not members, so they fall through to
        // leaveInstance.
        if (instance != null && instance.getMembers().contains(player.getUniqueId())) {
            plugin.getInstanceManager().handleDisconnect(player);
            return;
        }

        plugin.getInstanceManager().leaveInstance(player);
    }
}
