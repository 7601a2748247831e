/*
 * Loads every dungeon subfolder under the plugin's data folder into DungeonConfig objects, keeps
 * them in memory keyed by folder name, and writes a dungeon's main settings back to its
 * config.yml. reloadAll clears all cached state, validates each folder, and skips folders the
 * validator does not report as the current version; the rest go through loadDungeon. loadDungeon
 * first rewrites the config file on disk (header, migrations), then parses each setting with a
 * logged fallback, and finally reads side files for spawners, loot chests, boss, trigger, stages
 * and event commands. The class also keeps per-player editor state keyed by player id strings, and
 * formats validator results for the console, admins and blocked players. Every path that changes
 * the loaded set refreshes dynamic dungeon permissions afterwards.
 */
package com.welnovia.instanceddungeons.config;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.loot.LootChest;
import com.welnovia.instanceddungeons.registry.ConfigMigrator;
import com.welnovia.instanceddungeons.reward.LootEntry;
import com.welnovia.instanceddungeons.reward.RewardLogic;
import com.welnovia.instanceddungeons.spawner.MobPool;
import com.welnovia.instanceddungeons.spawner.MobSpawner;
import com.welnovia.instanceddungeons.validation.DungeonInfo;
import com.welnovia.instanceddungeons.validation.DungeonValidator;
import com.welnovia.instanceddungeons.validation.IssueSeverity;
import com.welnovia.instanceddungeons.validation.ValidationIssue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.ChatColor;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * One instance owns the loaded-dungeon map and the validation caches; reloadAll refills these same
 * collections in place rather than replacing them, so the view returned by getAllDungeons follows
 * later reloads.
 */
public class DungeonLoader {

    /**
     * Compared with startsWith in prependCompatibilityHeader; if this text is changed, every file
     * lacks the new text on its next load and gets a second header stacked above the old one.
     */
    private static final String COMPATIBILITY_HEADER =
            "# Target server: Paper 1.21.x / Java 21 / Multiverse-Core 5.5.2+";

    private final InstancedDungeonsPlugin plugin;
    /**
     * Keyed by folder name when loaded from disk, or by getName() when added through register;
     * lookups are case-sensitive.
     */
    private final Map<String, DungeonConfig> dungeons;
    /**
     * Player id string to the location stored for that player; only put, read and removed here.
     */
    private final Map<String, Location> editorReturnLocations;
    /**
     * Player id string to dungeon id; getAdminPlayers parses the keys as UUIDs and skips any key
     * that does not parse.
     */
    private final Map<String, String> editingDungeons;
    /**
     * Folder name to its latest DungeonInfo, filled by reloadAll, findDungeonInfo and
     * validateAllDungeons; only reloadAll clears it, so entries for deleted folders otherwise
     * stay.
     */
    private final Map<String, DungeonInfo> validations;
    /**
     * Folder names that failed the validator's version check in the latest reloadAll; they are
     * validated and reported but never parsed or registered.
     */
    private final Set<String> unopenableDungeons;
    private final DungeonValidator validator;

    public DungeonLoader(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.dungeons = new HashMap<>();
        this.editorReturnLocations = new HashMap<>();
        this.editingDungeons = new HashMap<>();
        this.validations = new HashMap<>();
        this.unopenableDungeons = new HashSet<>();
        this.validator = new DungeonValidator(plugin);
    }

    /**
     * Order matters: the caches are cleared first so a dungeon whose folder was removed
     * disappears, and each folder's validation is stored and reported before the version check so
     * even skipped folders have a DungeonInfo. A failure in one folder is logged and the loop
     * moves on to the next.
     */
    public void reloadAll() {
        File dungeonsFolder = new File(plugin.getDataFolder(), "dungeons");

        MobPool.resetEquipmentWarning();

        // Clear existing dungeons
        dungeons.clear();
        validations.clear();
        unopenableDungeons.clear();
        // Cleared together with the maps because loadDungeon registers each dungeon's event
        // commands again through loadDungeonCommands.
        plugin.getEventCommandManager().clearCommands();

        // A missing folder is created (the mkdirs result is not checked) and permissions are
        // refreshed with the now empty collection, so permissions from an earlier load are dropped
        // on this path too.
        if (!dungeonsFolder.exists()) {
            dungeonsFolder.mkdirs();
            plugin.debug("Created dungeons folder.");
            plugin.refreshDynamicDungeonPermissions(dungeons.values());
            return;
        }

        // Load each dungeon folder
        File[] dungeonFolders = dungeonsFolder.listFiles(File::isDirectory);
        // Both null and an empty array end the reload with an empty dungeon map and refreshed
        // permissions.
        if (dungeonFolders == null || dungeonFolders.length == 0) {
            plugin.debug("No dungeons found.");
            plugin.refreshDynamicDungeonPermissions(dungeons.values());
            return;
        }

        for (File dungeonFolder : dungeonFolders) {
            try {
                // Validation runs on every folder, including ones with no config.yml, so such a
                // folder still gets a cached DungeonInfo.
                DungeonInfo validation = validator.validateDungeon(dungeonFolder);
                validations.put(dungeonFolder.getName(), validation);
                // With a null sender and notifyAdmins false, reportValidation only logs and then
                // decides through shouldNotify whether to alert online admins.
                reportValidation(validation, null, false);
                // A folder that fails this check is remembered in unopenableDungeons but never
                // loaded, so getDungeon and exists miss it while getDungeonIds and isLegacy still
                // see it.
                if (!validator.isCurrentVersion(dungeonFolder)) {
                    unopenableDungeons.add(dungeonFolder.getName());
                    continue;
                }
                loadDungeon(dungeonFolder);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load dungeon: " + dungeonFolder.getName(), e);
            }
        }

        plugin.refreshDynamicDungeonPermissions(dungeons.values());
        plugin.debug("Loaded " + dungeons.size() + " dungeons.");
    }

    /**
     * The folder name becomes the dungeon's name, its map key, and the id passed to the stage and
     * event command managers.
     */
    private void loadDungeon(File dungeonFolder) {
        String name = dungeonFolder.getName();
        File configFile = new File(dungeonFolder, "config.yml");

        // Without config.yml the dungeon is skipped with a warning; its validation entry from
        // reloadAll remains.
        if (!configFile.exists()) {
            plugin.getLogger().warning("Dungeon " + name + " missing config.yml");
            return;
        }

        // Upgrade the config file before reading it.
        prependCompatibilityHeader(configFile);
        // These migrations write to the file and must run before loadConfiguration below, so the
        // parse sees the keys they add; each helper logs and swallows its own failure so loading
        // continues with the file as it is.
        upgradeAllowFly(configFile);
        upgradeItemRestrictions(configFile);

        // YamlConfiguration.loadConfiguration logs malformed YAML and returns an empty
        // configuration, in which case every setting below falls back to its default.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        DungeonConfig dungeon = new DungeonConfig(name);

        // Config version
        dungeon.setVersion(String.valueOf(config.get("v", "2.0")).trim());

        // Completion objective (BOSS, TRIGGER, etc.)
        String completionStr = config.getString("completion-objective", CompletionType.BOSS.name());
        // Names match case-insensitively, e.g. "trigger" gives TRIGGER; an unknown name logs a
        // warning and falls back to BOSS.
        try {
            dungeon.setCompletionType(CompletionType.valueOf(completionStr.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning(
                    "Invalid completion-objective '" + completionStr + "' for dungeon " + name + ", defaulting to BOSS");
            dungeon.setCompletionType(CompletionType.BOSS);
        }

        // Dungeon layout
        String typeStr = config.getString("dungeon-type", DungeonLayout.SINGLE.name());
        // Same pattern as the completion objective: upper-cased before valueOf, SINGLE when the
        // name is unknown.
        try {
            dungeon.setMode(DungeonLayout.valueOf(typeStr.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning(
                    "Invalid dungeon-type '" + typeStr + "' for dungeon " + name + ", defaulting to SINGLE");
            dungeon.setMode(DungeonLayout.SINGLE);
        }

        // Tower stage placement
        String stageStr = config.getString("tower-stage-type", RoomPosition.FIRST.name());
        // Same pattern again, falling back to FIRST.
        try {
            dungeon.setTowerStageType(RoomPosition.valueOf(stageStr.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning(
                    "Invalid tower-stage-type '" + stageStr + "' for dungeon " + name + ", defaulting to FIRST");
            dungeon.setTowerStageType(RoomPosition.FIRST);
        }

        // Next dungeon
        dungeon.setNextDungeon(config.getString("next-dungeon", ""));

        // Display name defaults to the folder name; template-world has no default, so it is null
        // when absent.
        dungeon.setDisplayName(config.getString("display-name", name));
        dungeon.setTemplateWorldName(config.getString("template-world"));
        // Integer settings are stored as written with no range check, so for example min-players 8
        // with max-players 5 is accepted here.
        dungeon.setMaxPlayers(config.getInt("max-players", 5));
        dungeon.setMinPlayers(config.getInt("min-players", 1));
        dungeon.setTimeLimit(config.getInt("time-limit", 1800));
        dungeon.setMaxInstances(config.getInt("max-instances", 3));

        String diffStr = config.getString("difficulty", "NORMAL");
        try {
            // Unknown names such as "EXTREME" log a warning and use NORMAL.
            dungeon.setDifficulty(Difficulty.valueOf(diffStr.toUpperCase()));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid difficulty '" + diffStr + "' for dungeon " + name + ", defaulting to NORMAL");
            dungeon.setDifficulty(Difficulty.NORMAL);
        }

        // Death / failure behaviour; legacy names are still accepted
        String deathStr = config.getString("death-behavior", "INFINITE_RESPAWN");
        // parseDeathBehavior returns null only for an unrecognised non-blank value, which is the
        // one case that triggers the warning and INFINITE_RESPAWN fallback below.
        DeathRule rule = parseDeathBehavior(deathStr);
        if (rule != null) {
            dungeon.setDeathRule(rule);
        } else {
            plugin.getLogger().warning(
                    "Invalid death-behavior '" + deathStr + "' for dungeon " + name
                            + ", defaulting to INFINITE_RESPAWN");
            dungeon.setDeathRule(DeathRule.INFINITE_RESPAWN);
        }

        // Rules
        dungeon.setAllowBlockBreak(config.getBoolean("allow-block-break", false));
        dungeon.setAllowBlockPlace(config.getBoolean("allow-block-place", false));
        dungeon.setAllowFluidPlace(config.getBoolean("allow-fluid-place", false));
        dungeon.setAllowFluidTake(config.getBoolean("allow-fluid-take", false));
        dungeon.setAllowInteractions(config.getBoolean("allow-interactions", true));
        dungeon.setFailIfAllPlayersDead(config.getBoolean("fail-if-all-players-dead", true));

        dungeon.setRequireAllPlayersPay(config.getBoolean("require-all-players-pay", false));
        dungeon.setAnnounceStart(config.getBoolean("announce-start", false));
        dungeon.setAnnounceComplete(config.getBoolean("announce-complete", false));
        dungeon.setAnnounceFail(config.getBoolean("announce-fail", false));
        // Reminder interval default 300, stored without a range check like the other integers.
        dungeon.setExitReminderInterval(config.getInt("exit-reminder-interval", 300));

        // Controls
        dungeon.setFreezeTime(config.getBoolean("freeze-time", false));
        dungeon.setFreezeWeather(config.getBoolean("freeze-weather", false));
        dungeon.setKeepInventory(config.getBoolean("keep-inventory", false));
        dungeon.setNaturalMobSpawning(config.getBoolean("natural-mob-spawning", false));
        dungeon.setMobGriefing(config.getBoolean("mob-griefing", false));
        // Party PvP defaults to on, unlike the other controls in this group.
        dungeon.setAllowPartyPvp(config.getBoolean("allow-party-pvp", true));
        dungeon.setAllowFly(config.getBoolean("allow-fly", false));
        // Restriction keys are nested under item-restrictions; upgradeItemRestrictions has already
        // tried to add missing ones, and any still absent read as false.
        dungeon.setBlockElytra(config.getBoolean("item-restrictions.block-elytra", false));
        dungeon.setBlockEnderPearls(config.getBoolean("item-restrictions.block-ender-pearls", false));
        dungeon.setBlockChorusFruit(config.getBoolean("item-restrictions.block-chorus-fruit", false));
        dungeon.setBlockEnchantedGoldenApples(config.getBoolean("item-restrictions.block-enchanted-golden-apples", false));
        dungeon.setBlockWindCharges(config.getBoolean("item-restrictions.block-wind-charges", false));
        dungeon.setBlockFireworkRockets(config.getBoolean("item-restrictions.block-firework-rockets", false));
        dungeon.setBlockMace(config.getBoolean("item-restrictions.block-mace", false));
        dungeon.setBlockTrident(config.getBoolean("item-restrictions.block-trident", false));

        // TNT / explosion drop mode
        String tntModeStr = config.getString("tnt-mode", ItemDropMode.VANILLA.name());
        try {
            // Unknown tnt-mode names log a warning and use VANILLA.
            dungeon.setTntMode(ItemDropMode.valueOf(tntModeStr.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning(
                    "Invalid tnt-mode '" + tntModeStr + "' for dungeon " + name + ", defaulting to VANILLA");
            dungeon.setTntMode(ItemDropMode.VANILLA);
        }

        // loadLives must run after the death rule is set above, because its default life count
        // depends on that rule.
        loadLives(dungeon, config);
        loadTimerBossbar(dungeon, config);

        // Locations
        if (config.contains("spawn-location")) {
            // getConfigurationSection returns null when spawn-location is a plain value rather
            // than a section, and readLocation then returns null, leaving no start location.
            ConfigurationSection spawn = config.getConfigurationSection("spawn-location");
            dungeon.setStartLocation(readLocation(spawn));
        }

        // Exit location follows the same rule as the spawn location.
        if (config.contains("exit-location")) {
            ConfigurationSection exit = config.getConfigurationSection("exit-location");
            dungeon.setExitLocation(readLocation(exit));
        }

        // Costs
        loadCosts(dungeon, config);
        // May create command-blacklist.yml on disk as a side effect when it is missing.
        loadCommandBlacklist(dungeon, dungeonFolder);

        // Load Spawners from folder
        loadSpawners(dungeon, dungeonFolder);

        // Load Loot Chests from folder
        loadLootChests(dungeon, dungeonFolder);

        // Boss spawner and its rewards
        loadBossSpawner(dungeon, dungeonFolder);

        // Trigger objective
        loadTriggerObjective(dungeon, dungeonFolder);

        // Stages and event commands
        plugin.getStageManager().loadStages(name, dungeonFolder);
        // Called right after loadStages so the warnings refer to the stages just loaded for this
        // dungeon.
        plugin.getStageManager().logFreeTierWarnings(name);
        // Re-registers the event commands that reloadAll cleared.
        plugin.getEventCommandManager().loadDungeonCommands(name, dungeonFolder);

        // Boss completion
        dungeon.setBossMustDieToComplete(config.getBoolean("boss.must-die-to-complete", true));
        // Countdown after the boss dies defaults to 30.
        dungeon.setBossCountdownSeconds(config.getInt("boss.countdown-after-death", 30));

        // Stored only after every step has run; an exception thrown before this point skips both
        // storing and instance-manager registration and is logged by reloadAll, while the
        // side-file loaders catch their own failures and let loading continue.
        dungeons.put(name, dungeon);

        // Register the dungeon with the instance manager
        plugin.getInstanceManager().registerDungeon(dungeon);

        // Reached only once the dungeon is stored and registered.
        plugin.debug("Loaded dungeon: " + name);
    }

    /**
     * Accepts two layouts: costs as a list of maps, or costs as a section holding money plus items
     * (as a list or named sections) or, when items is absent, named item sections directly under
     * costs. For example costs: [{item: DIAMOND, amount: 3}] yields one VANILLA DIAMOND cost of 3
     * and no money.
     */
    private void loadCosts(DungeonConfig dungeon, YamlConfiguration config) {
        List<ItemSource> costs = new ArrayList<>();
        // Money is read only in the section layout; the list layout always leaves it at 0.
        double moneyCost = 0;

        if (config.contains("costs")) {
            Object costsObj = config.get("costs");
            
            // Each list entry must be a map with an item key; type defaults to VANILLA and amount
            // to 1, and entries of any other shape are ignored.
            if (costsObj instanceof List<?> list) {
                // List format
                for (Object obj : list) {
                    if (obj instanceof Map map) {
                        String type = (String) map.getOrDefault("type", "VANILLA");
                        String item = (String) map.get("item");
                        int amount = ((Number) map.getOrDefault("amount", 1)).intValue();
                        if (item != null) {
                            addCostItem(costs, type, item, amount);
                        }
                    }
                }
            } else if (costsObj instanceof ConfigurationSection costSection) {
                // Money
                moneyCost = Math.max(0, costSection.getDouble("money", 0));

                // Items (nested format)
                if (costSection.contains("items")) {
                    // items may be a list, handled like the top-level list, or a section of named
                    // entries, handed to loadCostItemsSection.
                    Object itemsObj = costSection.get("items");
                    if (itemsObj instanceof List<?> itemsList) {
                        for (Object obj : itemsList) {
                            if (obj instanceof Map map) {
                                String type = (String) map.getOrDefault("type", "VANILLA");
                                String item = (String) map.get("item");
                                int amount = ((Number) map.getOrDefault("amount", 1)).intValue();
                                if (item != null) {
                                    addCostItem(costs, type, item, amount);
                                }
                            }
                        }
                    } else if (itemsObj instanceof ConfigurationSection itemsSection) {
                        loadCostItemsSection(itemsSection, costs);
                    }
                } else {
                    // Items directly in costs
                    for (String key : costSection.getKeys(false)) {
                        // Without an items key, every other child section of costs is one cost
                        // item, e.g. costs.key.item: GOLD_INGOT with amount 2.
                        if (key.equalsIgnoreCase("money") || key.equalsIgnoreCase("items")) continue;
                        
                        ConfigurationSection item = costSection.getConfigurationSection(key);
                        // Children that are plain values rather than sections are skipped.
                        if (item == null) continue;
                        
                        String type = item.getString("type", "VANILLA");
                        String matStr = item.getString("item");
                        int amount = item.getInt("amount", 1);
                        if (matStr != null) {
                            addCostItem(costs, type, matStr, amount);
                        }
                    }
                }
            }
        }

        // Both values are always replaced, so a config without costs leaves an empty item list and
        // zero money.
        dungeon.setItemRequirements(costs);
        dungeon.setMoneyCost(moneyCost);
    }

    /**
     * Reads named child sections the same way as the flat layout in loadCosts; children that are
     * not sections or have no item are skipped.
     */
    private void loadCostItemsSection(ConfigurationSection section, List<ItemSource> costs) {
        for (String key : section.getKeys(false)) {
            ConfigurationSection item = section.getConfigurationSection(key);
            if (item == null) continue;

            String type = item.getString("type", "VANILLA");
            String matStr = item.getString("item");
            int amount = item.getInt("amount", 1);

            if (matStr != null) {
                addCostItem(costs, type, matStr, amount);
            }
        }
    }

    /**
     * The provider name is matched case-insensitively, so "vanilla" selects VANILLA; the material
     * string is passed on unchecked.
     */
    private void addCostItem(List<ItemSource> costs, String typeStr, String materialStr, int amount) {
        try {
            // An unknown provider name drops just this cost entry with a warning. The amount is
            // stored as given, with no range check.
            ItemSource.ItemProvider provider = ItemSource.ItemProvider.valueOf(typeStr.toUpperCase(Locale.ROOT));
            costs.add(new ItemSource(provider, materialStr, amount));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown cost type '" + typeStr + "' for cost item " + materialStr + ", skipped");
        }
    }

    /**
     * Load life tracking config: lives.scope and lives.amount.
     * The default amount is 1 for the eliminating death rules and 0 otherwise.
     */
    private void loadLives(DungeonConfig dungeon, YamlConfiguration config) {
        // Unknown scope names log a warning and fall back to PLAYER.
        String scopeStr = config.getString("lives.scope", GroupType.PLAYER.name());
        try {
            dungeon.setLivesScope(GroupType.valueOf(scopeStr.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning(
                    "Invalid lives.scope '" + scopeStr + "' for dungeon " + dungeon.getName()
                            + ", defaulting to PLAYER");
            dungeon.setLivesScope(GroupType.PLAYER);
        }

        int defaultLives;
        // Example: ELIMINATE_TO_EXIT with no lives.amount gives 1 life; INFINITE_RESPAWN gives 0.
        switch (dungeon.getDeathRule()) {
            case ELIMINATE_AS_SPECTATOR:
            case ELIMINATE_TO_EXIT:
                defaultLives = 1;
                break;
            default:
                defaultLives = 0;
                break;
        }

        // An explicit lives.amount overrides the rule-based default unchecked, e.g. 3 under
        // INFINITE_RESPAWN stays 3.
        dungeon.setLivesAmount(config.getInt("lives.amount", defaultLives));
    }

    /** Parse a death/eliminate-rule value, accepting legacy names. null if unknown. */
    private DeathRule parseDeathBehavior(String value) {
        // A blank value counts as the default rule rather than unknown, so it never causes the
        // caller's warning.
        if (value == null || value.isBlank()) {
            return DeathRule.INFINITE_RESPAWN;
        }
        // Trimming and upper-casing first means " one_life_kick " still matches its legacy name.
        String upper = value.trim().toUpperCase(Locale.ROOT);
        // Legacy names (still accepted, mapped to the same behavior)
        if (upper.equals("ONE_LIFE_SPECTATOR")) {
            return DeathRule.ELIMINATE_AS_SPECTATOR;
        }
        if (upper.equals("ONE_LIFE_KICK")) {
            return DeathRule.ELIMINATE_TO_EXIT;
        }
        try {
            return DeathRule.valueOf(upper);
        } catch (IllegalArgumentException e) {
            // null tells loadDungeon to log and fall back; this method itself logs nothing.
            return null;
        }
    }

    private void loadTimerBossbar(DungeonConfig dungeon, YamlConfiguration config) {
        // Both bossbar switches default to true.
        dungeon.setTimerBossbarEnabled(config.getBoolean("timer-bossbar.enabled", true));
        dungeon.setShowTimeLeft(config.getBoolean("timer-bossbar.show-time-left", true));

        // Unknown colour names log a warning and use GREEN.
        String colorStr = config.getString("timer-bossbar.color", BarColor.GREEN.name());
        try {
            dungeon.setBarColor(BarColor.valueOf(colorStr.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning(
                    "Invalid timer-bossbar.color '" + colorStr + "' for dungeon "
                            + dungeon.getName() + ", defaulting to GREEN");
            dungeon.setBarColor(BarColor.GREEN);
        }

        // Unknown style names log a warning and use SOLID.
        String styleStr = config.getString("timer-bossbar.style", BarStyle.SOLID.name());
        try {
            dungeon.setBarStyle(BarStyle.valueOf(styleStr.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning(
                    "Invalid timer-bossbar.style '" + styleStr + "' for dungeon "
                            + dungeon.getName() + ", defaulting to SOLID");
            dungeon.setBarStyle(BarStyle.SOLID);
        }

        // Three fixed thresholds in seconds, each with its own config key; alertKey must return
        // these same keys for saveDungeon to write them back where this method reads them.
        loadTimerAlert(dungeon, config, 600, "10-minutes", true, "BLOCK_NOTE_BLOCK_PLING");
        loadTimerAlert(dungeon, config, 300, "5-minutes", true, "BLOCK_NOTE_BLOCK_PLING");
        loadTimerAlert(dungeon, config, 60, "1-minute", true, "ENTITY_EXPERIENCE_ORB_PICKUP");
    }

    /**
     * Example: seconds 300 with key "5-minutes" reads timer-alerts.5-minutes.enabled and
     * timer-alerts.5-minutes.sound; the sound name is stored as text without being checked here.
     */
    private void loadTimerAlert(DungeonConfig dungeon, YamlConfiguration config, int seconds, String key,
            boolean defaultEnabled, String defaultSound) {
        boolean enabled = config.getBoolean("timer-alerts." + key + ".enabled", defaultEnabled);
        String sound = config.getString("timer-alerts." + key + ".sound", defaultSound);
        dungeon.setTimerAlert(seconds, new StartResult(enabled, sound));
    }

    /**
     * Maps a threshold to its config key, the reverse of the keys used in loadTimerBossbar; any
     * other value gives "N-seconds", e.g. 30 becomes "30-seconds".
     */
    private String alertKey(int seconds) {
        return switch (seconds) {
            case 600 -> "10-minutes";
            case 300 -> "5-minutes";
            case 60 -> "1-minute";
            default -> seconds + "-seconds";
        };
    }

    /**
     * When the file is missing, a commented template is written and the dungeon gets an empty
     * blacklist without reading that template back; a failed write is logged and the same empty
     * blacklist is still applied.
     */
    private void loadCommandBlacklist(DungeonConfig dungeon, File dungeonFolder) {
        File file = new File(dungeonFolder, "command-blacklist.yml");
        if (!file.exists()) {
            try {
                Files.writeString(file.toPath(), defaultCommandBlacklist(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to create command-blacklist.yml for dungeon " + dungeon.getName());
            }
            dungeon.setCommandListMode(ListMode.BLACKLIST);
            dungeon.setCommands(Collections.emptyList());
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // Unknown mode names log a warning and use BLACKLIST.
        String modeStr = config.getString("mode", ListMode.BLACKLIST.name());
        ListMode mode;
        try {
            mode = ListMode.valueOf(modeStr.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid command blacklist mode '" + modeStr + "' for dungeon "
                    + dungeon.getName() + ", defaulting to BLACKLIST");
            mode = ListMode.BLACKLIST;
        }

        List<String> commands;
        // The commands key takes precedence; otherwise the older blocked-commands list is read,
        // and its presence forces BLACKLIST even when mode says WHITELIST, e.g. mode: WHITELIST
        // with blocked-commands [/home] blocks only /home. With neither key the list is empty and
        // the parsed mode stays.
        if (config.contains("commands")) {
            commands = config.getStringList("commands");
        } else {
            commands = config.getStringList("blocked-commands");
            if (config.contains("blocked-commands")) {
                mode = ListMode.BLACKLIST;
            }
        }
        dungeon.setCommandListMode(mode);
        dungeon.setCommands(commands);
    }

    /**
     * Builds the template with the platform line separator; its example entries are YAML comments,
     * so they are never active commands.
     */
    private String defaultCommandBlacklist() {
        String nl = System.lineSeparator();
        StringBuilder builder = new StringBuilder();
        builder.append("mode: BLACKLIST").append(nl);
        builder.append("# BLACKLIST: block only listed commands").append(nl);
        builder.append("# WHITELIST: allow only listed commands and dungeon commands").append(nl);
        builder.append("commands:").append(nl);
        builder.append("  # write commands with /, e.g. /home (without / also works)").append(nl);
        builder.append("  # - /home").append(nl);
        builder.append("  # - /spawn").append(nl);
        builder.append("  # - /tphere").append(nl);
        return builder.toString();
    }

    /**
     * Each .yml file in the spawners folder becomes one spawner whose id is the file name without
     * the extension; a missing folder or no matching files only logs at debug level.
     */
    private void loadSpawners(DungeonConfig dungeon, File dungeonFolder) {
        File spawnersFolder = new File(dungeonFolder, "spawners");
        if (!spawnersFolder.exists()) {
            plugin.debug("No spawners folder found for dungeon " + dungeon.getName() + ".");
            return;
        }

        // The suffix test is case-sensitive, so a file named boss.YML is not loaded.
        File[] spawnerFiles = spawnersFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (spawnerFiles == null || spawnerFiles.length == 0) {
            plugin.debug("No spawner files found for dungeon " + dungeon.getName() + ".");
            return;
        }

        plugin.debug("Loading " + spawnerFiles.length + " spawner(s) for dungeon " + dungeon.getName() + ".");

        for (File spawnerFile : spawnerFiles) {
            try {
                // replace removes every ".yml" in the name, not only the suffix, so "a.yml.yml"
                // gives the id "a".
                String spawnerId = spawnerFile.getName().replace(".yml", "");
                plugin.debug("Loading spawner: " + spawnerId);
                // These debug lines and the mob-pools inspection below only write diagnostics;
                // they do not change what gets loaded.
                plugin.debug("  File path: " + spawnerFile.getAbsolutePath());
                plugin.debug("  File exists: " + spawnerFile.exists());
                plugin.debug("  File size: " + spawnerFile.length() + " bytes");
                
                YamlConfiguration spawnerConfig = YamlConfiguration.loadConfiguration(spawnerFile);
                
                plugin.debug("  Config keys: " + spawnerConfig.getKeys(false));
                plugin.debug("  Has 'location': " + spawnerConfig.contains("location"));
                plugin.debug("  Has 'mob-pools': " + spawnerConfig.contains("mob-pools"));
                
                if (spawnerConfig.contains("mob-pools")) {
                    Object poolObj = spawnerConfig.get("mob-pools");
                    plugin.debug("  mob-pools type: " + (poolObj != null ? poolObj.getClass().getName() : "null"));
                    if (poolObj != null) {
                        List<?> list = spawnerConfig.getList("mob-pools");
                        plugin.debug("  mob-pools size: " + (list != null ? list.size() : "null"));
                    }
                }
                
                // Create Spawner object
                MobSpawner spawner = MobSpawner.load(spawnerConfig);
                // Added only after MobSpawner.load returns, so a file that fails to parse adds
                // nothing.
                dungeon.addSpawner(spawnerId, spawner);
                
                plugin.debug("Added spawner '" + spawnerId + "' with " + spawner.getMobPools().size() + " mob pools.");
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load spawner: " + spawnerFile.getName(), e);
            }
        }

        plugin.debug("Total spawners loaded for " + dungeon.getName() + ": " + dungeon.getSpawners().size());
    }

    /**
     * Same flow as loadSpawners, except each chest file also receives the compatibility header on
     * disk before it is parsed, which spawner files do not.
     */
    private void loadLootChests(DungeonConfig dungeon, File dungeonFolder) {
        File lootChestsFolder = new File(dungeonFolder, "loot-chests");
        if (!lootChestsFolder.exists()) {
            plugin.debug("No loot-chests folder found for dungeon " + dungeon.getName() + ".");
            return;
        }

        File[] chestFiles = lootChestsFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (chestFiles == null || chestFiles.length == 0) {
            plugin.debug("No loot chest files found for dungeon " + dungeon.getName() + ".");
            return;
        }

        plugin.debug("Loading " + chestFiles.length + " loot chest(s) for dungeon " + dungeon.getName() + ".");

        for (File chestFile : chestFiles) {
            try {
                // Runs before the id is derived or the file parsed, so even a chest that later
                // fails to load has its file rewritten.
                prependCompatibilityHeader(chestFile);
                String chestId = chestFile.getName().replace(".yml", "");
                plugin.debug("Loading loot chest: " + chestId);
                plugin.debug("  File path: " + chestFile.getAbsolutePath());
                plugin.debug("  File exists: " + chestFile.exists());
                plugin.debug("  File size: " + chestFile.length() + " bytes");
                
                YamlConfiguration chestConfig = YamlConfiguration.loadConfiguration(chestFile);
                
                plugin.debug("  Config keys: " + chestConfig.getKeys(false));
                plugin.debug("  Has 'loot-table': " + chestConfig.contains("loot-table"));
                
                if (chestConfig.contains("loot-table")) {
                    Object lootObj = chestConfig.get("loot-table");
                    plugin.debug("  loot-table type: " + (lootObj != null ? lootObj.getClass().getName() : "null"));
                    if (lootObj != null) {
                        List<?> list = chestConfig.getList("loot-table");
                        plugin.debug("  loot-table size: " + (list != null ? list.size() : "null"));
                    }
                }
                
                LootChest lootChest = LootChest.load(chestConfig);
                // Chest ids come from the file name through the same replace, so "a.yml.yml" again
                // gives "a".
                dungeon.putLootChest(chestId, lootChest);
                
                plugin.debug("Added loot chest '" + chestId + "' with " + lootChest.getLootTable().size() + " items.");
            } catch (Exception e) {
                // A failing chest is logged and the remaining chests still load.
                plugin.getLogger().log(Level.SEVERE, "Failed to load loot chest: " + chestFile.getName(), e);
            }
        }
    }

    /**
     * ConfigMigrator returns true only when it changed the file, which is the only case logged at
     * debug level; any failure becomes a warning so the load goes on with the unchanged file.
     */
    private void upgradeAllowFly(File configFile) {
        try {
            if (ConfigMigrator.addAllowFly(configFile)) {
                plugin.debug("Added allow-fly to existing dungeon config: "
                        + configFile.getAbsolutePath());
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to add allow-fly to " + configFile.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Same handling as upgradeAllowFly, for the item restriction keys.
     */
    private void upgradeItemRestrictions(File configFile) {
        try {
            if (ConfigMigrator.addItemRestrictions(configFile)) {
                plugin.debug("Added missing item restrictions to existing dungeon config: "
                        + configFile.getAbsolutePath());
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to add item restrictions to "
                    + configFile.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Idempotent through the startsWith check: content "max-players: 5" becomes the header line,
     * an empty line, then "max-players: 5", and the next call finds the header and returns. Since
     * the header is a YAML comment, parsing is unaffected; a read or write failure, such as
     * content that is not valid UTF-8, is logged and the file stays as it was.
     */
    private void prependCompatibilityHeader(File file) {
        try {
            if (file == null || !file.exists()) {
                return;
            }

            String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            if (content.startsWith(COMPATIBILITY_HEADER)) {
                return;
            }

            String nl = System.lineSeparator();
            String updated = COMPATIBILITY_HEADER + nl + nl + content;
            Files.writeString(file.toPath(), updated, StandardCharsets.UTF_8);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to prepend compatibility header to "
                    + file.getName() + ": " + e.getMessage());
        }
    }

    /**
     * boss.yml is optional; its reward section is migrated on disk before parsing, and
     * RewardLogic.fromSection receives groundShared as the fallback value. A failure part way
     * leaves setters that already ran applied, e.g. the spawner set but no rewards.
     */
    private void loadBossSpawner(DungeonConfig dungeon, File dungeonFolder) {
        File bossFile = new File(dungeonFolder, "boss.yml");
        if (!bossFile.exists()) {
            return;
        }
        try {
            ConfigMigrator.upgradeRewards(bossFile, true);
            YamlConfiguration bossConfig = YamlConfiguration.loadConfiguration(bossFile);
            dungeon.setBossSpawner(MobSpawner.load(bossConfig));
            dungeon.setBossRewardsEnabled(bossConfig.getBoolean("rewards.enabled", false));
            dungeon.setBossRewards(toRewardItems(bossConfig.getMapList("rewards.items")));
            dungeon.setBossRewardLogic(RewardLogic.fromSection(bossConfig,
                    RewardLogic.groundShared()));
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load boss spawner", e);
        }
    }

    /**
     * trigger.yml is optional; Material.matchMaterial returns null for an unknown name, and the
     * location is read only when present. The fallback reward logic is inventoryEveryone, and the
     * trigger is attached to the dungeon only once every step has succeeded.
     */
    private void loadTriggerObjective(DungeonConfig dungeon, File dungeonFolder) {
        File triggerFile = new File(dungeonFolder, "trigger.yml");
        if (!triggerFile.exists()) {
            return;
        }
        try {
            ConfigMigrator.upgradeRewards(triggerFile, false);
            YamlConfiguration triggerConfig = YamlConfiguration.loadConfiguration(triggerFile);
            TriggerConfig trigger = new TriggerConfig();
            trigger.setMaterial(Material.matchMaterial(triggerConfig.getString("material", "STONE_BUTTON")));
            if (triggerConfig.contains("location")) {
                trigger.setLocation(readLocation(triggerConfig.getConfigurationSection("location")));
            }
            trigger.setRewardsEnabled(triggerConfig.getBoolean("rewards.enabled", false));
            trigger.setRewards(toRewardItems(triggerConfig.getMapList("rewards.items")));
            trigger.setRewardLogic(RewardLogic.fromSection(triggerConfig,
                    RewardLogic.inventoryEveryone()));
            dungeon.setTriggerObjective(trigger);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load trigger objective", e);
        }
    }

    /**
     * Copies each raw map into a MemoryConfiguration so LootEntry.fromSection can read it through
     * the section API; keys become strings, null keys are dropped, entries the parser returns as
     * null are skipped, and a null list gives an empty result.
     */
    private List<LootEntry> toRewardItems(List<Map<?, ?>> raw) {
        List<LootEntry> entries = new ArrayList<>();
        if (raw == null) {
            return entries;
        }
        for (Map<?, ?> map : raw) {
            MemoryConfiguration section = new MemoryConfiguration();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() != null) {
                    section.set(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            LootEntry item = LootEntry.fromSection(section);
            if (item != null) {
                entries.add(item);
            }
        }
        return entries;
    }

    /**
     * The world is looked up by name, so a world that is not loaded yields a Location with a null
     * world; x, y and z default to 0.0, and yaw and pitch default to 0 and are narrowed to float.
     */
    private Location readLocation(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        String worldName = section.getString("world");
        double x = section.getDouble("x");
        double y = section.getDouble("y");
        double z = section.getDouble("z");
        float yaw = (float) section.getDouble("yaw", 0);
        float pitch = (float) section.getDouble("pitch", 0);
        return new Location(plugin.getServer().getWorld(worldName), x, y, z, yaw, pitch);
    }

    /**
     * Exact-case lookup among loaded dungeons, unlike the case-insensitive set from getDungeonIds.
     */
    public DungeonConfig getDungeon(String id) {
        return dungeons.get(id);
    }

    /**
     * True only for ids skipped by the version check in the latest reloadAll; a null id returns
     * false.
     */
    public boolean isLegacy(String id) {
        return id != null && unopenableDungeons.contains(id);
    }

    /**
     * Returns the cached result only; findDungeonInfo re-validates from disk instead.
     */
    public DungeonInfo getDungeonInfo(String id) {
        return validations.get(id);
    }

    /**
     * The id becomes a path segment under the dungeons folder, and blank ids or non-directories
     * return null. Re-validating updates the cache but changes neither the loaded dungeons nor the
     * skipped set.
     */
    public DungeonInfo findDungeonInfo(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        File dungeonFolder = new File(plugin.getDataFolder(), "dungeons/" + id);
        if (!dungeonFolder.exists() || !dungeonFolder.isDirectory()) {
            return null;
        }
        DungeonInfo validation = validator.validateDungeon(dungeonFolder);
        validations.put(id, validation);
        return validation;
    }

    /**
     * Validates every folder and refreshes the cache without loading or reporting anything; cache
     * entries for folders no longer on disk stay.
     */
    public List<DungeonInfo> validateAllDungeons() {
        File dungeonsFolder = new File(plugin.getDataFolder(), "dungeons");
        List<DungeonInfo> loadedDungeons = new ArrayList<>();
        if (!dungeonsFolder.exists()) {
            return loadedDungeons;
        }
        File[] dungeonFolders = dungeonsFolder.listFiles(File::isDirectory);
        if (dungeonFolders == null) {
            return loadedDungeons;
        }
        for (File dungeonFolder : dungeonFolders) {
            DungeonInfo validation = validator.validateDungeon(dungeonFolder);
            validations.put(dungeonFolder.getName(), validation);
            loadedDungeons.add(validation);
        }
        return loadedDungeons;
    }

    /**
     * Union of loaded names, skipped names and current folder names, sorted case-insensitively;
     * names differing only in case collapse to one entry, e.g. "Crypt" and "crypt" give a single
     * id. A dungeon added only through register still appears even without a folder.
     */
    public Set<String> getDungeonIds() {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(dungeons.keySet());
        names.addAll(unopenableDungeons);

        File folder = new File(plugin.getDataFolder(), "dungeons");
        File[] folders = folder.listFiles(File::isDirectory);
        if (folders == null) {
            return names;
        }
        for (File dungeonFolder : folders) {
            names.add(dungeonFolder.getName());
        }
        return names;
    }

    /**
     * Returns the live values view of the map, not a copy, so it reflects later reloads, registers
     * and removals.
     */
    public Collection<DungeonConfig> getAllDungeons() {
        return dungeons.values();
    }

    /**
     * Changes memory only: the name replaces any dungeon stored under it, and nothing is saved or
     * registered with the instance manager here.
     */
    public void register(DungeonConfig dungeon) {
        dungeons.put(dungeon.getName(), dungeon);
        plugin.refreshDynamicDungeonPermissions(dungeons.values());
    }

    /**
     * Removes only the in-memory entry; files, validation cache and the skipped set are left as
     * they are.
     */
    public void removeDungeon(String id) {
        dungeons.remove(id);
        plugin.refreshDynamicDungeonPermissions(dungeons.values());
    }

    /**
     * Only loaded dungeons count; a folder skipped for its version returns false.
     */
    public boolean exists(String id) {
        return dungeons.containsKey(id);
    }

    // Temporary location storage
    public void rememberEditorLocation(String playerId, Location location) {
        // A second call for the same player replaces the stored location; exitEditor removes it.
        editorReturnLocations.put(playerId, location);
    }

    public Location getReturnLocation(String playerId) {
        // null when nothing is stored for this player.
        return editorReturnLocations.get(playerId);
    }

    public void exitEditor(String playerId) {
        editorReturnLocations.remove(playerId);
    }

    // Player-dungeon mapping
    public void setEditingDungeon(String playerId, String dungeonId) {
        // A player maps to one dungeon at a time; a new call replaces the previous one.
        editingDungeons.put(playerId, dungeonId);
    }

    public String getEditingDungeon(String playerId) {
        return editingDungeons.get(playerId);
    }

    public void clearEditingState(String playerId) {
        editingDungeons.remove(playerId);
    }

    public boolean isEditing(String playerId) {
        // Reports only whether an entry exists, whatever dungeon it names.
        return editingDungeons.containsKey(playerId);
    }

    /**
     * Matches dungeon ids case-insensitively; keys that are not UUID strings are skipped, as are
     * players who are offline or lack instanceddungeons.admin.
     */
    public List<Player> getAdminPlayers(String dungeonId) {
        if (dungeonId == null) {
            return Collections.emptyList();
        }
        List<Player> admins = new ArrayList<>();
        for (Map.Entry<String, String> entry : editingDungeons.entrySet()) {
            if (!dungeonId.equalsIgnoreCase(entry.getValue())) {
                continue;
            }
            try {
                UUID playerId = UUID.fromString(entry.getKey());
                Player player = plugin.getServer().getPlayer(playerId);
                if (player != null && player.isOnline() && player.hasPermission("instanceddungeons.admin")) {
                    admins.add(player);
                }
            } catch (IllegalArgumentException ignored) {
                // Skip keys that are not UUIDs.
            }
        }
        return admins;
    }

    public void broadcastToAdmins(String dungeonId, UUID excludedPlayer, String messageKey,
            Map<String, String> placeholders) {
        // A null excludedPlayer sends the message to every matching admin.
        for (Player admin : getAdminPlayers(dungeonId)) {
            if (excludedPlayer != null && admin.getUniqueId().equals(excludedPlayer)) {
                continue;
            }
            plugin.getMessageManager().send(admin, messageKey, placeholders);
        }
    }

    /**
     * Loads the existing file and overwrites only the keys set below, so any other keys already in
     * the file, such as the item-restrictions entries, are kept as they were.
     */
    public void saveDungeon(String id) {
        DungeonConfig dungeon = dungeons.get(id);
        if (dungeon == null) {
            plugin.getLogger().warning("Attempted to save non-existent dungeon: " + id);
            return;
        }

        try {
            File configFile = new File(plugin.getDataFolder(), "dungeons/" + id + "/config.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);

            // The version written is always "2.0", whatever value the dungeon was loaded with.
            config.set("v", "2.0");
            // Written in lower case here while the other enum names are upper case; the loader
            // upper-cases before valueOf, so both read back.
            config.set("dungeon-type", dungeon.getMode().name().toLowerCase(Locale.ROOT));
            config.set("tower-stage-type", dungeon.getTowerStageType().name().toLowerCase(Locale.ROOT));
            config.set("next-dungeon", dungeon.getNextDungeon());
            config.set("completion-objective", dungeon.getCompletionType().name());
            config.set("display-name", dungeon.getDisplayName());
            config.set("template-world", dungeon.getTemplateWorldName());
            config.set("max-players", dungeon.getMaxPlayers());
            config.set("min-players", dungeon.getMinPlayers());
            config.set("time-limit", dungeon.getTimeLimit());
            config.set("max-instances", dungeon.getMaxInstances());
            config.set("difficulty", dungeon.getDifficulty().name());
            // Writes the rule's current name, so a legacy name in the file is replaced by its
            // modern name on save.
            config.set("death-behavior", dungeon.getDeathRule().name());
            config.set("allow-block-break", dungeon.isAllowBlockBreak());
            config.set("allow-block-place", dungeon.isAllowBlockPlace());
            config.set("allow-fluid-place", dungeon.isAllowFluidPlace());
            config.set("allow-fluid-take", dungeon.isAllowFluidTake());
            config.set("allow-interactions", dungeon.isAllowInteractions());
            config.set("fail-if-all-players-dead", dungeon.isFailIfAllPlayersDead());
            config.set("require-all-players-pay", dungeon.isRequireAllPlayersPay());
            config.set("announce-start", dungeon.isAnnounceStart());
            config.set("announce-complete", dungeon.isAnnounceComplete());
            config.set("announce-fail", dungeon.isAnnounceFail());
            config.set("exit-reminder-interval", dungeon.getExitReminderInterval());
            config.set("freeze-time", dungeon.isFreezeTime());
            config.set("freeze-weather", dungeon.isFreezeWeather());
            config.set("keep-inventory", dungeon.isKeepInventory());
            config.set("natural-mob-spawning", dungeon.isNaturalMobSpawning());
            config.set("mob-griefing", dungeon.isMobGriefing());
            config.set("allow-party-pvp", dungeon.isAllowPartyPvp());
            config.set("allow-fly", dungeon.isAllowFly());
            config.set("tnt-mode", dungeon.getTntMode().name());
            config.set("lives.scope", dungeon.getLivesScope().name());
            config.set("lives.amount", dungeon.getLivesAmount());
            config.set("timer-bossbar.enabled", dungeon.isTimerBossbarEnabled());
            config.set("timer-bossbar.color", dungeon.getBarColor().name());
            config.set("timer-bossbar.style", dungeon.getBarStyle().name());
            config.set("timer-bossbar.show-time-left", dungeon.isShowTimeLeft());
            // Keys come from alertKey, so the three standard thresholds land exactly where
            // loadTimerAlert reads them.
            for (Map.Entry<Integer, StartResult> entry : dungeon.getTimerAlerts().entrySet()) {
                String key = alertKey(entry.getKey());
                config.set("timer-alerts." + key + ".enabled", entry.getValue().isEnabled());
                config.set("timer-alerts." + key + ".sound", entry.getValue().getSound());
            }

            if (dungeon.getStartLocation() != null) {
                Location spawn = dungeon.getStartLocation();
                // When the start location's world is null, the template world name is written
                // instead; the exit location below falls back to "world".
                config.set("spawn-location.world", spawn.getWorld() != null ? spawn.getWorld().getName() : dungeon.getTemplateWorldName());
                config.set("spawn-location.x", spawn.getX());
                config.set("spawn-location.y", spawn.getY());
                config.set("spawn-location.z", spawn.getZ());
                config.set("spawn-location.yaw", spawn.getYaw());
                config.set("spawn-location.pitch", spawn.getPitch());
            }

            if (dungeon.getExitLocation() != null) {
                Location exit = dungeon.getExitLocation();
                config.set("exit-location.world", exit.getWorld() != null ? exit.getWorld().getName() : "world");
                config.set("exit-location.x", exit.getX());
                config.set("exit-location.y", exit.getY());
                config.set("exit-location.z", exit.getZ());
                config.set("exit-location.yaw", exit.getYaw());
                config.set("exit-location.pitch", exit.getPitch());
            }

            config.set("boss.must-die-to-complete", dungeon.isBossMustDieToComplete());
            config.set("boss.countdown-after-death", dungeon.getBossCountdownSeconds());

            // Costs
            List<Map<String, Object>> costsList = new ArrayList<>();
            for (ItemSource item : dungeon.getItemRequirements()) {
                Map<String, Object> itemMap = new HashMap<>();
                itemMap.put("type", item.getProvider().name());
                itemMap.put("item", item.getName());
                itemMap.put("amount", item.getAmount());
                costsList.add(itemMap);
            }
            config.set("costs.money", dungeon.getMoneyCost());
            config.set("costs.items", costsList);

            // A failed save is logged and the in-memory configuration is left unchanged.
            config.save(configFile);
            plugin.debug("Saved dungeon configuration: " + id);

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save dungeon: " + id, e);
        }
    }

    /**
     * Returns without output for null or issue-free info. Otherwise it always logs a summary and
     * every issue to the console, then either sends details to the sender (only when one is given
     * and notifyAdmins is true) or alerts admins when info.shouldNotify() allows it, in red if
     * there are errors and yellow for warnings only.
     */
    public void reportValidation(DungeonInfo info, CommandSender sender, boolean notifyAdmins) {
        if (info == null || !info.hasIssues()) {
            return;
        }

        String summary = "Dungeon '" + info.getDungeonName() + "' validation found " + info.getErrorCount()
                + " error(s) and " + info.getWarningCount() + " warning(s). "
                + info.getSummary() + ". Can open: " + (info.isOpenable() ? "yes" : "no") + ". Check console for full details.";
        plugin.getLogger().warning(summary);

        for (ValidationIssue issue : info.getIssues()) {
            // Any severity other than ERROR is labelled WARNING in the log.
            String severity = issue.getSeverity() == IssueSeverity.ERROR ? "ERROR" : "WARNING";
            plugin.getLogger().warning("[" + severity + "] " + info.getDungeonName()
                    + " " + issue.getSource() + " - " + issue.getMessage());
        }

        if (sender != null && notifyAdmins) {
            showValidation(sender, info);
            return;
        }

        if (info.shouldNotify()) {
            ChatColor color = info.hasErrors() ? ChatColor.RED : ChatColor.YELLOW;
            plugin.notifyAdminsHardcoded(color + summary);
        }
    }

    /**
     * A null action gives the neutral "Validation for" header instead of the blocked-action
     * wording.
     */
    public void showValidation(CommandSender sender, DungeonInfo info) {
        sendValidationDetails(sender, info, null);
    }

    /**
     * Players who are neither op nor holders of the admin permission get a generic message and no
     * details; action is inserted into the sentence "cannot be <action>".
     */
    public void showDungeonInfo(Player player, DungeonInfo info, String action) {
        if (player == null) {
            return;
        }
        if (!player.isOp() && !player.hasPermission("instanceddungeons.admin")) {
            player.sendMessage(ChatColor.RED + "This dungeon is not configured correctly. Please contact a server administrator.");
            return;
        }
        sendValidationDetails(player, info, action);
    }

    /**
     * Shared formatter so console/admin and blocked-player feedback show the same validator results.
     */
    private void sendValidationDetails(CommandSender sender, DungeonInfo info, String action) {
        if (sender == null) {
            return;
        }
        if (info == null) {
            sender.sendMessage(ChatColor.RED + "Validation failed: dungeon not found.");
            return;
        }

        if (!info.hasIssues()) {
            sender.sendMessage(Component.text("Validation for '" + info.getDungeonName() + "': no validation issues found.",
                    NamedTextColor.GREEN));
            return;
        }

        // A non-null action switches to the red blocked wording, e.g. "started" gives "This
        // dungeon cannot be started because...".
        Component message = action == null
                ? Component.text("Validation for '" + info.getDungeonName() + "'. ", NamedTextColor.GOLD)
                : Component.text("This dungeon cannot be " + action + " because its configuration has validation errors. ",
                NamedTextColor.RED);
        message = message
                .append(Component.text(info.getSummary() + ". ", NamedTextColor.GRAY))
                .append(Component.text("Errors: " + info.getErrorCount(), NamedTextColor.RED))
                .append(Component.text(" | Warnings: " + info.getWarningCount() + ". Details: ", NamedTextColor.YELLOW));

        // At most 12 issues appear inline; with 15 issues, 12 are listed followed by "...and 3
        // more issue(s)".
        int shown = 0;
        boolean proUpsellShown = false;
        int maxIssues = 12;
        for (ValidationIssue issue : info.getIssues()) {
            if (shown >= maxIssues) {
                message = message.append(Component.text(" | ...and " + (info.getIssues().size() - shown)
                        + " more issue(s). Check console for full details.", NamedTextColor.GRAY));
                break;
            }

            NamedTextColor severityColor = issue.getSeverity() == IssueSeverity.ERROR ? NamedTextColor.RED : NamedTextColor.YELLOW;
            String issueMessage = issue.getMessage();
            // Issues containing that fixed link have the link text removed and set the flag, so
            // one clickable button running /dungeon pro is appended once after the list, however
            // many issues matched.
            if (issueMessage.contains("https://store.example/resources/pro-edition/")) {
                issueMessage = issueMessage
                        .replace(" More info: https://store.example/resources/pro-edition/", "")
                        .replace("https://store.example/resources/pro-edition/", "")
                        .trim();
                proUpsellShown = true;
            }

            message = message
                    .append(Component.text(" | ", NamedTextColor.DARK_GRAY))
                    .append(Component.text(issue.getSeverity().name(), severityColor))
                    .append(Component.text(" " + issue.getSource() + " - " + issueMessage, NamedTextColor.GRAY));
            shown++;
        }

        if (proUpsellShown) {
            message = message.append(Component.space()).append(
                    Component.text("[GET PRO]", NamedTextColor.AQUA, TextDecoration.BOLD)
                            .clickEvent(ClickEvent.runCommand("/dungeon pro")));
        }

        // Everything is sent as a single component, so the player receives one chat message.
        sender.sendMessage(message);
    }
}
