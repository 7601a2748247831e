/*
 * When a joining player is recorded in an instance whose world exists but stands in another world,
 * they are sent to the dungeon's start location and removed from that instance. Admins then get a
 * stored-version notice if one is pending for them, and a chat line when the update checker
 * reports a newer release.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonInstance;

import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private final InstancedDungeonsPlugin plugin;

    public PlayerJoinListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        DungeonInstance instance = plugin.getInstanceManager().getPlayerInstance(event.getPlayer().getUniqueId());
        // An instance without a loaded world is left untouched, so the player keeps their instance
        // entry.
        if (instance != null && instance.getWorld() != null) {
            if (!event.getPlayer().getWorld().equals(instance.getWorld())) {
                // The teleport is issued before leaveInstance runs, and it targets the dungeon
                // config's start location.
                event.getPlayer().teleport(instance.getConfig().getStartLocation());
                plugin.getInstanceManager().leaveInstance(event.getPlayer());
            }
        }
        
        // Check for pending update notice for admins
        if (event.getPlayer().hasPermission("instanceddungeons.admin")) {
            // The pending notice is looked up per player UUID, so each admin is checked on their
            // own.
            if (plugin.getConfigManager().hasPendingUpdateNotice(event.getPlayer().getUniqueId())) {
                plugin.getMessageManager().send(event.getPlayer(), "plugin-update-detected",
                        Map.of("%old_version%", plugin.getConfigManager().getStoredVersion(),
                               "%new_version%", plugin.getDescription().getVersion()));
            }
        }
        
        // All three conditions must hold. The version text combines the latest version with this
        // plugin's descriptor version.
        if (plugin.isUpdateCheckerEnabled() && plugin.isUpdateAvailable() &&
            event.getPlayer().hasPermission("instanceddungeons.admin")) {
            String currentVersion = plugin.getDescription().getVersion();
            String updateMessage = "A new version of InstancedDungeons is available: " +
                    plugin.getLatestVersion() + " (current: " + currentVersion + "). Download: https://modrinth.com/plugin/instanced-dungeon";
            event.getPlayer().sendMessage(updateMessage);
        }
    }
}
