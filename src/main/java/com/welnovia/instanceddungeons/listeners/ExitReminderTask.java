package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Task that periodically sends exit reminder messages to players
 * who are in dungeon worlds, respecting the configured reminder interval.
 */
public class ExitReminderTask extends BukkitRunnable {

    private final InstancedDungeonsPlugin plugin;
    /**
     * Last reminder time per player, in epoch seconds.
     */
    private final Map<UUID, Long> lastReminderTimes;

    public ExitReminderTask(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.lastReminderTimes = new HashMap<>();
    }

    @Override
    public void run() {
        // Seconds, so the interval compares directly.
        long currentTime = System.currentTimeMillis() / 1000;

        // Check all active instances
        for (DungeonInstance instance : plugin.getInstanceManager().getInstances()) {
            // The exit reminder interval is in seconds; zero or less
            // disables reminders for that instance.
            int reminderInterval = instance.getConfig().getExitReminderInterval();

            // Skip if the reminder interval is not positive
            if (reminderInterval <= 0) {
                continue;
            }

            // Skip if instance is not running
            if (!instance.isRunning()) {
                continue;
            }

            // Skip if the instance has no world
            if (instance.getWorld() == null) {
                continue;
            }

            // Check all players in this instance
            for (UUID memberId : instance.getMembers()) {
                Player player = plugin.getServer().getPlayer(memberId);
                if (player == null || !player.isOnline()) {
                    continue;
                }

                // Only send if player is still in the dungeon world
                if (!player.getWorld().equals(instance.getWorld())) {
                    // A member found outside the instance world is removed from the instance here,
                    // not just skipped.
                    plugin.getInstanceManager().leaveInstance(player);
                    continue;
                }

                // Check if we should send a reminder to this player
                Long lastReminderTime = lastReminderTimes.get(memberId);
                // Example: with an interval of 300 and a last reminder at 1000, the next one goes
                // out at 1300 or later. The first reminder is sent at once.
                if (lastReminderTime != null && (currentTime - lastReminderTime) < reminderInterval) {
                    continue; // Too soon to send another reminder
                }

                // Send the exit reminder message
                plugin.getMessageManager().send(player, "exit-reminder");
                lastReminderTimes.put(memberId, currentTime);
            }
        }

        // Clean up old entries (players who left)
        lastReminderTimes.entrySet().removeIf(entry -> {
            Player player = plugin.getServer().getPlayer(entry.getKey());
            return player == null || plugin.getInstanceManager().getPlayerInstance(entry.getKey()) == null;
        });
    }
}
