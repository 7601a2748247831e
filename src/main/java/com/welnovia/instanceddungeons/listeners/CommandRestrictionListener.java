/*
 * Keeps dungeon worlds closed to outsiders and filters the commands of players tied to a dungeon.
 * A teleport into an instance world, or a block-changing move inside one, is checked with
 * canBypassEntry, and a player who fails is sent out on the next tick by ejectPlayer. A
 * participant who teleports from a running instance's world to another world is removed from the
 * instance. Commands are lowercased, stripped of the slash and matched against the dungeon's
 * command list in whitelist or blacklist mode. The dungeon comes from the running instance when
 * the player stands in its world, and otherwise from the player's party.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonConfig;
import com.welnovia.instanceddungeons.config.DungeonInstance;
import com.welnovia.instanceddungeons.config.ListMode;
import com.welnovia.instanceddungeons.party.Party;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Prevents external access while in a dungeon and filters dungeon commands.
 */
public class CommandRestrictionListener implements Listener {
    /**
     * Matched as the whole command line or as its first word, with and without the namespace
     * prefix. In whitelist mode these pass whatever the dungeon's own list holds.
     */
    private static final String[] commandAliases = {
            "dungeon",
            "dg",
            "inst",
            "instanceddungeons:dungeon",
            "instanceddungeons:dg",
            "instanceddungeons:inst"
    };

    private final InstancedDungeonsPlugin plugin;

    public CommandRestrictionListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled runs after other handlers and only for teleports nobody
     * cancelled. The event itself is left unchanged; the handler only schedules an ejection or
     * leaves the instance.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();

        // The entry check comes first. An outsider teleporting into an instance world is ejected,
        // and the leave logic below is skipped.
        if (event.getTo() != null) {
            DungeonInstance destinationInstance = plugin.getInstanceManager().getInstanceByWorld(event.getTo().getWorld());
            if (destinationInstance != null && !canBypassEntry(player, destinationInstance)) {
                ejectPlayer(player, destinationInstance);
                return;
            }
        }

        DungeonInstance instance = plugin.getInstanceManager().getPlayerInstance(player.getUniqueId());
        if (instance == null || !instance.isRunning() || instance.getWorld() == null) {
            return;
        }

        // Only teleports that start in the instance's own world can count as leaving it.
        if (!event.getFrom().getWorld().equals(instance.getWorld())) {
            return;
        }

        // Dead players outside the spectator set are skipped so respawn teleports do not remove them.
        if (instance.getDeadPlayers().contains(player.getUniqueId())
                && !instance.getSpectators().contains(player.getUniqueId())) {
            return;
        }

        // A teleport that stays inside the instance world keeps the player in.
        if (event.getTo() != null
                && event.getTo().getWorld() != null
                && event.getTo().getWorld().equals(instance.getWorld())) {
            return;
        }

        // This is reached only when a participant of a running instance teleports from its world
        // to another world, or to no destination.
        plugin.getInstanceManager().leaveInstance(player);
        plugin.getMessageManager().send(player, "dungeon-external-leave");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (event.getTo() == null) {
            return;
        }

        // Only moves that change the block are checked, so head turns and moves within a block
        // skip the instance lookup.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
            return;
        }

        Player player = event.getPlayer();
        // The lookup uses the world the player is in, not their registered instance. Anyone
        // standing in an instance world without rights is ejected on their next block step.
        DungeonInstance instance = plugin.getInstanceManager().getInstanceByWorld(player.getWorld());

        if (instance == null) {
            return;
        }

        if (canBypassEntry(player, instance)) {
            return;
        }

        ejectPlayer(player, instance);
    }

    /**
     * HIGHEST sets the cancel before MONITOR handlers run, and ignoreCancelled skips commands that
     * are already cancelled. The gate sync is scheduled before any filtering, so it also sees
     * commands this handler goes on to cancel.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Block commands (WorldEdit, /fill, /setblock) during a gate session feed the gate.
        plugin.getStageManager().scheduleExternalGateCommandSync(player, event.getMessage());
        DungeonInstance instance = plugin.getInstanceManager().getPlayerInstance(player.getUniqueId());
        DungeonConfig config = null;

        // The instance's config applies only while the player is in its world. Otherwise a party
        // member is filtered by the party's dungeon, even outside any instance.
        if (instance != null && instance.isRunning()
                && instance.getWorld() != null
                && player.getWorld().equals(instance.getWorld())) {
            config = instance.getConfig();
        } else {
            Party party = plugin.getPartyManager().getParty(player.getUniqueId());
            if (party != null) {
                config = plugin.getDungeonManager().getDungeon(party.getDungeonId());
            }
        }

        if (config == null) {
            return;
        }

        String message = event.getMessage();
        if (message == null || message.isBlank()) {
            return;
        }

        String commandLine = normalizeCommand(message);
        if (commandLine.isEmpty()) {
            return;
        }

        // For example, "/Dungeon Leave" becomes "dungeon leave" and passes through the alias list.
        // "/spawn home" is blocked unless the list holds "spawn" or "spawn home", and the message
        // then shows "/spawn".
        if (config.getCommandListMode() == ListMode.WHITELIST) {
            if (isAllowedBaseCommand(commandLine) || matchesCommandList(commandLine, config.getCommands())) {
                return;
            }

            event.setCancelled(true);
            plugin.getMessageManager().send(player, "command-blocked-in-dungeon",
                    Map.of("%command%", "/" + getBaseCommand(commandLine)));
            return;
        }

        // This is any mode other than WHITELIST; an empty list blocks nothing.
        if (config.getCommands().isEmpty()) {
            return;
        }

        for (String blocked : config.getCommands()) {
            // Entries are compared as they are against the lowercased line. To match, they must be
            // lowercase and have no leading slash.
            if (commandLine.equals(blocked) || commandLine.startsWith(blocked + " ")) {
                event.setCancelled(true);
                plugin.getMessageManager().send(player, "command-blocked-in-dungeon",
                        Map.of("%command%", "/" + blocked));
                return;
            }
        }
    }

    /**
     * Drops one leading slash, trims, and lowercases with Locale.ROOT, so the result does not
     * depend on the server locale. For example, "/TP Bob" becomes "tp bob".
     */
    private String normalizeCommand(String message) {
        String commandLine = message.startsWith("/") ? message.substring(1) : message;
        return commandLine.trim().toLowerCase(Locale.ROOT);
    }

    private boolean matchesCommandList(String commandLine, Iterable<String> commands) {
        for (String command : commands) {
            // An entry matches the whole line or a first word that ends at a space. For example,
            // "tp" matches "tp bob" but not "tpa bob".
            if (commandLine.equals(command) || commandLine.startsWith(command + " ")) {
                return true;
            }
        }
        return false;
    }

    private boolean isAllowedBaseCommand(String commandLine) {
        for (String alias : commandAliases) {
            if (commandLine.equals(alias) || commandLine.startsWith(alias + " ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, "tp bob" gives "tp", and a line with no space is returned whole.
     */
    private String getBaseCommand(String commandLine) {
        int spaceIndex = commandLine.indexOf(' ');
        return spaceIndex >= 0 ? commandLine.substring(0, spaceIndex) : commandLine;
    }

    /**
     * Returns true for the bypass permission or for any member or spectator of the instance. A
     * null player or instance gives false.
     */
    private boolean canBypassEntry(Player player, DungeonInstance instance) {
        if (player == null || instance == null) {
            return false;
        }

        if (player.hasPermission("instanceddungeons.admin.bypassentry")) {
            return true;
        }

        UUID uuid = player.getUniqueId();
        return instance.getMembers().contains(uuid) || instance.getSpectators().contains(uuid);
    }

    /**
     * Falls back to the spawn of the server's first world when the dungeon has no exit location.
     * The teleport runs on the next tick, after the current event is done, and the online check
     * covers a player who quit in between.
     */
    private void ejectPlayer(Player player, DungeonInstance instance) {
        Location target = instance.getConfig().getExitLocation();
        if (target == null) {
            target = plugin.getServer().getWorlds().getFirst().getSpawnLocation();
        }

        final Location destination = target;
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }

            player.teleport(destination);
            plugin.getMessageManager().send(player, "dungeon-entry-denied");
        });
    }
}
