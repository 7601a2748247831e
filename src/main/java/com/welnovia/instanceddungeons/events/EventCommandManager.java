/*
 * Loads per-dungeon command hooks from each dungeon folder's commands.yml and runs them when
 * dungeon or party events fire. Loading parses either a list of entries or a per-event section
 * into a map from normalized event key to command groups, stored per dungeon ID. The public run
 * methods resolve the dungeon, party, instance and event player, then funnel into one dispatch
 * path. That path picks a sender and an audience, builds a placeholder map for each target and
 * dispatches every command line on the main server thread. A dungeon's hooks fire only after it
 * has been loaded with an enabled file that yields at least one non-blank command.
 */
package com.welnovia.instanceddungeons.events;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.dungeon.Dungeon;
import com.welnovia.instanceddungeons.dungeon.DungeonInstance;
import com.welnovia.instanceddungeons.party.Party;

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

public class EventCommandManager {

    /**
     * Event keys for events about a single player; they are the exact values written under event
     * in commands.yml, and lookup lowercases and trims both sides, so case and surrounding spaces
     * in the file do not matter.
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
     * Event keys for events about a whole party; when fired through runPartyEvent, the online
     * party leader stands in as the event player.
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
     * Dungeon ID to parsed command set; a dungeon whose file is missing, disabled or empty has no
     * entry here, which runEvent treats as having no hooks.
     */
    private final Map<String, DungeonEventCommandSet> commandSets;

    public EventCommandManager(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.commandSets = new ConcurrentHashMap<>();
    }

    public void clear() {
        commandSets.clear();
    }

    /**
     * Replaces or removes this dungeon's entry on each call, so it also serves as a reload; a
     * previously loaded set is dropped whenever the file no longer yields commands.
     */
    public void loadCommandsForDungeon(String dungeonId, File dungeonFolder) {
        if (dungeonId == null || dungeonFolder == null) {
            return;
        }

        File commandsFile = new File(dungeonFolder, "commands.yml");
        // A freshly generated file has enabled set to false, so a first load creates the template
        // and then removes the dungeon's entry at the enabled check below.
        if (!commandsFile.exists()) {
            createDefaultCommandsFile(commandsFile);
        }
        // Checked again because createDefaultCommandsFile only logs a write failure; without this
        // the missing file would be parsed as empty.
        if (!commandsFile.exists()) {
            commandSets.remove(dungeonId);
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(commandsFile);
        if (!config.getBoolean("enabled", false)) {
            commandSets.remove(dungeonId);
            return;
        }

        // An unreadable or unknown default-executor value falls back to CONSOLE inside
        // parseExecutor.
        CommandExecutorType defaultExecutor = parseExecutor(config.getString("default-executor", CommandExecutorType.CONSOLE.name()));
        Map<String, List<EventCommandConfig>> events = new LinkedHashMap<>();
        loadCommandEntries(config.getMapList("commands"), defaultExecutor, events);
        // Fall back to the older per-event section format when the list format yields nothing.
        if (events.isEmpty()) {
            loadLegacyCommandSection(config.getConfigurationSection("commands-by-event"), defaultExecutor, events);
        }
        if (events.isEmpty()) {
            commandSets.remove(dungeonId);
            return;
        }
        // Stored sets always have enabled true, since disabled files never reach this line.
        commandSets.put(dungeonId, new DungeonEventCommandSet(true, defaultExecutor, events));
    }

    /**
     * Each entry becomes one command group; repeated events append further groups in file order,
     * so three entries for on-player-death-command give that key a list of three groups that all
     * run.
     */
    private void loadCommandEntries(List<Map<?, ?>> entries, CommandExecutorType defaultExecutor, Map<String, List<EventCommandConfig>> events) {
        for (Map<?, ?> entry : entries) {
            if (entry == null) {
                continue;
            }
            Object eventRaw = entry.containsKey("event") ? entry.get("event") : "";
            String eventKey = String.valueOf(eventRaw).trim();
            if (eventKey.isBlank()) {
                continue;
            }
            // An explicit but unknown executor, such as OP, resolves to CONSOLE rather than to the
            // file's default-executor, because parseExecutor has its own fallback.
            Object executorRaw = entry.containsKey("executor") ? entry.get("executor") : defaultExecutor.name();
            CommandExecutorType executor = parseExecutor(String.valueOf(executorRaw));
            Object audienceRaw = entry.containsKey("audience") ? entry.get("audience") : AudienceType.NONE.name();
            AudienceType audience = parseAudience(String.valueOf(audienceRaw));
            // The run key wins; the commands key is read only when run is missing, not a list, or
            // holds only nulls.
            List<String> commands = asStringList(entry.get("run"));
            if (commands.isEmpty()) {
                commands = asStringList(entry.get("commands"));
            }
            // Blank lines are dropped before the emptiness check, so an entry whose lines are all
            // blank adds no group and does not create the event key.
            commands.removeIf(command -> command == null || command.isBlank());
            if (!commands.isEmpty()) {
                // The normalized key must match the normalization in runEvent, or the group would
                // never be found.
                events.computeIfAbsent(normalizeKey(eventKey), ignored -> new ArrayList<>())
                    .add(new EventCommandConfig(executor, audience, List.copyOf(commands)));
            }
        }
    }

    /**
     * Reads the commands-by-event section, where each child key is an event name and its value is
     * either a bare list of commands or a nested section with executor, audience and commands.
     */
    private void loadLegacyCommandSection(ConfigurationSection section, CommandExecutorType defaultExecutor, Map<String, List<EventCommandConfig>> events) {
        if (section == null) {
            return;
        }
        for (String eventKey : section.getKeys(false)) {
            Object raw = section.get(eventKey);
            CommandExecutorType executor = defaultExecutor;
            AudienceType audience = AudienceType.NONE;
            List<String> commands = new ArrayList<>();
            // A bare list takes the file's default executor and the NONE audience; only the nested
            // form can set either per event.
            if (raw instanceof List<?>) {
                commands.addAll(section.getStringList(eventKey));
            } else {
                ConfigurationSection eventSection = section.getConfigurationSection(eventKey);
                // Values that are neither a list nor a section, such as a single string, leave
                // commands empty and the event is skipped.
                if (eventSection != null) {
                    executor = parseExecutor(eventSection.getString("executor", defaultExecutor.name()));
                    audience = parseAudience(eventSection.getString("audience", AudienceType.NONE.name()));
                    commands.addAll(eventSection.getStringList("commands"));
                }
            }
            commands.removeIf(command -> command == null || command.isBlank());
            if (!commands.isEmpty()) {
                events.computeIfAbsent(normalizeKey(eventKey), ignored -> new ArrayList<>())
                    .add(new EventCommandConfig(executor, audience, List.copyOf(commands)));
            }
        }
    }

    /**
     * Turns each non-null element of a YAML list into a string, so a number 5 becomes "5"; any
     * non-list value, including null, gives an empty mutable list that the caller may still
     * filter.
     */
    private List<String> asStringList(Object raw) {
        if (raw instanceof List<?> rawList) {
            List<String> result = new ArrayList<>();
            for (Object value : rawList) {
                if (value != null) {
                    result.add(String.valueOf(value));
                }
            }
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * Writes one sample list entry with every line prefixed by "#", so the generated file parses
     * with no active entries.
     */
    private void appendCommentedCommandEntry(StringBuilder content, String newline, String eventKey, String sampleCommand) {
        content.append("  # - event: ").append(eventKey).append(newline);
        content.append("  #   executor: CONSOLE").append(newline);
        content.append("  #   audience: NONE").append(newline);
        content.append("  #   run:").append(newline);
        content.append("  #     - \"").append(sampleCommand).append("\"").append(newline);
        content.append("  #").append(newline);
    }

    /**
     * Lists each token that buildPlaceholders fills; stage, mob and boss tokens stay blank unless
     * the caller passes them as extra placeholders.
     */
    private void appendPlaceholderReference(StringBuilder content, String newline) {
        content.append(newline);
        content.append("# Placeholder reference").append(newline);
        content.append("# <player> - event player name, when the event has one").append(newline);
        content.append("# <player_uuid> - event player UUID, when the event has one").append(newline);
        content.append("# <executor> - configured command executor, CONSOLE or PLAYER").append(newline);
        content.append("# <executor_player> - player executing the command when executor is PLAYER").append(newline);
        content.append("# <executor_uuid> - executor player UUID when executor is PLAYER").append(newline);
        content.append("# <audience> - configured audience, such as NONE or PARTY").append(newline);
        content.append("# <target> - current audience target player name").append(newline);
        content.append("# <target_uuid> - current audience target player UUID").append(newline);
        content.append("# <party_leader> - party leader name").append(newline);
        content.append("# <party_code> - party code").append(newline);
        content.append("# <party_size> - number of players in the party or instance").append(newline);
        content.append("# <dungeon_id> - dungeon folder ID").append(newline);
        content.append("# <dungeon_name> - dungeon display name").append(newline);
        content.append("# <template_id> - template world name").append(newline);
        content.append("# <tower_id> - tower context ID").append(newline);
        content.append("# <stage_id> - stage ID for stage-related events").append(newline);
        content.append("# <stage_order> - stage order for stage-related events").append(newline);
        content.append("# <mob_id> - killed mob type or ID for mob kill events").append(newline);
        content.append("# <boss_id> - boss ID for boss kill events").append(newline);
        content.append("# <world> - event player's current world").append(newline);
        content.append("# <instance_world> - active instance world name, when available").append(newline);
        content.append("# <x>, <y>, <z> - event player's block coordinates").append(newline);
    }

    /**
     * Does nothing when the file already exists, so user edits are never overwritten; the template
     * is built in memory and written in a single call.
     */
    public void createDefaultCommandsFile(File commandsFile) {
        if (commandsFile == null || commandsFile.exists()) {
            return;
        }
        try {
            File parent = commandsFile.getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; if the folder cannot be made, the write
                // below fails and lands in the catch block.
                parent.mkdirs();
            }
            // The platform line separator is used for every line, so the file matches local
            // line-ending conventions.
            String newline = System.lineSeparator();
            StringBuilder content = new StringBuilder();
            content.append("# InstancedDungeons per-dungeon event commands").append(newline);
            content.append("# This file is disabled by default. Set enabled to true and uncomment entries to use it.").append(newline);
            content.append("# You may add the same event more than once to run separate command groups.").append(newline);
            content.append("# executor chooses who runs the command. Options: CONSOLE, PLAYER.").append(newline);
            content.append("# audience chooses if the command runs once or once per target. Options: NONE, PLAYER, PARTY, ALIVE_PARTY, DEAD_PARTY, LEADER.").append(newline);
            content.append("# default-executor is only a fallback for entries without executor.").append(newline);
            // The template ships disabled with default-executor CONSOLE, and the commands key is
            // followed only by comment lines, so it holds no entries until some are uncommented.
            content.append("enabled: false").append(newline);
            content.append("default-executor: CONSOLE").append(newline);
            content.append("commands:").append(newline);
            content.append("  # Player events").append(newline);
            appendCommentedCommandEntry(content, newline, PLAYER_CREATE_PARTY, "say <player> created a party for <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PLAYER_JOIN_PARTY, "say <player> joined <party_leader>'s party for <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PLAYER_START_DUNGEON, "say <player> started <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PLAYER_COMPLETE_DUNGEON, "say <player> completed <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PLAYER_ABANDON_DUNGEON, "say <player> abandoned <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PLAYER_EXIT_DUNGEON, "say <player> exited <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PLAYER_DEATH, "say <player> died in <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PLAYER_KILL_MOB, "say <player> killed <mob_id> in <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PLAYER_KILL_BOSS, "say <player> killed boss <boss_id> in <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PLAYER_COMPLETE_STAGE, "say <player> completed stage <stage_id> in <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PLAYER_OPEN_GATE, "say <player> opened gate for stage <stage_id> in <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PLAYER_FAIL_DUNGEON, "say <player> failed <dungeon_name>");
            content.append("  # Party events").append(newline);
            appendCommentedCommandEntry(content, newline, PARTY_CREATE, "say <party_leader> created a party for <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PARTY_PLAYER_JOIN, "say A player joined <party_leader>'s party for <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PARTY_START_DUNGEON, "say <party_leader>'s party started <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PARTY_COMPLETE_DUNGEON, "broadcast <party_leader>'s party completed <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PARTY_ABANDON_DUNGEON, "say <party_leader>'s party abandoned <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PARTY_FAIL_DUNGEON, "say <party_leader>'s party failed <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PARTY_COMPLETE_STAGE, "say <party_leader>'s party completed stage <stage_id> in <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PARTY_OPEN_GATE, "say <party_leader>'s party opened gate for stage <stage_id> in <dungeon_name>");
            appendCommentedCommandEntry(content, newline, PARTY_ENTER_TOWER_STAGE, "say <party_leader>'s party entered tower stage <stage_id>");
            appendCommentedCommandEntry(content, newline, PARTY_COMPLETE_TOWER, "broadcast <party_leader>'s party completed the tower");
            // Shows three groups on one event key; each would run independently with its own
            // executor and audience when the event fires.
            content.append("  # Duplicate trigger example: uncommenting both entries below would run two separate command groups.").append(newline);
            content.append("  # - event: ").append(PLAYER_DEATH).append(newline);
            content.append("  #   executor: PLAYER").append(newline);
            content.append("  #   audience: NONE").append(newline);
            content.append("  #   run:").append(newline);
            content.append("  #     - \"me died in <dungeon_name>\"").append(newline);
            content.append("  # - event: ").append(PLAYER_DEATH).append(newline);
            content.append("  #   executor: CONSOLE").append(newline);
            content.append("  #   audience: PARTY").append(newline);
            content.append("  #   run:").append(newline);
            content.append("  #     - \"tell <target> <player> died in <dungeon_name>\"").append(newline);
            content.append("  # - event: ").append(PLAYER_DEATH).append(newline);
            content.append("  #   executor: CONSOLE").append(newline);
            content.append("  #   audience: ALIVE_PARTY").append(newline);
            content.append("  #   run:").append(newline);
            content.append("  #     - \"msg <target> <player> has died.\"").append(newline);
            appendPlaceholderReference(content, newline);
            Files.writeString(commandsFile.toPath(), content.toString(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to create commands.yml: " + ex.getMessage());
        }
    }

    public void runPlayerEvent(DungeonInstance instance, String eventKey, Player player) {
        runPlayerEvent(instance, eventKey, player, Collections.emptyMap());
    }

    /**
     * The party is looked up from the instance's party code, and the instance is passed on, so
     * instance-based audiences and placeholders are available.
     */
    public void runPlayerEvent(DungeonInstance instance, String eventKey, Player player, Map<String, String> extraPlaceholders) {
        if (instance == null) {
            return;
        }
        runEvent(instance.getDungeon(), resolveParty(instance), instance, eventKey, player, extraPlaceholders);
    }

    public void runPartyEvent(DungeonInstance instance, String eventKey) {
        runPartyEvent(instance, eventKey, Collections.emptyMap());
    }

    public void runPartyEvent(DungeonInstance instance, String eventKey, Map<String, String> extraPlaceholders) {
        if (instance == null) {
            return;
        }
        // Looks up the leader as an online player; an offline leader yields null here, which later
        // makes PLAYER-executor groups skip and leaves the player-based placeholders blank.
        Player leader = Bukkit.getPlayer(instance.getPartyLeader());
        runEvent(instance.getDungeon(), resolveParty(instance), instance, eventKey, leader, extraPlaceholders);
    }

    public void runPlayerEvent(Dungeon dungeon, Party party, String eventKey, Player player) {
        runPlayerEvent(dungeon, party, eventKey, player, Collections.emptyMap());
    }

    /**
     * Passes no instance, so audiences and sizes fall back to the party's own membership.
     */
    public void runPlayerEvent(Dungeon dungeon, Party party, String eventKey, Player player, Map<String, String> extraPlaceholders) {
        runEvent(dungeon, party, null, eventKey, player, extraPlaceholders);
    }

    public void runPartyEvent(Dungeon dungeon, Party party, String eventKey) {
        runPartyEvent(dungeon, party, eventKey, Collections.emptyMap());
    }

    public void runPartyEvent(Dungeon dungeon, Party party, String eventKey, Map<String, String> extraPlaceholders) {
        // A null party means no leader and no party data; the event then runs with only
        // dungeon-level placeholders and a null event player.
        Player leader = party != null ? Bukkit.getPlayer(party.getLeader()) : null;
        runEvent(dungeon, party, null, eventKey, leader, extraPlaceholders);
    }

    public void runForEachPlayer(DungeonInstance instance, String eventKey) {
        runForEachPlayer(instance, eventKey, Collections.emptyMap());
    }

    /**
     * Calls runPlayerEvent once for each online instance player, so a group with audience NONE
     * runs once per player with that player's placeholders; players offline at call time are
     * skipped.
     */
    public void runForEachPlayer(DungeonInstance instance, String eventKey, Map<String, String> extraPlaceholders) {
        if (instance == null) {
            return;
        }
        for (UUID playerId : instance.getPlayers()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                runPlayerEvent(instance, eventKey, player, extraPlaceholders);
            }
        }
    }

    /**
     * Shared dispatch path; the lookup happens at call time, so the captured configs list is used
     * even if the dungeon's set is reloaded before a scheduled task runs.
     */
    private void runEvent(Dungeon dungeon, Party party, DungeonInstance instance, String eventKey, Player player, Map<String, String> extraPlaceholders) {
        if (dungeon == null || eventKey == null) {
            return;
        }
        DungeonEventCommandSet set = commandSets.get(dungeon.getId());
        if (set == null || !set.enabled()) {
            return;
        }
        // The caller's key is normalized for lookup, while the raw key is kept for debug messages.
        List<EventCommandConfig> configs = set.events().get(normalizeKey(eventKey));
        if (configs == null || configs.isEmpty()) {
            return;
        }

        Runnable task = () -> {
            for (EventCommandConfig config : configs) {
                executeCommands(dungeon, party, instance, eventKey, player, extraPlaceholders, config);
            }
        };
        // Commands must be dispatched on the main server thread.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /**
     * Handles one command group: resolves the sender once, then runs all its lines either once or
     * once per audience target.
     */
    private void executeCommands(Dungeon dungeon, Party party, DungeonInstance instance, String eventKey, Player player, Map<String, String> extraPlaceholders, EventCommandConfig config) {
        CommandSender sender = resolveCommandSender(dungeon, eventKey, player, config.executor());
        if (sender == null) {
            return;
        }
        Player executorPlayer = sender instanceof Player senderPlayer ? senderPlayer : null;
        List<Player> targets = resolveAudienceTargets(config.audience(), party, instance, player);
        // Only NONE may run without targets; any other audience with no online targets skips the
        // whole group and logs a debug note instead of running with blank target placeholders.
        if (targets.isEmpty()) {
            if (config.audience() != AudienceType.NONE) {
                plugin.debug("Skipped event command '" + eventKey + "' for dungeon " + dungeon.getId()
                    + " because audience " + config.audience().name() + " had no online targets.");
                return;
            }
            executeCommandLines(sender, buildPlaceholders(dungeon, party, instance, player, executorPlayer, null, config, extraPlaceholders), config.commands());
            return;
        }
        // Every line runs for each target in turn; for example, PARTY with three online members
        // and two lines dispatches six commands, each with that member as <target>.
        for (Player target : targets) {
            executeCommandLines(sender, buildPlaceholders(dungeon, party, instance, player, executorPlayer, target, config, extraPlaceholders), config.commands());
        }
    }

    /**
     * CONSOLE always uses the console sender even when there is an event player; PLAYER uses the
     * event player, which for party events is the online leader, or returns null to skip the
     * group.
     */
    private CommandSender resolveCommandSender(Dungeon dungeon, String eventKey, Player player, CommandExecutorType executor) {
        if (executor == CommandExecutorType.CONSOLE) {
            return Bukkit.getConsoleSender();
        }
        if (player == null) {
            plugin.debug("Skipped event command '" + eventKey + "' for dungeon " + dungeon.getId()
                + " because PLAYER executor had no online player.");
            return null;
        }
        return player;
    }

    /**
     * Substitutes placeholders before trimming, then strips a single leading slash, so "/say hi"
     * becomes "say hi" while "//warp" keeps one slash; lines that end up blank are not dispatched.
     */
    private void executeCommandLines(CommandSender sender, Map<String, String> placeholders, List<String> commands) {
        for (String rawCommand : commands) {
            String command = applyPlaceholders(rawCommand, placeholders).trim();
            if (command.startsWith("/")) {
                command = command.substring(1);
            }
            if (!command.isBlank()) {
                Bukkit.dispatchCommand(sender, command);
            }
        }
    }

    /**
     * Builds a fresh map for each dispatch, filling every documented token with a value or an
     * empty string so unused tokens vanish from the command rather than staying as literal text.
     */
    private Map<String, String> buildPlaceholders(Dungeon dungeon, Party party, DungeonInstance instance, Player player, Player executorPlayer, Player targetPlayer, EventCommandConfig config, Map<String, String> extraPlaceholders) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("<player>", player != null ? player.getName() : "");
        placeholders.put("<player_uuid>", player != null ? player.getUniqueId().toString() : "");
        placeholders.put("<executor>", config.executor().name());
        placeholders.put("<executor_player>", executorPlayer != null ? executorPlayer.getName() : "");
        placeholders.put("<executor_uuid>", executorPlayer != null ? executorPlayer.getUniqueId().toString() : "");
        placeholders.put("<audience>", config.audience().name());
        placeholders.put("<target>", targetPlayer != null ? targetPlayer.getName() : "");
        placeholders.put("<target_uuid>", targetPlayer != null ? targetPlayer.getUniqueId().toString() : "");
        placeholders.put("<party_leader>", resolveLeaderName(party, instance));
        // Prefers the party's code and uses the instance's stored code only when there is no party
        // object.
        placeholders.put("<party_code>", party != null ? party.getCode() : instance != null ? instance.getPartyCode() : "");
        placeholders.put("<party_size>", String.valueOf(resolvePartySize(party, instance)));
        placeholders.put("<dungeon_id>", dungeon.getId());
        placeholders.put("<dungeon_name>", dungeon.getDisplayName());
        placeholders.put("<template_id>", dungeon.getTemplateWorldName() != null ? dungeon.getTemplateWorldName() : "");
        // The tower ID token is filled with the dungeon ID.
        placeholders.put("<tower_id>", dungeon.getId());
        // Stage, mob and boss tokens default to blank; callers supply real values through
        // extraPlaceholders.
        placeholders.put("<stage_id>", "");
        placeholders.put("<stage_order>", "");
        placeholders.put("<mob_id>", "");
        placeholders.put("<boss_id>", "");
        placeholders.put("<world>", player != null ? player.getWorld().getName() : "");
        placeholders.put("<instance_world>", instance != null && instance.getInstanceWorld() != null ? instance.getInstanceWorld().getName() : "");
        placeholders.put("<x>", player != null ? String.valueOf(player.getLocation().getBlockX()) : "");
        placeholders.put("<y>", player != null ? String.valueOf(player.getLocation().getBlockY()) : "");
        placeholders.put("<z>", player != null ? String.valueOf(player.getLocation().getBlockZ()) : "");
        // Extra placeholders are added last, so a caller can override any built-in token, for
        // example passing its own <player>.
        if (extraPlaceholders != null) {
            placeholders.putAll(extraPlaceholders);
        }
        return placeholders;
    }

    /**
     * Returns online players only; a player may appear in the list more than once if the source
     * collection repeats an ID.
     */
    private List<Player> resolveAudienceTargets(AudienceType audience, Party party, DungeonInstance instance, Player eventPlayer) {
        if (audience == AudienceType.NONE) {
            return List.of();
        }
        List<Player> targets = new ArrayList<>();
        Iterable<UUID> ids = switch (audience) {
            case NONE -> List.of();
            case PLAYER -> eventPlayer != null ? List.of(eventPlayer.getUniqueId()) : List.of();
            // Instance membership takes precedence over party membership whenever an instance is
            // known.
            case PARTY -> instance != null ? instance.getPlayers() : party != null ? party.getMembers() : List.of();
            // Without an instance there is no alive or dead tracking, so ALIVE_PARTY falls back to
            // every party member.
            case ALIVE_PARTY -> instance != null ? instance.getAlivePlayers() : party != null ? party.getMembers() : List.of();
            // Without an instance DEAD_PARTY has no source and yields no targets, so such groups
            // are skipped.
            case DEAD_PARTY -> instance != null ? instance.getDeadPlayers() : List.of();
            case LEADER -> {
                // Unlike the membership cases, the leader lookup prefers the party object over the
                // instance.
                UUID leaderId = party != null ? party.getLeader() : instance != null ? instance.getPartyLeader() : null;
                yield leaderId != null ? List.of(leaderId) : List.of();
            }
        };
        for (UUID playerId : ids) {
            Player target = Bukkit.getPlayer(playerId);
            if (target != null && target.isOnline()) {
                targets.add(target);
            }
        }
        return targets;
    }

    /**
     * With an instance this counts the instance's players rather than the party's members, so a
     * party event fired with an instance reports how many are in the dungeon.
     */
    private int resolvePartySize(Party party, DungeonInstance instance) {
        if (instance != null) {
            return instance.getPlayers().size();
        }
        return party != null ? party.getMemberCount() : 0;
    }

    /**
     * Tries the online name, then the server's cached offline name, and finally the raw UUID
     * string, so the token is never blank when a leader ID exists.
     */
    private String resolveLeaderName(Party party, DungeonInstance instance) {
        UUID leaderId = party != null ? party.getLeader() : instance != null ? instance.getPartyLeader() : null;
        if (leaderId == null) {
            return "";
        }
        Player online = Bukkit.getPlayer(leaderId);
        if (online != null) {
            return online.getName();
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(leaderId);
        return offline.getName() != null ? offline.getName() : leaderId.toString();
    }

    /**
     * Resolves the live party through the plugin's party manager using the instance's stored code;
     * a missing code gives null without a lookup.
     */
    private Party resolveParty(DungeonInstance instance) {
        if (instance != null && instance.getPartyCode() != null) {
            return plugin.getPartyManager().getParty(instance.getPartyCode());
        }
        return null;
    }

    /**
     * Literal replace of every occurrence of each token; a null value is treated as an empty
     * string.
     */
    private String applyPlaceholders(String command, Map<String, String> placeholders) {
        String result = command;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
        }
        return result;
    }

    /**
     * Matching ignores case and surrounding spaces, so " player " gives PLAYER; null or unknown
     * text gives CONSOLE.
     */
    private CommandExecutorType parseExecutor(String raw) {
        if (raw == null) {
            return CommandExecutorType.CONSOLE;
        }
        try {
            return CommandExecutorType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return CommandExecutorType.CONSOLE;
        }
    }

    /**
     * Same rules as parseExecutor, with NONE as the fallback, so a misspelled audience makes a
     * group run once with no target.
     */
    private AudienceType parseAudience(String raw) {
        if (raw == null) {
            return AudienceType.NONE;
        }
        try {
            return AudienceType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return AudienceType.NONE;
        }
    }

    /**
     * Null becomes an empty key, which never matches a stored event since blank keys are dropped
     * during loading.
     */
    private String normalizeKey(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Who dispatches a group's lines: the console sender or the event player.
     */
    private enum CommandExecutorType {
        CONSOLE,
        PLAYER
    }

    /**
     * How many times a group runs: once with no target for NONE, or once per online player drawn
     * from the event player, the membership, the alive or dead players, or the leader.
     */
    private enum AudienceType {
        NONE,
        PLAYER,
        PARTY,
        ALIVE_PARTY,
        DEAD_PARTY,
        LEADER
    }

    /**
     * One dungeon's parsed hooks; events maps a normalized key to its groups in file order.
     */
    private record DungeonEventCommandSet(boolean enabled, CommandExecutorType defaultExecutor, Map<String, List<EventCommandConfig>> events) {}

    /**
     * One command group: the lines share one executor and audience and are run together for each
     * target.
     */
    private record EventCommandConfig(CommandExecutorType executor, AudienceType audience, List<String> commands) {}
}
