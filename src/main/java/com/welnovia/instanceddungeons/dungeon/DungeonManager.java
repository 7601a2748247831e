/*
 * Loads dungeon definitions from per-dungeon folders under the plugin's data folder into an
 * in-memory registry keyed by folder name. It also writes edited settings back to config.yml,
 * tracks which players are editing which dungeon, and reports validation results to the console
 * and to chat. loadDungeons drives loading: it clears all state, validates each folder, skips
 * version-incompatible ones, and calls loadDungeon. loadDungeon reads config.yml, then the
 * blacklist, spawner, loot-chest, boss and trigger files, and hands stages and event commands to
 * other managers. Invalid enum values fall back to a default with a warning rather than failing
 * the dungeon. Dynamic permissions are refreshed after load, add and remove.
 */
package com.welnovia.instanceddungeons.dungeon;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.loot.LootChest;
import com.welnovia.instanceddungeons.mob.MobPool;
import com.welnovia.instanceddungeons.mob.MobSpawner;
import com.welnovia.instanceddungeons.reward.RewardItem;
import com.welnovia.instanceddungeons.validation.DungeonValidationResult;
import com.welnovia.instanceddungeons.validation.DungeonValidator;
import com.welnovia.instanceddungeons.validation.ValidationIssue;
import com.welnovia.instanceddungeons.validation.ValidationSeverity;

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

public class DungeonManager {
    /**
     * A YAML comment line that ensureCompatibilityHeader puts at the top of config.yml and
     * loot-chest files; its exact text is also how already-marked files are recognised, so
     * changing it causes the new line to be prepended again to every file on the next load.
     */
    private static final String TARGET_NOTE_121 = "# Target server: Paper 1.21.x / Java 21 / Multiverse-Core 5.5.2+";

    private final InstancedDungeonsPlugin plugin;
    /**
     * Registry of successfully loaded dungeons, keyed by dungeon folder name. Entries are added
     * only at the end of loadDungeon or through addDungeon.
     */
    private final Map<String, Dungeon> dungeons;
    /**
     * Per-player location keyed by the player id string; this class only stores, reads and removes
     * entries.
     */
    private final Map<String, Location> editorLocations;

    /**
     * Maps a player id string to the id of the dungeon that player is editing. getEditors parses
     * the keys back into UUIDs, so keys are expected to be UUID strings.
     */
    private final Map<String, String> editingSessions;

    /**
     * Latest validation result per dungeon folder name. This includes folders that were found
     * incompatible or failed to load, and it is overwritten by validateDungeon and
     * validateAllDungeons.
     */
    private final Map<String, DungeonValidationResult> validationResults;
    /**
     * Folder names whose version check failed during the last loadDungeons. They are never put
     * into the dungeons map, but getKnownDungeonIds still lists them.
     */
    private final Set<String> incompatibleDungeons;
    private final DungeonValidator validator;

    public DungeonManager(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.dungeons = new HashMap<>();
        this.editorLocations = new HashMap<>();
        this.editingSessions = new HashMap<>();
        this.validationResults = new HashMap<>();
        this.incompatibleDungeons = new HashSet<>();
        this.validator = new DungeonValidator(plugin);
    }

    /**
     * Loads all dungeons from the dungeons folder.
     */
    public void loadDungeons() {
        File dungeonsFolder = new File(plugin.getDataFolder(), "dungeons");

        // Called once per load, before any spawner file is parsed by MobSpawner.fromConfig.
        MobPool.resetFreeEquipmentAdminNotice();

        // All three collections are cleared together so validation data and the incompatible list
        // never describe a dungeon set from an earlier load.
        dungeons.clear();
        validationResults.clear();
        incompatibleDungeons.clear();

        // Event commands are cleared here because loadDungeon registers them again per dungeon
        // through loadCommandsForDungeon; without this a reload would keep commands of removed
        // dungeons.
        plugin.getEventCommandManager().clear();

        if (!dungeonsFolder.exists()) {
            // On first run the folder is only created; permissions are still refreshed with the
            // now-empty registry before returning.
            dungeonsFolder.mkdirs();
            plugin.debug("Created dungeons folder.");

            plugin.refreshDynamicDungeonPermissions(dungeons.values());
            return;
        }

        // listFiles returns null on an I/O error, and only directories are kept, so stray files in
        // the dungeons folder are ignored.
        File[] dungeonFolders = dungeonsFolder.listFiles(File::isDirectory);
        if (dungeonFolders == null || dungeonFolders.length == 0) {
            plugin.debug("No dungeons found.");

            plugin.refreshDynamicDungeonPermissions(dungeons.values());
            return;
        }

        for (File dungeonFolder : dungeonFolders) {
            // Each folder has its own try block so that an exception in one dungeon is logged and
            // the loop goes on with the rest.
            try {
                DungeonValidationResult validation = validator.validateDungeonFolder(dungeonFolder);
                validationResults.put(dungeonFolder.getName(), validation);
                // Validation issues are only reported here, with no chat target; a dungeon with
                // validation errors is still loaded. Only a failed version check prevents loading.
                reportValidationResult(validation, null, false);

                if (!validator.isCompatibleVersion(dungeonFolder)) {
                    incompatibleDungeons.add(dungeonFolder.getName());
                    continue;
                }

                loadDungeon(dungeonFolder);
            } catch (Exception e) {
                // Because dungeons.put is near the end of loadDungeon, a dungeon that throws
                // partway through is not registered. Stage or event-command data loaded before the
                // failure stays with those managers.
                plugin.getLogger().log(Level.SEVERE, "Failed to load dungeon: " + dungeonFolder.getName(), e);
            }
        }

        plugin.refreshDynamicDungeonPermissions(dungeons.values());

        plugin.debug("Loaded " + dungeons.size() + " dungeons.");
    }

    /**
     * Reads one dungeon folder into a Dungeon and registers it under the folder name. A missing
     * config.yml only logs a warning: the dungeon is neither registered nor marked incompatible.
     */
    private void loadDungeon(File dungeonFolder) {
        String id = dungeonFolder.getName();
        File configFile = new File(dungeonFolder, "config.yml");

        if (!configFile.exists()) {
            plugin.getLogger().warning("Dungeon " + id + " missing config.yml");
            return;
        }

        // The header is written before the YAML is parsed; since it is a comment line, the parsed
        // values are the same either way.
        ensureCompatibilityHeader(configFile);

        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);

        Dungeon dungeon = new Dungeon(id);

        // String.valueOf lets a numeric value such as 2.0 and a quoted "2.0" end up as the same
        // text; a missing key gives "2.0".
        dungeon.setConfigVersion(String.valueOf(config.get("v", "2.0")).trim());

        String objectiveStr = config.getString("completion-objective", CompletionObjective.BOSS.name());
        try {
            // Enum keys are matched case-insensitively by upper-casing with Locale.ROOT, so "boss"
            // and "Boss" both parse; any unknown text falls back to the default with a warning.
            dungeon.setCompletionObjective(CompletionObjective.valueOf(objectiveStr.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid completion-objective '" + objectiveStr + "' for dungeon " + id
                    + ", defaulting to BOSS");
            dungeon.setCompletionObjective(CompletionObjective.BOSS);
        }

        String dungeonTypeStr = config.getString("dungeon-type", DungeonType.SINGLE.name());
        try {
            dungeon.setDungeonType(DungeonType.valueOf(dungeonTypeStr.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning(
                    "Invalid dungeon-type '" + dungeonTypeStr + "' for dungeon " + id + ", defaulting to SINGLE");
            dungeon.setDungeonType(DungeonType.SINGLE);
        }

        String towerStageTypeStr = config.getString("tower-stage-type", TowerStageType.FIRST.name());
        try {
            dungeon.setTowerStageType(TowerStageType.valueOf(towerStageTypeStr.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid tower-stage-type '" + towerStageTypeStr + "' for dungeon " + id
                    + ", defaulting to FIRST");
            dungeon.setTowerStageType(TowerStageType.FIRST);
        }

        // An absent next-dungeon key yields an empty string, not null.
        dungeon.setNextDungeonId(config.getString("next-dungeon", ""));

        // Display name falls back to the folder id, while template-world has no default and can be
        // null.
        dungeon.setDisplayName(config.getString("display-name", id));
        dungeon.setTemplateWorldName(config.getString("template-world"));
        // Defaults when keys are absent: 5 max players, 1 min player, 1800 seconds time limit and
        // 3 instances; the values are not range-checked here.
        dungeon.setMaxPlayers(config.getInt("max-players", 5));
        dungeon.setMinPlayers(config.getInt("min-players", 1));
        dungeon.setTimeLimit(config.getInt("time-limit", 1800));
        dungeon.setMaxInstances(config.getInt("max-instances", 3));

        String diffStr = config.getString("difficulty", "NORMAL");
        try {
            // Unlike the other enum parses, this one upper-cases with the default locale.
            dungeon.setDifficulty(Difficulty.valueOf(diffStr.toUpperCase()));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning(
                    "Invalid difficulty '" + diffStr + "' for dungeon " + id + ", defaulting to NORMAL");
            dungeon.setDifficulty(Difficulty.NORMAL);
        }

        String deathBehaviorStr = config.getString("death-behavior", "INFINITE_RESPAWN");
        // parseDeathBehavior accepts two alias names as well as the enum names; it returns null
        // only for unrecognised non-blank text, which triggers the warning below.
        DeathBehavior parsedDeathBehavior = parseDeathBehavior(deathBehaviorStr);
        if (parsedDeathBehavior != null) {
            dungeon.setDeathBehavior(parsedDeathBehavior);
        } else {
            plugin.getLogger().warning("Invalid death-behavior '" + deathBehaviorStr + "' for dungeon " + id
                    + ", defaulting to INFINITE_RESPAWN");
            dungeon.setDeathBehavior(DeathBehavior.INFINITE_RESPAWN);
        }

        dungeon.setAllowBlockBreak(config.getBoolean("allow-block-break", false));
        dungeon.setAllowBlockPlace(config.getBoolean("allow-block-place", false));
        dungeon.setAllowFluidPlace(config.getBoolean("allow-fluid-place", false));
        dungeon.setAllowFluidTake(config.getBoolean("allow-fluid-take", false));
        // Interactions, party PvP and fail-if-all-players-dead default to true; every other flag
        // in this block defaults to false.
        dungeon.setAllowInteractions(config.getBoolean("allow-interactions", true));
        dungeon.setFailIfAllPlayersDead(config.getBoolean("fail-if-all-players-dead", true));
        dungeon.setRequireAllPlayersPay(config.getBoolean("require-all-players-pay", false));
        dungeon.setAnnounceStart(config.getBoolean("announce-start", false));
        dungeon.setAnnounceComplete(config.getBoolean("announce-complete", false));
        dungeon.setAnnounceFail(config.getBoolean("announce-fail", false));
        dungeon.setExitReminderInterval(config.getInt("exit-reminder-interval", 300));
        dungeon.setFreezeTime(config.getBoolean("freeze-time", false));
        dungeon.setFreezeWeather(config.getBoolean("freeze-weather", false));
        dungeon.setKeepInventory(config.getBoolean("keep-inventory", false));
        dungeon.setNaturalMobSpawning(config.getBoolean("natural-mob-spawning", false));
        dungeon.setMobGriefing(config.getBoolean("mob-griefing", false));
        dungeon.setAllowPartyPvp(config.getBoolean("allow-party-pvp", true));

        String tntModeStr = config.getString("tnt-mode", TntBehaviorMode.VANILLA.name());
        try {
            dungeon.setTntBehaviorMode(TntBehaviorMode.valueOf(tntModeStr.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid tnt-mode '" + tntModeStr + "' for dungeon " + id
                    + ", defaulting to VANILLA");
            dungeon.setTntBehaviorMode(TntBehaviorMode.VANILLA);
        }

        // Must run after death-behavior is set, because the default lives amount is derived from
        // the death behavior.
        loadLivesSettings(dungeon, config);
        loadTimerSettings(dungeon, config);

        // Locations are only set when the key exists; otherwise the dungeon keeps whatever Dungeon
        // holds by default.
        if (config.contains("spawn-location")) {
            dungeon.setSpawnLocation(parseLocation(config.getConfigurationSection("spawn-location")));
        }

        if (config.contains("exit-location")) {
            dungeon.setExitLocation(parseLocation(config.getConfigurationSection("exit-location")));
        }

        // The remaining loaders read separate files in the dungeon folder; each of them tolerates
        // its file being absent.
        loadCosts(dungeon, config);
        loadCommandBlacklist(dungeon, dungeonFolder);
        loadMobSpawners(dungeon, dungeonFolder);
        loadLootChests(dungeon, dungeonFolder);
        loadBossSpawner(dungeon, dungeonFolder);
        loadTriggerObjective(dungeon, dungeonFolder);
        // Stages, free-tier warnings and event commands are held by other managers and keyed by
        // the dungeon id.
        plugin.getStageManager().loadStages(id, dungeonFolder);
        plugin.getStageManager().logFreeTierWarnings(id);
        plugin.getEventCommandManager().loadCommandsForDungeon(id, dungeonFolder);

        dungeon.setBossMustDieToComplete(config.getBoolean("boss.must-die-to-complete", true));
        dungeon.setCountdownAfterBossDeath(config.getInt("boss.countdown-after-death", 30));

        // Registration happens only after every loader above has returned without throwing.
        dungeons.put(id, dungeon);

        // Game rules are applied after the dungeon is in the map and fully populated.
        plugin.getInstanceManager().applyTemplateGameRules(dungeon);

        plugin.debug("Loaded dungeon: " + id);
    }

    /**
     * Accepts three layouts of the costs key: a plain list of cost maps; a section with money plus
     * an items list or items section; or a section whose other child sections are each one cost.
     * The result always replaces the dungeon's cost list, and money is 0 unless the section form
     * gives it.
     */
    private void loadCosts(Dungeon dungeon, YamlConfiguration config) {
        List<com.welnovia.instanceddungeons.dungeon.DungeonCost> costs = new ArrayList<>();
        double moneyCost = 0.0;

        if (config.contains("costs")) {
            Object costsObj = config.get("costs");
            // List form has no money amount. Each entry needs an item, type defaults to VANILLA
            // and amount to 1. A type that is not text or an amount that is not a number throws
            // ClassCastException, which stops this dungeon's load.
            if (costsObj instanceof List<?> costsList) {
                for (Object obj : costsList) {
                    if (obj instanceof Map<?, ?> rawCostMap) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> costMap = (Map<String, Object>) rawCostMap;
                        String type = (String) costMap.getOrDefault("type", "VANILLA");
                        String item = (String) costMap.get("item");
                        int amount = ((Number) costMap.getOrDefault("amount", 1)).intValue();
                        if (item != null) {
                            addCost(costs, type, item, amount);
                        }
                    }
                }
            } else if (costsObj instanceof ConfigurationSection costsSection) {
                // Negative money values are clamped to 0; for example money: -5 becomes 0.0.
                moneyCost = Math.max(0.0, costsSection.getDouble("money", 0.0));
                if (costsSection.contains("items")) {
                    Object itemsObj = costsSection.get("items");
                    if (itemsObj instanceof List<?> itemsList) {
                        for (Object obj : itemsList) {
                            if (obj instanceof Map<?, ?> rawCostMap) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> costMap = (Map<String, Object>) rawCostMap;
                                String type = (String) costMap.getOrDefault("type", "VANILLA");
                                String item = (String) costMap.get("item");
                                int amount = ((Number) costMap.getOrDefault("amount", 1)).intValue();
                                if (item != null) {
                                    addCost(costs, type, item, amount);
                                }
                            }
                        }
                    } else if (itemsObj instanceof ConfigurationSection itemsSection) {
                        loadCostSection(itemsSection, costs);
                    }
                } else {
                    for (String key : costsSection.getKeys(false)) {
                        if (key.equalsIgnoreCase("money") || key.equalsIgnoreCase("items")) {
                            continue;
                        }
                        ConfigurationSection costSection = costsSection.getConfigurationSection(key);
                        if (costSection == null) {
                            continue;
                        }
                        String type = costSection.getString("type", "VANILLA");
                        String item = costSection.getString("item");
                        int amount = costSection.getInt("amount", 1);
                        if (item != null) {
                            addCost(costs, type, item, amount);
                        }
                    }
                }
            }
        }

        dungeon.setCosts(costs);
        dungeon.setMoneyCost(moneyCost);
    }

    /**
     * Reads the keyed-section form of costs.items, where each child section holds type, item and
     * amount; children that are not sections or have no item are ignored.
     */
    private void loadCostSection(ConfigurationSection itemsSection, List<com.welnovia.instanceddungeons.dungeon.DungeonCost> costs) {
        for (String key : itemsSection.getKeys(false)) {
            ConfigurationSection costSection = itemsSection.getConfigurationSection(key);
            if (costSection == null) {
                continue;
            }

            String type = costSection.getString("type", "VANILLA");
            String item = costSection.getString("item");
            int amount = costSection.getInt("amount", 1);

            if (item != null) {
                addCost(costs, type, item, amount);
            }
        }
    }

    /**
     * An unknown cost type is dropped with a warning.
     */
    private void addCost(List<com.welnovia.instanceddungeons.dungeon.DungeonCost> costs, String type, String item, int amount) {
        try {
            com.welnovia.instanceddungeons.dungeon.DungeonCost.CostType costType = com.welnovia.instanceddungeons.dungeon.DungeonCost.CostType
                    .valueOf(type.toUpperCase());
            costs.add(new com.welnovia.instanceddungeons.dungeon.DungeonCost(costType, item, amount));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown cost type '" + type + "' for cost item " + item + ", skipped");
        }
    }

    /**
     * Reads lives.scope, falling back to PLAYER, and lives.amount. If the amount is absent it
     * defaults to 1 for either eliminate behavior and 0 otherwise. For example, death-behavior
     * ONE_LIFE_KICK maps to ELIMINATE_TO_EXIT, so lives.amount defaults to 1.
     */
    private void loadLivesSettings(Dungeon dungeon, YamlConfiguration config) {
        String scopeRaw = config.getString("lives.scope", LivesScope.PLAYER.name());
        try {
            dungeon.setLivesScope(LivesScope.valueOf(scopeRaw.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning(
                    "Invalid lives.scope '" + scopeRaw + "' for dungeon " + dungeon.getId() + ", defaulting to PLAYER");
            dungeon.setLivesScope(LivesScope.PLAYER);
        }

        int defaultLives = switch (dungeon.getDeathBehavior()) {
            case ELIMINATE_TO_EXIT, ELIMINATE_AS_SPECTATOR -> 1;
            default -> 0;
        };
        dungeon.setLivesAmount(config.getInt("lives.amount", defaultLives));
    }

    /**
     * Returns INFINITE_RESPAWN for null or blank text without any warning. ONE_LIFE_SPECTATOR and
     * ONE_LIFE_KICK are translated to their enum constants, other text is matched to an enum name
     * after trimming and upper-casing, and null means no match.
     */
    private DeathBehavior parseDeathBehavior(String raw) {
        if (raw == null || raw.isBlank()) {
            return DeathBehavior.INFINITE_RESPAWN;
        }

        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        if (normalized.equals("ONE_LIFE_SPECTATOR")) {
            return DeathBehavior.ELIMINATE_AS_SPECTATOR;
        }
        if (normalized.equals("ONE_LIFE_KICK")) {
            return DeathBehavior.ELIMINATE_TO_EXIT;
        }

        try {
            return DeathBehavior.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Boss bar is enabled and shows time left by default; colour and style fall back to GREEN and
     * SOLID with a warning when the name does not match.
     */
    private void loadTimerSettings(Dungeon dungeon, YamlConfiguration config) {
        dungeon.setTimerBossBarEnabled(config.getBoolean("timer-bossbar.enabled", true));
        dungeon.setTimerBossBarShowTimeLeft(config.getBoolean("timer-bossbar.show-time-left", true));

        String colorRaw = config.getString("timer-bossbar.color", BarColor.GREEN.name());
        try {
            dungeon.setTimerBossBarColor(BarColor.valueOf(colorRaw.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid timer-bossbar.color '" + colorRaw + "' for dungeon " + dungeon.getId()
                    + ", defaulting to GREEN");
            dungeon.setTimerBossBarColor(BarColor.GREEN);
        }

        String styleRaw = config.getString("timer-bossbar.style", BarStyle.SOLID.name());
        try {
            dungeon.setTimerBossBarStyle(BarStyle.valueOf(styleRaw.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid timer-bossbar.style '" + styleRaw + "' for dungeon " + dungeon.getId()
                    + ", defaulting to SOLID");
            dungeon.setTimerBossBarStyle(BarStyle.SOLID);
        }

        // Registers alerts at 600, 300 and 60 seconds, each read from its own timer-alerts sub-key
        // and enabled by default; the first two share a default sound.
        loadTimerAlert(dungeon, config, 600, "10-minutes", true, "BLOCK_NOTE_BLOCK_PLING");
        loadTimerAlert(dungeon, config, 300, "5-minutes", true, "BLOCK_NOTE_BLOCK_PLING");
        loadTimerAlert(dungeon, config, 60, "1-minute", true, "ENTITY_EXPERIENCE_ORB_PICKUP");
    }

    private void loadTimerAlert(Dungeon dungeon, YamlConfiguration config, int seconds, String keySuffix,
            boolean defaultEnabled, String defaultSound) {
        boolean enabled = config.getBoolean("timer-alerts." + keySuffix + ".enabled", defaultEnabled);
        String sound = config.getString("timer-alerts." + keySuffix + ".sound", defaultSound);
        // TimerAlert stores the sound as text; it is not checked against any sound list here.
        dungeon.setTimerAlert(seconds, new TimerAlert(enabled, sound));
    }

    /**
     * Maps alert seconds back to the config sub-key used by saveDungeon. 600, 300 and 60 give the
     * names loadTimerAlert reads; any other value, such as 30, gives "30-seconds", which
     * loadTimerSettings does not read.
     */
    private String timerAlertKey(int seconds) {
        return seconds == 600 ? "10-minutes" : seconds == 300 ? "5-minutes" : seconds == 60 ? "1-minute"
                : seconds + "-seconds";
    }

    /**
     * A missing command-blacklist.yml is created with a template, and the dungeon gets BLACKLIST
     * mode with no commands without reading the new file. A failed write only logs a warning.
     */
    private void loadCommandBlacklist(Dungeon dungeon, File dungeonFolder) {
        File blacklistFile = new File(dungeonFolder, "command-blacklist.yml");
        if (!blacklistFile.exists()) {
            try {
                Files.writeString(blacklistFile.toPath(), buildDefaultCommandBlacklistContent(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to create command-blacklist.yml for dungeon " + dungeon.getId());
            }

            dungeon.setCommandFilterMode(com.welnovia.instanceddungeons.dungeon.CommandFilterMode.BLACKLIST);
            dungeon.setConfiguredCommands(Collections.emptyList());
            return;
        }

        YamlConfiguration blacklistConfig = YamlConfiguration.loadConfiguration(blacklistFile);
        String modeRaw = blacklistConfig.getString("mode", "BLACKLIST");
        com.welnovia.instanceddungeons.dungeon.CommandFilterMode mode;
        try {
            mode = com.welnovia.instanceddungeons.dungeon.CommandFilterMode
                    .valueOf(modeRaw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid command blacklist mode '" + modeRaw + "' for dungeon " + dungeon.getId()
                    + ", defaulting to BLACKLIST");
            mode = com.welnovia.instanceddungeons.dungeon.CommandFilterMode.BLACKLIST;
        }

        // commands takes precedence; when it is absent the blocked-commands list is used.
        // getStringList returns an empty list if neither key is present.
        List<String> configuredCommands = blacklistConfig.contains("commands")
                ? blacklistConfig.getStringList("commands")
                : blacklistConfig.getStringList("blocked-commands");

        // A file with only blocked-commands is always treated as a blacklist, whatever its mode
        // key says.
        if (blacklistConfig.contains("blocked-commands") && !blacklistConfig.contains("commands")) {
            mode = com.welnovia.instanceddungeons.dungeon.CommandFilterMode.BLACKLIST;
        }

        dungeon.setCommandFilterMode(mode);
        dungeon.setConfiguredCommands(configuredCommands);
    }

    /**
     * Builds the template written for new dungeons: BLACKLIST mode, an empty commands key, and
     * commented examples. It uses the platform line separator.
     */
    private String buildDefaultCommandBlacklistContent() {
        String newline = System.lineSeparator();
        StringBuilder content = new StringBuilder();
        content.append("mode: BLACKLIST").append(newline);
        content.append("# BLACKLIST: block only listed commands").append(newline);
        content.append("# WHITELIST: allow only listed commands and dungeon commands").append(newline);
        content.append("commands:").append(newline);
        content.append("  # write commands with /, e.g. /home (without / also works)").append(newline);
        content.append("  # - /home").append(newline);
        content.append("  # - /spawn").append(newline);
        content.append("  # - /tphere").append(newline);
        return content.toString();
    }

    /**
     * Each .yml file in the spawners folder becomes one spawner, keyed by its file name without
     * the extension. A file that throws is logged and skipped, and the other spawners still load.
     */
    private void loadMobSpawners(Dungeon dungeon, File dungeonFolder) {
        File spawnersFolder = new File(dungeonFolder, "spawners");
        if (!spawnersFolder.exists()) {
            plugin.debug("No spawners folder found for dungeon " + dungeon.getId() + ".");
            return;
        }

        File[] spawnerFiles = spawnersFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (spawnerFiles == null || spawnerFiles.length == 0) {
            plugin.debug("No spawner files found for dungeon " + dungeon.getId() + ".");
            return;
        }

        plugin.debug("Loading " + spawnerFiles.length + " spawner(s) for dungeon " + dungeon.getId() + ".");

        for (File spawnerFile : spawnerFiles) {
            try {
                // The id comes from the file name, so renaming a spawner file changes the key it
                // is stored under in the dungeon.
                String spawnerId = spawnerFile.getName().replace(".yml", "");
                plugin.debug("Loading spawner: " + spawnerId);
                plugin.debug("  File path: " + spawnerFile.getAbsolutePath());
                plugin.debug("  File exists: " + spawnerFile.exists());
                plugin.debug("  File size: " + spawnerFile.length() + " bytes");

                YamlConfiguration config = YamlConfiguration.loadConfiguration(spawnerFile);

                // These debug lines only report the parsed keys and the type and size of
                // mob-pools; they have no effect on what is loaded.
                plugin.debug("  Config keys: " + config.getKeys(false));
                plugin.debug("  Has 'location': " + config.contains("location"));
                plugin.debug("  Has 'mob-pools': " + config.contains("mob-pools"));

                if (config.contains("mob-pools")) {
                    Object mobPoolsObj = config.get("mob-pools");
                    plugin.debug("  mob-pools type: " + (mobPoolsObj != null ? mobPoolsObj.getClass().getName() : "null"));
                    if (mobPoolsObj != null) {
                        List<?> poolsList = config.getList("mob-pools");
                        plugin.debug("  mob-pools size: " + (poolsList != null ? poolsList.size() : "null"));
                    }
                }

                MobSpawner spawner = MobSpawner.fromConfig(config);

                dungeon.addMobSpawner(spawnerId, spawner);

                plugin.debug("Added spawner '" + spawnerId + "' with " + spawner.getMobPools().size() + " mob pools.");
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load spawner: " + spawnerFile.getName(), e);
            }
        }

        plugin.debug("Total spawners loaded for " + dungeon.getId() + ": " + dungeon.getMobSpawners().size());
    }

    /**
     * Same per-file pattern as the spawner loader, but for loot-chests; here each file also gets
     * the compatibility header before it is parsed.
     */
    private void loadLootChests(Dungeon dungeon, File dungeonFolder) {
        File chestsFolder = new File(dungeonFolder, "loot-chests");
        if (!chestsFolder.exists()) {
            plugin.debug("No loot-chests folder found for dungeon " + dungeon.getId() + ".");
            return;
        }

        File[] chestFiles = chestsFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (chestFiles == null || chestFiles.length == 0) {
            plugin.debug("No loot chest files found for dungeon " + dungeon.getId() + ".");
            return;
        }

        plugin.debug("Loading " + chestFiles.length + " loot chest(s) for dungeon " + dungeon.getId() + ".");

        for (File chestFile : chestFiles) {
            try {
                ensureCompatibilityHeader(chestFile);

                String chestId = chestFile.getName().replace(".yml", "");
                plugin.debug("Loading loot chest: " + chestId);
                plugin.debug("  File path: " + chestFile.getAbsolutePath());
                plugin.debug("  File exists: " + chestFile.exists());
                plugin.debug("  File size: " + chestFile.length() + " bytes");

                YamlConfiguration config = YamlConfiguration.loadConfiguration(chestFile);

                plugin.debug("  Config keys: " + config.getKeys(false));
                plugin.debug("  Has 'loot-table': " + config.contains("loot-table"));

                if (config.contains("loot-table")) {
                    Object lootTableObj = config.get("loot-table");
                    plugin.debug("  loot-table type: " + (lootTableObj != null ? lootTableObj.getClass().getName() : "null"));
                    if (lootTableObj != null) {
                        List<?> lootList = config.getList("loot-table");
                        plugin.debug("  loot-table size: " + (lootList != null ? lootList.size() : "null"));
                    }
                }

                // Any exception from LootChest.load is caught below, so that chest is missing from
                // the dungeon while the others load.
                LootChest lootChest = LootChest.load(config);

                dungeon.addLootChest(chestId, lootChest);

                plugin.debug("Added loot chest '" + chestId + "' with " + lootChest.getLootTable().size() + " items.");
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load loot chest: " + chestFile.getName(), e);
            }
        }
    }

    /**
     * Rewrites the file with the header line and a blank line in front of the existing text unless
     * the file already starts with that exact header. Missing files are skipped, and any read or
     * write failure is only logged, so loading continues.
     */
    private void ensureCompatibilityHeader(File file) {
        try {
            if (file == null || !file.exists()) {
                return;
            }

            String existing = Files.readString(file.toPath(), StandardCharsets.UTF_8);

            // This exact-prefix check makes the method idempotent; without it each reload would
            // stack another header on top of the file.
            if (existing.startsWith(TARGET_NOTE_121)) {
                return;
            }

            String newline = System.lineSeparator();
            StringBuilder header = new StringBuilder();
            header.append(TARGET_NOTE_121).append(newline);
            header.append(newline);

            Files.writeString(file.toPath(), header + existing, StandardCharsets.UTF_8);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to prepend compatibility header to " + file.getName() + ": " + e.getMessage());
        }
    }

    /**
     * boss.yml is optional. Its spawner is parsed with the same MobSpawner.fromConfig used for
     * regular spawners, and its rewards come from rewards.items and are off by default.
     */
    private void loadBossSpawner(Dungeon dungeon, File dungeonFolder) {
        File bossFile = new File(dungeonFolder, "boss.yml");
        if (!bossFile.exists()) {
            return;
        }

        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(bossFile);
            com.welnovia.instanceddungeons.mob.MobSpawner bossSpawner = com.welnovia.instanceddungeons.mob.MobSpawner
                    .fromConfig(config);
            dungeon.setBossSpawner(bossSpawner);

            dungeon.setBossRewardsEnabled(config.getBoolean("rewards.enabled", false));
            // getMapList gives the raw maps under rewards.items, which loadRewards converts one by
            // one.
            dungeon.setBossRewards(loadRewards(config.getMapList("rewards.items")));
        } catch (Exception e) {
            // A failure here is logged and the dungeon still loads; if parsing the spawner throws,
            // no boss spawner is set.
            plugin.getLogger().log(Level.SEVERE, "Failed to load boss spawner", e);
        }
    }

    /**
     * trigger.yml is optional. The material defaults to STONE_BUTTON, and matchMaterial yields
     * null for an unknown name, which is passed to the trigger unchanged.
     */
    private void loadTriggerObjective(Dungeon dungeon, File dungeonFolder) {
        File triggerFile = new File(dungeonFolder, "trigger.yml");
        if (!triggerFile.exists()) {
            return;
        }

        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(triggerFile);
            com.welnovia.instanceddungeons.dungeon.TriggerObjective trigger = new com.welnovia.instanceddungeons.dungeon.TriggerObjective();
            trigger.setMaterial(Material.matchMaterial(config.getString("material", "STONE_BUTTON")));
            if (config.contains("location")) {
                trigger.setLocation(parseLocation(config.getConfigurationSection("location")));
            }
            trigger.setRewardsEnabled(config.getBoolean("rewards.enabled", false));
            trigger.setRewards(loadRewards(config.getMapList("rewards.items")));
            dungeon.setTriggerObjective(trigger);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load trigger objective", e);
        }
    }

    /**
     * Copies each raw map into a MemoryConfiguration so RewardItem.fromConfig can read it through
     * the section API. Null keys are skipped, other keys are turned into strings, and entries for
     * which fromConfig returns null are dropped. A null list gives an empty list.
     */
    private List<RewardItem> loadRewards(List<Map<?, ?>> rewardMaps) {
        List<RewardItem> rewards = new ArrayList<>();
        if (rewardMaps == null) {
            return rewards;
        }

        for (Map<?, ?> rewardMap : rewardMaps) {
            MemoryConfiguration memory = new MemoryConfiguration();
            for (Map.Entry<?, ?> entry : rewardMap.entrySet()) {
                if (entry.getKey() == null) {
                    continue;
                }
                memory.set(String.valueOf(entry.getKey()), entry.getValue());
            }

            RewardItem reward = RewardItem.fromConfig(memory);
            if (reward != null) {
                rewards.add(reward);
            }
        }
        return rewards;
    }

    /**
     * Missing coordinates read as 0 and missing yaw or pitch as 0. The world is looked up by name
     * among loaded worlds, so an unloaded world leaves the Location with a null world, which
     * saveDungeon handles when writing back.
     */
    private Location parseLocation(ConfigurationSection section) {
        if (section == null)
            return null;

        String worldName = section.getString("world");
        double x = section.getDouble("x");
        double y = section.getDouble("y");
        double z = section.getDouble("z");
        float yaw = (float) section.getDouble("yaw", 0);
        float pitch = (float) section.getDouble("pitch", 0);

        return new Location(plugin.getServer().getWorld(worldName), x, y, z, yaw, pitch);
    }

    public Dungeon getDungeon(String dungeonId) {
        return dungeons.get(dungeonId);
    }

    /**
     * Null-safe check against the incompatible list from the last loadDungeons.
     */
    public boolean isIncompatibleDungeon(String dungeonId) {
        return dungeonId != null && incompatibleDungeons.contains(dungeonId);
    }

    public DungeonValidationResult getValidationResult(String dungeonId) {
        return validationResults.get(dungeonId);
    }

    /**
     * Re-validates a single folder on demand and caches the result. It returns null for a blank id
     * or a folder that does not exist, which sendValidationResult shows as "dungeon not found".
     */
    public DungeonValidationResult validateDungeon(String dungeonId) {
        if (dungeonId == null || dungeonId.isBlank()) {
            return null;
        }

        File dungeonFolder = new File(plugin.getDataFolder(), "dungeons/" + dungeonId);
        if (!dungeonFolder.exists() || !dungeonFolder.isDirectory()) {
            return null;
        }

        DungeonValidationResult result = validator.validateDungeonFolder(dungeonFolder);
        validationResults.put(dungeonId, result);
        return result;
    }

    /**
     * Validates every folder on disk without loading anything and without reporting; each result
     * also replaces the cached one for that folder.
     */
    public List<DungeonValidationResult> validateAllDungeons() {
        File dungeonsFolder = new File(plugin.getDataFolder(), "dungeons");
        List<DungeonValidationResult> results = new ArrayList<>();

        if (!dungeonsFolder.exists()) {
            return results;
        }

        File[] dungeonFolders = dungeonsFolder.listFiles(File::isDirectory);
        if (dungeonFolders == null) {
            return results;
        }

        for (File dungeonFolder : dungeonFolders) {
            DungeonValidationResult result = validator.validateDungeonFolder(dungeonFolder);
            validationResults.put(dungeonFolder.getName(), result);
            results.add(result);
        }

        return results;
    }

    /**
     * Combines loaded ids, incompatible ids and every folder currently on disk into one set sorted
     * case-insensitively. Names differing only in case collapse into one entry, and the entry
     * added first is kept.
     */
    public Set<String> getKnownDungeonIds() {
        Set<String> ids = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        ids.addAll(dungeons.keySet());
        ids.addAll(incompatibleDungeons);

        File dungeonsFolder = new File(plugin.getDataFolder(), "dungeons");
        File[] folders = dungeonsFolder.listFiles(File::isDirectory);
        if (folders != null) {
            for (File folder : folders) {
                ids.add(folder.getName());
            }
        }

        return ids;
    }

    /**
     * Returns the map's live values view, so callers see later loads, adds and removes.
     */
    public Collection<Dungeon> getDungeons() {
        return dungeons.values();
    }

    /**
     * Replaces any dungeon with the same id. Permissions are refreshed on every add and remove so
     * they track the registry.
     */
    public void addDungeon(Dungeon dungeon) {
        dungeons.put(dungeon.getId(), dungeon);

        plugin.refreshDynamicDungeonPermissions(dungeons.values());
    }

    public void removeDungeon(String dungeonId) {
        dungeons.remove(dungeonId);

        plugin.refreshDynamicDungeonPermissions(dungeons.values());
    }

    public boolean dungeonExists(String dungeonId) {
        return dungeons.containsKey(dungeonId);
    }

    public void setEditorLocation(String playerId, Location location) {
        editorLocations.put(playerId, location);
    }

    public Location getEditorLocation(String playerId) {
        return editorLocations.get(playerId);
    }

    public void removeEditorLocation(String playerId) {
        editorLocations.remove(playerId);
    }

    public void setEditingDungeon(String playerId, String dungeonId) {
        editingSessions.put(playerId, dungeonId);
    }

    public String getEditingDungeon(String playerId) {
        return editingSessions.get(playerId);
    }

    public void removeEditingDungeon(String playerId) {
        editingSessions.remove(playerId);
    }

    public boolean isEditing(String playerId) {
        return editingSessions.containsKey(playerId);
    }

    /**
     * Returns online players holding instanceddungeons.admin whose editing session names this
     * dungeon, matched case-insensitively. Session keys that are not valid UUID strings are
     * skipped silently.
     */
    public List<Player> getEditors(String dungeonId) {
        if (dungeonId == null) {
            return Collections.emptyList();
        }

        List<Player> editors = new ArrayList<>();
        for (Map.Entry<String, String> entry : editingSessions.entrySet()) {
            if (!dungeonId.equalsIgnoreCase(entry.getValue())) {
                continue;
            }

            try {
                Player player = plugin.getServer().getPlayer(UUID.fromString(entry.getKey()));
                if (player != null && player.isOnline() && player.hasPermission("instanceddungeons.admin")) {
                    editors.add(player);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        return editors;
    }

    /**
     * Sends the message to every current editor except the acting player; with a null actorId
     * every editor is notified.
     */
    public void notifyOtherEditors(String dungeonId, UUID actorId, String messageKey, Map<String, String> placeholders) {
        for (Player editor : getEditors(dungeonId)) {
            if (actorId != null && editor.getUniqueId().equals(actorId)) {
                continue;
            }

            plugin.getMessageManager().send(editor, messageKey, placeholders);
        }
    }

    /**
     * Writes only config.yml. It loads the current file first so keys not set here remain, then
     * overwrites each setting from the in-memory dungeon. Spawner, loot-chest, boss, trigger and
     * blacklist files are not touched. Any failure is logged, and the in-memory dungeon is
     * unchanged.
     */
    public void saveDungeon(String dungeonId) {
        Dungeon dungeon = dungeons.get(dungeonId);
        if (dungeon == null) {
            plugin.getLogger().warning("Attempted to save non-existent dungeon: " + dungeonId);
            return;
        }

        try {
            File configFile = new File(plugin.getDataFolder(), "dungeons/" + dungeonId + "/config.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);

            config.set("v", "2.0");

            // Dungeon and stage types are saved in lower case; loadDungeon upper-cases them again,
            // so they round-trip.
            config.set("dungeon-type", dungeon.getDungeonType().name().toLowerCase(Locale.ROOT));
            config.set("tower-stage-type", dungeon.getTowerStageType().name().toLowerCase(Locale.ROOT));
            config.set("next-dungeon", dungeon.getNextDungeonId());

            config.set("completion-objective", dungeon.getCompletionObjective().name());
            config.set("display-name", dungeon.getDisplayName());
            config.set("template-world", dungeon.getTemplateWorldName());
            config.set("max-players", dungeon.getMaxPlayers());
            config.set("min-players", dungeon.getMinPlayers());
            config.set("time-limit", dungeon.getTimeLimit());
            config.set("max-instances", dungeon.getMaxInstances());
            config.set("difficulty", dungeon.getDifficulty().name());
            config.set("death-behavior", dungeon.getDeathBehavior().name());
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
            config.set("tnt-mode", dungeon.getTntBehaviorMode().name());
            config.set("lives.scope", dungeon.getLivesScope().name());
            config.set("lives.amount", dungeon.getLivesAmount());
            config.set("timer-bossbar.enabled", dungeon.isTimerBossBarEnabled());
            config.set("timer-bossbar.color", dungeon.getTimerBossBarColor().name());
            config.set("timer-bossbar.style", dungeon.getTimerBossBarStyle().name());
            config.set("timer-bossbar.show-time-left", dungeon.isTimerBossBarShowTimeLeft());

            // For example, an alert at 300 seconds is written under timer-alerts.5-minutes, the
            // same key loadTimerAlert reads for 300.
            for (Map.Entry<Integer, TimerAlert> entry : dungeon.getTimerAlerts().entrySet()) {
                String key = timerAlertKey(entry.getKey());
                config.set("timer-alerts." + key + ".enabled", entry.getValue().isEnabled());
                config.set("timer-alerts." + key + ".sound", entry.getValue().getSound());
            }

            if (dungeon.getSpawnLocation() != null) {
                Location spawn = dungeon.getSpawnLocation();
                // If the spawn location's world is not loaded, the template world name is written
                // instead, so a later load resolves the spawn against the template.
                config.set("spawn-location.world",
                        spawn.getWorld() != null ? spawn.getWorld().getName() : dungeon.getTemplateWorldName());
                config.set("spawn-location.x", spawn.getX());
                config.set("spawn-location.y", spawn.getY());
                config.set("spawn-location.z", spawn.getZ());
                config.set("spawn-location.yaw", spawn.getYaw());
                config.set("spawn-location.pitch", spawn.getPitch());
            }

            if (dungeon.getExitLocation() != null) {
                Location exit = dungeon.getExitLocation();
                // Exit location falls back to the world name "world" when its world is null.
                config.set("exit-location.world", exit.getWorld() != null ? exit.getWorld().getName() : "world");
                config.set("exit-location.x", exit.getX());
                config.set("exit-location.y", exit.getY());
                config.set("exit-location.z", exit.getZ());
                config.set("exit-location.yaw", exit.getYaw());
                config.set("exit-location.pitch", exit.getPitch());
            }

            config.set("boss.must-die-to-complete", dungeon.isBossMustDieToComplete());
            config.set("boss.countdown-after-death", dungeon.getCountdownAfterBossDeath());

            List<Map<String, Object>> costsList = new ArrayList<>();
            for (com.welnovia.instanceddungeons.dungeon.DungeonCost cost : dungeon.getCosts()) {
                Map<String, Object> costMap = new HashMap<>();
                costMap.put("type", cost.getType().name());
                costMap.put("item", cost.getItemId());
                costMap.put("amount", cost.getAmount());
                costsList.add(costMap);
            }
            // Costs are always written in the section form, money plus an items list, which
            // loadCosts reads back through its section branch with an items list.
            config.set("costs.money", dungeon.getMoneyCost());
            config.set("costs.items", costsList);

            config.save(configFile);
            plugin.debug("Saved dungeon configuration: " + dungeonId);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save dungeon: " + dungeonId, e);
        }
    }

    /**
     * Does nothing when there is no result or it has no issues. Otherwise the summary and every
     * issue always go to the console. With a target and forceChatTarget the full result is sent to
     * that target only; otherwise admins get the coloured summary if the result allows chat
     * warnings.
     */
    public void reportValidationResult(DungeonValidationResult result, CommandSender target, boolean forceChatTarget) {
        if (result == null || !result.hasIssues()) {
            return;
        }

        String summary = "Dungeon '" + result.getDungeonId() + "' validation found " + result.getErrorCount()
                + " error(s) and " + result.getWarningCount() + " warning(s). "
                + result.getObjectiveSummary() + ". Can open: " + (result.canOpen() ? "yes" : "no")
                + ". Check console for full details.";

        plugin.getLogger().warning(summary);
        for (ValidationIssue issue : result.getIssues()) {
            String level = issue.getSeverity() == ValidationSeverity.ERROR ? "ERROR" : "WARNING";
            plugin.getLogger().warning("[" + level + "] " + result.getDungeonId() + " " + issue.getPath() + " - "
                    + issue.getMessage());
        }

        // Returning here means a forced chat report never also reaches the admin broadcast.
        if (target != null && forceChatTarget) {
            sendValidationResult(target, result);
            return;
        }

        if (!result.isChatWarningsEnabled()) {
            return;
        }

        // Red when there is at least one error, yellow when there are only warnings.
        ChatColor color = result.hasErrors() ? ChatColor.RED : ChatColor.YELLOW;
        plugin.notifyAdminsHardcoded(color + summary);
    }

    /**
     * Prints status, counts and up to 12 issues to the sender. For example, with 15 issues the
     * first 12 are shown, and on reaching the 13th a "...and 3 more" line is sent and the method
     * returns. With exactly 12 issues no such line appears.
     */
    public void sendValidationResult(CommandSender sender, DungeonValidationResult result) {
        if (result == null) {
            sender.sendMessage(ChatColor.RED + "Validation failed: dungeon not found.");
            return;
        }

        ChatColor statusColor = result.canOpen() ? ChatColor.GREEN : ChatColor.RED;
        sender.sendMessage(ChatColor.GOLD + "Validation: " + ChatColor.YELLOW + result.getDungeonId());
        sender.sendMessage(ChatColor.GRAY + result.getObjectiveSummary());
        sender.sendMessage(statusColor + "Can open: " + (result.canOpen() ? "yes" : "no"));
        sender.sendMessage(ChatColor.RED + "Errors: " + result.getErrorCount() + ChatColor.GRAY + " | "
                + ChatColor.YELLOW + "Warnings: " + result.getWarningCount());

        if (!result.hasIssues()) {
            sender.sendMessage(ChatColor.GREEN + "No validation issues found.");
            return;
        }

        sender.sendMessage(ChatColor.GRAY + "Console may contain more validation details.");

        int shown = 0;
        int maxShown = 12;
        for (ValidationIssue issue : result.getIssues()) {
            if (shown >= maxShown) {
                int remaining = result.getIssues().size() - shown;
                sender.sendMessage(ChatColor.GRAY + "...and " + remaining + " more issue(s). Check console for full details.");
                return;
            }

            ChatColor color = issue.getSeverity() == ValidationSeverity.ERROR ? ChatColor.RED : ChatColor.YELLOW;

            String issueMessage = issue.getMessage();
            // Issue messages containing a fixed resource link have that link, and its "More info:"
            // prefix, stripped from the line; an upgrade message is sent right after that issue
            // instead.
            boolean hasProUrl = issueMessage.contains("https://dungeons-pro.example/resource/");
            if (hasProUrl) {
                issueMessage = issueMessage.replace(" More info: https://dungeons-pro.example/resource/", "")
                        .replace("https://dungeons-pro.example/resource/", "")
                        .trim();
            }

            sender.sendMessage(color + issue.getSeverity().name() + ChatColor.GRAY + " " + issue.getPath()
                    + ChatColor.WHITE + " - " + issueMessage);

            if (hasProUrl) {
                plugin.sendProUpgradeMessage(sender, "More info:");
            }

            // Counts only issues actually sent, which makes the remaining figure above exact.
            shown++;
        }
    }
}
