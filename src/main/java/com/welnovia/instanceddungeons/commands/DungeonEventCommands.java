/*
 * Loads a commands.yml from each dungeon folder into an in-memory map keyed by dungeon name. When
 * the file is missing it first writes a commented-out template that is disabled. Gameplay events
 * come in through the fire methods, which work out the dungeon config, the party and the instance,
 * then call dispatchEvent. dispatchEvent looks up the normalized event name and runs every
 * matching command group on the main server thread. Each group picks a sender, expands its
 * audience to online players, fills in placeholders and dispatches each command line, either once
 * or once per target. clearCommands empties the map, so nothing fires again until the dungeons are
 * loaded again.
 */
package com.welnovia.instanceddungeons.commands;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.party.Party;
import com.welnovia.instanceddungeons.config.DungeonInstance;
import com.welnovia.instanceddungeons.config.DungeonConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Holds at most one EventCommandSet per dungeon name. Lookups can come from any thread, because
 * dispatchEvent is called before it hops to the main thread, and the map is a ConcurrentHashMap.
 */
public class DungeonEventCommands {

    /**
     * Player-scope event keys. They are compared only after normalizeEventName, so a config that
     * writes them in another case or with spaces around them still matches. writeDefaultConfig
     * prints each one as an example entry.
     */
    public static final String PLAYER_CREATE_PARTY = "on-player-create-party-command";
    public static final String PLAYER_JOIN_PARTY = "on-player-join-party-command";
    public static final String PLAYER_START_DUNGEON = "on-player-start-dungeon-command";
    public static final String PLAYER_COMPLETE_DUNGEON = "on-player-complete-dungeon-command";
    public static final String PLAYER_ABANDON_DUNGEON = "on-player-abandon-dungeon-command";
    public static final String PLAYER_EXIT_DUNGEON = "on-player-exit-dungeon-command";
    public static final String PLAYER_DEATH = "on-player-death-command";
    public static final String PLAYER_KILL_MOB = "on-player-kill-mob-command";
    public static final String PLAYER_KILL_BOSS = "on-player-kill-boss-command";
    public static final String PLAYER_COMPLETE_STAGE = "on-player-complete-stage-command";
    public static final String PLAYER_OPEN_GATE = "on-player-open-gate-command";
    public static final String PLAYER_FAIL_DUNGEON = "on-player-fail-dungeon-command";

    /**
     * Party-scope event keys. They go under the Party events heading of the generated template and
     * are matched the same case-insensitive way as the player keys.
     */
    public static final String PARTY_CREATE = "on-party-create-command";
    public static final String PARTY_PLAYER_JOIN = "on-party-player-join-command";
    public static final String PARTY_START_DUNGEON = "on-party-start-dungeon-command";
    public static final String PARTY_COMPLETE_DUNGEON = "on-party-complete-dungeon-command";
    public static final String PARTY_ABANDON_DUNGEON = "on-party-abandon-dungeon-command";
    public static final String PARTY_FAIL_DUNGEON = "on-party-fail-dungeon-command";
    public static final String PARTY_COMPLETE_STAGE = "on-party-complete-stage-command";
    public static final String PARTY_OPEN_GATE = "on-party-open-gate-command";
    public static final String PARTY_ENTER_TOWER_STAGE = "on-party-enter-tower-stage-command";
    public static final String PARTY_COMPLETE_TOWER = "on-party-complete-tower-command";

    private final InstancedDungeonsPlugin plugin;
    /**
     * Keyed by DungeonConfig.getName(). A dungeon is stored only when its file is enabled and
     * yields at least one non-blank command, so a missing key means that dungeon runs nothing.
     */
    private final Map<String, EventCommandSet> commandsByDungeon = new ConcurrentHashMap<>();

    public DungeonEventCommands(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * CONSOLE always sends as the console. PLAYER sends as the event's player, and the entry is
     * skipped when that player is null.
     */
    private enum CommandExecutorType {
        CONSOLE,
        PLAYER
    }

    /**
     * NONE runs the command lines once with an empty <target>. Every other value runs them once
     * per online target, and skips the entry entirely when no target is online.
     */
    private enum CommandAudience {
        NONE,
        PLAYER,
        PARTY,
        ALIVE_PARTY,
        DEAD_PARTY,
        LEADER
    }
    /**
     * One command group from the config. The list is stored through List.copyOf, so it cannot be
     * changed after loading.
     */
    private record EventCommand(CommandExecutorType executor, CommandAudience audience, List<String> commands) {
    }

    /**
     * Sets stored by loadDungeonCommands always have enabled true, because disabled files remove
     * the entry instead. Each event's list keeps file order, so repeated events run their groups
     * in the order they were written.
     */
    private record EventCommandSet(boolean enabled, CommandExecutorType defaultExecutor,
                                   Map<String, List<EventCommand>> commandsByEvent) {
    }

    /**
     * Leaves every dungeon without commands until loadDungeonCommands is called again for each
     * one.
     */
    public void clearCommands() {
        commandsByDungeon.clear();
    }

    /**
     * Null arguments return without touching any existing entry for that dungeon. Every other path
     * either replaces the entry or removes it, so a reload never keeps stale commands.
     */
    public void loadDungeonCommands(String dungeonName, File dungeonFolder) {
        if (dungeonName == null || dungeonFolder == null) return;

        // The template written on a missing file has enabled false, so the first load of a new
        // dungeon stores nothing.
        File commandFile = new File(dungeonFolder, "commands.yml");
        if (!commandFile.exists()) {
            writeDefaultConfig(commandFile);
        }
        // If writing the template failed, the failure was only logged, so existence is checked
        // again before reading.
        if (!commandFile.exists()) {
            commandsByDungeon.remove(dungeonName);
            return;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(commandFile);
        // A missing enabled key counts as disabled.
        boolean enabled = yaml.getBoolean("enabled", false);
        if (!enabled) {
            commandsByDungeon.remove(dungeonName);
            return;
        }

        // A blank or unknown value falls back to CONSOLE inside parseExecutor.
        CommandExecutorType defaultExecutor = parseExecutor(yaml.getString("default-executor", "CONSOLE"));
        Map<String, List<EventCommand>> commandsByEvent = new LinkedHashMap<>();

        // When the commands key is absent or is not a list, getMapList gives an empty list and
        // nothing is added.
        parseCommandList(yaml.getMapList("commands"), defaultExecutor, commandsByEvent);

        // Fall back to the keyed section layout when the list layout yields nothing
        if (commandsByEvent.isEmpty()) {
            parseCommandsByEvent(yaml.getConfigurationSection("commands-by-event"), defaultExecutor, commandsByEvent);
        }

        // An enabled file whose entries all lack an event or commands counts the same as a
        // disabled one.
        if (commandsByEvent.isEmpty()) {
            commandsByDungeon.remove(dungeonName);
            return;
        }

        commandsByDungeon.put(dungeonName, new EventCommandSet(true, defaultExecutor, commandsByEvent));
    }

    /**
     * Reads the list layout. Each map must have a non-blank event. A missing executor uses the
     * file default and a missing audience uses NONE. Command lines come from run, or from commands
     * only when run yields no lines. For example, {event: " On-Player-Death-Command ", run: ["say
     * hi", ""]} becomes the key on-player-death-command with the single line "say hi".
     */
    private void parseCommandList(List<Map<?, ?>> entries, CommandExecutorType defaultExecutor,
                                  Map<String, List<EventCommand>> commandsByEvent) {
        for (Map<?, ?> entry : entries) {
            if (entry == null) continue;
            // A non-string event value, such as a number, is used as its text form.
            String event = String.valueOf(entry.containsKey("event") ? entry.get("event") : "").trim();
            if (event.isBlank()) continue;

            CommandExecutorType executor = parseExecutor(String.valueOf(
                    entry.containsKey("executor") ? entry.get("executor") : defaultExecutor.name()));
            CommandAudience audience = parseAudience(String.valueOf(
                    entry.containsKey("audience") ? entry.get("audience") : CommandAudience.NONE.name()));
            // toStringList always returns a new mutable list, so the removeIf below works on it
            // directly.
            List<String> commands = toStringList(entry.get("run"));
            if (commands.isEmpty()) {
                commands = toStringList(entry.get("commands"));
            }
            commands.removeIf(s -> s == null || s.isBlank());
            if (commands.isEmpty()) continue;

            // Appends rather than replaces, so the same event listed twice keeps both groups.
            commandsByEvent.computeIfAbsent(normalizeEventName(event), key -> new ArrayList<>())
                    .add(new EventCommand(executor, audience, List.copyOf(commands)));
        }
    }

    /**
     * Reads the keyed layout, where each key is an event name. A plain list value gives command
     * lines with the default executor and audience NONE. A section value may set executor,
     * audience and commands. Any other value yields no lines and is skipped. Two keys that differ
     * only in case normalize to one event, and both groups are appended.
     */
    private void parseCommandsByEvent(ConfigurationSection eventsSection, CommandExecutorType defaultExecutor,
                                      Map<String, List<EventCommand>> commandsByEvent) {
        if (eventsSection == null) return;

        for (String key : eventsSection.getKeys(false)) {
            Object value = eventsSection.get(key);
            CommandExecutorType executor = defaultExecutor;
            CommandAudience audience = CommandAudience.NONE;
            List<String> commands = new ArrayList<>();

            if (value instanceof List<?>) {
                commands.addAll(eventsSection.getStringList(key));
            } else {
                ConfigurationSection section = eventsSection.getConfigurationSection(key);
                if (section != null) {
                    executor = parseExecutor(section.getString("executor", defaultExecutor.name()));
                    audience = parseAudience(section.getString("audience", CommandAudience.NONE.name()));
                    commands.addAll(section.getStringList("commands"));
                }
            }

            commands.removeIf(line -> line == null || line.isBlank());
            if (commands.isEmpty()) continue;
            commandsByEvent.computeIfAbsent(normalizeEventName(key), ignored -> new ArrayList<>())
                    .add(new EventCommand(executor, audience, List.copyOf(commands)));
        }
    }

    /**
     * Anything that is not a List, including null, gives an empty mutable list. Null elements are
     * dropped and other elements are turned into text, so a number such as 5 becomes "5".
     */
    private List<String> toStringList(Object value) {
        if (value instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object entry : list) {
                if (entry != null) result.add(String.valueOf(entry));
            }
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * Writes a commented-out list entry in exactly the shape parseCommandList reads: event,
     * executor, audience and run.
     */
    private void appendExampleEntry(StringBuilder builder, String newLine, String event, String command) {
        builder.append("  # - event: ").append(event).append(newLine);
        builder.append("  #   executor: CONSOLE").append(newLine);
        builder.append("  #   audience: NONE").append(newLine);
        builder.append("  #   run:").append(newLine);
        builder.append("  #     - \"").append(command).append("\"").append(newLine);
        builder.append("  #").append(newLine);
    }

    /**
     * The names listed here match the keys that buildPlaceholders fills in.
     */
    private void appendPlaceholderReference(StringBuilder builder, String newLine) {
        builder.append(newLine);
        builder.append("# Placeholder reference").append(newLine);
        builder.append("# <player> - event player name, when the event has one").append(newLine);
        builder.append("# <player_uuid> - event player UUID, when the event has one").append(newLine);
        builder.append("# <executor> - configured command executor, CONSOLE or PLAYER").append(newLine);
        builder.append("# <executor_player> - player executing the command when executor is PLAYER").append(newLine);
        builder.append("# <executor_uuid> - executor player UUID when executor is PLAYER").append(newLine);
        builder.append("# <audience> - configured audience, such as NONE or PARTY").append(newLine);
        builder.append("# <target> - current audience target player name").append(newLine);
        builder.append("# <target_uuid> - current audience target player UUID").append(newLine);
        builder.append("# <party_leader> - party leader name").append(newLine);
        builder.append("# <party_code> - party code").append(newLine);
        builder.append("# <party_size> - number of players in the party or instance").append(newLine);
        builder.append("# <dungeon_id> - dungeon folder ID").append(newLine);
        builder.append("# <dungeon_name> - dungeon display name").append(newLine);
        builder.append("# <template_id> - template world name").append(newLine);
        builder.append("# <tower_id> - tower context ID").append(newLine);
        builder.append("# <stage_id> - stage ID for stage-related events").append(newLine);
        builder.append("# <stage_order> - stage order for stage-related events").append(newLine);
        builder.append("# <mob_id> - killed mob type or ID for mob kill events").append(newLine);
        builder.append("# <boss_id> - boss ID for boss kill events").append(newLine);
        builder.append("# <world> - event player's current world").append(newLine);
        builder.append("# <instance_world> - active instance world name, when available").append(newLine);
        builder.append("# <x>, <y>, <z> - event player's block coordinates").append(newLine);
    }

    /**
     * Does nothing when the file already exists, so a user's edits are never overwritten. The
     * whole text is built in memory and written once as UTF-8. Any failure is only logged, and the
     * caller learns of it by checking whether the file exists.
     */
    public void writeDefaultConfig(File file) {
        if (file == null || file.exists()) return;

        try {
            File parent = file.getParentFile();
            // The result of mkdirs is ignored. A folder that could not be created shows up as an
            // exception from the write below.
            if (parent != null) parent.mkdirs();

            String newLine = System.lineSeparator();
            StringBuilder config = new StringBuilder();
            config.append("# InstancedDungeons per-dungeon event commands").append(newLine);
            config.append("# This file is disabled by default. Set enabled to true and uncomment entries to use it.").append(newLine);
            config.append("# You may add the same event more than once to run separate command groups.").append(newLine);
            config.append("# executor chooses who runs the command. Options: CONSOLE, PLAYER.").append(newLine);
            config.append("# audience chooses if the command runs once or once per target. Options: NONE, PLAYER, PARTY, ALIVE_PARTY, DEAD_PARTY, LEADER.").append(newLine);
            config.append("# default-executor is only a fallback for entries without executor.").append(newLine);
            // The template stays inert until the user sets this to true and uncomments entries.
            config.append("enabled: false").append(newLine);
            config.append("default-executor: CONSOLE").append(newLine);
            config.append("commands:").append(newLine);
            config.append("  # Player events").append(newLine);
            appendExampleEntry(config, newLine, PLAYER_CREATE_PARTY, "say <player> created a party for <dungeon_name>");
            appendExampleEntry(config, newLine, PLAYER_JOIN_PARTY, "say <player> joined <party_leader>'s party for <dungeon_name>");
            appendExampleEntry(config, newLine, PLAYER_START_DUNGEON, "say <player> started <dungeon_name>");
            appendExampleEntry(config, newLine, PLAYER_COMPLETE_DUNGEON, "say <player> completed <dungeon_name>");
            appendExampleEntry(config, newLine, PLAYER_ABANDON_DUNGEON, "say <player> abandoned <dungeon_name>");
            appendExampleEntry(config, newLine, PLAYER_EXIT_DUNGEON, "say <player> exited <dungeon_name>");
            appendExampleEntry(config, newLine, PLAYER_DEATH, "say <player> died in <dungeon_name>");
            appendExampleEntry(config, newLine, PLAYER_KILL_MOB, "say <player> killed <mob_id> in <dungeon_name>");
            appendExampleEntry(config, newLine, PLAYER_KILL_BOSS, "say <player> killed boss <boss_id> in <dungeon_name>");
            appendExampleEntry(config, newLine, PLAYER_COMPLETE_STAGE, "say <player> completed stage <stage_id> in <dungeon_name>");
            appendExampleEntry(config, newLine, PLAYER_OPEN_GATE, "say <player> opened gate for stage <stage_id> in <dungeon_name>");
            appendExampleEntry(config, newLine, PLAYER_FAIL_DUNGEON, "say <player> failed <dungeon_name>");
            config.append("  # Party events").append(newLine);
            appendExampleEntry(config, newLine, PARTY_CREATE, "say <party_leader> created a party for <dungeon_name>");
            appendExampleEntry(config, newLine, PARTY_PLAYER_JOIN, "say A player joined <party_leader>'s party for <dungeon_name>");
            appendExampleEntry(config, newLine, PARTY_START_DUNGEON, "say <party_leader>'s party started <dungeon_name>");
            appendExampleEntry(config, newLine, PARTY_COMPLETE_DUNGEON, "broadcast <party_leader>'s party completed <dungeon_name>");
            appendExampleEntry(config, newLine, PARTY_ABANDON_DUNGEON, "say <party_leader>'s party abandoned <dungeon_name>");
            appendExampleEntry(config, newLine, PARTY_FAIL_DUNGEON, "say <party_leader>'s party failed <dungeon_name>");
            appendExampleEntry(config, newLine, PARTY_COMPLETE_STAGE, "say <party_leader>'s party completed stage <stage_id> in <dungeon_name>");
            appendExampleEntry(config, newLine, PARTY_OPEN_GATE, "say <party_leader>'s party opened gate for stage <stage_id> in <dungeon_name>");
            appendExampleEntry(config, newLine, PARTY_ENTER_TOWER_STAGE, "say <party_leader>'s party entered tower stage <stage_id>");
            appendExampleEntry(config, newLine, PARTY_COMPLETE_TOWER, "broadcast <party_leader>'s party completed the tower");
            config.append("  # Duplicate trigger example: uncommenting both entries below would run two separate command groups.").append(newLine);
            config.append("  # - event: ").append(PLAYER_DEATH).append(newLine);
            config.append("  #   executor: PLAYER").append(newLine);
            config.append("  #   audience: NONE").append(newLine);
            config.append("  #   run:").append(newLine);
            config.append("  #     - \"me died in <dungeon_name>\"").append(newLine);
            config.append("  # - event: ").append(PLAYER_DEATH).append(newLine);
            config.append("  #   executor: CONSOLE").append(newLine);
            config.append("  #   audience: PARTY").append(newLine);
            config.append("  #   run:").append(newLine);
            config.append("  #     - \"tell <target> <player> died in <dungeon_name>\"").append(newLine);
            config.append("  # - event: ").append(PLAYER_DEATH).append(newLine);
            config.append("  #   executor: CONSOLE").append(newLine);
            config.append("  #   audience: ALIVE_PARTY").append(newLine);
            config.append("  #   run:").append(newLine);
            config.append("  #     - \"msg <target> <player> has died.\"").append(newLine);
            appendPlaceholderReference(config, newLine);

            // Files.writeString creates the file and writes it in one call.
            Files.writeString(file.toPath(), config.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to create commands.yml: " + e.getMessage());
        }
    }

    /**
     * Same as fireInstanceEventWith with no extra placeholders.
     */
    public void fireInstanceEvent(DungeonInstance instance, String event, Player player) {
        fireInstanceEventWith(instance, event, player, Collections.emptyMap());
    }

    /**
     * The party is looked up by the instance's party code and may be null. In that case leader,
     * code and size come from the instance instead.
     */
    public void fireInstanceEventWith(DungeonInstance instance, String event, Player player,
                                      Map<String, String> placeholders) {
        if (instance == null) return;
        dispatchEvent(instance.getConfig(), findInstanceParty(instance), instance, event, player, placeholders);
    }

    /**
     * Uses the instance owner as the event player.
     */
    public void fireInstanceLeaderEvent(DungeonInstance instance, String event) {
        fireInstanceLeaderEventWith(instance, event, Collections.emptyMap());
    }

    public void fireInstanceLeaderEventWith(DungeonInstance instance, String event,
                                            Map<String, String> placeholders) {
        if (instance == null) return;
        // Bukkit.getPlayer gives null for an offline owner. PLAYER-executor entries then skip, and
        // player placeholders are empty.
        Player leader = Bukkit.getPlayer(instance.getOwnerId());
        dispatchEvent(instance.getConfig(), findInstanceParty(instance), instance, event, leader, placeholders);
    }

    /**
     * Party events have no instance. That makes PARTY and ALIVE_PARTY use the party's members and
     * DEAD_PARTY resolve to no targets.
     */
    public void fireDungeonPartyEvent(DungeonConfig config, Party party, String event, Player player) {
        fireDungeonPartyEventWith(config, party, event, player, Collections.emptyMap());
    }

    public void fireDungeonPartyEventWith(DungeonConfig config, Party party, String event, Player player,
                                          Map<String, String> placeholders) {
        dispatchEvent(config, party, null, event, player, placeholders);
    }

    public void fireDungeonPartyLeaderEvent(DungeonConfig config, Party party, String event) {
        fireDungeonPartyLeaderEventWith(config, party, event, Collections.emptyMap());
    }

    public void fireDungeonPartyLeaderEventWith(DungeonConfig config, Party party, String event,
                                                Map<String, String> placeholders) {
        // The leader is null when there is no party or the leader is offline.
        Player leader = party != null ? Bukkit.getPlayer(party.getLeader()) : null;
        dispatchEvent(config, party, null, event, leader, placeholders);
    }

    /**
     * Fires the event once for each online member, each time with that member as the event player.
     * A NONE-audience entry therefore runs once per online member. Offline members are skipped.
     */
    public void fireInstanceMembersEvent(DungeonInstance instance, String event) {
        fireInstanceMembersEventWith(instance, event, Collections.emptyMap());
    }

    public void fireInstanceMembersEventWith(DungeonInstance instance, String event,
                                             Map<String, String> placeholders) {
        if (instance == null) return;
        for (UUID memberId : instance.getMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null) fireInstanceEventWith(instance, event, member, placeholders);
        }
    }

    /**
     * The lambda captures the player and the placeholder map. When it is scheduled, the commands
     * run later using whatever state those objects have at that time.
     */
    private void dispatchEvent(DungeonConfig config, Party party, DungeonInstance instance, String event,
                               Player player, Map<String, String> extraPlaceholders) {
        if (config == null || event == null) return;

        EventCommandSet commandSet = commandsByDungeon.get(config.getName());
        if (commandSet == null || !commandSet.enabled()) return;

        // Normalizing here matches how keys were stored, so "ON-PLAYER-DEATH-COMMAND" finds
        // on-player-death-command.
        List<EventCommand> commands = commandSet.commandsByEvent().get(normalizeEventName(event));
        if (commands == null || commands.isEmpty()) return;

        Runnable runnable = () -> {
            for (EventCommand commandEntry : commands) {
                executeCommandEntry(config, party, instance, event, player, extraPlaceholders, commandEntry);
            }
        };

        // Commands are dispatched on the main server thread
        if (Bukkit.isPrimaryThread()) {
            // Already on the main thread, the commands run before this method returns.
            runnable.run();
        } else {
            // Off the main thread, the work is queued, so the caller returns before any command
            // runs.
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    /**
     * Resolves the sender first, then the targets. An entry with audience NONE runs once with no
     * target. Any other audience that resolves to no online player is logged and skipped rather
     * than run once.
     */
    private void executeCommandEntry(DungeonConfig config, Party party, DungeonInstance instance, String event,
                                     Player player, Map<String, String> extraPlaceholders, EventCommand commandEntry) {
        CommandSender sender = resolveSender(config, event, player, commandEntry.executor());
        if (sender == null) return;
        // For a console sender this is null, so <executor_player> and <executor_uuid> are empty.
        Player senderPlayer = sender instanceof Player playerSender ? playerSender : null;

        List<Player> audience = resolveTargets(commandEntry.audience(), party, instance, player);
        if (audience.isEmpty()) {
            if (commandEntry.audience() != CommandAudience.NONE) {
                plugin.debug("Skipped event command '" + event + "' for dungeon " + config.getName()
                        + " because audience " + commandEntry.audience().name() + " had no online targets.");
                return;
            }
            dispatchCommands(sender, buildPlaceholders(config, party, instance, player, senderPlayer, null, commandEntry, extraPlaceholders),
                    commandEntry.commands());
            return;
        }

        // Builds a fresh placeholder map per target and runs all of the group's lines for one
        // target before moving to the next. For example, three online party members and two lines
        // give six dispatches.
        for (Player target : audience) {
            Map<String, String> placeholders = buildPlaceholders(config, party, instance, player, senderPlayer, target,
                    commandEntry, extraPlaceholders);
            dispatchCommands(sender, placeholders, commandEntry.commands());
        }
    }

    /**
     * Returns null only for a PLAYER executor with no event player, and the caller treats that as
     * a skip.
     */
    private CommandSender resolveSender(DungeonConfig config, String event, Player player,
                                        CommandExecutorType executor) {
        if (executor == CommandExecutorType.CONSOLE) {
            return Bukkit.getConsoleSender();
        }

        if (player == null) {
            plugin.debug("Skipped event command '" + event + "' for dungeon " + config.getName()
                    + " because PLAYER executor had no online player.");
            return null;
        }

        return player;
    }

    /**
     * Substitutes placeholders, trims the result and strips a single leading slash, so "/say hi
     * <x>" with <x> as 12 is sent as "say hi 12". A line that ends up blank, such as one made only
     * of an empty <mob_id>, is not sent.
     */
    private void dispatchCommands(CommandSender sender, Map<String, String> placeholders, List<String> commands) {
        for (String command : commands) {
            String prepared = replacePlaceholders(command, placeholders).trim();
            if (prepared.startsWith("/")) {
                prepared = prepared.substring(1);
            }
            if (!prepared.isBlank()) {
                Bukkit.dispatchCommand(sender, prepared);
            }
        }
    }

    /**
     * Fills in every documented placeholder, using empty text where the context is missing. Extra
     * placeholders are added last and override these, which is how events provide <stage_id>,
     * <mob_id> or <boss_id>. Extra keys must include the angle brackets to be matched.
     */
    private Map<String, String> buildPlaceholders(DungeonConfig config, Party party, DungeonInstance instance,
                                                  Player player, Player executorPlayer, Player target,
                                                  EventCommand commandEntry, Map<String, String> extraPlaceholders) {
        Map<String, String> values = new HashMap<>();
        values.put("<player>", player != null ? player.getName() : "");
        values.put("<player_uuid>", player != null ? player.getUniqueId().toString() : "");
        values.put("<executor>", commandEntry.executor().name());
        values.put("<executor_player>", executorPlayer != null ? executorPlayer.getName() : "");
        values.put("<executor_uuid>", executorPlayer != null ? executorPlayer.getUniqueId().toString() : "");
        values.put("<audience>", commandEntry.audience().name());
        values.put("<target>", target != null ? target.getName() : "");
        values.put("<target_uuid>", target != null ? target.getUniqueId().toString() : "");
        values.put("<party_leader>", partyLeaderName(party, instance));
        // Prefers the live party's code and falls back to the code stored on the instance.
        values.put("<party_code>", party != null ? party.getCode() : instance != null ? instance.getPartyCode() : "");
        values.put("<party_size>", String.valueOf(partySize(party, instance)));
        values.put("<dungeon_id>", config.getName());
        values.put("<dungeon_name>", config.getDisplayName());
        values.put("<template_id>", config.getTemplateWorldName() != null ? config.getTemplateWorldName() : "");
        // With no override from the caller, <tower_id> is the same as <dungeon_id>.
        values.put("<tower_id>", config.getName());
        values.put("<stage_id>", "");
        values.put("<stage_order>", "");
        values.put("<mob_id>", "");
        values.put("<boss_id>", "");
        values.put("<world>", player != null ? player.getWorld().getName() : "");
        values.put("<instance_world>", instance != null && instance.getWorld() != null ? instance.getWorld().getName() : "");
        // Uses block coordinates, so a position of x 10.7 gives "10".
        values.put("<x>", player != null ? String.valueOf(player.getLocation().getBlockX()) : "");
        values.put("<y>", player != null ? String.valueOf(player.getLocation().getBlockY()) : "");
        values.put("<z>", player != null ? String.valueOf(player.getLocation().getBlockZ()) : "");
        if (extraPlaceholders != null) {
            values.putAll(extraPlaceholders);
        }
        return values;
    }

    /**
     * PARTY and ALIVE_PARTY prefer the instance's member sets. Without an instance, both fall back
     * to all party members, and DEAD_PARTY has no source at all. LEADER prefers the party leader
     * over the instance owner. Only players currently online are returned.
     */
    private List<Player> resolveTargets(CommandAudience audience, Party party, DungeonInstance instance, Player player) {
        // Returns before the switch; the switch still lists NONE because it must cover every
        // constant.
        if (audience == CommandAudience.NONE) return List.of();

        Iterable<UUID> targets = switch (audience) {
            case NONE -> List.of();
            case PLAYER -> player != null ? List.of(player.getUniqueId()) : List.of();
            case PARTY -> instance != null ? instance.getMembers() : party != null ? party.getMembers() : List.of();
            case ALIVE_PARTY -> instance != null ? instance.getAlivePlayers() : party != null ? party.getMembers() : List.of();
            case DEAD_PARTY -> instance != null ? instance.getDeadPlayers() : List.of();
            case LEADER -> {
                UUID leaderId = party != null ? party.getLeader() : instance != null ? instance.getOwnerId() : null;
                yield leaderId != null ? List.of(leaderId) : List.of();
            }
        };

        List<Player> online = new ArrayList<>();
        for (UUID uuid : targets) {
            Player target = Bukkit.getPlayer(uuid);
            if (target != null && target.isOnline()) online.add(target);
        }
        return online;
    }

    /**
     * The instance member count takes precedence over the party count. With neither present the
     * size is 0.
     */
    private int partySize(Party party, DungeonInstance instance) {
        if (instance != null) return instance.getMembers().size();
        return party != null ? party.getMemberCount() : 0;
    }

    /**
     * Returns the online name if there is one, otherwise the name the server knows for that
     * offline player, otherwise the raw UUID text. It gives an empty string only when there is no
     * leader id.
     */
    private String partyLeaderName(Party party, DungeonInstance instance) {
        UUID leaderId = party != null ? party.getLeader() : instance != null ? instance.getOwnerId() : null;
        if (leaderId == null) return "";
        Player leader = Bukkit.getPlayer(leaderId);
        if (leader != null) return leader.getName();
        OfflinePlayer offline = Bukkit.getOfflinePlayer(leaderId);
        return offline.getName() != null ? offline.getName() : leaderId.toString();
    }

    /**
     * Returns null when there is no instance or no party code, or whatever the party manager
     * returns for that code.
     */
    private Party findInstanceParty(DungeonInstance instance) {
        if (instance == null || instance.getPartyCode() == null) return null;
        return plugin.getPartyManager().getParty(instance.getPartyCode());
    }

    /**
     * Replaces each key as a literal string, in the map's HashMap iteration order. That order is
     * unspecified, so a substituted value that itself contains a token such as <x> may or may not
     * be replaced afterwards.
     */
    private String replacePlaceholders(String command, Map<String, String> placeholders) {
        String result = command;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
        }
        return result;
    }

    /**
     * Case-insensitive and trimmed, so " player " gives PLAYER. Null or unknown text gives
     * CONSOLE.
     */
    private CommandExecutorType parseExecutor(String value) {
        if (value == null) return CommandExecutorType.CONSOLE;
        try {
            return CommandExecutorType.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return CommandExecutorType.CONSOLE;
        }
    }

    /**
     * Case-insensitive and trimmed. Null or unknown text gives NONE, which means the commands run
     * once.
     */
    private CommandAudience parseAudience(String value) {
        if (value == null) return CommandAudience.NONE;
        try {
            return CommandAudience.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return CommandAudience.NONE;
        }
    }

    /**
     * Trims and lowercases in the root locale. Null becomes an empty string.
     */
    private String normalizeEventName(String event) {
        return event == null ? "" : event.trim().toLowerCase(Locale.ROOT);
    }
}
