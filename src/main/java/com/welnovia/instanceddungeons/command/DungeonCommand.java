/*
 * Handles each /dungeon subcommand and its tab completion. onCommand routes on the lowercased
 * first argument, and onTabComplete suggests values by argument position. Player handlers take a
 * party through open, join, start and exit, checking party state, instance limits and entry costs.
 * Costs are only checked at open; they are charged at start and wrapped in a refund record that
 * the start manager can roll back. Admin handlers act on the dungeon the player is editing, looked
 * up by UUID string; they write YAML under the data folder and update the in-memory DungeonConfig.
 * Timestamp maps give two-step confirmation for exiting and for deletes.
 */
package com.welnovia.instanceddungeons.command;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.party.Party;
import com.welnovia.instanceddungeons.party.PartyState;
import com.welnovia.instanceddungeons.stage.DungeonStage;
import com.welnovia.instanceddungeons.stage.StageManager;
import com.welnovia.instanceddungeons.stage.StageMission;
import com.welnovia.instanceddungeons.stage.StageMissionType;
import com.welnovia.instanceddungeons.stage.StagePaymentMode;
import com.welnovia.instanceddungeons.stage.StageSacrificeMode;
import com.welnovia.instanceddungeons.config.CompletionType;
import com.welnovia.instanceddungeons.config.DungeonConfig;
import com.welnovia.instanceddungeons.config.DungeonInstance;
import com.welnovia.instanceddungeons.config.DungeonLayout;
import com.welnovia.instanceddungeons.config.DungeonStarter;
import com.welnovia.instanceddungeons.config.ItemSource;
import com.welnovia.instanceddungeons.config.RoomPosition;
import com.welnovia.instanceddungeons.loot.LootChest;
import com.welnovia.instanceddungeons.loot.LootEntry;
import com.welnovia.instanceddungeons.listeners.CostChestListener;
import com.welnovia.instanceddungeons.listeners.RewardEditorListener;
import com.welnovia.instanceddungeons.registry.CustomItemResolver;
import com.welnovia.instanceddungeons.registry.ItemRequirements;
import com.welnovia.instanceddungeons.registry.SpecialItems;
import com.welnovia.instanceddungeons.spawner.MobSpawner;
import com.welnovia.instanceddungeons.validation.DungeonInfo;

import io.lumine.mythic.bukkit.MythicBukkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * One object serves as both executor and tab completer. Every sender shares its confirmation maps
 * and economy flag, which are plain HashMaps read and written from the command callbacks.
 */
public class DungeonCommand implements CommandExecutor, TabCompleter {

    /**
     * Written as the first line of generated config.yml files and added to the top of loot chest
     * files. prependCompatHeader compares the start of a file against this exact string, so
     * changing the text makes files written with the old text get a second header.
     */
    private static final String COMPAT_HEADER = "# Target server: Paper 1.21.x / Java 21 / Multiverse-Core 5.5.2+";
    /**
     * Minimum Multiverse-Core version for the status screen. compareVersions must return zero or
     * more for the line to show OK.
     */
    private static final String MULTIVERSE_MIN_VERSION = "5.5.2";
    /**
     * The recommended check in printIntegrationStatus is a case-insensitive exact string match. A
     * detected 5.5.3 passes the minimum check but shows WARN here.
     */
    private static final String MULTIVERSE_RECOMMENDED_VERSION = "5.5.2";

    private final InstancedDungeonsPlugin plugin;
    /**
     * Maps a player UUID to the millisecond time of their first unconfirmed /dungeon exit. The
     * entry is removed when the exit is confirmed, and also on the spectator path or when no exit
     * location is set.
     */
    private final Map<UUID, Long> exitConfirmTimes = new HashMap<>();
    /**
     * Keys are "<uuid>:<lowercased dungeon id>" and values are the time of the first delete
     * request. An entry is only removed when a second request confirms within 30 seconds;
     * otherwise a later request overwrites it with a new time.
     */
    private final Map<String, Long> deleteConfirmTimes = new HashMap<>();
    /**
     * Keys are "<uuid>:<dungeon id>:<stage id>" for gate deletion. This map is kept apart from
     * stage deletion, which uses the same key shape, so a pending gate delete can never confirm a
     * stage delete.
     */
    private final Map<String, Long> gateDeleteConfirmTimes = new HashMap<>();
    /**
     * Same key shape and 30-second window as gate deletes, used only by deleteStage.
     */
    private final Map<String, Long> stageDeleteConfirmTimes = new HashMap<>();
    /**
     * Set on the first economy exception so that logEconomyError warns only once. Nothing in this
     * class resets it, so later provider failures stay silent for the life of this object.
     */
    private boolean economyErrorLogged = false;

    /**
     * Keeps the plugin handle. Every manager is fetched from it on each call rather than cached
     * here, so managers swapped during a reload are picked up.
     */
    public DungeonCommand(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * With no arguments the help text is shown. The first argument is lowercased with the default
     * locale, and each case hands the call off to one handler, which does its own sender and
     * permission checks. The method always returns true, so Bukkit never prints the usage text
     * from plugin.yml; unknown words get the unknown-command message instead. mythic and
     * mythic_item are aliases, and checkpoint goes straight to the feature notice.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "help" -> showHelp(sender);
            case "create" -> createDungeon(sender, args);
            case "edit" -> editDungeon(sender, args);
            case "open" -> openDungeon(sender, args);
            case "join" -> joinDungeon(sender, args);
            case "leave" -> leaveParty(sender);
            case "start" -> startDungeon(sender);
            case "exit" -> exitDungeon(sender);
            case "spectate" -> spectateDungeon(sender, args);
            case "spectator" -> spectatorCommand(sender, args);
            case "mythicmob", "mythic" -> mythicMobCommand(sender, args);
            case "mythicitem", "mythic_item" -> mythicItemCommand(sender, args);
            case "itemsadder" -> itemsAdderCommand(sender, args);
            case "oraxen" -> oraxenCommand(sender, args);
            case "nexo" -> nexoCommand(sender, args);
            case "setspawn" -> setSpawn(sender);
            case "setexit" -> setExit(sender, args);
            case "addspawner" -> addSpawner(sender, args);
            case "addlootchest" -> addLootChest(sender, args);
            case "lootchest" -> lootChestCommand(sender, args);
            case "boss" -> bossCommand(sender, args);
            case "trigger" -> triggerCommand(sender, args);
            case "settrigger" -> giveTriggerItem(sender, args);
            case "setboss" -> setBoss(sender, args);
            case "stage" -> stageCommand(sender, args);
            case "checkpoint" -> requireProFeature(sender);
            case "gate" -> gateSaveCommand(sender, args);
            case "addcost" -> addCostCommand(sender, args);
            case "save" -> saveEditor(sender);
            case "list" -> listDungeons(sender);
            case "instances" -> instancesCommand(sender);
            case "status" -> statusCommand(sender);
            case "gui" -> adminGui(sender);
            case "validate" -> validateCommand(sender, args);
            case "reload" -> reloadCommand(sender);
            case "ram" -> ramCommand(sender, args);
            case "pro" -> proLinkCommand(sender);
            case "delete" -> deleteCommand(sender, args);
            default -> plugin.getMessageManager().send(sender, "unknown-command");
        }

        return true;
    }

    /**
     * The help list is fixed text kept by hand and is not generated from the switch in onCommand.
     * A new subcommand has to be added here and in onTabComplete separately. Admin lines are shown
     * only to holders of instanceddungeons.admin.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "========== InstancedDungeons Help ==========");
        
        sender.sendMessage(ChatColor.YELLOW + "/dungeon help" + ChatColor.GRAY + " - Show this help menu");
        sender.sendMessage(ChatColor.YELLOW + "/dungeon list" + ChatColor.GRAY + " - List all dungeons");
        sender.sendMessage(ChatColor.YELLOW + "/dungeon open <id>" + ChatColor.GRAY + " - Open a dungeon party");
        sender.sendMessage(ChatColor.YELLOW + "/dungeon join <code>" + ChatColor.GRAY + " - Join a party");
        sender.sendMessage(ChatColor.YELLOW + "/dungeon leave" + ChatColor.GRAY + " - Leave your party");
        sender.sendMessage(ChatColor.YELLOW + "/dungeon start" + ChatColor.GRAY + " - Start the dungeon");
        sender.sendMessage(ChatColor.YELLOW + "/dungeon exit" + ChatColor.GRAY + " - Exit the dungeon");
        sender.sendMessage(ChatColor.YELLOW + "/dungeon spectate <leader>" + ChatColor.GRAY + " - Spectate an active dungeon");
        sender.sendMessage(ChatColor.YELLOW + "/dungeon spectator exit" + ChatColor.GRAY + " - Exit spectator mode");
        
        if (sender.hasPermission("instanceddungeons.admin")) {
            sender.sendMessage(ChatColor.AQUA + "Admin Commands:");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon create <id> <world> <boss|trigger>" + ChatColor.GRAY + " - Create new dungeon");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon edit <id>" + ChatColor.GRAY + " - Enter editor mode");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon validate <id|all>" + ChatColor.GRAY + " - Validate dungeon configs");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon setspawn" + ChatColor.GRAY + " - Set spawn at current location");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon setexit" + ChatColor.GRAY + " - Set exit at current location");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon addspawner <id>" + ChatColor.GRAY + " - Create mob spawner here");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon addlootchest <id>" + ChatColor.GRAY + " - Create loot chest config");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon lootchest give <id>" + ChatColor.GRAY + " - Get a loot chest item");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon lootchest loot <id> add" + ChatColor.GRAY + " - Add held item to a loot chest config");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon setboss" + ChatColor.GRAY + " - Set boss spawn here");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon boss reward edit" + ChatColor.GRAY + " - Edit boss rewards");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon settrigger <button|plate>" + ChatColor.GRAY + " - Get trigger item");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon trigger reward edit" + ChatColor.GRAY + " - Edit trigger rewards");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon stage create <stage_id>" + ChatColor.GRAY + " - Create a stage");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon stage list" + ChatColor.GRAY + " - List stages in editor dungeon");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> order <number>" + ChatColor.GRAY + " - Change stage order");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> delete" + ChatColor.GRAY + " - Delete a stage");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> gate create|edit|delete|stick" + ChatColor.GRAY + " - Manage gate blocks");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> gate hologram create|delete" + ChatColor.GRAY + " - Manage gate hologram");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon checkpoint ..." + ChatColor.GRAY + " - Pro-only checkpoint editor (shows upgrade info)");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> mission lever" + ChatColor.GRAY + " - Give mission lever block");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> mission button <material>" + ChatColor.GRAY + " - Give mission button block");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> mission pressure_plate <material>" + ChatColor.GRAY + " - Give mission pressure plate block");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> mission kill_mobs|required_key|time|sacrifice|money_payment|item_payment" + ChatColor.GRAY + " - Create non-block missions");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> mission <type> delete" + ChatColor.GRAY + " - Delete a mission");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon gate save" + ChatColor.GRAY + " - Save active gate edit session");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon gui" + ChatColor.GRAY + " - Pro feature info");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon addcost" + ChatColor.GRAY + " - Set dungeon entry cost");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon instances" + ChatColor.GRAY + " - View all active parties & instances");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon status" + ChatColor.GRAY + " - Show supported plugin integration status");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon mythicmob [mobId]" + ChatColor.GRAY + " - List/info about MythicMobs");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon mythicitem [itemId]" + ChatColor.GRAY + " - List/info about MythicMobs items");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon itemsadder [itemId]" + ChatColor.GRAY + " - List/info about ItemsAdder items");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon oraxen [itemId]" + ChatColor.GRAY + " - List/info about Oraxen item IDs");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon nexo [itemId]" + ChatColor.GRAY + " - List/info about Nexo item IDs");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon save" + ChatColor.GRAY + " - Exit editor mode");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon reload" + ChatColor.GRAY + " - Reload all configs");
            sender.sendMessage(ChatColor.YELLOW + "/dungeon delete <id>" + ChatColor.GRAY + " - Delete a dungeon (with confirmation)");
        }
    }

    /**
     * Checks run in this order: admin permission, four arguments, a completion word matching a
     * CompletionType constant after upper-casing (for example "trigger" becomes TRIGGER), an
     * unused id, and a loaded template world. Only after all of them pass is anything registered
     * or written, so a rejected command leaves no config in memory and no folder on disk.
     */
    private void createDungeon(CommandSender sender, String[] args) {
        if (!sender.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        if (args.length < 4) {
            sender.sendMessage(ChatColor.RED + "Usage: /dungeon create <id> <template-world> <boss|trigger>");
            return;
        }

        String id = args[1];
        String templateWorld = args[2];
        CompletionType completionType;
        try {
            // Locale.ROOT keeps upper-casing independent of the server language, so the lookup
            // behaves the same everywhere.
            completionType = CompletionType.valueOf(args[3].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            sender.sendMessage(ChatColor.RED + "Invalid completion objective. Use: boss or trigger");
            return;
        }

        if (plugin.getDungeonManager().exists(id)) {
            sender.sendMessage(ChatColor.RED + "Dungeon already exists!");
            return;
        }

        // Check if world exists
        if (plugin.getServer().getWorld(templateWorld) == null) {
            sender.sendMessage(ChatColor.RED + "World '" + templateWorld + "' not found!");
            sender.sendMessage(ChatColor.YELLOW + "Use /mv list to see available worlds");
            return;
        }

        // Create dungeon config
        DungeonConfig config = new DungeonConfig(id);
        config.setDisplayName(id);
        config.setTemplateWorldName(templateWorld);
        config.setCompletionType(completionType);

        // Registered in memory before the files are written, so the dungeon can be edited at once.
        // The writers below only log their own errors, so the messages after them are sent even
        // when a write failed.
        plugin.getDungeonManager().register(config);

        // Create dungeon folder
        File dungeonFolder = new File(plugin.getDataFolder(), "dungeons/" + id);
        // The result of mkdirs is not checked. A failure shows up later as write errors in the
        // log.
        dungeonFolder.mkdirs();
        
        // Create default config file
        writeDungeonConfig(dungeonFolder, id, templateWorld, completionType);
        writeCommandBlacklist(dungeonFolder);
        plugin.getEventCommandManager().writeDefaultConfig(new File(dungeonFolder, "commands.yml"));
        // Empty folder where the stage manager keeps stage files.
        new File(dungeonFolder, "stages").mkdirs();
        // trigger.yml only matters for TRIGGER dungeons. BOSS dungeons get boss.yml later from
        // /dungeon setboss.
        if (completionType == CompletionType.TRIGGER) {
            writeTriggerConfig(dungeonFolder);
        }

        sender.sendMessage(ChatColor.GREEN + "Created dungeon: " + id);
        sender.sendMessage(ChatColor.GREEN + "Template world: " + templateWorld);
        sender.sendMessage(ChatColor.GREEN + "Completion objective: " + completionType.name());
        sender.sendMessage(ChatColor.YELLOW + "Use /dungeon edit " + id + " to configure spawn points");
    }

    /**
     * Builds config.yml as plain text, so every key can carry its explanatory comment lines. Lines
     * end with the platform line separator and the file is UTF-8. Any exception is logged with its
     * stack trace and swallowed, so the caller carries on regardless of the outcome.
     */
    private void writeDungeonConfig(File dungeonFolder, String id, String templateWorld, CompletionType completionType) {
        File configFile = new File(dungeonFolder, "config.yml");
        try {
            String nl = System.lineSeparator();
            StringBuilder sb = new StringBuilder();
            // The header goes first, in the same form prependCompatHeader checks for with
            // startsWith on the other generated files.
            appendCompatHeader(sb, nl);
            sb.append("# ==========================================").append(nl);
            sb.append("# InstancedDungeons Dungeon Configuration").append(nl);
            sb.append("# ==========================================").append(nl);
            sb.append("# File: plugins/InstancedDungeons/dungeons/<dungeon-id>/config.yml").append(nl);
            sb.append("#").append(nl);
            sb.append("# Changes take effect after /dungeon reload.").append(nl);
            sb.append("# No option in this file requires a full server restart.").append(nl);
            sb.append("#").append(nl);
            sb.append("v: 2.0").append(nl);
            sb.append(nl);

            sb.append("# Dungeon structure type.").append(nl);
            sb.append("# single = normal standalone dungeon").append(nl);
            sb.append("# tower = part of a tower chain").append(nl);
            sb.append("dungeon-type: single").append(nl);
            sb.append(nl);

            sb.append("# Tower stage type. Used only when dungeon-type is TOWER.").append(nl);
            sb.append("# first can be opened by command and may have costs.").append(nl);
            sb.append("# middle is optional and Pro-only; it is disabled in the free version.").append(nl);
            sb.append("# last completes the tower and teleports players to exit.").append(nl);
            sb.append("tower-stage-type: first").append(nl);
            sb.append(nl);

            sb.append("# Next dungeon template ID for TOWER FIRST stages.").append(nl);
            sb.append("# Free version supports only FIRST -> LAST tower chains.").append(nl);
            sb.append("next-dungeon: \"\"").append(nl);
            sb.append(nl);

            sb.append("# What completes this dungeon.").append(nl);
            sb.append("# Options: BOSS, TRIGGER").append(nl);
            // Written as the enum constant name, such as BOSS, matching the value chosen in
            // createDungeon.
            sb.append("completion-objective: ").append(completionType.name()).append(nl);
            sb.append(nl);

            sb.append("# Display name shown to players").append(nl);
            sb.append("display-name: \"").append(id).append("\"").append(nl);
            sb.append(nl);

            sb.append("# The name of the template world (must already exist and be loaded)").append(nl);
            sb.append("# Use /mv list to see available worlds").append(nl);
            // The template world name is written as the admin typed it, which createDungeon
            // already matched against a loaded world.
            sb.append("template-world: \"").append(templateWorld).append("\"").append(nl);
            sb.append(nl);

            sb.append("# Maximum number of players allowed in one instance").append(nl);
            // Defaults are up to 5 players, at least 1 player, a 1800-second limit and 3
            // concurrent instances. buildPartyPlaceholders later shows the player limits from the
            // loaded config.
            sb.append("max-players: 5").append(nl);
            sb.append(nl);

            sb.append("# Minimum number of players required to start").append(nl);
            sb.append("min-players: 1").append(nl);
            sb.append(nl);

            sb.append("# Time limit in seconds (1800 = 30 minutes)").append(nl);
            sb.append("time-limit: 1800").append(nl);
            sb.append(nl);

            sb.append("# Maximum number of simultaneous instances").append(nl);
            sb.append("max-instances: 3").append(nl);
            sb.append(nl);

            sb.append("# Difficulty for this dungeon's template and instance worlds").append(nl);
            sb.append("# Options: PEACEFUL, EASY, NORMAL, HARD").append(nl);
            sb.append("difficulty: NORMAL").append(nl);
            sb.append(nl);

            sb.append("# Death Behavior Options:").append(nl);
            sb.append("# INFINITE_RESPAWN - unlimited respawns when lives.amount is 0").append(nl);
            sb.append("# ELIMINATE_AS_SPECTATOR - after lives run out, the player becomes a dungeon spectator").append(nl);
            sb.append("# ELIMINATE_TO_EXIT - after lives run out, the player is sent to the dungeon exit").append(nl);
            // With lives.amount 0, buildPartyPlaceholders shows Unlimited, because it treats any
            // value of 0 or less that way.
            sb.append("death-behavior: INFINITE_RESPAWN").append(nl);
            sb.append(nl);

            sb.append("# Lives system").append(nl);
            sb.append("# scope: PLAYER = each player has their own lives").append(nl);
            sb.append("# scope: TEAM = deaths are shared by the whole party").append(nl);
            sb.append("# amount: 0 = unlimited lives").append(nl);
            sb.append("lives:").append(nl);
            sb.append("  scope: PLAYER").append(nl);
            sb.append("  amount: 0").append(nl);
            sb.append(nl);

            sb.append("# Allow players to break blocks during dungeon run").append(nl);
            sb.append("allow-block-break: false").append(nl);
            sb.append(nl);

            sb.append("# Allow players to place blocks during dungeon run").append(nl);
            sb.append("allow-block-place: false").append(nl);
            sb.append(nl);

            sb.append("# Allow players to place fluids (water, lava) during dungeon run").append(nl);
            sb.append("allow-fluid-place: false").append(nl);
            sb.append(nl);

            sb.append("# Allow players to take fluids (water, lava) with buckets during dungeon run").append(nl);
            sb.append("allow-fluid-take: false").append(nl);
            sb.append(nl);

            sb.append("# Allow players to interact with blocks (buttons, levers, doors, etc.)").append(nl);
            sb.append("allow-interactions: true").append(nl);
            sb.append(nl);

            sb.append("# Fail dungeon if all players die").append(nl);
            sb.append("fail-if-all-players-dead: true").append(nl);
            sb.append(nl);

            sb.append("# If true, every party member must pay the cost before start").append(nl);
            sb.append("require-all-players-pay: false").append(nl);
            sb.append(nl);

            sb.append("# Global announcement settings (messages in messages.yml)").append(nl);
            sb.append("announce-start: false").append(nl);
            sb.append("announce-complete: false").append(nl);
            sb.append("announce-fail: false").append(nl);
            sb.append(nl);

            sb.append("# Exit reminder interval in seconds (0 = disabled)").append(nl);
            sb.append("exit-reminder-interval: 300").append(nl);
            sb.append(nl);

            sb.append("# Time and weather control for template and instances").append(nl);
            sb.append("freeze-time: false").append(nl);
            sb.append("freeze-weather: false").append(nl);
            sb.append(nl);

            sb.append("# Gameplay gamerules for this dungeon's template and instances").append(nl);
            sb.append("keep-inventory: false").append(nl);
            sb.append("natural-mob-spawning: false").append(nl);
            sb.append("mob-griefing: false").append(nl);
            sb.append(nl);

            sb.append("# Allow players from the same dungeon party to damage each other").append(nl);
            sb.append("# true = vanilla PvP behavior, false = no friendly fire inside this instance").append(nl);
            sb.append("allow-party-pvp: true").append(nl);
            sb.append(nl);

            sb.append("# Allow players to use flight already granted by game mode, permissions, or another plugin").append(nl);
            sb.append("# This setting never grants flight; false forces flight off during the dungeon (except Creative and Spectator modes)").append(nl);
            sb.append("allow-fly: false").append(nl);
            sb.append(nl);

            sb.append("# Item and movement restrictions inside this dungeon instance").append(nl);
            sb.append("# false keeps vanilla behavior; true blocks the action before the item is used").append(nl);
            sb.append("item-restrictions:").append(nl);
            sb.append("  block-elytra: false").append(nl);
            sb.append("  block-ender-pearls: false").append(nl);
            sb.append("  block-chorus-fruit: false").append(nl);
            sb.append("  block-enchanted-golden-apples: false").append(nl);
            sb.append("  block-wind-charges: false").append(nl);
            sb.append("  block-firework-rockets: false").append(nl);
            sb.append("  block-mace: false").append(nl);
            sb.append("  block-trident: false").append(nl);
            sb.append(nl);

            sb.append("# TNT behavior inside this dungeon instance").append(nl);
            sb.append("# VANILLA = normal TNT explosions and block damage").append(nl);
            sb.append("# ONLY_DMG = TNT can explode and deal damage, but cannot break blocks").append(nl);
            sb.append("# DISABLED = TNT never explodes and never breaks blocks").append(nl);
            sb.append("tnt-mode: VANILLA").append(nl);
            sb.append(nl);

            sb.append("# Boss configuration").append(nl);
            sb.append("boss:").append(nl);
            sb.append("  must-die-to-complete: true").append(nl);
            sb.append("  countdown-after-death: 30").append(nl);
            sb.append(nl);

            sb.append("# Remaining time bossbar shown during the dungeon").append(nl);
            sb.append("timer-bossbar:").append(nl);
            sb.append("  enabled: true").append(nl);
            sb.append("  color: GREEN").append(nl);
            sb.append("  style: SOLID").append(nl);
            sb.append("  show-time-left: true").append(nl);
            sb.append(nl);

            sb.append("# Chat/sound alerts before the dungeon timer expires").append(nl);
            sb.append("timer-alerts:").append(nl);
            sb.append("  10-minutes:").append(nl);
            sb.append("    enabled: true").append(nl);
            sb.append("    sound: BLOCK_NOTE_BLOCK_PLING").append(nl);
            sb.append("  5-minutes:").append(nl);
            sb.append("    enabled: true").append(nl);
            sb.append("    sound: BLOCK_NOTE_BLOCK_PLING").append(nl);
            sb.append("  1-minute:").append(nl);
            sb.append("    enabled: true").append(nl);
            sb.append("    sound: ENTITY_EXPERIENCE_ORB_PICKUP").append(nl);
            sb.append(nl);

            sb.append("# Entry costs (use /dungeon addcost in editor mode)").append(nl);
            sb.append("costs:").append(nl);
            // Costs start empty. /dungeon addcost fills the items through the cost editor, and
            // openDungeon and collectStartCosts read money and items from the loaded config.
            sb.append("  money: 0").append(nl);
            sb.append("  items: []").append(nl);
            sb.append(nl);

            sb.append("# Reward delivery: INVENTORY or GROUND").append(nl);
            sb.append("# Trigger recipients: PARTY_SHARED, LEADER, ACTIVATOR, EVERY_ALIVE").append(nl);
            sb.append("reward-logic:").append(nl);
            sb.append("  delivery: INVENTORY").append(nl);
            sb.append("  recipients: EVERY_ALIVE").append(nl);
            sb.append(nl);

            sb.append("# Optional per-dungeon event commands are stored in commands.yml.").append(nl);
            sb.append("# They are disabled by default and examples are commented out.").append(nl);
            sb.append(nl);

            sb.append("# Validation warnings are always logged to console.").append(nl);
            sb.append("# Set chat to false to hide this dungeon's validation warnings from online admins.").append(nl);
            sb.append("validation-warnings:").append(nl);
            sb.append("  chat: true").append(nl);
            sb.append(nl);

            // Files.writeString creates the file or truncates and replaces an existing one.
            Files.writeString(configFile.toPath(), sb.toString(), StandardCharsets.UTF_8);
            plugin.debug("Created default config for dungeon: " + id);
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to create default config for " + id);
            e.printStackTrace();
        }
    }

    /**
     * Writes a default command list in BLACKLIST mode whose only entries are commented examples,
     * so nothing is blocked until an admin adds lines. An existing file is left untouched, which
     * keeps an admin's edits, and a write failure only logs a warning.
     */
    private void writeCommandBlacklist(File dungeonFolder) {
        File file = new File(dungeonFolder, "command-blacklist.yml");
        if (file.exists()) {
            return;
        }
        try {
            String nl = System.lineSeparator();
            StringBuilder sb = new StringBuilder();
            sb.append("mode: BLACKLIST").append(nl);
            sb.append("# BLACKLIST: block only listed commands").append(nl);
            sb.append("# WHITELIST: allow only listed commands and dungeon commands").append(nl);
            sb.append("commands:").append(nl);
            sb.append("  # write commands with /, e.g. /home (without / also works)").append(nl);
            sb.append("  # - /home").append(nl);
            sb.append("  # - /spawn").append(nl);
            sb.append("  # - /tphere").append(nl);
            Files.writeString(file.toPath(), sb.toString(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to create command-blacklist.yml: " + ex.getMessage());
        }
    }

    /**
     * Writes the trigger file with placeholder data: an empty world name, zero coordinates and
     * facing, and rewards switched off with an empty item list. An existing file is kept, and a
     * write failure only logs a warning.
     */
    private void writeTriggerConfig(File dungeonFolder) {
        File file = new File(dungeonFolder, "trigger.yml");
        if (file.exists()) {
            return;
        }
        try {
            String nl = System.lineSeparator();
            StringBuilder sb = new StringBuilder();
            sb.append("# Trigger objective configuration").append(nl);
            sb.append("# This file is used only when completion-objective is TRIGGER.").append(nl);
            sb.append("# One configured button or pressure plate completes the dungeon.").append(nl);
            sb.append("material: STONE_BUTTON").append(nl);
            sb.append(nl);
            sb.append("location:").append(nl);
            sb.append("  world: \"\"").append(nl);
            sb.append("  x: 0").append(nl);
            sb.append("  y: 0").append(nl);
            sb.append("  z: 0").append(nl);
            sb.append("  yaw: 0").append(nl);
            sb.append("  pitch: 0").append(nl);
            sb.append(nl);
            sb.append("rewards:").append(nl);
            sb.append("  enabled: false").append(nl);
            sb.append("  items: []").append(nl);
            Files.writeString(file.toPath(), sb.toString(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to create trigger.yml: " + ex.getMessage());
        }
    }

    /**
     * Player-only admin command. An unknown id gets a separate message when the dungeon manager
     * marks it as legacy. On success the order matters. Any open stage edit session is cleared,
     * the current location is remembered before any teleport so saveEditor can return the player
     * there, the editing id is set, and the player switches to Creative. beginEditing runs last,
     * once the player is in place.
     */
    private void editDungeon(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!player.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }

        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon edit <id>");
            return;
        }

        String id = args[1];
        DungeonConfig config = plugin.getDungeonManager().getDungeon(id);

        if (config == null) {
            if (plugin.getDungeonManager().isLegacy(id)) {
                player.sendMessage(ChatColor.RED + "THIS DUNGEON WAS CREATED FOR AN OLDER VERSION OF INSTANCED DUNGEON " +
                        "AND IS NOT COMPATIBLE WITH VERSION 2.0+. INSTALL THE OLDER PLUGIN VERSION OR CREATE A NEW 2.0 DUNGEON CONFIGURATION.");
                return;
            }
            player.sendMessage(ChatColor.RED + "Dungeon not found!");
            return;
        }

        String playerId = player.getUniqueId().toString();
        // Drops stage edit state from any earlier edit before the editing dungeon changes.
        plugin.getStageManager().clearEditSession(player);
        // This must stay before the teleport below, or the remembered return point would be inside
        // the template world.
        plugin.getDungeonManager().rememberEditorLocation(playerId, player.getLocation());
        plugin.getDungeonManager().setEditingDungeon(playerId, id);

        // Teleport to the configured start location when possible, otherwise use the template world.
        player.setGameMode(GameMode.CREATIVE);
        // The teleport is optional. With the setting off, the player stays where they are but
        // still switches to Creative.
        if (plugin.getConfigManager().shouldTeleportToTemplateOnEditorOpen()) {
            Location location = config.getStartLocation();
            // With no start location set, the template world's spawn is used instead. If that
            // world is not loaded, no teleport happens at all.
            if (location == null) {
                World world = plugin.getServer().getWorld(config.getTemplateWorldName());
                if (world != null) {
                    location = world.getSpawnLocation();
                }
            }
            if (location != null) {
                player.teleport(location);
            }
        }
        player.sendMessage(ChatColor.GREEN + "Entered editor mode for: " + id);
        player.sendMessage(ChatColor.YELLOW + "Use /dungeon save to save changes");
        plugin.getStageManager().beginEditing(player, id);
    }

    /**
     * Creates a party for a dungeon. Checks run in this order and the first failure ends the call:
     * the config exists (with a separate legacy notice), validation allows opening, the player may
     * open it, a tower dungeon is its FIRST stage, the player is not already in a party, instance
     * limits unless bypassed, and costs unless bypassed. Costs are only verified here. Nothing is
     * taken until startDungeon calls collectStartCosts.
     */
    private void openDungeon(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon open <id>");
            return;
        }

        String id = args[1];
        DungeonConfig config = plugin.getDungeonManager().getDungeon(id);

        if (config == null) {
            if (plugin.getDungeonManager().isLegacy(id)) {
                player.sendMessage(ChatColor.RED + "THIS DUNGEON WAS CREATED FOR AN OLDER VERSION OF INSTANCED DUNGEON " +
                        "AND IS NOT COMPATIBLE WITH VERSION 2.0+. INSTALL THE OLDER PLUGIN VERSION OR CREATE A NEW 2.0 DUNGEON CONFIGURATION.");
                return;
            }
            plugin.getMessageManager().send(player, "dungeon-not-found");
            return;
        }

        // getDungeonInfo returns the stored validation result, and findDungeonInfo is the fallback
        // lookup. When both return null, opening is not blocked.
        DungeonInfo info = plugin.getDungeonManager().getDungeonInfo(id);
        if (info == null) {
            info = plugin.getDungeonManager().findDungeonInfo(id);
        }
        if (info != null && !info.isOpenable()) {
            plugin.getDungeonManager().showDungeonInfo(player, info, "opened");
            return;
        }

        if (!plugin.canOpenDungeon(player, config.getName())) {
            plugin.getMessageManager().send(player, "no-permission-open");
            return;
        }

        // Only the FIRST stage of a tower can be opened here. The later stages are refused with a
        // message saying they are reached by completing the previous stage.
        if (config.getMode() == DungeonLayout.TOWER && config.getTowerStageType() != RoomPosition.FIRST) {
            player.sendMessage(ChatColor.RED + "Only the FIRST stage of a tower can be opened directly.");
            player.sendMessage(ChatColor.GRAY + "Complete the previous tower stage to enter this dungeon.");
            return;
        }

        if (plugin.getPartyManager().isInParty(player.getUniqueId())) {
            plugin.getMessageManager().send(player, "already-in-party");
            return;
        }

        // Both the per-dungeon and the global instance limits are checked now and again at start,
        // because other parties can start instances in between.
        if (!player.hasPermission("instanceddungeons.bypass.limit")) {
            if (plugin.getInstanceManager().hasReachedDungeonLimit(config)) {
                plugin.getMessageManager().send(player, "max-instances-reached");
                return;
            }
            if (plugin.getInstanceManager().hasReachedGlobalLimit()) {
                plugin.getMessageManager().send(player, "max-instances-global-reached");
                return;
            }
        }

        // Check costs
        if (!player.hasPermission("instanceddungeons.bypass.cost")) {
            // With no economy the money requirement is skipped after a notice, but item
            // requirements still apply.
            if (config.getMoneyCost() > 0 && !isEconomyReady()) {
                player.sendMessage(ChatColor.YELLOW + "Money cost is configured but no economy provider is available, skipping money requirement.");
            }
            boolean hasItems = ItemRequirements.hasAllRequirements(player, config.getItemRequirements());
            // missingMoneyAmount returns -1 when the economy call throws. That is turned into zero
            // missing money so the player is not blocked, and a notice is sent further down.
            double missingMoney = missingMoneyAmount(player, config.getMoneyCost());
            boolean economyFailed = missingMoney < 0;
            if (economyFailed) {
                missingMoney = 0;
            }
            if (!hasItems || missingMoney > 0) {
                player.sendMessage(ChatColor.RED + "You don't have the required costs:");
                
                // Show missing amounts for item requirements
                Map<ItemSource, Integer> missing =
                    ItemRequirements.getMissingAmounts(player, config.getItemRequirements());
                
                // Vanilla names are shown with underscores replaced by spaces, so DIAMOND_SWORD
                // prints as DIAMOND SWORD. When getMaterial finds no match, the exception from
                // calling name() on null is caught and the configured name is shown unchanged.
                missing.forEach((item, amount) -> {
                    String itemName = item.getName();
                    // Format vanilla item names nicely
                    if (item.getProvider() == ItemSource.ItemProvider.VANILLA) {
                        try {
                            Material mat = Material.getMaterial(item.getName().toUpperCase());
                            itemName = mat.name().replace("_", " ");
                        } catch (Exception ignored) {}
                    }
                    player.sendMessage(ChatColor.YELLOW + "  - " + itemName + ChatColor.GRAY + " (missing " + amount + ")");
                });
                
                if (missingMoney > 0) {
                    player.sendMessage(ChatColor.YELLOW + "  - Money" + ChatColor.GRAY + " (missing " + formatMoney(missingMoney) + ")");
                }
                return;
            }
            // Reached only after the cost check passed, to tell the player that money was skipped
            // because the balance check failed.
            if (economyFailed && config.getMoneyCost() > 0) {
                player.sendMessage(ChatColor.YELLOW + "Money cost is configured but economy is unavailable, skipping money requirement.");
            }
        }

        // Create party and open for others to join
        Party party = plugin.getPartyManager().createParty(player.getUniqueId(), id);
        // A null party ends the call before any party event fires.
        if (party == null) {
            player.sendMessage(ChatColor.RED + "Failed to create party!");
            return;
        }

        // Two command events fire: one for the creating player and one for the party leader, who
        // is the same player at this point.
        plugin.getEventCommandManager().fireDungeonPartyEvent(config, party, "on-player-create-party-command", player);
        plugin.getEventCommandManager().fireDungeonPartyLeaderEvent(config, party, "on-party-create-command");
        plugin.getMessageManager().sendMultiline(player, "party-information", buildPartyPlaceholders(party, config));
    }

    /**
     * Maps placeholder tokens, percent signs included, to display values for the party-information
     * message. Enum values are humanized, so ELIMINATE_TO_EXIT becomes "Eliminate To Exit". Lives
     * scope prints Team only for the TEAM constant and Player for anything else. A lives amount of
     * 0 or less prints Unlimited, so both 0 and -1 read Unlimited.
     */
    private Map<String, String> buildPartyPlaceholders(Party party, DungeonConfig config) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%code%", party.getCode());
        placeholders.put("%dungeon%", config.getDisplayName());
        placeholders.put("%time_to_start%", String.valueOf(party.getTimeoutSeconds()));
        placeholders.put("%min_players%", String.valueOf(config.getMinPlayers()));
        placeholders.put("%max_players%", String.valueOf(config.getMaxPlayers()));
        placeholders.put("%dungeon_type%", humanizeEnumName(config.getMode().name()));
        placeholders.put("%completion_objective%", humanizeEnumName(config.getCompletionType().name()));
        placeholders.put("%lives_scope%", config.getLivesScope().name().equals("TEAM") ? "Team" : "Player");
        placeholders.put("%lives_amount%", config.getLivesAmount() <= 0 ? "Unlimited" : String.valueOf(config.getLivesAmount()));
        placeholders.put("%death_behavior%", humanizeEnumName(config.getDeathRule().name()));
        return placeholders;
    }

    /**
     * Lowercases with Locale.ROOT, splits on underscores, drops empty pieces and capitalizes the
     * first letter of each word, joining the words with single spaces. TOWER becomes Tower,
     * INFINITE_RESPAWN becomes Infinite Respawn, and A__B becomes A B. Null or blank input gives
     * Unknown.
     */
    private String humanizeEnumName(String raw) {
        if (raw == null || raw.isBlank()) {
            return "Unknown";
        }
        String[] parts = raw.toLowerCase(Locale.ROOT).split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    /**
     * Finds the party by the code typed, then the dungeon that party belongs to. A missing party
     * and a missing config both get the same failed-to-join message. The OPEN state is checked
     * before the join permission, so a party that is already starting always gets the locked
     * message. If joinParty refuses, the same generic failure message is sent and no events fire.
     */
    private void joinDungeon(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon join <code>");
            return;
        }

        String code = args[1];
        Party party = plugin.getPartyManager().getParty(code);

        if (party == null) {
            plugin.getMessageManager().send(player, "failed-to-join-party");
            return;
        }

        DungeonConfig config = plugin.getDungeonManager().getDungeon(party.getDungeonId());
        if (config == null) {
            plugin.getMessageManager().send(player, "failed-to-join-party");
            return;
        }
        if (party.getState() != PartyState.OPEN) {
            plugin.getMessageManager().send(player, "party-locked-starting");
            return;
        }
        if (!plugin.canJoinDungeon(player, config.getName())) {
            plugin.getMessageManager().send(player, "no-permission-join");
            return;
        }

        if (!plugin.getPartyManager().joinParty(player.getUniqueId(), code)) {
            plugin.getMessageManager().send(player, "failed-to-join-party");
            return;
        }

        // Executes "on-player-join-party-command" & "on-party-player-join-command" from commands.yml
        plugin.getEventCommandManager().fireDungeonPartyEvent(config, party, "on-player-join-party-command", player);
        // The leader event receives the joining player's name and UUID as replacements for
        // <player> and <player_uuid>.
        plugin.getEventCommandManager().fireDungeonPartyLeaderEventWith(config, party, "on-party-player-join-command", Map.of(
                "<player>", player.getName(),
                "<player_uuid>", player.getUniqueId().toString()));
    }

    /**
     * Leader-only. Several open-time checks are repeated because config, members and instance
     * counts can change while a party waits: the party must be OPEN, the dungeon still openable,
     * spawn and exit set, enough members present, every member online, and instance limits not
     * reached. Costs are then collected and the start is handed to the start manager. If the start
     * manager refuses, everything taken is returned through rollback.
     */
    private void startDungeon(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!plugin.getPartyManager().isLeader(player.getUniqueId())) {
            plugin.getMessageManager().send(player, "not-party-leader");
            return;
        }

        // isLeader already passed, so these silent returns only cover the party or its dungeon
        // disappearing between lookups.
        Party party = plugin.getPartyManager().getParty(player.getUniqueId());
        if (party == null) {
            return;
        }

        DungeonConfig config = plugin.getDungeonManager().getDungeon(party.getDungeonId());
        if (config == null) {
            return;
        }
        if (party.getState() != PartyState.OPEN) {
            plugin.getMessageManager().send(player, "party-start-already-preparing");
            return;
        }

        DungeonInfo info = plugin.getDungeonManager().getDungeonInfo(config.getName());
        if (info == null) {
            info = plugin.getDungeonManager().findDungeonInfo(config.getName());
        }
        if (info != null && !info.isOpenable()) {
            plugin.getDungeonManager().showDungeonInfo(player, info, "started");
            return;
        }

        // Check if dungeon has spawn and exit locations
        if (config.getStartLocation() == null || config.getExitLocation() == null) {
            player.sendMessage(ChatColor.RED + "This dungeon does not have its spawn and/or exit locations set.");
            player.sendMessage(ChatColor.YELLOW + "Please use /dungeon setspawn and /dungeon setexit while in editor mode before starting.");
            return;
        }

        // Only the minimum is checked here. The maximum is left to the party manager when members
        // join.
        if (party.getMemberCount() < config.getMinPlayers()) {
            plugin.getMessageManager().send(player, "not-enough-players");
            return;
        }

        // Returns the names of offline members, or null when everyone is online. Any offline
        // member blocks the start, so cost collection never has to skip an absent payer.
        String offlineMembers = offlineMemberNames(party);
        if (offlineMembers != null) {
            plugin.getMessageManager().send(player, "party-member-offline", Map.of("%players%", offlineMembers));
            return;
        }

        if (!player.hasPermission("instanceddungeons.bypass.limit")) {
            if (plugin.getInstanceManager().hasReachedDungeonLimit(config)) {
                plugin.getMessageManager().send(player, "max-instances-reached");
                return;
            }
            if (plugin.getInstanceManager().hasReachedGlobalLimit()) {
                plugin.getMessageManager().send(player, "max-instances-global-reached");
                return;
            }
        }

        // Collect the configured costs before reserving the start; a failed reservation rolls them back.
        DungeonStarter.Refund refund = new DungeonStarter.Refund();
        if (!player.hasPermission("instanceddungeons.bypass.cost")) {
            // A null refund means costs could not be collected. The leader has already been told
            // why, and depending on the path the party may already have been disbanded.
            refund = collectStartCosts(player, party, config);
            if (refund == null) {
                return;
            }
        }

        // A false result is answered with the already-preparing message. Money and items collected
        // above go back to their owners through rollback before that message is sent.
        if (!plugin.getDungeonStartManager().startDungeon(party, config, refund)) {
            plugin.getDungeonStartManager().rollback(refund);
            plugin.getMessageManager().send(player, "party-start-already-preparing");
        }
    }

    /**
     * True only when the cost is positive and the economy is ready. Every money check and charge
     * in this class goes through it, so an unavailable economy means money is neither checked nor
     * taken.
     */
    private boolean hasMoneyCost(double moneyCost) {
        if (moneyCost <= 0) {
            return false;
        }
        return isEconomyReady();
    }

    /**
     * Returns how much money the player lacks. It is 0 when nothing is charged, the full cost when
     * the player has no account, and otherwise cost minus balance floored at 0: a cost of 100 with
     * a balance of 40 gives 60, and a balance of 150 gives 0. It returns -1 when the economy
     * throws, and callers treat any negative value as an economy failure.
     */
    private double missingMoneyAmount(Player player, double moneyCost) {
        if (!hasMoneyCost(moneyCost)) {
            return 0;
        }
        try {
            if (!plugin.getEconomy().hasAccount(player)) {
                return moneyCost;
            }
            return Math.max(0, moneyCost - plugin.getEconomy().getBalance(player));
        } catch (Exception ex) {
            logEconomyError(ex);
            return -1;
        }
    }

    /**
     * Withdraws the full cost and reports success only for a non-null response whose transaction
     * succeeded. With no money cost or no ready economy it returns true without charging, so
     * callers check hasMoneyCost before recording money in a refund.
     */
    private boolean chargeMoney(Player player, double moneyCost) {
        if (!hasMoneyCost(moneyCost)) {
            return true;
        }
        try {
            EconomyResponse response = plugin.getEconomy().withdrawPlayer(player, moneyCost);
            return response != null && response.transactionSuccess();
        } catch (Exception ex) {
            logEconomyError(ex);
            return false;
        }
    }

    /**
     * Takes the entry costs and returns a refund record of what was taken, or null after messaging
     * the leader. With require-all-players-pay, every online member without the bypass is checked
     * first; then money is charged from each of them, and only then are items taken from each. A
     * failed check therefore takes nothing. Otherwise only the leader is checked and charged, and
     * members pay nothing.
     */
    private DungeonStarter.Refund collectStartCosts(Player leader, Party party, DungeonConfig config) {
        DungeonStarter.Refund refund = new DungeonStarter.Refund();

        if (config.isRequireAllPlayersPay()) {
            List<String> missing = new ArrayList<>();
            boolean economyFailed = false;
            if (config.getMoneyCost() > 0 && !isEconomyReady()) {
                leader.sendMessage(ChatColor.YELLOW + "Money cost is configured but no economy provider is available, skipping money requirement.");
            }
            // Every payer is checked before anything is charged, so one member lacking costs
            // leaves every balance and inventory untouched.
            for (Player player : onlinePartyPlayers(party)) {
                if (player.hasPermission("instanceddungeons.bypass.cost")) {
                    continue;
                }
                boolean hasItems = ItemRequirements.hasAllRequirements(player, config.getItemRequirements());
                double missingMoney = missingMoneyAmount(player, config.getMoneyCost());
                if (missingMoney < 0) {
                    economyFailed = true;
                    missingMoney = 0;
                }
                if (!hasItems || missingMoney > 0) {
                    missing.add(player.getName());
                }
            }

            // This path returns null without disbanding, so the party stays open and the leader
            // can fix the costs and run start again.
            if (!missing.isEmpty()) {
                leader.sendMessage(ChatColor.RED + "Cannot start dungeon! The following players are missing required costs:");
                for (String name : missing) {
                    leader.sendMessage(ChatColor.YELLOW + "  - " + name);
                }
                leader.sendMessage(ChatColor.RED + "Required costs:");
                // The cost list printed here is built from what the leader is missing, and each
                // line shows the item's full configured amount.
                ItemRequirements.getMissingAmounts(leader, config.getItemRequirements()).forEach((item, amount) -> {
                    String itemName = item.getName();
                    if (item.getProvider() == ItemSource.ItemProvider.VANILLA) {
                        try {
                            Material mat = Material.getMaterial(item.getName().toUpperCase());
                            itemName = mat.name().replace("_", " ");
                        } catch (Exception ignored) {}
                    }
                    leader.sendMessage(ChatColor.YELLOW + "    - " + itemName + ChatColor.GRAY + " x" + item.getAmount());
                });
                if (hasMoneyCost(config.getMoneyCost())) {
                    leader.sendMessage(ChatColor.YELLOW + "    - Money" + ChatColor.GRAY + " " + formatMoney(config.getMoneyCost()));
                }
                return null;
            }
            if (economyFailed && config.getMoneyCost() > 0) {
                leader.sendMessage(ChatColor.YELLOW + "Money cost is configured but economy is unavailable, skipping money requirement.");
            }

            // Money is charged member by member. If the second member's charge fails after the
            // first member paid, rollback returns the first member's money. Items have not been
            // taken at that point, so only money is in the refund.
            if (hasMoneyCost(config.getMoneyCost())) {
                for (Player player : onlinePartyPlayers(party)) {
                    if (player.hasPermission("instanceddungeons.bypass.cost")) {
                        continue;
                    }
                    if (!chargeMoney(player, config.getMoneyCost())) {
                        plugin.getDungeonStartManager().rollback(refund);
                        leader.sendMessage(ChatColor.RED + "Failed to charge money for " + player.getName() + ". Party disbanded.");
                        plugin.getPartyManager().disbandParty(party.getCode(), "missing-cost");
                        return null;
                    }
                    // Money is recorded only after a successful withdrawal, so a rollback returns
                    // exactly what was taken.
                    refund.addMoney(player.getUniqueId(), config.getMoneyCost());
                }
            }
            // Items are taken last, after every money charge has succeeded. takeAll's result is
            // stored per player so rollback can hand back the same stacks.
            for (Player player : onlinePartyPlayers(party)) {
                if (player.hasPermission("instanceddungeons.bypass.cost")) {
                    continue;
                }
                refund.addItems(player.getUniqueId(), ItemRequirements.takeAll(player, config.getItemRequirements()));
            }
            return refund;
        }

        // Single-payer path: only the leader's items and balance matter.
        boolean hasItems = ItemRequirements.hasAllRequirements(leader, config.getItemRequirements());
        double missingMoney = missingMoneyAmount(leader, config.getMoneyCost());
        boolean economyFailed = missingMoney < 0;
        if (economyFailed) {
            missingMoney = 0;
        }
        // An economy failure during the balance check counts as nothing missing. The leader
        // proceeds with a notice, and the charge below is still attempted when hasMoneyCost
        // reports the economy as ready.
        if (hasItems && missingMoney <= 0) {
            if (economyFailed && config.getMoneyCost() > 0) {
                leader.sendMessage(ChatColor.YELLOW + "Money cost is configured but economy is unavailable, skipping money requirement.");
            }
            if (hasMoneyCost(config.getMoneyCost())) {
                if (!chargeMoney(leader, config.getMoneyCost())) {
                    leader.sendMessage(ChatColor.RED + "Failed to charge money! Party disbanded.");
                    plugin.getPartyManager().disbandParty(party.getCode(), "missing-cost");
                    return null;
                }
                refund.addMoney(leader.getUniqueId(), config.getMoneyCost());
            }
            // Items are taken only after the money charge succeeded, so a failed charge never
            // costs the leader items.
            refund.addItems(leader.getUniqueId(), ItemRequirements.takeAll(leader, config.getItemRequirements()));
            return refund;
        }

        // Reached when the leader no longer holds what openDungeon saw earlier. Unlike the all-pay
        // check, this path disbands the party.
        leader.sendMessage(ChatColor.RED + "You no longer have the required costs! Party disbanded.");
        leader.sendMessage(ChatColor.RED + "Required costs:");
        ItemRequirements.getMissingAmounts(leader, config.getItemRequirements()).forEach((item, amount) -> {
            String itemName = item.getName();
            if (item.getProvider() == ItemSource.ItemProvider.VANILLA) {
                try {
                    Material mat = Material.getMaterial(item.getName().toUpperCase());
                    itemName = mat.name().replace("_", " ");
                } catch (Exception ignored) {}
            }
            leader.sendMessage(ChatColor.YELLOW + "  - " + itemName + ChatColor.GRAY + " (need " + item.getAmount() + ")");
        });
        if (hasMoneyCost(config.getMoneyCost())) {
            leader.sendMessage(ChatColor.YELLOW + "  - Money" + ChatColor.GRAY + " (need " + formatMoney(config.getMoneyCost()) + ")");
        }
        plugin.getPartyManager().disbandParty(party.getCode(), "missing-cost");
        return null;
    }

    /**
     * Turns member UUIDs into Player objects in the order the party returns them, dropping anyone
     * not found or not online. Cost checks and charges only ever see this list.
     */
    private List<Player> onlinePartyPlayers(Party party) {
        List<Player> players = new ArrayList<>();
        for (UUID id : party.getMembers()) {
            Player player = plugin.getServer().getPlayer(id);
            if (player != null && player.isOnline()) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Joins the names of members who are not online with ", ", for example "PlayerOne, Unknown".
     * Unknown stands in when the server has no cached name for that UUID. Returns null when
     * everyone is online, and startDungeon tests for that null.
     */
    private String offlineMemberNames(Party party) {
        List<String> names = new ArrayList<>();
        for (UUID id : party.getMembers()) {
            Player player = plugin.getServer().getPlayer(id);
            if (player != null && player.isOnline()) {
                continue;
            }
            OfflinePlayer offline = Bukkit.getOfflinePlayer(id);
            names.add(offline.getName() != null ? offline.getName() : "Unknown");
        }
        if (names.isEmpty()) {
            return null;
        }
        return String.join(", ", names);
    }

    /**
     * Uses the economy provider's own formatting when it is ready. If that throws, or there is no
     * economy, the amount falls back to two decimals in the default locale, so 12.5 prints as
     * 12.50.
     */
    private String formatMoney(double amount) {
        if (isEconomyReady()) {
            try {
                return plugin.getEconomy().format(amount);
            } catch (Exception ex) {
                logEconomyError(ex);
            }
        }
        return String.format("%.2f", amount);
    }

    /**
     * Ready means Vault is enabled, a provider is hooked and the provider reports itself enabled.
     * An exception from the provider counts as not ready and goes to logEconomyError.
     */
    private boolean isEconomyReady() {
        if (!plugin.isVaultEnabled() || plugin.getEconomy() == null) {
            return false;
        }
        try {
            return plugin.getEconomy().isEnabled();
        } catch (Exception ex) {
            logEconomyError(ex);
            return false;
        }
    }

    /**
     * Logs only the first economy failure, with its message, so a provider that fails on every
     * call does not flood the console.
     */
    private void logEconomyError(Exception ex) {
        if (!economyErrorLogged) {
            economyErrorLogged = true;
            plugin.getLogger().warning("Vault economy provider failed, money costs will be skipped. Error: " + ex.getMessage());
        }
    }

    /**
     * Spectators leave at once. Participants have to send the command twice: the first call stores
     * the time and asks for confirmation, and a second call within the configured timeout exits.
     * With a 10-second timeout, a repeat at 9.9 s confirms, while one at 10 s or later restarts
     * the window. On exit the others are told first, then the exit event fires, the player leaves
     * the instance and is teleported to the exit location.
     */
    private void exitDungeon(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        DungeonInstance instance = plugin.getInstanceManager().getPlayerInstance(player.getUniqueId());
        if (instance == null) {
            plugin.getMessageManager().send(player, "not-in-dungeon");
            return;
        }

        // The spectator path skips confirmation and the party notice, and clears any stale
        // confirmation the player had.
        if (instance.getSpectators().contains(player.getUniqueId())) {
            Location exitLocation = instance.getConfig().getExitLocation();
            // Without an exit location nobody is moved, so the player stays in the instance.
            if (exitLocation == null) {
                player.sendMessage(ChatColor.RED + "This dungeon does not have an exit location set.");
                player.sendMessage(ChatColor.YELLOW + "Please contact an administrator to configure it with /dungeon setexit.");
                exitConfirmTimes.remove(player.getUniqueId());
                return;
            }
            plugin.getEventCommandManager().fireInstanceEvent(instance, "on-player-exit-dungeon-command", player);
            plugin.getInstanceManager().leaveInstance(player);
            player.teleport(exitLocation);
            plugin.getMessageManager().send(player, "exited-dungeon");
            exitConfirmTimes.remove(player.getUniqueId());
            return;
        }

        long now = System.currentTimeMillis();
        Long firstClick = exitConfirmTimes.get(player.getUniqueId());
        int confirmSeconds = plugin.getConfigManager().getExitConfirmTimeout();
        // The timeout comes from the main config in seconds and is turned into milliseconds for
        // the comparison with currentTimeMillis.
        int confirmMs = confirmSeconds * 1000;

        if (firstClick == null || now - firstClick >= confirmMs) {
            exitConfirmTimes.put(player.getUniqueId(), now);
            player.sendMessage(ChatColor.YELLOW + "Type /dungeon exit again within " + confirmSeconds + " seconds to confirm exit");
            return;
        }

        // The confirmation is used up before the exit location check, so if no exit is set the
        // player has to send the command twice again after an admin fixes it.
        exitConfirmTimes.remove(player.getUniqueId());
        Location exitLocation = instance.getConfig().getExitLocation();
        if (exitLocation == null) {
            player.sendMessage(ChatColor.RED + "This dungeon does not have an exit location set.");
            player.sendMessage(ChatColor.YELLOW + "Please contact an administrator to configure it with /dungeon setexit.");
            return;
        }
        // Runs before leaveInstance. notifyPartyExited only sends anything while the player is
        // still in the instance's alive list.
        notifyPartyExited(instance, player);
        plugin.getEventCommandManager().fireInstanceEvent(instance, "on-player-exit-dungeon-command", player);
        plugin.getInstanceManager().leaveInstance(player);
        player.teleport(exitLocation);
        plugin.getMessageManager().send(player, "exited-dungeon");
    }

    /**
     * Admin-only. Only the exact form "ram analysis", case-insensitive, toggles the RAM analysis
     * service for this sender; anything else gets unknown-command.
     */
    private void ramCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }
        if (args.length == 2 && "analysis".equalsIgnoreCase(args[1])) {
            plugin.getRamAnalysisService().toggle(sender);
            return;
        }
        plugin.getMessageManager().send(sender, "unknown-command");
    }

    /**
     * Tells every other participant who is online that this player left. It only does so when the
     * leaving player is in the alive list, so dead players leave without an announcement.
     */
    private void notifyPartyExited(DungeonInstance instance, Player exitedPlayer) {
        if (instance == null || exitedPlayer == null || !instance.getAlivePlayers().contains(exitedPlayer.getUniqueId())) {
            return;
        }
        Map<String, String> placeholders = Map.of("%player%", exitedPlayer.getName());
        for (UUID uuid : instance.getAllParticipants()) {
            if (uuid.equals(exitedPlayer.getUniqueId())) {
                continue;
            }
            Player player = plugin.getServer().getPlayer(uuid);
            if (player != null) {
                plugin.getMessageManager().send(player, "dungeon-player-exited", placeholders);
            }
        }
    }

    /**
     * Spectating needs the spectate permission and a leader name, and the player must be in
     * neither a party nor an instance. The instance is found by its leader's name. The
     * confirmation message uses the leader's current name when they are online, and otherwise the
     * name that was typed.
     */
    private void spectateDungeon(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!player.hasPermission("instanceddungeons.spectate")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }

        if (args.length < 2) {
            plugin.getMessageManager().send(player, "spectate-usage");
            return;
        }

        // Party members and participants are turned away because spectating would place an
        // already-tracked player into a second instance.
        if (plugin.getPartyManager().isInParty(player.getUniqueId()) || plugin.getInstanceManager().getPlayerInstance(player.getUniqueId()) != null) {
            plugin.getMessageManager().send(player, "spectate-already-active");
            return;
        }

        DungeonInstance instance = plugin.getInstanceManager().findInstanceByLeader(args[1]);
        if (instance == null) {
            plugin.getMessageManager().send(player, "spectate-leader-not-found");
            return;
        }

        if (!plugin.getInstanceManager().spectate(player, instance)) {
            plugin.getMessageManager().send(player, "spectate-failed");
            return;
        }

        Player leader = Bukkit.getPlayer(instance.getOwnerId());
        plugin.getMessageManager().send(player, "spectate-started", Map.of(
                "%leader%", leader != null ? leader.getName() : args[1],
                "%dungeon%", instance.getConfig().getDisplayName()
        ));
        plugin.getMessageManager().send(player, "spectator-exit-reminder");
    }

    /**
     * Accepts only "spectator exit". A false result from exitSpectator means the player was not
     * spectating.
     */
    private void spectatorCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (args.length < 2 || !"exit".equalsIgnoreCase(args[1])) {
            plugin.getMessageManager().send(player, "spectator-exit-usage");
            return;
        }

        if (!plugin.getInstanceManager().exitSpectator(player)) {
            plugin.getMessageManager().send(player, "spectator-not-active");
            return;
        }

        plugin.getMessageManager().send(player, "spectator-exited");
    }

    /**
     * Sets the editing dungeon's start location to the player's position in memory first. It then
     * loads config.yml, sets the spawn-location keys and saves the file, so other keys in it are
     * kept. If saving throws, the in-memory location has already changed while the file keeps the
     * old value.
     */
    private void setSpawn(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!player.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }

        String playerId = player.getUniqueId().toString();
        String id = plugin.getDungeonManager().getEditingDungeon(playerId);

        if (id == null) {
            player.sendMessage(ChatColor.RED + "You must be in editor mode! Use /dungeon edit <id> first");
            return;
        }

        DungeonConfig config = plugin.getDungeonManager().getDungeon(id);
        if (config == null) {
            player.sendMessage(ChatColor.RED + "Dungeon not found!");
            return;
        }

        Location loc = player.getLocation();
        config.setStartLocation(loc);

        // Save to config file
        try {
            File configFile = new File(plugin.getDataFolder(), "dungeons/" + id + "/config.yml");
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(configFile);
            
            // World name, coordinates, yaw and pitch are stored separately under spawn-location,
            // so the full position and facing can be rebuilt from the file.
            yaml.set("spawn-location.world", loc.getWorld().getName());
            yaml.set("spawn-location.x", loc.getX());
            yaml.set("spawn-location.y", loc.getY());
            yaml.set("spawn-location.z", loc.getZ());
            yaml.set("spawn-location.yaw", loc.getYaw());
            yaml.set("spawn-location.pitch", loc.getPitch());
            
            yaml.save(configFile);
            
            player.sendMessage(ChatColor.GREEN + "Spawn location set successfully!");
            player.sendMessage(ChatColor.GRAY + "Location: " + String.format("X:%.1f Y:%.1f Z:%.1f", loc.getX(), loc.getY(), loc.getZ()));
            // Notifies about the edit under the label "spawn location" once the file has been
            // saved.
            plugin.publishEditorUpdate(id, player, "spawn location");
        } catch (Exception e) {
            player.sendMessage(ChatColor.RED + "Failed to save spawn location!");
            e.printStackTrace();
        }
    }

    /**
     * Same flow as setSpawn, writing the exit-location keys instead. startDungeon needs this
     * location before a start, and exitDungeon teleports players here.
     */
    private void setExit(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!player.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }

        String playerId = player.getUniqueId().toString();
        String id = plugin.getDungeonManager().getEditingDungeon(playerId);

        if (id == null) {
            player.sendMessage(ChatColor.RED + "You must be in editor mode! Use /dungeon edit <id> first");
            return;
        }

        DungeonConfig config = plugin.getDungeonManager().getDungeon(id);
        if (config == null) {
            player.sendMessage(ChatColor.RED + "Dungeon not found!");
            return;
        }

        Location loc = player.getLocation();
        config.setExitLocation(loc);

        // Save to config file
        try {
            File configFile = new File(plugin.getDataFolder(), "dungeons/" + id + "/config.yml");
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(configFile);
            
            yaml.set("exit-location.world", loc.getWorld().getName());
            yaml.set("exit-location.x", loc.getX());
            yaml.set("exit-location.y", loc.getY());
            yaml.set("exit-location.z", loc.getZ());
            yaml.set("exit-location.yaw", loc.getYaw());
            yaml.set("exit-location.pitch", loc.getPitch());
            
            yaml.save(configFile);
            
            player.sendMessage(ChatColor.GREEN + "Exit location set successfully!");
            player.sendMessage(ChatColor.GRAY + "Location: " + String.format("X:%.1f Y:%.1f Z:%.1f in %s", 
                loc.getX(), loc.getY(), loc.getZ(), loc.getWorld().getName()));
            plugin.publishEditorUpdate(id, player, "exit location");
        } catch (Exception e) {
            player.sendMessage(ChatColor.RED + "Failed to save exit location!");
            e.printStackTrace();
        }
    }

    /**
     * Creates spawners/<id>.yml at the player's position. The default spawns 5 vanilla zombies at
     * 100% chance when the dungeon starts and keeps them for the run. The file is then loaded
     * through MobSpawner.load into the in-memory config. An existing file with the same id is
     * replaced with this default, because a fresh YamlConfiguration is saved over it.
     */
    private void addSpawner(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!player.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }

        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon addspawner <id>");
            return;
        }

        String playerId = player.getUniqueId().toString();
        String id = plugin.getDungeonManager().getEditingDungeon(playerId);

        if (id == null) {
            player.sendMessage(ChatColor.RED + "You must be in editor mode! Use /dungeon edit <id> first");
            return;
        }

        String spawnerId = args[1];
        Location loc = player.getLocation();

        // Create spawner config file
        try {
            File spawnerFolder = new File(plugin.getDataFolder(), "dungeons/" + id + "/spawners");
            spawnerFolder.mkdirs();
            
            // The spawner id typed by the admin becomes the file name directly.
            File spawnerFile = new File(spawnerFolder, spawnerId + ".yml");
            YamlConfiguration yaml = new YamlConfiguration();
            
            yaml.set("location.world", loc.getWorld().getName());
            yaml.set("location.x", loc.getX());
            yaml.set("location.y", loc.getY());
            yaml.set("location.z", loc.getZ());
            yaml.set("location.yaw", loc.getYaw());
            yaml.set("location.pitch", loc.getPitch());
            
            yaml.set("trigger", "ON_START");
            yaml.set("trigger-distance", 10.0);
            yaml.set("trigger-time", 0);
            yaml.set("lifetime-behavior", "PERSIST");
            
            // mob-pools is a list of maps. LinkedHashMap keeps the keys in the order shown when
            // the file is written.
            List<Map<String, Object>> mobPools = new ArrayList<>();
            Map<String, Object> poolEntry = new LinkedHashMap<>();
            poolEntry.put("type", "VANILLA");
            poolEntry.put("mob-id", "ZOMBIE");
            poolEntry.put("count", 5);
            poolEntry.put("chance", 100.0);
            mobPools.add(poolEntry);
            yaml.set("mob-pools", mobPools);
            
            yaml.save(spawnerFile);
            
            // Also add to DungeonConfig in memory
            DungeonConfig config = plugin.getDungeonManager().getDungeon(id);
            if (config != null) {
                // The spawner is built from the same YamlConfiguration that was just saved, so
                // memory matches the file without reading it back.
                MobSpawner spawner = MobSpawner.load(yaml);
                config.addSpawner(spawnerId, spawner);
                plugin.debug("Added spawner '" + spawnerId + "' to dungeon '" + id + "' in memory.");
            }
            
            player.sendMessage(ChatColor.GREEN + "Spawner '" + spawnerId + "' created successfully!");
            player.sendMessage(ChatColor.YELLOW + "Edit: dungeons/" + id + "/spawners/" + spawnerId + ".yml");
            player.sendMessage(ChatColor.GRAY + "Location: " + String.format("X:%.1f Y:%.1f Z:%.1f", loc.getX(), loc.getY(), loc.getZ()));
            plugin.publishEditorUpdate(id, player, "spawner " + spawnerId);
        } catch (Exception e) {
            player.sendMessage(ChatColor.RED + "Failed to create spawner file!");
            e.printStackTrace();
        }
    }

    /**
     * Creates loot-chests/<id>.yml with 0 minimum and maximum items per drop and one DIAMOND entry
     * of 1 to 5 at 100% chance. The file is written three times: the YAML save, the header
     * prepend, then the commented examples appended at the end. Finally the chest is loaded into
     * the in-memory config.
     */
    private void addLootChest(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!player.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }

        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon addlootchest <id>");
            return;
        }

        String playerId = player.getUniqueId().toString();
        String id = plugin.getDungeonManager().getEditingDungeon(playerId);

        if (id == null) {
            player.sendMessage(ChatColor.RED + "You must be in editor mode! Use /dungeon edit <id> first");
            return;
        }

        String lootChestId = args[1];

        // Create loot chest config file
        try {
            File lootChestFolder = new File(plugin.getDataFolder(), "dungeons/" + id + "/loot-chests");
            lootChestFolder.mkdirs();
            
            File lootChestFile = new File(lootChestFolder, lootChestId + ".yml");
            YamlConfiguration yaml = new YamlConfiguration();
            
            yaml.set("min-items-per-drop", 0);
            yaml.set("max-items-per-drop", 0);
            
            List<Map<String, Object>> lootTable = new ArrayList<>();
            Map<String, Object> lootEntry = new LinkedHashMap<>();
            lootEntry.put("type", "VANILLA");
            lootEntry.put("item", "DIAMOND");
            lootEntry.put("min-amount", 1);
            lootEntry.put("max-amount", 5);
            lootEntry.put("chance", 100.0);
            lootTable.add(lootEntry);
            yaml.set("loot-table", lootTable);
            
            // The example block is also a marker: appendLootEntry inserts new entries above the "#
            // Mission key example" line. Changing that wording changes where added loot ends up.
            List<String> extraLines = new ArrayList<>();
            extraLines.add("");
            extraLines.add("# Mission key example (disabled by default).");
            extraLines.add("# MISSION KEY entries are guaranteed key supply entries, not random loot rolls.");
            extraLines.add("# They ignore chance and do not count toward min/max-items-per-drop.");
            extraLines.add("# quantity is how many keys this loot chest definition should provide per dungeon instance.");
            extraLines.add("# Keys are assigned to random matching physical chests, with a fallback if chunks load later.");
            extraLines.add("# - type: MISSION");
            extraLines.add("#   item: KEY");
            extraLines.add("#   stage: \"stage_1\"");
            extraLines.add("#   quantity: 1");
            extraLines.add("#   lore:");
            extraLines.add("#     - \"&7A key required to unlock a dungeon gate.\"");
            extraLines.add("# Free example: if a REQUIRED_KEY mission needs 1 key, use quantity: 1 in the loot chest that should provide it.");
            extraLines.add("# Pro example: if a REQUIRED_KEY mission needs 3 keys, use quantity: 2 in Bronze and quantity: 1 in Silver.");
            extraLines.add("# Keep key chests outside the gate they unlock.");
            extraLines.add("");
            extraLines.add("# Special vanilla examples:");
            extraLines.add("# - type: VANILLA");
            extraLines.add("#   item: ENCHANTED_BOOK_SHARPNESS_4");
            extraLines.add("#   min-amount: 1");
            extraLines.add("#   max-amount: 1");
            extraLines.add("#   chance: 100.0");
            extraLines.add("# - type: VANILLA");
            extraLines.add("#   item: POTION_LONG_POISON");
            extraLines.add("#   min-amount: 1");
            extraLines.add("#   max-amount: 3");
            extraLines.add("#   chance: 100.0");
            extraLines.add("# Potions, tipped arrows, and enchanted books can also be added with:");
            extraLines.add("# /dungeon lootchest loot <loot_chest_id> add");
            extraLines.add("# See the documentation for the full potion and enchanted book ID list.");
            
            yaml.save(lootChestFile);
            // The header goes on first, and the example append then reads the file back with the
            // header already in place.
            prependCompatHeader(lootChestFile);
            if (!extraLines.isEmpty()) {
                try {
                    Files.write(
                            lootChestFile.toPath(),
                            Stream.concat(
                                    Files.readAllLines(lootChestFile.toPath()).stream(),
                                    extraLines.stream()
                            ).toList(),
                            StandardCharsets.UTF_8
                    );
                } catch (Exception ignored) {
                    // The YAML file was already created. This only adds the commented examples.
                }
            }
            
            // Also add to DungeonConfig in memory
            DungeonConfig config = plugin.getDungeonManager().getDungeon(id);
            if (config != null) {
                // Parsed from the in-memory YamlConfiguration, so the text-only header and example
                // lines play no part in the loaded chest.
                LootChest lootChest = LootChest.load(yaml);
                config.putLootChest(lootChestId, lootChest);
                plugin.debug("Added loot chest '" + lootChestId + "' to dungeon '" + id + "' in memory");
            }
            
            player.sendMessage(ChatColor.GREEN + "Loot chest config '" + lootChestId + "' created successfully!");
            player.sendMessage(ChatColor.YELLOW + "Edit: dungeons/" + id + "/loot-chests/" + lootChestId + ".yml");
            player.sendMessage(ChatColor.YELLOW + "Now use: /dungeon lootchest give " + lootChestId);
            player.sendMessage(ChatColor.GRAY + "Place the chest item in your dungeon template world");
            plugin.publishEditorUpdate(id, player, "loot chest " + lootChestId);
            
        } catch (Exception e) {
            player.sendMessage(ChatColor.RED + "Failed to create loot chest config!");
            e.printStackTrace();
        }
    }

    /**
     * Appends the header line and one blank line. Both writers use this, so generated files start
     * with the same text.
     */
    private void appendCompatHeader(StringBuilder sb, String nl) {
        sb.append(COMPAT_HEADER).append(nl);
        sb.append(nl);
    }

    /**
     * Adds the header and a blank line to the start of a file that does not already begin with it,
     * so calling it twice leaves a single header. A null or missing file is ignored, and read or
     * write errors only log a warning.
     */
    private void prependCompatHeader(File file) {
        try {
            if (file == null || !file.exists()) {
                return;
            }
            String existing = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            if (existing.startsWith(COMPAT_HEADER)) {
                return;
            }
            String nl = System.lineSeparator();
            StringBuilder sb = new StringBuilder();
            appendCompatHeader(sb, nl);
            Files.writeString(file.toPath(), sb + existing, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to prepend compatibility header to " + file.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * give hands out a tagged chest item and loot adds the held item to a chest config. The give
     * path neither requires editor mode nor checks that the chest id exists; the loot path checks
     * both.
     */
    private void lootChestCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon lootchest give <id>");
            return;
        }

        String action = args[1].toLowerCase();

        if (action.equals("give")) {
            if (args.length < 3) {
                player.sendMessage(ChatColor.RED + "Usage: /dungeon lootchest give <id>");
                return;
            }

            String lootChestId = args[2];

            // The chest id is kept in the item's persistent data under this plugin's namespace.
            // The display name and lore only show it to the player.
            NamespacedKey lootChestKey = new NamespacedKey(plugin, "loot_chest_id");
            ItemStack chestItem = new ItemStack(Material.CHEST);
            
            ItemMeta meta = chestItem.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.GOLD + "Loot Chest: " + lootChestId);
                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + "Place this chest in a dungeon");
                lore.add(ChatColor.GRAY + "to create a loot chest");
                lore.add(ChatColor.YELLOW + "ID: " + lootChestId);
                meta.setLore(lore);
                meta.getPersistentDataContainer().set(lootChestKey, PersistentDataType.STRING, lootChestId);
                chestItem.setItemMeta(meta);
            }
            
            player.getInventory().addItem(chestItem);
            player.sendMessage(ChatColor.GREEN + "Gave loot chest: " + lootChestId);
        } else if (action.equals("loot")) {
            addLootItem(player, args);
        } else {
            player.sendMessage(ChatColor.RED + "Unknown subcommand! Use: /dungeon lootchest give <id> or /dungeon lootchest loot <id> add");
        }
    }

    /**
     * Adds the main-hand item as a new entry in a loot chest file of the dungeon being edited. The
     * source is the first custom provider that recognizes the item, tried in the order ItemsAdder,
     * Oraxen, Nexo and then Mythic items. If none does, a SpecialItems key is used when one
     * exists, and otherwise the material name. The entry is inserted as text, and then the whole
     * file is reloaded into memory.
     */
    private void addLootItem(Player player, String[] args) {
        if (args.length < 4 || !args[3].equalsIgnoreCase("add")) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon lootchest loot <id> add");
            return;
        }

        String id = plugin.getDungeonManager().getEditingDungeon(player.getUniqueId().toString());
        if (id == null) {
            player.sendMessage(ChatColor.RED + "You must be in editor mode! Use /dungeon edit <id> first");
            return;
        }

        String lootChestId = args[2];
        ItemStack item = player.getInventory().getItemInMainHand();
        // An empty hand is refused before any file lookup.
        if (item == null || item.getType().isAir()) {
            plugin.getMessageManager().send(player, "loot-item-add-empty-hand");
            return;
        }

        LootEntry.LootSource source = LootEntry.LootSource.VANILLA;
        String itemId = null;
        for (LootEntry.LootSource candidate : List.of(
                LootEntry.LootSource.ITEMSADDER,
                LootEntry.LootSource.ORAXEN,
                LootEntry.LootSource.NEXO,
                LootEntry.LootSource.MYTHIC_ITEM
        )) {
            String candidateId = CustomItemResolver.getItemId(plugin, item, candidate);
            if (candidateId != null && !candidateId.isBlank()) {
                source = candidate;
                itemId = candidateId;
                break;
            }
        }
        if (itemId == null) {
            // This fallback always yields a value: either the SpecialItems key or the material
            // name.
            itemId = SpecialItems.lookupKey(item).orElse(item.getType().name());
            // A book with several enchantments is still saved, as its base vanilla key, and the
            // player is told about the limit.
            if (SpecialItems.isMultiEnchantedBook(item)) {
                player.sendMessage(ChatColor.GOLD + "Enchanted equipment/item support is available in InstancedDungeons Pro. "
                        + ChatColor.YELLOW + "This loot entry was saved as the base vanilla item.");
                plugin.sendProUpgradeMessage(player, "More info:");
            }
        }
        if (itemId == null || itemId.isBlank()) {
            plugin.getMessageManager().send(player, "loot-item-add-unrecognized");
            return;
        }

        // The chest file must already exist from /dungeon addlootchest. This command never creates
        // it.
        File file = new File(plugin.getDataFolder(), "dungeons/" + id + "/loot-chests/" + lootChestId + ".yml");
        if (!file.exists()) {
            player.sendMessage(ChatColor.RED + "Loot chest config not found: " + lootChestId);
            return;
        }

        try {
            appendLootEntry(file, source, itemId);
            DungeonConfig config = plugin.getDungeonManager().getDungeon(id);
            if (config != null) {
                // Reloaded from disk, so the in-memory chest includes every entry, including any
                // edited by hand.
                config.putLootChest(lootChestId, LootChest.load(YamlConfiguration.loadConfiguration(file)));
            }
            plugin.getMessageManager().send(player, "loot-item-added", Map.of("%item%", itemId, "%loot_chest%", lootChestId));
            plugin.publishEditorUpdate(id, player, "loot chest " + lootChestId + " loot");
        } catch (Exception ex) {
            player.sendMessage(ChatColor.RED + "Failed to add loot item to " + lootChestId + ".");
            plugin.getLogger().warning("Failed to append loot item to " + file.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Edits the file as lines instead of saving YAML again, which keeps the comment block intact.
     * The new entry goes above the first example marker, moved up past any blank lines just before
     * it. If the last entry line is at index 10, blanks are at 11 and 12, and the marker is at 13,
     * the entry is inserted at 11. Without a marker it goes at the end. Without a loot-table:
     * line, one is appended and the entry follows it at the very end.
     */
    private void appendLootEntry(File file, LootEntry.LootSource source, String itemId) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Insert before the commented examples, or at the end when there are none.
        int insertIndex = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            String trimmed = lines.get(i).trim();
            if (trimmed.startsWith("# Mission key example") || trimmed.startsWith("# Special vanilla examples")) {
                insertIndex = i;
                while (insertIndex > 0 && lines.get(insertIndex - 1).isBlank()) {
                    insertIndex--;
                }
                break;
            }
        }
        boolean hasLootTable = lines.stream().anyMatch(line -> line.trim().equals("loot-table:"));
        if (!hasLootTable) {
            lines.add("loot-table:");
            insertIndex = lines.size();
        }
        // Each added entry has a fixed amount of 1 to 1 and a 100% chance. The trailing blank line
        // keeps it apart from whatever follows.
        lines.addAll(insertIndex, List.of(
                "- type: " + source.name(),
                "  item: " + itemId,
                "  min-amount: 1",
                "  max-amount: 1",
                "  chance: 100.0",
                ""
        ));
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    /**
     * Only "boss reward edit" is handled. It needs editor mode, a BOSS objective and an existing
     * boss spawner from /dungeon setboss before the reward editor inventory opens; every other
     * form prints the usage line.
     */
    private void bossCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!player.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }

        if (args.length >= 3 && args[1].equalsIgnoreCase("reward") && args[2].equalsIgnoreCase("edit")) {
            String id = plugin.getDungeonManager().getEditingDungeon(player.getUniqueId().toString());
            if (id == null) {
                player.sendMessage(ChatColor.RED + "You must be in editor mode! Use /dungeon edit <id> first");
                return;
            }
            DungeonConfig config = plugin.getDungeonManager().getDungeon(id);
            if (config == null) {
                player.sendMessage(ChatColor.RED + "Dungeon not found!");
                return;
            }
            if (config.getCompletionType() != CompletionType.BOSS) {
                plugin.getMessageManager().send(player, "boss-command-trigger-objective");
                return;
            }
            if (config.getBossSpawner() == null) {
                player.sendMessage(ChatColor.RED + "Set the boss spawn first with /dungeon setboss.");
                return;
            }
            RewardEditorListener.openBossRewardEditor(plugin, player, config);
            plugin.getMessageManager().send(player, "boss-reward-editor-opened");
            return;
        }

        player.sendMessage(ChatColor.RED + "Usage: /dungeon boss reward edit");
    }

    /**
     * Only "trigger reward edit" is handled. It needs editor mode and a TRIGGER objective. Unlike
     * the boss editor, it does not require a placed trigger first.
     */
    private void triggerCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!player.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }

        if (args.length >= 3 && args[1].equalsIgnoreCase("reward") && args[2].equalsIgnoreCase("edit")) {
            String id = plugin.getDungeonManager().getEditingDungeon(player.getUniqueId().toString());
            if (id == null) {
                player.sendMessage(ChatColor.RED + "You must be in editor mode! Use /dungeon edit <id> first");
                return;
            }
            DungeonConfig config = plugin.getDungeonManager().getDungeon(id);
            if (config == null) {
                player.sendMessage(ChatColor.RED + "Dungeon not found!");
                return;
            }
            if (config.getCompletionType() != CompletionType.TRIGGER) {
                plugin.getMessageManager().send(player, "trigger-command-boss-objective");
                return;
            }
            RewardEditorListener.openTriggerRewardEditor(plugin, player, config);
            plugin.getMessageManager().send(player, "trigger-reward-editor-opened");
            return;
        }

        player.sendMessage(ChatColor.RED + "Usage: /dungeon trigger reward edit");
    }

    /**
     * The admin GUI is not available in this build. Admins only get a notice and the upgrade link
     * message.
     */
    private void adminGui(CommandSender sender) {
        if (!sender.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }
        sender.sendMessage(ChatColor.GOLD + "The admin GUI is available in InstancedDungeons Pro.");
        plugin.sendProUpgradeMessage(sender, "More info:");
    }

    /**
     * Gives an item of the chosen button or pressure plate material. Its persistent data holds the
     * editing dungeon's id and the material name. The argument goes through
     * Material.matchMaterial, so "oak_button" and "OAK_BUTTON" both resolve. Only TRIGGER dungeons
     * get the item.
     */
    private void giveTriggerItem(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!player.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }

        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon settrigger <button|pressure_plate>");
            return;
        }

        String id = plugin.getDungeonManager().getEditingDungeon(player.getUniqueId().toString());
        if (id == null) {
            player.sendMessage(ChatColor.RED + "You must be in editor mode! Use /dungeon edit <id> first");
            return;
        }
        DungeonConfig config = plugin.getDungeonManager().getDungeon(id);
        if (config == null) {
            player.sendMessage(ChatColor.RED + "Dungeon not found!");
            return;
        }
        if (config.getCompletionType() != CompletionType.TRIGGER) {
            plugin.getMessageManager().send(player, "trigger-command-boss-objective");
            return;
        }

        Material material = Material.matchMaterial(args[1]);
        if (material == null || !isTriggerMaterial(material)) {
            player.sendMessage(ChatColor.RED + "Trigger material must be a button or pressure plate.");
            return;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.LIGHT_PURPLE + "Dungeon Trigger: " + material.name());
            meta.setLore(List.of(
                    ChatColor.GRAY + "Place this in the dungeon template",
                    ChatColor.GRAY + "to set the completion trigger."
            ));
            // Two separate keys are used: trigger_item holds the dungeon id and trigger_material
            // holds the material name.
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "trigger_item"), PersistentDataType.STRING, id);
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "trigger_material"), PersistentDataType.STRING, material.name());
            item.setItemMeta(meta);
        }
        player.getInventory().addItem(item);
        plugin.getMessageManager().send(player, "trigger-item-given");
    }

    /**
     * Writes boss.yml at the player's position. It holds one placeholder Mythic boss (count 1,
     * 100% chance) that spawns when a player comes within 20 blocks, rewards switched off, ground
     * delivery and party-shared recipients. Any previous boss.yml is replaced. TRIGGER dungeons
     * are refused. If the config is missing from memory, the file is still written but nothing is
     * loaded.
     */
    private void setBoss(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!player.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }

        String playerId = player.getUniqueId().toString();
        String id = plugin.getDungeonManager().getEditingDungeon(playerId);

        if (id == null) {
            player.sendMessage(ChatColor.RED + "You must be in editor mode! Use /dungeon edit <id> first");
            return;
        }

        DungeonConfig config = plugin.getDungeonManager().getDungeon(id);
        if (config != null && config.getCompletionType() == CompletionType.TRIGGER) {
            plugin.getMessageManager().send(player, "boss-command-trigger-objective");
            return;
        }

        Location loc = player.getLocation();

        // Create boss config file
        try {
            File bossFile = new File(plugin.getDataFolder(), "dungeons/" + id + "/boss.yml");
            YamlConfiguration yaml = new YamlConfiguration();
            
            yaml.set("location.world", loc.getWorld().getName());
            yaml.set("location.x", loc.getX());
            yaml.set("location.y", loc.getY());
            yaml.set("location.z", loc.getZ());
            yaml.set("location.yaw", loc.getYaw());
            yaml.set("location.pitch", loc.getPitch());
            
            yaml.set("trigger", "ON_PLAYER_NEAR");
            yaml.set("trigger-distance", 20.0);
            yaml.set("trigger-time", 0);
            yaml.set("lifetime-behavior", "PERSIST");
            
            List<Map<String, Object>> mobPools = new ArrayList<>();
            Map<String, Object> poolEntry = new LinkedHashMap<>();
            poolEntry.put("type", "MYTHIC");
            // Placeholder mob id for the admin to replace in boss.yml; /dungeon mythicmob lists
            // the valid ids.
            poolEntry.put("mob-id", "YourBossName");
            poolEntry.put("count", 1);
            poolEntry.put("chance", 100.0);
            mobPools.add(poolEntry);
            yaml.set("mob-pools", mobPools);
            
            yaml.set("rewards.enabled", false);
            yaml.set("rewards.items", new ArrayList<>());
            yaml.set("reward-logic.delivery", "GROUND");
            yaml.set("reward-logic.recipients", "PARTY_SHARED");
            
            yaml.save(bossFile);
            
            // Also add to DungeonConfig in memory
            DungeonConfig bossConfig = plugin.getDungeonManager().getDungeon(id);
            if (bossConfig != null) {
                MobSpawner bossSpawner = MobSpawner.load(yaml);
                // Sets the boss spawner in memory, which bossCommand requires before it opens the
                // reward editor.
                bossConfig.setBossSpawner(bossSpawner);
                plugin.debug("Added boss spawner to dungeon '" + id + "' in memory");
            }
            
            player.sendMessage(ChatColor.GREEN + "Boss spawn location set successfully!");
            player.sendMessage(ChatColor.YELLOW + "Edit: dungeons/" + id + "/boss.yml");
            player.sendMessage(ChatColor.GRAY + "Location: " + String.format("X:%.1f Y:%.1f Z:%.1f", loc.getX(), loc.getY(), loc.getZ()));
            plugin.publishEditorUpdate(id, player, "boss spawn");
            
        } catch (Exception e) {
            player.sendMessage(ChatColor.RED + "Failed to create boss config!");
            e.printStackTrace();
        }
    }

    /**
     * Handles stage editing for the dungeon the player is editing. create and list are matched
     * before stage ids, so a stage whose id is "create" or "list" cannot be addressed by name
     * here. Otherwise args[1] is the stage id and args[2] chooses order, delete, gate or mission.
     */
    private void stageCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!player.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }

        String id = plugin.getDungeonManager().getEditingDungeon(player.getUniqueId().toString());
        if (id == null) {
            player.sendMessage(ChatColor.RED + "You must be in editor mode! Use /dungeon edit <id> first");
            return;
        }

        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage:");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage create <stage_id>");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage list");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> order <number>");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> delete");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> gate create|edit|delete|stick");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> gate hologram create|delete");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> mission lever");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> mission button <material>");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> mission pressure_plate <material>");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage <stage_id> mission <type> delete");
            return;
        }

        if ("create".equalsIgnoreCase(args[1])) {
            if (args.length < 3) {
                player.sendMessage(ChatColor.RED + "Usage: /dungeon stage create <stage_id>");
                return;
            }
            // "Boss Room!" becomes "boss_room_". Only an empty or all-whitespace argument ends up
            // blank.
            String target = sanitizeStageId(args[2]);
            if (target.isBlank()) {
                player.sendMessage(ChatColor.RED + "Stage ID must contain letters, numbers, underscore or dash.");
                return;
            }
            // A third stage is refused with the upgrade notice before createStage runs.
            if (plugin.getStageManager().getStages(id).size() >= 2) {
                player.sendMessage(ChatColor.RED + "Free version supports up to 2 stages per dungeon.");
                plugin.sendProUpgradeMessage(player, "InstancedDungeons Pro removes this limit.");
                return;
            }
            // createStage returning false covers an id that already exists, among other refusals.
            if (!plugin.getStageManager().createStage(id, target)) {
                player.sendMessage(ChatColor.RED + "Failed to create stage. It may already exist.");
                return;
            }
            player.sendMessage(ChatColor.GREEN + "Created stage: " + target);
            plugin.publishEditorUpdate(id, player, "stage " + target);
            return;
        }

        if ("list".equalsIgnoreCase(args[1])) {
            sendStageList(player, id);
            return;
        }

        String stageId = args[1];
        // The lookup uses the raw argument, not the sanitized form stored at creation.
        DungeonStage stage = plugin.getStageManager().getStage(id, stageId);
        if (stage == null) {
            plugin.getMessageManager().send(player, "stage-not-found", Map.of("%stage%", stageId));
            plugin.getMessageManager().send(player, "stage-id-required");
            return;
        }

        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Usage:");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage " + stage.getId() + " gate create|edit|delete|stick");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage " + stage.getId() + " order <number>");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage " + stage.getId() + " gate hologram create|delete");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage " + stage.getId() + " mission lever");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage " + stage.getId() + " mission button <material>");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage " + stage.getId() + " mission pressure_plate <material>");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage " + stage.getId() + " mission kill_mobs <amount>");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage " + stage.getId() + " mission required_key <amount>");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage " + stage.getId() + " mission time <seconds>");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage " + stage.getId() + " mission sacrifice [mode] [drop_items]");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage " + stage.getId() + " mission money_payment <amount> [payment_mode]");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage " + stage.getId() + " mission item_payment");
            player.sendMessage(ChatColor.YELLOW + "/dungeon stage " + stage.getId() + " mission <type> delete");
            return;
        }

        String action = args[2].toLowerCase(Locale.ROOT);
        if ("order".equals(action)) {
            changeStageOrder(player, id, stage, args);
            return;
        }
        if ("delete".equals(action)) {
            deleteStage(player, id, stage);
            return;
        }
        if ("gate".equals(action)) {
            gateCommand(player, id, stage, args);
            return;
        }
        if ("mission".equals(action)) {
            missionCommand(player, id, stage, args);
            return;
        }

        player.sendMessage(ChatColor.RED + "Unknown stage subcommand: " + action);
    }

    private void sendStageList(Player player, String id) {
        List<DungeonStage> stages = plugin.getStageManager().getOrderedStages(id);
        if (stages.isEmpty()) {
            plugin.getMessageManager().send(player, "stage-list-empty");
            return;
        }

        plugin.getMessageManager().send(player, "stage-list-header", Map.of("%dungeon%", id));
        for (DungeonStage stage : stages) {
            plugin.getMessageManager().send(player, "stage-list-entry", Map.of(
                    "%order%", String.valueOf(stage.getOrder()),
                    "%stage%", stage.getId(),
                    "%gate_blocks%", String.valueOf(stage.getGateBlocks().size()),
                    "%missions%", String.valueOf(stage.getMissions().size())
            ));
        }
    }

    /**
     * With two stages the valid orders are 1 and 2, so "3" or "0" gets stage-order-invalid with
     * max 2. A non-number reports the raw text. The stage manager's result says whether anything
     * moved and which stage, if any, took the old slot. The updated list is shown only after a
     * real change.
     */
    private void changeStageOrder(Player player, String id, DungeonStage stage, String[] args) {
        if (args.length < 4) {
            plugin.getMessageManager().send(player, "stage-order-usage");
            return;
        }

        int newOrder;
        try {
            newOrder = Integer.parseInt(args[3]);
        } catch (NumberFormatException ex) {
            plugin.getMessageManager().send(player, "stage-order-invalid", Map.of(
                    "%order%", args[3],
                    "%max%", String.valueOf(plugin.getStageManager().getStages(id).size())
            ));
            return;
        }

        int maxOrder = plugin.getStageManager().getStages(id).size();
        if (newOrder < 1 || newOrder > maxOrder) {
            plugin.getMessageManager().send(player, "stage-order-invalid", Map.of(
                    "%order%", String.valueOf(newOrder),
                    "%max%", String.valueOf(maxOrder)
            ));
            return;
        }

        StageManager.StageOrderChangeResult change = plugin.getStageManager().changeOrder(id, stage, newOrder);
        if (!change.changed()) {
            plugin.getMessageManager().send(player, "stage-order-unchanged", Map.of(
                    "%stage%", stage.getId(),
                    "%order%", String.valueOf(stage.getOrder())
            ));
            return;
        }

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%stage%", change.stageId());
        placeholders.put("%old_order%", String.valueOf(change.oldOrder()));
        placeholders.put("%new_order%", String.valueOf(change.newOrder()));
        placeholders.put("%swapped_stage%", change.swappedStageId() != null ? change.swappedStageId() : "none");
        plugin.getMessageManager().send(player, "stage-order-changed", placeholders);
        sendStageList(player, id);
        plugin.publishEditorUpdate(id, player, "stage order for " + change.stageId());
    }

    /**
     * The first call stores the time and asks for confirmation. A second call for the same player,
     * dungeon and stage within 30 000 ms deletes the stage. A request 31 seconds later just
     * re-arms the confirmation. The entry is removed before the delete, so a failed delete needs
     * two new commands.
     */
    private void deleteStage(Player player, String id, DungeonStage stage) {
        String key = player.getUniqueId() + ":" + id + ":" + stage.getId();
        long now = System.currentTimeMillis();
        Long lastAttempt = stageDeleteConfirmTimes.get(key);
        if (lastAttempt != null && now - lastAttempt <= 30_000L) {
            stageDeleteConfirmTimes.remove(key);
            if (plugin.getStageManager().deleteStage(id, stage.getId())) {
                plugin.getMessageManager().send(player, "stage-deleted", Map.of("%stage%", stage.getId()));
                sendStageList(player, id);
                plugin.publishEditorUpdate(id, player, "stage " + stage.getId() + " deleted");
            } else {
                plugin.getMessageManager().send(player, "stage-delete-failed", Map.of("%stage%", stage.getId()));
            }
            return;
        }
        stageDeleteConfirmTimes.put(key, now);
        plugin.getMessageManager().send(player, "stage-delete-confirm", Map.of("%stage%", stage.getId()));
        plugin.getMessageManager().send(player, "stage-delete-warning");
    }

    /**
     * create and edit open the same gate editor; the flag passed in tells it whether the stage
     * already has a gate. delete uses its own 30-second confirmation map. hologram needs a fifth
     * argument and places the hologram at the player's position.
     */
    private void gateCommand(Player player, String id, DungeonStage stage, String[] args) {
        if (args.length < 4) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon stage <stage_id> gate create|edit|delete|stick|hologram");
            return;
        }

        String action = args[3].toLowerCase(Locale.ROOT);
        switch (action) {
            case "create" -> plugin.getStageManager().openGateEditor(player, id, stage, false);
            case "edit" -> plugin.getStageManager().openGateEditor(player, id, stage, true);
            case "stick" -> plugin.getStageManager().giveGateStick(player, id, stage);
            case "delete" -> {
                String key = player.getUniqueId() + ":" + id + ":" + stage.getId();
                long now = System.currentTimeMillis();
                Long lastAttempt = gateDeleteConfirmTimes.get(key);
                if (lastAttempt != null && now - lastAttempt <= 30_000L) {
                    gateDeleteConfirmTimes.remove(key);
                    if (plugin.getStageManager().deleteGate(id, stage)) {
                        player.sendMessage(ChatColor.GREEN + "Gate deleted for stage " + stage.getId() + ".");
                        plugin.publishEditorUpdate(id, player, "gate for stage " + stage.getId() + " deleted");
                    } else {
                        player.sendMessage(ChatColor.RED + "Failed to delete gate.");
                    }
                } else {
                    gateDeleteConfirmTimes.put(key, now);
                    player.sendMessage(ChatColor.YELLOW + "Run the same command again in 30s to delete this gate.");
                }
            }
            case "hologram" -> {
                if (args.length < 5) {
                    player.sendMessage(ChatColor.RED + "Usage: /dungeon stage <stage_id> gate hologram create|delete");
                    return;
                }
                String hologramAction = args[4].toLowerCase(Locale.ROOT);
                if ("create".equals(hologramAction)) {
                    plugin.getStageManager().createHologram(player, id, stage, player.getLocation());
                } else if ("delete".equals(hologramAction)) {
                    plugin.getStageManager().deleteHologram(player, id, stage);
                } else {
                    player.sendMessage(ChatColor.RED + "Unknown hologram action: " + hologramAction);
                }
            }
            // These actions are recognized, but they only send the feature-required message.
            case "afteropen", "emergency" -> requireProFeature(player);
            default -> player.sendMessage(ChatColor.RED + "Unknown gate action: " + action);
        }
    }

    /**
     * Shared by every command that only shows the feature-required message, so that text lives in
     * the messages file.
     */
    private void requireProFeature(CommandSender sender) {
        plugin.getMessageManager().send(sender, "pro-feature-required");
    }

    /**
     * Does nothing for console senders. Players need admin to get the upgrade link.
     */
    private void proLinkCommand(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            return;
        }
        if (!player.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }
        plugin.sendProUpgradeLink(player);
    }

    /**
     * Creates, replaces or deletes one mission on a stage. The "delete" check comes first, so
     * "button delete" deletes the button mission instead of reading "delete" as a material. Lever,
     * button and pressure plate give a block item to place. The other types are built here and
     * saved through createOrUpdateMission, except item_payment, which opens an editor.
     */
    private void missionCommand(Player player, String id, DungeonStage stage, String[] args) {
        if (args.length < 4) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon stage <stage_id> mission lever|button|pressure_plate");
            return;
        }

        String missionType = args[3].toLowerCase(Locale.ROOT);
        if (args.length >= 5 && "delete".equalsIgnoreCase(args[4])) {
            // The mission word maps to the enum by upper-casing, so pressure_plate becomes
            // PRESSURE_PLATE.
            StageMissionType type = parseMissionType(missionType);
            if (type == null) {
                player.sendMessage(ChatColor.RED + "Unknown mission type: " + missionType);
                return;
            }
            plugin.getStageManager().removeMission(player, id, stage, type);
            return;
        }

        if ("lever".equals(missionType)) {
            plugin.getStageManager().giveMissionPlacementItem(player, id, stage, StageMissionType.LEVER, Material.LEVER);
            return;
        }

        if ("button".equals(missionType)) {
            if (args.length < 5) {
                player.sendMessage(ChatColor.RED + "Usage: /dungeon stage <stage_id> mission button <material>");
                return;
            }
            Material material = Material.matchMaterial(args[4]);
            // isButton handles a null from matchMaterial, so an unknown material name gets the
            // same message as a wrong one.
            if (!isButton(material)) {
                player.sendMessage(ChatColor.RED + "Material must be a button.");
                return;
            }
            plugin.getStageManager().giveMissionPlacementItem(player, id, stage, StageMissionType.BUTTON, material);
            return;
        }

        if ("pressure_plate".equals(missionType)) {
            if (args.length < 5) {
                player.sendMessage(ChatColor.RED + "Usage: /dungeon stage <stage_id> mission pressure_plate <material>");
                return;
            }
            Material material = Material.matchMaterial(args[4]);
            if (!isPressurePlate(material)) {
                player.sendMessage(ChatColor.RED + "Material must be a pressure plate.");
                return;
            }
            plugin.getStageManager().giveMissionPlacementItem(player, id, stage, StageMissionType.PRESSURE_PLATE, material);
            return;
        }

        // Each case either sets requirement or returns, so createOrUpdateMission below only ever
        // receives a fully built mission.
        StageMission requirement;
        switch (missionType) {
            case "kill_mobs" -> {
                Integer count = parsePositiveInt(player, args, 4, "Usage: /dungeon stage <stage_id> mission kill_mobs <amount>");
                if (count == null) return;
                requirement = new StageMission(StageMissionType.KILL_MOBS);
                requirement.setRequired(count);
            }
            case "required_key" -> {
                Integer amount = parsePositiveInt(player, args, 4, "Usage: /dungeon stage <stage_id> mission required_key <amount>");
                if (amount == null) return;
                // A sixth argument is refused because the key always targets the stage named in
                // this command.
                if (args.length >= 6) {
                    player.sendMessage(ChatColor.RED + "Usage: /dungeon stage <stage_id> mission required_key <amount>");
                    player.sendMessage(ChatColor.GRAY + "The key target is the stage you are editing: " + stage.getId());
                    return;
                }
                // Only one required key is allowed per stage; asking for 2 or more shows the limit
                // and the upgrade notice.
                if (amount > 1) {
                    player.sendMessage(ChatColor.RED + "Free version supports up to 1 required key per stage.");
                    plugin.sendProUpgradeMessage(player, "InstancedDungeons Pro removes this limit.");
                    return;
                }
                requirement = new StageMission(StageMissionType.REQUIRED_KEY);
                requirement.setRequired(amount);
            }
            case "time" -> {
                Integer seconds = parsePositiveInt(player, args, 4, "Usage: /dungeon stage <stage_id> mission time <seconds>");
                if (seconds == null) return;
                requirement = new StageMission(StageMissionType.TIME);
                // Duration and required count both get the seconds, so a 60-second mission has
                // both set to 60.
                requirement.setDurationSeconds(seconds);
                requirement.setRequired(seconds);
            }
            case "sacrifice" -> {
                requirement = new StageMission(StageMissionType.SACRIFICE);
                requirement.setRequired(1);
                if (args.length >= 5) {
                    try {
                        // An unknown mode stops the command before anything is saved. Leaving out
                        // the mode keeps whatever default StageMission starts with.
                        requirement.setSacrificeMode(StageSacrificeMode.valueOf(args[4].toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException ex) {
                        player.sendMessage(ChatColor.RED + "Sacrifice mode must be LEADER_SELECTS, PARTY_VOTE, or FIRST_PLAYER_DECISION.");
                        return;
                    }
                }
                if (args.length >= 6) {
                    // Boolean.parseBoolean returns true only for "true" in any case, so "yes" or
                    // "1" is stored as false.
                    requirement.setSacrificeDropItems(Boolean.parseBoolean(args[5]));
                }
            }
            case "money_payment" -> {
                if (args.length < 5) {
                    player.sendMessage(ChatColor.RED + "Usage: /dungeon stage <stage_id> mission money_payment <amount> [payment_mode]");
                    return;
                }
                // Only checks that Vault is enabled and a provider is hooked. It does not ask the
                // provider whether it is enabled, as isEconomyReady does.
                if (!plugin.isVaultEnabled() || plugin.getEconomy() == null) {
                    plugin.getMessageManager().send(player, "stage-economy-unavailable");
                    return;
                }
                double amount;
                try {
                    amount = Double.parseDouble(args[4]);
                } catch (NumberFormatException ex) {
                    player.sendMessage(ChatColor.RED + "Money amount must be a number.");
                    return;
                }
                requirement = new StageMission(StageMissionType.MONEY_PAYMENT);
                requirement.setRequired(1);
                requirement.setMoneyAmount(amount);
                // A bad payment mode stops the command after the message; a missing one keeps the
                // mission's default mode.
                if (!parsePaymentMode(player, requirement, args, 5)) {
                    return;
                }
            }
            case "item_payment" -> {
                if (args.length > 4) {
                    player.sendMessage(ChatColor.RED + "Usage: /dungeon stage <stage_id> mission item_payment");
                    player.sendMessage(ChatColor.GRAY + "Item requirements are edited through the GUI. Payment mode stays in the stage config.");
                    return;
                }
                // Item requirements are chosen in the editor, so this case returns without calling
                // createOrUpdateMission.
                plugin.getStageManager().openItemPaymentEditor(player, id, stage);
                return;
            }
            default -> {
                player.sendMessage(ChatColor.RED + "Unsupported mission type: " + missionType);
                return;
            }
        }
        plugin.getStageManager().createOrUpdateMission(player, id, stage, requirement);
    }

    /**
     * Reads args[index] as an int of at least 1, or sends a message and returns null. A missing
     * argument shows the usage line, "0" reports "at least 1" and "abc" reports "whole number".
     * Callers return on null without further messages.
     */
    private Integer parsePositiveInt(Player player, String[] args, int index, String usage) {
        if (args.length <= index) {
            player.sendMessage(ChatColor.RED + usage);
            return null;
        }
        try {
            int value = Integer.parseInt(args[index]);
            if (value < 1) {
                player.sendMessage(ChatColor.RED + "Value must be at least 1.");
                return null;
            }
            return value;
        } catch (NumberFormatException ex) {
            player.sendMessage(ChatColor.RED + "Value must be a whole number.");
            return null;
        }
    }

    /**
     * Returns true and leaves the mission's mode untouched when the argument is absent. A
     * recognized word, in any case, sets the mode. Anything else sends the allowed values and
     * returns false so the caller stops.
     */
    private boolean parsePaymentMode(Player player, StageMission requirement, String[] args, int index) {
        if (args.length <= index) {
            return true;
        }
        try {
            requirement.setPaymentMode(StagePaymentMode.valueOf(args[index].toUpperCase(Locale.ROOT)));
            return true;
        } catch (IllegalArgumentException ex) {
            player.sendMessage(ChatColor.RED + "Payment mode must be ANY_PLAYER or LEADER_ONLY.");
            return false;
        }
    }

    /**
     * Only tab completion uses this check. It reports whether the text names a StagePaymentMode
     * constant, ignoring case, and null counts as no.
     */
    private boolean isPaymentMode(String raw) {
        if (raw == null) {
            return false;
        }
        try {
            StagePaymentMode.valueOf(raw.toUpperCase(Locale.ROOT));
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Returns null for null, blank or unknown text, so the caller can answer with an unknown-type
     * message instead of an exception.
     */
    private StageMissionType parseMissionType(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return StageMissionType.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Only "gate save" is accepted. A false result from saveGateSession means the player has no
     * gate editor open.
     */
    private void gateSaveCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }
        if (!player.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }
        if (args.length < 2 || !"save".equalsIgnoreCase(args[1])) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon gate save");
            return;
        }
        if (!plugin.getStageManager().saveGateSession(player)) {
            player.sendMessage(ChatColor.RED + "No active gate create/edit session.");
        }
    }

    /**
     * Trims, lowercases with Locale.ROOT and replaces each character outside a-z, 0-9, underscore
     * and dash with an underscore. The length after trimming is unchanged, so "Stage 1" becomes
     * "stage_1" and "é" becomes "_". null becomes an empty string, which the caller rejects.
     */
    private String sanitizeStageId(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_");
    }

    /**
     * Opens the cost editor inventory for the dungeon being edited. Nothing is written here; the
     * chat lines tell the admin that the edit ends when the inventory is closed.
     */
    private void addCostCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!player.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }

        // Get current editing session
        String playerId = player.getUniqueId().toString();
        String id = plugin.getDungeonManager().getEditingDungeon(playerId);

        if (id == null) {
            player.sendMessage(ChatColor.RED + "You must be in editor mode! Use /dungeon edit <id> first");
            return;
        }

        DungeonConfig config = plugin.getDungeonManager().getDungeon(id);
        if (config == null) {
            player.sendMessage(ChatColor.RED + "Dungeon not found!");
            return;
        }

        // Open cost editor GUI
        CostChestListener.openCostEditor(player, id, config);
        player.sendMessage(ChatColor.GREEN + "Cost editor opened! Add items to set costs.");
        player.sendMessage(ChatColor.YELLOW + "Close the inventory when done.");
    }

    /**
     * Ends editor mode in a fixed order: clear the stage edit session, teleport back to the
     * location remembered by editDungeon if there is one, switch to Survival, then clear the
     * dungeon manager's editor state. Changes are not reloaded here, and the player is told to run
     * /dungeon reload.
     */
    private void saveEditor(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!player.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }

        String playerId = player.getUniqueId().toString();
        String id = plugin.getDungeonManager().getEditingDungeon(playerId);

        if (id == null) {
            player.sendMessage(ChatColor.RED + "You are not in editor mode!");
            return;
        }

        plugin.getStageManager().clearEditSession(player);

        // Teleport back to the location remembered when editing began, if any
        Location returnLocation = plugin.getDungeonManager().getReturnLocation(playerId);
        if (returnLocation != null) {
            player.teleport(returnLocation);
        }

        // Reset player state
        player.setGameMode(GameMode.SURVIVAL);
        plugin.getDungeonManager().exitEditor(playerId);
        plugin.getDungeonManager().clearEditingState(playerId);
        
        player.sendMessage(ChatColor.GREEN + "Editor mode ended!");
        player.sendMessage(ChatColor.YELLOW + "Use /dungeon reload to load your changes");
    }

    private void leaveParty(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!plugin.getPartyManager().isInParty(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "You're not in a party!");
            return;
        }

        // Once a party has left OPEN, members cannot leave through this command; a null party
        // falls through to leaveParty.
        Party party = plugin.getPartyManager().getParty(player.getUniqueId());
        if (party != null && party.getState() != PartyState.OPEN) {
            plugin.getMessageManager().send(player, "party-cannot-leave-starting");
            return;
        }
        plugin.getPartyManager().leaveParty(player.getUniqueId());
    }

    /**
     * Lists all Mythic mob names, or prints a sample mob-pools block for one id. It needs admin
     * and an enabled MythicMobs hook.
     */
    private void mythicMobCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        if (!plugin.isMythicMobsEnabled()) {
            sender.sendMessage(ChatColor.RED + "MythicMobs is not installed!");
            return;
        }

        try {
            MythicBukkit mythicBukkit = MythicBukkit.inst();
            
            if (args.length < 2) {
                // List all mobs
                sender.sendMessage(ChatColor.GOLD + "========== MythicMobs List ==========");
                sender.sendMessage(ChatColor.YELLOW + "Available MythicMobs:");
                
                for (String mobName : mythicBukkit.getMobManager().getMobNames()) {
                    sender.sendMessage(ChatColor.GRAY + "- " + ChatColor.YELLOW + mobName);
                }
                
                sender.sendMessage(ChatColor.AQUA + "Use: /dungeon mythicmob <mobId> for details");
                return;
            }

            String mobId = args[1];
            // This membership check uses the collection returned by the mob manager, so the id has
            // to be spelled exactly as Mythic lists it, unlike itemIdCommand's case-insensitive
            // match.
            if (mythicBukkit.getMobManager().getMobNames().contains(mobId)) {
                sender.sendMessage(ChatColor.GOLD + "========== MythicMob Info ==========");
                sender.sendMessage(ChatColor.YELLOW + "Mob ID: " + ChatColor.WHITE + mobId);
                sender.sendMessage(ChatColor.YELLOW + "Config ID to use: " + ChatColor.GREEN + mobId);
                sender.sendMessage("");
                sender.sendMessage(ChatColor.GRAY + "Example config:");
                sender.sendMessage(ChatColor.GRAY + "mob-pools:");
                sender.sendMessage(ChatColor.GRAY + "  - type: MYTHIC");
                sender.sendMessage(ChatColor.GRAY + "    mob-id: " + mobId);
                sender.sendMessage(ChatColor.GRAY + "    count: 1");
                sender.sendMessage(ChatColor.GRAY + "    chance: 100.0");
            } else {
                sender.sendMessage(ChatColor.RED + "MythicMob not found: " + mobId);
            }
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "Error accessing MythicMobs: " + e.getMessage());
        }
    }

    /**
     * These four thin wrappers only pick the provider for the shared itemIdCommand.
     */
    private void itemsAdderCommand(CommandSender sender, String[] args) {
        itemIdCommand(sender, args, ItemSource.ItemProvider.ITEMSADDER);
    }

    private void oraxenCommand(CommandSender sender, String[] args) {
        itemIdCommand(sender, args, ItemSource.ItemProvider.ORAXEN);
    }

    private void nexoCommand(CommandSender sender, String[] args) {
        itemIdCommand(sender, args, ItemSource.ItemProvider.NEXO);
    }

    private void mythicItemCommand(CommandSender sender, String[] args) {
        itemIdCommand(sender, args, ItemSource.ItemProvider.MYTHIC_ITEM);
    }

    /**
     * Without an id argument, lists every registered id for the provider, or says none are
     * registered. With an id, it checks the id case-insensitively and prints a sample loot-table
     * entry using the text the admin typed. Admin permission and an enabled provider are required
     * first.
     */
    private void itemIdCommand(CommandSender sender, String[] args, ItemSource.ItemProvider provider) {
        if (!sender.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }
        if (!isItemSourceEnabled(provider)) {
            sender.sendMessage(ChatColor.RED + itemSourceLabel(provider) + " is not installed!");
            return;
        }
        Set<String> itemIds = CustomItemResolver.getItemIds(plugin, provider);
        if (args.length < 2) {
            sender.sendMessage(ChatColor.GOLD + "========== " + itemSourceLabel(provider) + " IDs ==========");
            if (itemIds.isEmpty()) {
                sender.sendMessage(ChatColor.RED + "No registered IDs found.");
            } else {
                for (String itemId : itemIds) {
                    sender.sendMessage(ChatColor.GRAY + "- " + ChatColor.YELLOW + itemId);
                }
            }
            sender.sendMessage(ChatColor.AQUA + "Use: /dungeon " + itemSourceCommandName(provider) + " <itemId> for config format");
            return;
        }

        String itemId = args[1];
        // A case-insensitive match accepts "Ruby_Sword" when "ruby_sword" is registered, but the
        // sample config echoes the typed form.
        if (!containsIgnoreCase(itemIds, itemId)) {
            sender.sendMessage(ChatColor.RED + itemSourceLabel(provider) + " item not found: " + itemId);
            return;
        }
        sender.sendMessage(ChatColor.GOLD + "========== " + itemSourceLabel(provider) + " Item Info ==========");
        sender.sendMessage(ChatColor.YELLOW + "Item ID: " + ChatColor.WHITE + itemId);
        sender.sendMessage(ChatColor.YELLOW + "Config ID to use: " + ChatColor.GREEN + itemId);
        sender.sendMessage("");
        sender.sendMessage(ChatColor.GRAY + "Example loot config:");
        sender.sendMessage(ChatColor.GRAY + "loot-table:");
        sender.sendMessage(ChatColor.GRAY + "  - type: " + provider.name());
        sender.sendMessage(ChatColor.GRAY + "    item: " + itemId);
        sender.sendMessage(ChatColor.GRAY + "    min-amount: 1");
        sender.sendMessage(ChatColor.GRAY + "    max-amount: 5");
        sender.sendMessage(ChatColor.GRAY + "    chance: 100.0");
    }

    /**
     * MYTHIC_ITEM follows the MythicMobs flag. Any provider without a case here, VANILLA included,
     * counts as not installed.
     */
    private boolean isItemSourceEnabled(ItemSource.ItemProvider provider) {
        return switch (provider) {
            case ITEMSADDER -> plugin.isItemsAdderEnabled();
            case ORAXEN -> plugin.isOraxenEnabled();
            case NEXO -> plugin.isNexoEnabled();
            case MYTHIC_ITEM -> plugin.isMythicMobsEnabled();
            default -> false;
        };
    }

    /**
     * Readable provider names for chat headers. Providers without a case fall back to their enum
     * name.
     */
    private String itemSourceLabel(ItemSource.ItemProvider provider) {
        return switch (provider) {
            case ITEMSADDER -> "ItemsAdder";
            case ORAXEN -> "Oraxen";
            case NEXO -> "Nexo";
            case MYTHIC_ITEM -> "MythicMobs Items";
            default -> provider.name();
        };
    }

    /**
     * The subcommand word that leads back to each provider's command, used in the hint line.
     */
    private String itemSourceCommandName(ItemSource.ItemProvider provider) {
        return switch (provider) {
            case ITEMSADDER -> "itemsadder";
            case ORAXEN -> "oraxen";
            case NEXO -> "nexo";
            case MYTHIC_ITEM -> "mythicitem";
            default -> provider.name().toLowerCase();
        };
    }

    /**
     * A linear scan with equalsIgnoreCase, because the provider's id set may compare
     * case-sensitively.
     */
    private boolean containsIgnoreCase(Set<String> values, String needle) {
        for (String value : values) {
            if (value.equalsIgnoreCase(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Anyone can run this; no permission is checked. Tower stages other than FIRST are hidden, and
     * each entry shows active instances against the configured maximum, for example "Active: 1/3".
     */
    private void listDungeons(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "Available Dungeons:");
        for (DungeonConfig config : plugin.getDungeonManager().getAllDungeons()) {
            if (!isListable(config)) {
                continue;
            }
            int active = plugin.getInstanceManager().countActive(config.getName());
            sender.sendMessage(ChatColor.YELLOW + "- " + config.getDisplayName() + 
                ChatColor.GRAY + " (ID: " + config.getName() + ", Active: " + active + "/" + config.getMaxInstances() + ")");
        }
    }

    /**
     * Non-tower dungeons always qualify. Towers only qualify for their FIRST stage, matching what
     * openDungeon allows. A null config never qualifies.
     */
    private boolean isListable(DungeonConfig config) {
        return config != null && (config.getMode() != DungeonLayout.TOWER
                || config.getTowerStageType() == RoomPosition.FIRST);
    }

    /**
     * Prints waiting parties first, then running instances. A leader who is offline shows as
     * Unknown.
     */
    private void instancesCommand(CommandSender sender) {
        if (!sender.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        sender.sendMessage(ChatColor.GOLD + "========================================");
        
        // Show parties (before starting)
        sender.sendMessage(ChatColor.YELLOW + "Active Parties:");
        sender.sendMessage("");
        
        Collection<Party> parties = plugin.getPartyManager().getParties();
        if (parties.isEmpty()) {
            sender.sendMessage(ChatColor.GRAY + "No active parties");
        } else {
            for (Party party : parties) {
                DungeonConfig config = plugin.getDungeonManager().getDungeon(party.getDungeonId());
                String dungeonName = config != null ? config.getDisplayName() : party.getDungeonId();
                
                sender.sendMessage(ChatColor.WHITE + "Code: " + ChatColor.GREEN + party.getCode() + 
                    ChatColor.GRAY + " | Dungeon: " + ChatColor.WHITE + dungeonName +
                    ChatColor.GRAY + " | Players: " + ChatColor.AQUA + party.getMemberCount());
                
                Player leader = plugin.getServer().getPlayer(party.getLeader());
                String leaderName = leader != null ? leader.getName() : "Unknown";
                sender.sendMessage(ChatColor.GRAY + "  Leader: " + ChatColor.WHITE + leaderName + 
                    ChatColor.GRAY + " | Expires in: " + ChatColor.YELLOW + party.getRemainingSeconds() + "s");
            }
        }
        
        sender.sendMessage("");
        sender.sendMessage(ChatColor.GOLD + "========================================");
        
        // Show active instances (dungeons already started)
        sender.sendMessage(ChatColor.YELLOW + "Active Instances:");
        sender.sendMessage("");
        
        Collection<DungeonInstance> instances = plugin.getInstanceManager().getInstances();
        
        if (instances.isEmpty()) {
            sender.sendMessage(ChatColor.GRAY + "No active instances");
        } else {
            for (DungeonInstance instance : instances) {
                sender.sendMessage(ChatColor.WHITE + "Instance: " + ChatColor.GREEN + instance.getInstanceId() + 
                    ChatColor.GRAY + " | Players: " + ChatColor.AQUA + instance.getMembers().size());
                
                // Seconds are split into minutes and seconds for display, so 125 prints as 02:05
                // and 3725 as 62:05, because minutes are not wrapped into hours.
                long remaining = instance.getRemainingSeconds();
                long minutes = remaining / 60;
                long seconds = remaining % 60;
                sender.sendMessage(ChatColor.GRAY + "  Time remaining: " + ChatColor.YELLOW + 
                    String.format("%02d:%02d", minutes, seconds));
            }
        }
        
        sender.sendMessage(ChatColor.GOLD + "========================================");
    }

    /**
     * Shows the plugin and server versions, then one line per supported integration. The economy
     * line is added separately, since Vault being present does not mean a provider is hooked.
     */
    private void statusCommand(CommandSender sender) {
        if (!sender.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        sender.sendMessage(ChatColor.GOLD + "========== InstancedDungeons Status ==========");
        sender.sendMessage(ChatColor.YELLOW + "Plugin: " + ChatColor.WHITE + plugin.getDescription().getVersion());
        sender.sendMessage(ChatColor.YELLOW + "Server: " + ChatColor.WHITE + plugin.getServer().getBukkitVersion());
        sender.sendMessage("");
        sender.sendMessage(ChatColor.AQUA + "Supported integrations:");
        printIntegrationStatus(sender, "Multiverse-Core", "Required world management", MULTIVERSE_MIN_VERSION, MULTIVERSE_RECOMMENDED_VERSION);
        printIntegrationStatus(sender, "MythicMobs", "Mythic mobs and Mythic items", null, null);
        printIntegrationStatus(sender, "ItemsAdder", "Custom item provider", null, null);
        printIntegrationStatus(sender, "Oraxen", "Custom item provider", null, null);
        printIntegrationStatus(sender, "Nexo", "Custom item provider", null, null);
        printIntegrationStatus(sender, "Vault", "Economy bridge", null, null);
        if (plugin.isVaultEnabled() && plugin.getEconomy() != null) {
            // The provider's name is shown whenever one is hooked, without asking whether it
            // reports itself enabled.
            sender.sendMessage(ChatColor.GREEN + "[OK] " + ChatColor.YELLOW + "Economy" + ChatColor.GRAY + " | hooked: " + ChatColor.WHITE + plugin.getEconomy().getName());
        } else {
            sender.sendMessage(ChatColor.RED + "[MISS] " + ChatColor.YELLOW + "Economy" + ChatColor.GRAY + " | not hooked. MONEY_PAYMENT missions are disabled.");
        }
        sender.sendMessage(ChatColor.GOLD + "==============================================");
    }

    /**
     * A plugin not found by name prints MISS. A found plugin prints OK or DISABLED by its enabled
     * state, along with its declared version. When given, the minimum check uses compareVersions
     * and the recommended check needs an exact case-insensitive match, so a build suffix turns it
     * into WARN.
     */
    private void printIntegrationStatus(CommandSender sender, String pluginName, String feature, String minimumVersion, String recommendedVersion) {
        Plugin target = plugin.getServer().getPluginManager().getPlugin(pluginName);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "[MISS] " + ChatColor.YELLOW + pluginName + ChatColor.GRAY + " | not detected | " + feature);
            return;
        }
        String version = target.getDescription().getVersion();
        boolean enabled = target.isEnabled();
        ChatColor color = enabled ? ChatColor.GREEN : ChatColor.RED;
        String status = enabled ? "[OK] " : "[DISABLED] ";
        StringBuilder line = new StringBuilder()
                .append(color).append(status)
                .append(ChatColor.YELLOW).append(pluginName)
                .append(ChatColor.GRAY).append(" | detected: ").append(ChatColor.WHITE).append(version)
                .append(ChatColor.GRAY).append(" | ").append(feature);
        if (minimumVersion != null && !minimumVersion.isBlank()) {
            boolean meetsMinimum = compareVersions(version, minimumVersion) >= 0;
            line.append(ChatColor.GRAY).append(" | min >= ").append(minimumVersion).append(": ")
                    .append(meetsMinimum ? (String.valueOf(ChatColor.GREEN) + "OK") : (String.valueOf(ChatColor.RED) + "FAIL"));
        }
        if (recommendedVersion != null && !recommendedVersion.isBlank()) {
            boolean matchesRecommended = recommendedVersion.equalsIgnoreCase(version);
            line.append(ChatColor.GRAY).append(" | recommended ").append(recommendedVersion).append(": ")
                    .append(matchesRecommended ? (String.valueOf(ChatColor.GREEN) + "OK") : (String.valueOf(ChatColor.YELLOW) + "WARN"));
        }
        sender.sendMessage(line.toString());
    }

    /**
     * Compares runs of digits in order, treating missing parts as 0, and returns the sign of the
     * first difference. "5.10" beats "5.5.2" because 10 > 5 in the second part, and "5.5" equals
     * "5.5.0". Trailing text such as "-SNAPSHOT" leaves no extra part.
     */
    private int compareVersions(String first, String second) {
        try {
            String[] a = first.split("[^0-9]+");
            String[] b = second.split("[^0-9]+");
            int max = Math.max(a.length, b.length);
            for (int i = 0; i < max; i++) {
                int av = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
                int bv = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
                if (av != bv) {
                    return Integer.compare(av, bv);
                }
            }
            return 0;
        } catch (Exception ignored) {
            // Fallback when a digit run is too large for an int or an input is null; it does a
            // plain case-insensitive text comparison of the two strings.
            return String.valueOf(first).compareToIgnoreCase(String.valueOf(second));
        }
    }

    /**
     * Pending stage data is saved first. If that fails, nothing is reloaded, so memory and disk
     * keep the state they had. Otherwise the main config, the messages and then every dungeon
     * reload in that order.
     */
    private void reloadCommand(CommandSender sender) {
        if (!sender.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        if (!plugin.getStageManager().flushAll()) {
            sender.sendMessage(ChatColor.RED + "Reload aborted because pending stage data could not be saved safely. Check the console.");
            return;
        }

        plugin.getConfigManager().loadAllConfigs();
        plugin.getMessageManager().reload();
        plugin.getDungeonManager().reloadAll();
        
        sender.sendMessage(ChatColor.GREEN + "Configuration reloaded!");
    }

    /**
     * "all" validates every dungeon folder and only sends totals to chat. It counts errors,
     * warnings and dungeons that cannot open, such as "Errors: 2 | Warnings: 5 | Cannot open: 1".
     * A single id goes to the sender in detail. When that dungeon has no issues, showValidation
     * also prints its summary.
     */
    private void validateCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /dungeon validate <id|all>");
            return;
        }

        String target = args[1];
        if (target.equalsIgnoreCase("all")) {
            List<DungeonInfo> dungeons = plugin.getDungeonManager().validateAllDungeons();
            if (dungeons.isEmpty()) {
                sender.sendMessage(ChatColor.YELLOW + "No dungeon folders found to validate.");
                return;
            }
            int totalErrors = 0;
            int totalWarnings = 0;
            int invalid = 0;
            for (DungeonInfo info : dungeons) {
                totalErrors += info.getErrorCount();
                totalWarnings += info.getWarningCount();
                if (!info.isOpenable()) {
                    invalid++;
                }
                // Each dungeon is reported with no sender and the false flag. The sender only sees
                // the totals printed after the loop.
                plugin.getDungeonManager().reportValidation(info, null, false);
            }
            sender.sendMessage(ChatColor.GOLD + "Validated " + dungeons.size() + " dungeon(s).");
            sender.sendMessage(ChatColor.RED + "Errors: " + totalErrors +
                    ChatColor.GRAY + " | " + ChatColor.YELLOW + "Warnings: " + totalWarnings +
                    ChatColor.GRAY + " | " + ChatColor.RED + "Cannot open: " + invalid);
            sender.sendMessage(ChatColor.GRAY + "Use /dungeon validate <id> for detailed chat output.");
            return;
        }

        DungeonInfo info = plugin.getDungeonManager().findDungeonInfo(target);
        if (info == null) {
            sender.sendMessage(ChatColor.RED + "Dungeon not found: " + target);
            return;
        }
        plugin.getDungeonManager().reportValidation(info, sender, true);
        if (!info.hasIssues()) {
            plugin.getDungeonManager().showValidation(sender, info);
        }
    }

    /**
     * Needs admin, an existing dungeon and no running instance of it. The first call stores the
     * time and warns. A second call within 30 seconds saves pending stage data, deletes the
     * dungeon folder and drops the dungeon from the manager. The template world is not touched.
     */
    private void deleteCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }

        if (!player.hasPermission("instanceddungeons.admin")) {
            plugin.getMessageManager().send(player, "no-permission");
            return;
        }

        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon delete <id>");
            return;
        }

        String id = args[1];
        DungeonConfig dungeon = plugin.getDungeonManager().getDungeon(id);
        if (dungeon == null) {
            player.sendMessage(ChatColor.RED + "Dungeon not found!");
            return;
        }

        // The instance check matches the dungeon name case-insensitively.
        boolean hasActiveInstance = plugin.getInstanceManager().getInstances().stream()
                .anyMatch(instance -> instance.getConfig().getName().equalsIgnoreCase(id));
        if (hasActiveInstance) {
            player.sendMessage(ChatColor.RED + "You cannot delete this dungeon while it has active instances.");
            return;
        }

        // The id is lowercased in the key, so "Crypt" then "crypt" counts as the same
        // confirmation.
        String key = player.getUniqueId() + ":" + id.toLowerCase();
        long now = System.currentTimeMillis();
        Long lastAttempt = deleteConfirmTimes.get(key);

        if (lastAttempt != null && now - lastAttempt <= 30_000L) {
            deleteConfirmTimes.remove(key);
            // Pending stage data is saved before the folder is removed. If that save fails, the
            // deletion stops with the folder still in place.
            if (!plugin.getStageManager().flushPending(id)) {
                player.sendMessage(ChatColor.RED + "Dungeon deletion aborted because pending stage data could not be saved safely. Check the console.");
                return;
            }

            // Delete dungeon folder
            File dungeonFolder = new File(plugin.getDataFolder(), "dungeons/" + id);
            if (dungeonFolder.exists()) {
                deleteRecursively(dungeonFolder);
            }

            // Remove from cache
            plugin.getDungeonManager().removeDungeon(id);

            player.sendMessage(ChatColor.GREEN + "Dungeon '" + id + "' has been deleted.");
            plugin.debug("Dungeon '" + id + "' deleted by " + player.getName());
            return;
        }

        deleteConfirmTimes.put(key, now);
        player.sendMessage(ChatColor.YELLOW + "You are about to delete dungeon '" + id + "'.");
        player.sendMessage(ChatColor.YELLOW + "This will remove its configuration and data folder, but not the template world.");
    }

    /**
     * Deletes depth-first: the files and subfolders inside a directory go before the directory
     * itself, because File.delete cannot remove a folder that still has contents. A null or
     * missing file is ignored.
     */
    private void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else {
                    child.delete();
                }
            }
        }
        file.delete();
    }

    /**
     * Chooses suggestions by how many arguments have been typed, filtering each list by a
     * case-insensitive prefix of the last argument. Every branch returns its own list, and
     * anything unmatched gets an empty list. Aliases and the ram and pro words are accepted by
     * onCommand but not suggested here.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // Words offered to everyone. Admins get the management commands added to a copy of
            // this list.
            List<String> subcommands = Arrays.asList("help", "open", "join", "leave", "start", "exit", "spectate", "spectator", "list");
            if (sender.hasPermission("instanceddungeons.admin")) {
                subcommands = new ArrayList<>(subcommands);
                subcommands.addAll(Arrays.asList("create", "edit", "setspawn", "setexit", "addspawner", "addlootchest", "lootchest", "boss", "trigger", "setboss", "settrigger", "stage", "checkpoint", "gate", "addcost", "mythicmob", "mythicitem", "itemsadder", "oraxen", "nexo", "instances", "status", "gui", "validate", "save", "reload", "delete"));
            }
            return subcommands.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            String subcommand = args[0].toLowerCase();
            if (subcommand.equals("open")) {
                // Only dungeons that can be opened directly are offered, using the same isListable
                // rule as /dungeon list.
                return plugin.getDungeonManager().getAllDungeons().stream()
                        .filter(this::isListable)
                        .map(DungeonConfig::getName)
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("edit") || subcommand.equals("delete")) {
                // edit and delete offer every dungeon id, including tower stages hidden from open.
                return plugin.getDungeonManager().getDungeonIds().stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("validate")) {
                List<String> ids = new ArrayList<>(plugin.getDungeonManager().getDungeonIds());
                ids.add("all");
                return ids.stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("spectate")) {
                return plugin.getInstanceManager().getInstanceLeaderNames().stream()
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("spectator")) {
                return Collections.singletonList("exit").stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("mythicmob") && plugin.isMythicMobsEnabled()) {
                try {
                    return MythicBukkit.inst().getMobManager().getMobNames().stream()
                            .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                } catch (Exception e) {
                    return completions;
                }
            } else if (subcommand.equals("itemsadder") && plugin.isItemsAdderEnabled()) {
                return CustomItemResolver.getItemIds(plugin, ItemSource.ItemProvider.ITEMSADDER).stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("mythicitem") && plugin.isMythicMobsEnabled()) {
                return CustomItemResolver.getItemIds(plugin, ItemSource.ItemProvider.MYTHIC_ITEM).stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("oraxen") && plugin.isOraxenEnabled()) {
                return CustomItemResolver.getItemIds(plugin, ItemSource.ItemProvider.ORAXEN).stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("nexo") && plugin.isNexoEnabled()) {
                return CustomItemResolver.getItemIds(plugin, ItemSource.ItemProvider.NEXO).stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("lootchest")) {
                return Arrays.asList("give", "loot").stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("boss")) {
                return Arrays.asList("reward").stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("trigger")) {
                return Arrays.asList("reward").stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("gate")) {
                return Arrays.asList("save").stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("stage")) {
                // Offers create and list, then the ids of stages in the dungeon this sender is
                // editing. Console senders, and players not editing, only get the two fixed words.
                String prefix = args[1].toLowerCase(Locale.ROOT);
                List<String> options = new ArrayList<>();
                if ("create".startsWith(prefix)) {
                    options.add("create");
                }
                if ("list".startsWith(prefix)) {
                    options.add("list");
                }
                // allow stage names by ID
                String editingId = sender instanceof Player p ? plugin.getDungeonManager().getEditingDungeon(p.getUniqueId().toString()) : null;
                if (editingId != null) {
                    for (DungeonStage stage : plugin.getStageManager().getStages(editingId)) {
                        if (stage.getId().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                            options.add(stage.getId());
                        }
                    }
                }
                return options;
            } else if (subcommand.equals("settrigger")) {
                // Every material that passes isTriggerMaterial, filtered by the typed prefix.
                return Arrays.stream(Material.values())
                        .filter(this::isTriggerMaterial)
                        .map(Enum::name)
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        if (args.length == 3) {
            String subcommand = args[0].toLowerCase();
            if (subcommand.equals("create")) {
                // Only worlds that are loaded now are offered, which matches createDungeon's
                // check.
                return Bukkit.getWorlds().stream()
                        .map(WorldInfo::getName)
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("stage") && "create".equalsIgnoreCase(args[1])) {
                // A single example id as a starting point for a new stage.
                return Collections.singletonList("stage_1").stream()
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("stage") && "list".equalsIgnoreCase(args[1])) {
                // no arguments here
                return completions;
            } else if (subcommand.equals("stage")) {
                return Arrays.asList("gate", "mission", "order", "delete").stream()
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("lootchest") && (args[1].equalsIgnoreCase("give") || args[1].equalsIgnoreCase("loot"))) {
                // Chest ids come from the in-memory config of the dungeon being edited, so ids
                // present only on disk are not offered.
                String editingId = sender instanceof Player p ? plugin.getDungeonManager().getEditingDungeon(p.getUniqueId().toString()) : null;
                if (editingId == null) return completions;
                DungeonConfig config = plugin.getDungeonManager().getDungeon(editingId);
                if (config == null) return completions;
                return config.getLootChests().keySet().stream()
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("boss") && args[1].equalsIgnoreCase("reward")) {
                return Arrays.asList("edit").stream()
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("trigger") && args[1].equalsIgnoreCase("reward")) {
                return Arrays.asList("edit").stream()
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        if (args.length == 4) {
            String subcommand = args[0].toLowerCase();
            if (subcommand.equals("create")) {
                return Arrays.asList("boss", "trigger").stream()
                        .filter(s -> s.toLowerCase().startsWith(args[3].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("stage") && "gate".equalsIgnoreCase(args[2])) {
                // afteropen and emergency are offered although they only show the feature-required
                // message.
                return Arrays.asList("create", "edit", "delete", "stick", "hologram", "afteropen", "emergency").stream()
                        .filter(s -> s.toLowerCase().startsWith(args[3].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("stage") && "mission".equalsIgnoreCase(args[2])) {
                return Arrays.asList("kill_mobs", "lever", "button", "pressure_plate", "required_key", "time", "sacrifice", "money_payment", "item_payment").stream()
                        .filter(s -> s.toLowerCase().startsWith(args[3].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("lootchest") && args[1].equalsIgnoreCase("loot")) {
                return Arrays.asList("add").stream()
                        .filter(s -> s.toLowerCase().startsWith(args[3].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("stage") && "order".equalsIgnoreCase(args[2])) {
                // Offers the numbers 1 up to the stage count of the editing dungeon; with three
                // stages that is 1, 2 and 3.
                String editingId = sender instanceof Player p ? plugin.getDungeonManager().getEditingDungeon(p.getUniqueId().toString()) : null;
                if (editingId == null) {
                    return completions;
                }
                int max = plugin.getStageManager().getStages(editingId).size();
                List<String> numbers = new ArrayList<>();
                for (int i = 1; i <= max; i++) {
                    numbers.add(String.valueOf(i));
                }
                return numbers.stream()
                        .filter(s -> s.startsWith(args[3]))
                        .collect(Collectors.toList());
            }
        }

        if (args.length == 5) {
            String subcommand = args[0].toLowerCase();
            if (subcommand.equals("stage") && "gate".equalsIgnoreCase(args[2]) && "hologram".equalsIgnoreCase(args[3])) {
                return Arrays.asList("create", "delete").stream()
                        .filter(s -> s.toLowerCase().startsWith(args[4].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("stage") && "mission".equalsIgnoreCase(args[2]) && Arrays.asList("kill_mobs", "lever", "button", "pressure_plate", "required_key", "time", "sacrifice", "money_payment", "item_payment").contains(args[3].toLowerCase(Locale.ROOT))) {
                List<String> options = new ArrayList<>();
                options.add("delete");
                if ("kill_mobs".equalsIgnoreCase(args[3])) {
                    options.add("10");
                } else if ("required_key".equalsIgnoreCase(args[3])) {
                    options.add("1");
                } else if ("time".equalsIgnoreCase(args[3])) {
                    options.add("60");
                } else if ("sacrifice".equalsIgnoreCase(args[3])) {
                    options.addAll(Arrays.asList("LEADER_SELECTS", "PARTY_VOTE", "FIRST_PLAYER_DECISION"));
                } else if ("money_payment".equalsIgnoreCase(args[3])) {
                    options.add("100");
                }
                if (!options.isEmpty() && !"button".equalsIgnoreCase(args[3]) && !"pressure_plate".equalsIgnoreCase(args[3])) {
                    return options.stream()
                            .filter(s -> s.toLowerCase().startsWith(args[4].toLowerCase()))
                            .collect(Collectors.toList());
                }
            }
            // Buttons and pressure plates fall through to material suggestions
            if (subcommand.equals("stage") && "mission".equalsIgnoreCase(args[2]) && "button".equalsIgnoreCase(args[3])) {
                // Any material whose name ends in _button, whether or not it has an item form.
                return Arrays.stream(Material.values())
                        .filter(this::isButton)
                        .map(Enum::name)
                        .filter(name -> name.toLowerCase().startsWith(args[4].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("stage") && "mission".equalsIgnoreCase(args[2]) && "pressure_plate".equalsIgnoreCase(args[3])) {
                // Any material whose name ends in _pressure_plate, whether or not it has an item
                // form.
                return Arrays.stream(Material.values())
                        .filter(this::isPressurePlate)
                        .map(Enum::name)
                        .filter(name -> name.toLowerCase().startsWith(args[4].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        if (args.length == 6) {
            String subcommand = args[0].toLowerCase();
            // The sixth argument is the drop-items flag for sacrifice and the payment mode for
            // money_payment.
            if (subcommand.equals("stage") && "mission".equalsIgnoreCase(args[2]) && "sacrifice".equalsIgnoreCase(args[3])) {
                return Arrays.asList("true", "false").stream()
                        .filter(s -> s.startsWith(args[5].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("stage") && "mission".equalsIgnoreCase(args[2]) && "money_payment".equalsIgnoreCase(args[3])) {
                return Arrays.asList("ANY_PLAYER", "LEADER_ONLY").stream()
                        .filter(s -> s.toLowerCase().startsWith(args[5].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (subcommand.equals("stage") && "mission".equalsIgnoreCase(args[2]) && "item_payment".equalsIgnoreCase(args[3])) {
                return completions;
            }
        }

        // item_payment takes no further arguments, so longer input gets no suggestions.
        if (args.length == 7
                && args[0].toLowerCase().equals("stage")
                && "mission".equalsIgnoreCase(args[2])
                && "item_payment".equalsIgnoreCase(args[3])
                && isPaymentMode(args[4])) {
            return completions;
        }

        if (args.length > 7
                && args[0].toLowerCase().equals("stage")
                && "mission".equalsIgnoreCase(args[2])
                && "item_payment".equalsIgnoreCase(args[3])) {
            return completions;
        }

        return completions;
    }

    private List<String> suggestCostItems(String providerName, String prefix) {
        String needle = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        String provider = providerName == null ? "" : providerName.toUpperCase(Locale.ROOT);

        if ("VANILLA".equals(provider)) {
            List<String> values = new ArrayList<>();
            Arrays.stream(Material.values())
                    .filter(Material::isItem)
                    .map(Enum::name)
                    .forEach(values::add);
            values.addAll(SpecialItems.allPotionKeys());
            values.addAll(SpecialItems.allEnchantedBookKeys().keySet());
            return values.stream()
                    .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(needle))
                    .limit(80)
                    .collect(Collectors.toList());
        }

        return CustomItemResolver.getItemIdsForProvider(plugin, provider).stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(needle))
                .limit(80)
                .collect(Collectors.toList());
    }

    /**
     * Requires an item form and a name ending in _button or _pressure_plate, such as STONE_BUTTON
     * or LIGHT_WEIGHTED_PRESSURE_PLATE. giveTriggerItem uses it to validate and settrigger
     * completion uses it to list choices, so both accept the same set.
     */
    private boolean isTriggerMaterial(Material material) {
        if (material == null || !material.isItem()) {
            return false;
        }
        String name = material.name().toLowerCase(Locale.ROOT);
        return name.endsWith("_button") || name.endsWith("_pressure_plate");
    }

    /**
     * Matches on the name suffix alone; unlike isTriggerMaterial, there is no item-form check.
     */
    private boolean isButton(Material material) {
        if (material == null) {
            return false;
        }
        return material.name().toLowerCase(Locale.ROOT).endsWith("_button");
    }

    /**
     * Matches on the name suffix alone, the same way as isButton; null gives false.
     */
    private boolean isPressurePlate(Material material) {
        if (material == null) {
            return false;
        }
        return material.name().toLowerCase(Locale.ROOT).endsWith("_pressure_plate");
    }

}
