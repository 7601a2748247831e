/*
 * Checks a dungeon folder's YAML files and collects every problem as an error or warning on a
 * DungeonInfo, so one pass reports all problems instead of stopping at the first. validateDungeon
 * loads config.yml, then runs checks for settings, objective files, costs, spawners, loot chests,
 * boss, stages and commands. Each check adds findings under a "file:key" path. The checks share
 * only the DungeonInfo and the plugin's hook state for item, mob and economy plugins, and
 * addObjectiveSummary must run last because it reads info.isOpenable(). Enum-like values are
 * parsed by parseEnum, which ignores case and returns null instead of throwing.
 */
package com.welnovia.instanceddungeons.validation;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.ItemSource.ItemProvider;
import com.welnovia.instanceddungeons.config.DungeonLayout;
import com.welnovia.instanceddungeons.config.DeathRule;
import com.welnovia.instanceddungeons.config.CompletionType;
import com.welnovia.instanceddungeons.config.RoomPosition;
import com.welnovia.instanceddungeons.config.ItemDropMode;
import com.welnovia.instanceddungeons.config.GroupType;
import com.welnovia.instanceddungeons.loot.LootEntry;
import com.welnovia.instanceddungeons.registry.CustomItemResolver;
import com.welnovia.instanceddungeons.registry.SpecialItems;
import com.welnovia.instanceddungeons.registry.EntityTypeParser;
import com.welnovia.instanceddungeons.registry.SoundParser;
import com.welnovia.instanceddungeons.stage.StageMissionType;
import com.welnovia.instanceddungeons.stage.StagePaymentMode;
import com.welnovia.instanceddungeons.stage.StageSacrificeMode;
import com.welnovia.instanceddungeons.stage.StageSacrificeOutcome;
import com.welnovia.instanceddungeons.reward.RewardDelivery;
import com.welnovia.instanceddungeons.reward.RewardRecipients;
import com.welnovia.instanceddungeons.spawner.MobSpawner.SpawnTrigger;
import com.welnovia.instanceddungeons.spawner.MobSpawner.LifetimeBehavior;
import com.welnovia.instanceddungeons.spawner.MobPool.MobType;

import io.lumine.mythic.bukkit.MythicBukkit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Difficulty;
import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

public class DungeonValidator {
    /**
     * Compared with the trimmed String.valueOf of key "v", so an unquoted YAML "v: 2.0" (loaded as
     * the double 2.0) also matches, while "v: 2" becomes "2" and is rejected.
     */
    public static final String CONFIG_VERSION = "2.0";
    /**
     * Reported when "v" is absent or blank; any other non-matching value gets a separate message
     * that names the value found.
     */
    public static final String OLD_VERSION_MESSAGE = "THIS DUNGEON WAS CREATED FOR AN OLDER VERSION OF INSTANCED DUNGEON AND IS NOT COMPATIBLE WITH VERSION 2.0+. INSTALL THE OLDER PLUGIN VERSION OR CREATE A NEW 2.0 DUNGEON CONFIGURATION.";
    /**
     * Appended to the tower-stage, stage-count and mob-equipment limit messages below.
     */
    private static final String PRO_URL = "https://store.example/resources/pro-edition/";

    /**
     * Event keys accepted in commands.yml entries; checkCommandEntry lowercases the entry's event
     * before lookup, so "ON-PLAYER-DEATH-COMMAND" also matches.
     */
    private static final Set<String> COMMAND_EVENTS = Set.of(
            "on-player-create-party-command",
            "on-player-join-party-command",
            "on-player-start-dungeon-command",
            "on-player-complete-dungeon-command",
            "on-player-abandon-dungeon-command",
            "on-player-exit-dungeon-command",
            "on-player-death-command",
            "on-player-kill-mob-command",
            "on-player-kill-boss-command",
            "on-player-complete-stage-command",
            "on-player-open-gate-command",
            "on-player-fail-dungeon-command",
            "on-party-create-command",
            "on-party-player-join-command",
            "on-party-start-dungeon-command",
            "on-party-complete-dungeon-command",
            "on-party-abandon-dungeon-command",
            "on-party-fail-dungeon-command",
            "on-party-complete-stage-command",
            "on-party-open-gate-command",
            "on-party-enter-tower-stage-command",
            "on-party-complete-tower-command"
    );

    /**
     * Both sets hold upper-case values; executors are matched through isAllowedValue and audiences
     * after an explicit upper-casing, so any case is accepted in the YAML.
     */
    private static final Set<String> EXECUTORS = Set.of("CONSOLE", "PLAYER");
    private static final Set<String> AUDIENCES = Set.of("NONE", "PLAYER", "PARTY", "ALIVE_PARTY", "DEAD_PARTY", "LEADER");

    /**
     * Used only to ask which optional plugins and economy are hooked, and passed on to
     * CustomItemResolver for registry lookups.
     */
    private final InstancedDungeonsPlugin plugin;

    public DungeonValidator(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns a DungeonInfo for any input, including a null folder, which is reported under the
     * name "unknown". Only a missing folder or config.yml ends validation early; after that every
     * check runs even if earlier ones failed.
     */
    public DungeonInfo validateDungeon(File dungeonFolder) {
        String folderName = dungeonFolder != null ? dungeonFolder.getName() : "unknown";
        DungeonInfo info = new DungeonInfo(folderName);

        if (dungeonFolder == null || !dungeonFolder.exists() || !dungeonFolder.isDirectory()) {
            info.addError("dungeon-folder", "Dungeon folder does not exist.");
            return info;
        }

        File configFile = new File(dungeonFolder, "config.yml");
        if (!configFile.exists()) {
            info.addError("config.yml", "Missing config.yml.");
            return info;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        // The chat-warning flag defaults to true when the key is absent and is stored before any
        // check runs.
        info.setChatWarnings(config.getBoolean("validation-warnings.chat", true));

        checkVersion(info, config);
        // checkSettings also sets a first summary line from completion-objective, which
        // addObjectiveSummary later keeps or replaces.
        checkSettings(info, dungeonFolder, config);
        checkObjectiveFiles(info, dungeonFolder, config);
        checkCosts(info, config);

        // Optional folders and files are passed even when absent; each of these checks returns
        // silently when its target is missing, except checkCommands, which warns.
        checkSpawnerFiles(info, new File(dungeonFolder, "spawners"));
        checkLootChestFiles(info, new File(dungeonFolder, "loot-chests"));
        checkBossFile(info, new File(dungeonFolder, "boss.yml"));
        checkStages(info, new File(dungeonFolder, "stages"));
        checkCommands(info, new File(dungeonFolder, "commands.yml"));

        // This must stay last. The summary includes info.isOpenable(), which is final only after
        // every check has added its errors.
        addObjectiveSummary(info, config);
        return info;
    }

    /**
     * Applies the same version test as checkVersion but records nothing; gives false for a null
     * folder or a missing config.yml.
     */
    public boolean isCurrentVersion(File dungeonFolder) {
        if (dungeonFolder == null) {
            return false;
        }

        File configFile = new File(dungeonFolder, "config.yml");
        if (!configFile.exists()) {
            return false;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        return CONFIG_VERSION.equals(String.valueOf(config.get("v", "")).trim());
    }

    private void checkVersion(DungeonInfo info, YamlConfiguration config) {
        // A missing key gives "" and the old-version message; a value such as "1.5" gets the
        // unsupported-version message instead, so only one of the two errors is ever added.
        String version = String.valueOf(config.get("v", "")).trim();
        if (version.isEmpty()) {
            info.addError("config.yml:v", OLD_VERSION_MESSAGE);
            return;
        }

        if (!CONFIG_VERSION.equals(version)) {
            info.addError("config.yml:v", "Unsupported dungeon config version '" + version + "'. Required version: " + CONFIG_VERSION + ".");
        }
    }

    /**
     * Absent keys fall back to defaults that pass their checks, so only values actually written in
     * config.yml can fail here.
     */
    private void checkSettings(DungeonInfo info, File dungeonFolder, YamlConfiguration config) {
        checkRequiredValue(info, config, "display-name");
        checkRequiredValue(info, config, "template-world");
        checkLocation(info, config.getConfigurationSection("spawn-location"), "spawn-location", true);
        checkLocation(info, config.getConfigurationSection("exit-location"), "exit-location", true);

        // With the defaults 1 and 5, setting only min-players: 6 fails because the default max of
        // 5 is below 6; min 0 with max -1 adds both errors.
        int minPlayers = config.getInt("min-players", 1);
        int maxPlayers = config.getInt("max-players", 5);
        if (minPlayers < 1) {
            info.addError("config.yml:min-players", "Minimum players must be at least 1.");
        }
        if (maxPlayers < minPlayers) {
            info.addError("config.yml:max-players", "Maximum players must be greater than or equal to minimum players.");
        }

        // The time limit is in seconds; the default 1800 is thirty minutes.
        int timeLimit = config.getInt("time-limit", 1800);
        if (timeLimit < 1) {
            info.addError("config.yml:time-limit", "Time limit must be greater than 0 seconds.");
        }

        int maxInstances = config.getInt("max-instances", 3);
        if (maxInstances < 1) {
            info.addError("config.yml:max-instances", "Max instances must be at least 1.");
        }

        // Each default passed in is a valid constant name, so these enum checks fail only for
        // explicit bad values.
        checkEnumValue(info, "config.yml:difficulty", config.getString("difficulty", "NORMAL"), Difficulty.class);
        checkDeathBehavior(info, config.getString("death-behavior", "INFINITE_RESPAWN"));
        checkEnumValue(info, "config.yml:tnt-mode", config.getString("tnt-mode", ItemDropMode.VANILLA.name()), ItemDropMode.class);
        checkEnumValue(info, "config.yml:dungeon-type", config.getString("dungeon-type", DungeonLayout.SINGLE.name()), DungeonLayout.class);
        checkEnumValue(info, "config.yml:tower-stage-type", config.getString("tower-stage-type", RoomPosition.FIRST.name()), RoomPosition.class);
        // Runs after the layout and tower-stage values were checked above; checkTowerSettings
        // itself skips when either does not parse, so a bad value is not reported twice.
        checkTowerSettings(info, dungeonFolder, config);

        checkEnumValue(info, "config.yml:lives.scope", config.getString("lives.scope", GroupType.PLAYER.name()), GroupType.class);
        // 0 means unlimited lives, so only negative values are rejected.
        int lives = config.getInt("lives.amount", 0);
        if (lives < 0) {
            info.addError("config.yml:lives.amount", "Lives amount cannot be negative. Use 0 for unlimited lives.");
        }

        checkEnumValue(info, "config.yml:timer-bossbar.color", config.getString("timer-bossbar.color", BarColor.GREEN.name()), BarColor.class);
        checkEnumValue(info, "config.yml:timer-bossbar.style", config.getString("timer-bossbar.style", BarStyle.SOLID.name()), BarStyle.class);

        // Only these three alert sections are checked; each defaults to the NONE sound, which
        // checkTimerAlertSound skips.
        checkTimerAlertSound(info, config, "10-minutes");
        checkTimerAlertSound(info, config, "5-minutes");
        checkTimerAlertSound(info, config, "1-minute");

        // No default here, so an absent key is null and takes the "missing" branch rather than the
        // "invalid" one.
        String objectiveValue = config.getString("completion-objective");
        if (objectiveValue == null || objectiveValue.isBlank()) {
            info.addError("config.yml:completion-objective", "Missing completion objective. Use BOSS or TRIGGER.");
            info.setSummary("Objective: UNKNOWN - missing completion-objective");
            return;
        }

        // The summary set here is provisional; addObjectiveSummary appends the final valid or
        // has-errors state once all checks are done.
        CompletionType completion = parseEnum(objectiveValue, CompletionType.class);
        if (completion == null) {
            info.addError("config.yml:completion-objective", "Invalid completion objective '" + objectiveValue + "'. Use BOSS or TRIGGER.");
            info.setSummary("Objective: UNKNOWN - invalid completion-objective");
            return;
        }

        info.setSummary("Objective: " + completion.name());
    }

    /**
     * Parses completion-objective again on its own; when it is missing or invalid neither branch
     * runs, because checkSettings has already reported that error.
     */
    private void checkObjectiveFiles(DungeonInfo info, File dungeonFolder, YamlConfiguration config) {
        CompletionType completion = parseEnum(config.getString("completion-objective", ""), CompletionType.class);
        File bossFile = new File(dungeonFolder, "boss.yml");
        File triggerFile = new File(dungeonFolder, "trigger.yml");

        if (completion == CompletionType.BOSS) {
            // The required objective file missing is an error, while a leftover file for the other
            // objective is only a warning.
            if (!bossFile.exists()) {
                info.addError("boss.yml", "Boss objective dungeon is missing boss.yml.");
            }
            if (triggerFile.exists()) {
                info.addWarning("trigger.yml", "Trigger config exists but this dungeon uses the BOSS objective.");
            }
        } else if (completion == CompletionType.TRIGGER) {
            if (!triggerFile.exists()) {
                info.addError("trigger.yml", "Trigger objective dungeon is missing trigger.yml.");
            }
            if (bossFile.exists()) {
                info.addWarning("boss.yml", "Boss config exists but this dungeon uses the TRIGGER objective.");
            }
            // Called even when trigger.yml is absent, in which case it returns without adding
            // anything beyond the missing-file error above.
            checkTriggerConfig(info, triggerFile);
        }
    }

    /**
     * Applies only to TOWER layouts with a parseable tower-stage-type; SINGLE layouts and invalid
     * stage values return at once.
     */
    private void checkTowerSettings(DungeonInfo info, File dungeonFolder, YamlConfiguration config) {
        DungeonLayout layout = parseEnum(config.getString("dungeon-type", DungeonLayout.SINGLE.name()), DungeonLayout.class);
        RoomPosition towerStage = parseEnum(config.getString("tower-stage-type", RoomPosition.FIRST.name()), RoomPosition.class);
        if (layout != DungeonLayout.TOWER || towerStage == null) {
            return;
        }

        // A MIDDLE stage is an error but the checks below still run, so a MIDDLE stage without
        // next-dungeon gets a second error.
        if (towerStage == RoomPosition.MIDDLE) {
            info.addError("config.yml:tower-stage-type", "Tower MIDDLE stages are Pro-only. The free version supports only FIRST -> LAST towers. "
                    + "InstancedDungeons Pro removes this tower limit. More info: " + PRO_URL);
        }

        // getString with a default of "" means the trim is safe when the key is absent.
        String nextDungeon = config.getString("next-dungeon", "").trim();
        // FIRST and MIDDLE stages need a target; a blank value is an error, otherwise the named
        // dungeon's own config is read.
        if ((towerStage == RoomPosition.FIRST || towerStage == RoomPosition.MIDDLE) && nextDungeon.isBlank()) {
            info.addError("config.yml:next-dungeon", "Tower FIRST/MIDDLE stages must define next-dungeon.");
        } else if (towerStage == RoomPosition.FIRST || towerStage == RoomPosition.MIDDLE) {
            checkTowerNextDungeon(info, dungeonFolder, towerStage, nextDungeon);
        }

        if (towerStage == RoomPosition.LAST && !nextDungeon.isBlank()) {
            info.addWarning("config.yml:next-dungeon", "Tower LAST stages ignore next-dungeon.");
        }

        // Only the FIRST stage may charge for entry; a positive money cost or a non-empty items
        // list on any later stage is an error. checkCosts still validates the cost entries
        // themselves.
        if (towerStage != RoomPosition.FIRST) {
            double money = config.getDouble("costs.money", 0);
            // The pattern binds only when costs.items is a List, so a scalar or map there does not
            // count as having items.
            boolean hasItems = config.get("costs.items") instanceof List<?> items && !items.isEmpty();
            if (money > 0 || hasItems) {
                info.addError("config.yml:costs", "Tower MIDDLE/LAST stages cannot have entry costs. Put costs only on the FIRST stage.");
            }
        }
    }

    /**
     * The next dungeon is looked up as a sibling folder under the same parent as this dungeon.
     * Only its dungeon-type and tower-stage-type are read, and its own next-dungeon is not
     * followed. For example, FIRST pointing to a LAST stage passes, but FIRST pointing to another
     * FIRST gets the two-stage error.
     */
    private void checkTowerNextDungeon(DungeonInfo info, File dungeonFolder, RoomPosition currentStage, String nextDungeon) {
        File dungeonsRoot = dungeonFolder != null ? dungeonFolder.getParentFile() : null;
        File nextFolder = dungeonsRoot != null ? new File(dungeonsRoot, nextDungeon) : null;
        File nextConfig = nextFolder != null ? new File(nextFolder, "config.yml") : null;
        if (nextFolder == null || !nextFolder.isDirectory() || nextConfig == null || !nextConfig.exists()) {
            info.addError("config.yml:next-dungeon", "Tower next-dungeon '" + nextDungeon + "' does not exist or is missing config.yml.");
            return;
        }

        YamlConfiguration nextCfg = YamlConfiguration.loadConfiguration(nextConfig);
        DungeonLayout nextLayout = parseEnum(nextCfg.getString("dungeon-type", DungeonLayout.SINGLE.name()), DungeonLayout.class);
        RoomPosition nextStage = parseEnum(nextCfg.getString("tower-stage-type", RoomPosition.FIRST.name()), RoomPosition.class);
        // A non-TOWER target or a target with an unparseable stage both get the same "must also be
        // a valid TOWER" error and stop further checks.
        if (nextLayout != DungeonLayout.TOWER || nextStage == null) {
            info.addError("config.yml:next-dungeon", "Tower next-dungeon '" + nextDungeon + "' must also be a valid TOWER dungeon.");
            return;
        }

        if (nextStage == RoomPosition.MIDDLE) {
            info.addError("config.yml:next-dungeon", "Tower next-dungeon '" + nextDungeon + "' is a MIDDLE stage. "
                    + "MIDDLE stages are Pro-only in the free version. InstancedDungeons Pro removes this tower limit. More info: " + PRO_URL);
            return;
        }

        // Only a FIRST stage is held to the FIRST -> LAST rule; a MIDDLE current stage has already
        // been rejected in checkTowerSettings.
        if (currentStage == RoomPosition.FIRST && nextStage != RoomPosition.LAST) {
            info.addError("config.yml:next-dungeon", "The free version supports only two-stage towers: FIRST -> LAST. "
                    + "InstancedDungeons Pro removes this tower limit. More info: " + PRO_URL);
        }
    }

    /**
     * Validates trigger.yml only when it exists: the clicked block material, the block location
     * and the reward pairing with TRIGGER defaults.
     */
    private void checkTriggerConfig(DungeonInfo info, File triggerFile) {
        if (!triggerFile.exists()) {
            return;
        }

        YamlConfiguration triggerConfig = YamlConfiguration.loadConfiguration(triggerFile);
        String materialName = triggerConfig.getString("material", "");
        Material material = Material.matchMaterial(materialName);
        // Blank is tested before the lookup result so a missing material is reported differently
        // from an unknown one.
        if (materialName.isBlank()) {
            info.addError("trigger.yml:material", "Missing trigger material.");
        } else if (material == null) {
            info.addError("trigger.yml:material", "Unknown trigger material '" + materialName + "'.");
        } else if (!isButtonOrPlate(material)) {
            info.addError("trigger.yml:material", "Trigger material must be a button or pressure plate.");
        }

        checkLocation(info, triggerConfig.getConfigurationSection("location"), "trigger.yml:location", true);
        checkRewardLogic(info, triggerConfig, "trigger.yml", CompletionType.TRIGGER);
    }

    /**
     * An absent costs section is skipped entirely; items are optional, but when they are present
     * each entry is validated with its index in the path, as in "config.yml:costs.items[2]".
     */
    private void checkCosts(DungeonInfo info, YamlConfiguration config) {
        if (!config.contains("costs")) {
            return;
        }

        double money = config.getDouble("costs.money", 0);
        if (money < 0) {
            info.addError("config.yml:costs.money", "Money cost cannot be negative.");
        }

        Object itemsObj = config.get("costs.items");
        if (itemsObj == null) {
            return;
        }

        // A scalar or map under costs.items is one error, and no entries are then checked.
        if (!(itemsObj instanceof List<?> items)) {
            info.addError("config.yml:costs.items", "Cost items must be a YAML list.");
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            Object entryObj = items.get(i);
            if (!(entryObj instanceof Map<?, ?> entry)) {
                info.addError("config.yml:costs.items[" + i + "]", "Cost entry must be a map.");
                continue;
            }

            checkCostEntry(info, "config.yml:costs.items[" + i + "]", entry);
        }
    }

    /**
     * type defaults to VANILLA only when the key is absent; a key present with an empty YAML value
     * becomes the text "null" and is looked up as such.
     */
    private void checkCostEntry(DungeonInfo info, String path, Map<?, ?> data) {
        String typeRaw = String.valueOf(data.containsKey("type") ? data.get("type") : "VANILLA");
        ItemProvider provider = parseEnum(typeRaw, ItemProvider.class);
        if (provider == null) {
            info.addError(path + ".type", "Unknown cost type '" + typeRaw + "'.");
            return;
        }

        String item = trimToString(data.get("item"));
        // A missing item ID stops the entry, so its amount and provider lookup are not checked.
        if (item == null || item.isBlank()) {
            info.addError(path + ".item", "Missing cost item ID.");
            return;
        }

        // amount must be a YAML number, so a quoted "5" fails; intValue truncates, so 1.9 passes
        // as 1 while 0.5 becomes 0 and fails.
        Number amount = data.get("amount") instanceof Number number ? number : null;
        if (amount == null || amount.intValue() < 1) {
            info.addError(path + ".amount", "Cost amount must be at least 1.");
        }

        checkCostItem(info, path + ".item", provider, item);
    }

    /**
     * Only names ending in ".yml" (case-sensitive) are read; listFiles gives null for an
     * unreadable folder, which is skipped. The order in which files are reported follows the file
     * system.
     */
    private void checkSpawnerFiles(DungeonInfo info, File spawnerFolder) {
        if (!spawnerFolder.exists()) {
            return;
        }

        File[] files = spawnerFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return;
        }

        for (File file : files) {
            YamlConfiguration spawner = YamlConfiguration.loadConfiguration(file);
            checkSpawnerConfig(info, "spawners/" + file.getName(), spawner);
        }
    }

    /**
     * boss.yml is validated as a spawner plus reward logic with BOSS defaults, whichever
     * completion objective the dungeon uses.
     */
    private void checkBossFile(DungeonInfo info, File bossFile) {
        if (!bossFile.exists()) {
            return;
        }

        YamlConfiguration boss = YamlConfiguration.loadConfiguration(bossFile);
        checkSpawnerConfig(info, "boss.yml", boss);
        checkRewardLogic(info, boss, "boss.yml", CompletionType.BOSS);
    }

    /**
     * Defaults depend on the objective: BOSS uses GROUND and PARTY_SHARED, TRIGGER uses INVENTORY
     * and EVERY_ALIVE, and both default pairs pass the rules below. An unparseable value stops the
     * check; otherwise several rules can fire at once, for example KILLER with GROUND in
     * trigger.yml adds both the KILLER and the GROUND error.
     */
    private void checkRewardLogic(DungeonInfo info, YamlConfiguration config, String file, CompletionType completion) {
        String deliveryRaw = config.getString("reward-logic.delivery", completion == CompletionType.BOSS ? "GROUND" : "INVENTORY");
        String recipientsRaw = config.getString("reward-logic.recipients", completion == CompletionType.BOSS ? "PARTY_SHARED" : "EVERY_ALIVE");
        RewardDelivery delivery = parseEnum(deliveryRaw, RewardDelivery.class);
        RewardRecipients recipients = parseEnum(recipientsRaw, RewardRecipients.class);
        if (delivery == null) {
            info.addError(file + ":reward-logic.delivery", "Unknown reward delivery '" + deliveryRaw + "'. Use GROUND or INVENTORY.");
            return;
        }
        if (recipients == null) {
            info.addError(file + ":reward-logic.recipients", "Unknown reward recipient mode '" + recipientsRaw + "'.");
            return;
        }

        if (recipients == RewardRecipients.KILLER && completion != CompletionType.BOSS) {
            info.addError(file + ":reward-logic.recipients", "KILLER is available only for boss rewards. Use ACTIVATOR for a trigger.");
        }
        if (recipients == RewardRecipients.ACTIVATOR && completion != CompletionType.TRIGGER) {
            info.addError(file + ":reward-logic.recipients", "ACTIVATOR is available only for trigger rewards. Use KILLER for a boss.");
        }
        if (delivery == RewardDelivery.INVENTORY && recipients == RewardRecipients.PARTY_SHARED) {
            info.addError(file + ":reward-logic", "PARTY_SHARED cannot use INVENTORY because it has no single target inventory. Use GROUND.");
        }
        if (delivery == RewardDelivery.GROUND
                && (recipients == RewardRecipients.LEADER
                || recipients == RewardRecipients.KILLER
                || recipients == RewardRecipients.ACTIVATOR)) {
            info.addError(file + ":reward-logic", recipients.name() + " cannot use GROUND because ground rewards have no exclusive recipient. Use INVENTORY.");
        }
    }

    /**
     * The defaults ON_START, PERSIST, delay 0, trigger-distance 10 and lifetime 0 all pass, and
     * zero is allowed; only negative numbers are errors.
     */
    private void checkSpawnerConfig(DungeonInfo info, String file, YamlConfiguration config) {
        checkLocation(info, config.getConfigurationSection("location"), file + ":location", true);
        checkEnumValue(info, file + ":trigger", config.getString("trigger", "ON_START"), SpawnTrigger.class);
        checkEnumValue(info, file + ":lifetime-behavior", config.getString("lifetime-behavior", "PERSIST"), LifetimeBehavior.class);

        if (config.getInt("delay", 0) < 0) {
            info.addError(file + ":delay", "Spawner delay cannot be negative.");
        }
        if (config.getDouble("trigger-distance", 10) < 0) {
            info.addError(file + ":trigger-distance", "Trigger distance cannot be negative.");
        }
        if (config.getInt("lifetime-seconds", 0) < 0) {
            info.addError(file + ":lifetime-seconds", "Lifetime seconds cannot be negative.");
        }

        Object poolsObj = config.get("mob-pools");
        // An absent key, a non-list value and an empty list all get the same error, and no pool
        // entries are then checked.
        if (!(poolsObj instanceof List<?> pools) || pools.isEmpty()) {
            info.addError(file + ":mob-pools", "Spawner must define at least one mob pool as a YAML list.");
            return;
        }

        for (int i = 0; i < pools.size(); i++) {
            Object obj = pools.get(i);
            if (obj instanceof Map<?, ?> pool) {
                checkMobPoolEntry(info, file + ":mob-pools[" + i + "]", pool);
            } else {
                info.addError(file + ":mob-pools[" + i + "]", "Mob pool entry must be a map.");
            }
        }
    }

    /**
     * Pool entries follow the same pattern as cost entries: type defaults to VANILLA when absent,
     * a missing mob-id stops the entry, and count must be a YAML number of at least 1.
     */
    private void checkMobPoolEntry(DungeonInfo info, String path, Map<?, ?> data) {
        String typeRaw = String.valueOf(data.containsKey("type") ? data.get("type") : "VANILLA");
        MobType type = parseEnum(typeRaw, MobType.class);
        if (type == null) {
            info.addError(path + ".type", "Unknown mob pool type '" + typeRaw + "'.");
            return;
        }

        String mobId = trimToString(data.get("mob-id"));
        if (mobId == null || mobId.isBlank()) {
            info.addError(path + ".mob-id", "Missing mob ID.");
            return;
        }

        Number count = data.get("count") instanceof Number number ? number : null;
        if (count == null || count.intValue() < 1) {
            info.addError(path + ".count", "Mob count must be at least 1.");
        }

        // chance defaults to 100.0 only when the key is absent; a present non-numeric value fails
        // in checkChance.
        checkChance(info, path + ".chance", data.containsKey("chance") ? data.get("chance") : Double.valueOf(100.0));
        // Equipment does not fail validation; it only adds a warning that the section will be
        // ignored.
        if (data.containsKey("equipment")) {
            info.addWarning(path + ".equipment", "Mob equipment is an InstancedDungeons Pro feature. Free will ignore this section and spawn the mob without configured equipment. More info: " + PRO_URL);
        }

        // Vanilla IDs must resolve to a living, spawnable entity type; MYTHIC IDs are looked up in
        // MythicMobs, and other pool types get no ID check here.
        if (type == MobType.VANILLA) {
            EntityType entityType = EntityTypeParser.parseEntityType(mobId);
            if (entityType == null || !entityType.isAlive() || !entityType.isSpawnable()) {
                info.addError(path + ".mob-id", "Unknown, non-living, or non-spawnable vanilla mob ID '" + mobId + "'.");
            }
        } else if (type == MobType.MYTHIC) {
            checkMythicMob(info, path + ".mob-id", mobId);
        }
    }

    private void checkLootChestFiles(DungeonInfo info, File lootChestFolder) {
        if (!lootChestFolder.exists()) {
            return;
        }

        File[] files = lootChestFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return;
        }

        for (File file : files) {
            YamlConfiguration lootChest = YamlConfiguration.loadConfiguration(file);
            checkLootChest(info, "loot-chests/" + file.getName(), lootChest);
        }
    }

    private void checkLootChest(DungeonInfo info, String file, YamlConfiguration config) {
        // Both counts default to 0, so a chest without them passes; min 3 with max 2 fails.
        int minItems = config.getInt("min-items-per-drop", 0);
        int maxItems = config.getInt("max-items-per-drop", 0);
        if (minItems < 0 || maxItems < 0 || maxItems < minItems) {
            info.addError(file + ":min/max-items-per-drop", "Loot chest min/max item counts are invalid.");
        }

        Object tableObj = config.get("loot-table");
        // Unlike mob pools, an absent loot-table is an error here, while an empty list passes with
        // no entries to check.
        if (!(tableObj instanceof List<?> table)) {
            info.addError(file + ":loot-table", "Loot table must be a YAML list.");
            return;
        }

        for (int i = 0; i < table.size(); i++) {
            Object obj = table.get(i);
            if (obj instanceof Map<?, ?> entry) {
                checkLootEntry(info, file + ":loot-table[" + i + "]", entry);
            } else {
                info.addError(file + ":loot-table[" + i + "]", "Loot entry must be a map.");
            }
        }
    }

    /**
     * MISSION entries are handled separately and return early, so their amount range, chance and
     * item registry are never checked.
     */
    private void checkLootEntry(DungeonInfo info, String path, Map<?, ?> data) {
        String typeRaw = String.valueOf(data.containsKey("type") ? data.get("type") : "VANILLA");
        LootEntry.LootSource source = parseEnum(typeRaw, LootEntry.LootSource.class);
        if (source == null) {
            info.addError(path + ".type", "Unknown loot item type '" + typeRaw + "'.");
            return;
        }

        String item = trimToString(data.get("item"));
        if (item == null || item.isBlank()) {
            info.addError(path + ".item", "Missing loot item ID.");
            return;
        }

        if (source == LootEntry.LootSource.MISSION) {
            // Only the item KEY is accepted for MISSION loot, compared ignoring case.
            if (!"KEY".equalsIgnoreCase(item)) {
                info.addError(path + ".item", "MISSION loot currently supports only item: KEY.");
                return;
            }
            String targetStage = trimToString(data.get("stage"));
            if (targetStage == null || targetStage.isBlank()) {
                info.addError(path + ".stage", "MISSION KEY loot requires a target stage ID.");
            }
            // A present quantity key is used even when it is not a number, in which case the value
            // becomes 1; amount is read only when quantity is absent, and 1 is used when neither
            // is numeric.
            int quantity = (data.containsKey("quantity") ? data.get("quantity") : data.get("amount")) instanceof Number number
                    ? number.intValue() : 1;
            if (quantity < 1) {
                info.addError(path + ".quantity", "MISSION KEY quantity must be at least 1.");
            }
            return;
        }

        // Both bounds default to 1; setting only min-amount: 2 leaves max at 1 and fails the range
        // test.
        Number min = data.get("min-amount") instanceof Number number ? number : null;
        Number max = data.get("max-amount") instanceof Number number ? number : null;
        int minValue = min != null ? min.intValue() : 1;
        int maxValue = max != null ? max.intValue() : 1;
        if (minValue < 1 || maxValue < minValue) {
            info.addError(path + ".min/max-amount", "Loot amount range is invalid.");
        }

        checkChance(info, path + ".chance", data.containsKey("chance") ? data.get("chance") : Double.valueOf(100.0));
        // The item ID is checked last, only after type, ID, amount and chance have been checked.
        checkLootItem(info, path + ".item", source, item);
    }

    /**
     * Counts stage files, checks that stage-order values start at 1 with no gaps, and enforces
     * per-stage mission limits plus dungeon-wide counts of SACRIFICE, MONEY_PAYMENT and
     * ITEM_PAYMENT missions.
     */
    private void checkStages(DungeonInfo info, File stagesFolder) {
        if (!stagesFolder.exists()) {
            return;
        }

        File[] files = stagesFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return;
        }

        List<File> stageFiles = new ArrayList<>();
        for (File file : files) {
            // Hologram files sit beside the stage files but are not stages themselves.
            if (file.getName().toLowerCase(Locale.ROOT).endsWith("-hologram.yml")) {
                continue;
            }
            stageFiles.add(file);
        }

        // The stage limit counts files after hologram files are removed.
        if (stageFiles.size() > 2) {
            info.addError("stages", "Free version supports up to 2 stages per dungeon. InstancedDungeons Pro removes this stage limit. More info: " + PRO_URL);
        }

        // A set keeps each order number once, so two stages sharing one order count once in the
        // gap check below.
        Set<Integer> stageOrder = new HashSet<>();
        int sacrificeCount = 0;
        int moneyCount = 0;
        int itemCount = 0;
        for (File stageFile : stageFiles) {
            YamlConfiguration stage = YamlConfiguration.loadConfiguration(stageFile);
            // A missing stage-order reads as 0 and is rejected rather than defaulted.
            int order = stage.getInt("stage-order", 0);
            if (order <= 0) {
                info.addError("stages/" + stageFile.getName() + ":stage-order", "stage-order must be >= 1.");
            } else {
                stageOrder.add(order);
            }
            // getMapList drops entries that are not maps and returns an empty list when the key is
            // absent, so such entries are not counted toward the mission limit or checked.
            List<Map<?, ?>> missions = stage.getMapList("missions");
            if (missions.size() > 2) {
                info.addError("stages/" + stageFile.getName() + ":missions", "Free version supports up to 2 missions per stage.");
            }
            Set<StageMissionType> typesInStage = new HashSet<>();
            for (int i = 0; i < missions.size(); i++) {
                Map<?, ?> mission = missions.get(i);
                // A missing type becomes null, fails parsing, and is reported as "Unknown mission
                // type 'null'".
                String typeStr = trimToString(mission.get("type"));
                StageMissionType type = parseEnum(typeStr, StageMissionType.class);
                if (type == null) {
                    info.addError("stages/" + stageFile.getName() + ":missions[" + i + "].type", "Unknown mission type '" + typeStr + "'.");
                    continue;
                }
                // Set.add returns false for a repeated type; the duplicate is reported, but the
                // mission's other limits are still checked.
                if (!typesInStage.add(type)) {
                    info.addError("stages/" + stageFile.getName() + ":missions[" + i + "].type", "Duplicate mission type in one stage is not allowed in Free.");
                }

                // A non-list blocks value counts as 0 blocks and passes the limits.
                int blocksCount = mission.get("blocks") instanceof List<?> l ? l.size() : 0;
                if (type == StageMissionType.LEVER && blocksCount > 3) {
                    info.addError("stages/" + stageFile.getName() + ":missions[" + i + "].blocks", "Free limit for LEVER mission is 3 blocks.");
                }
                if (type == StageMissionType.BUTTON && blocksCount > 3) {
                    info.addError("stages/" + stageFile.getName() + ":missions[" + i + "].blocks", "Free limit for BUTTON mission is 3 blocks.");
                }
                if (type == StageMissionType.PRESSURE_PLATE && blocksCount > 2) {
                    info.addError("stages/" + stageFile.getName() + ":missions[" + i + "].blocks", "Free limit for PRESSURE_PLATE mission is 2 blocks.");
                }

                if (type == StageMissionType.ITEM_PAYMENT) {
                    itemCount++;
                    checkMissionEnum(info, stageFile, i, mission, "payment-mode", StagePaymentMode.ANY_PLAYER.name(), StagePaymentMode.class);
                    int itemTypesCount = mission.get("items") instanceof List<?> l ? l.size() : 0;
                    if (itemTypesCount > 3) {
                        info.addError("stages/" + stageFile.getName() + ":missions[" + i + "].items", "Free limit for ITEM_PAYMENT mission is 3 item types.");
                    }
                }

                if (type == StageMissionType.REQUIRED_KEY) {
                    // required defaults to 1 when absent or not a number, which is within the
                    // limit.
                    int requiredCount = mission.get("required") instanceof Number n ? n.intValue() : 1;
                    if (requiredCount > 1) {
                        info.addError("stages/" + stageFile.getName() + ":missions[" + i + "].required", "Free limit for REQUIRED_KEY mission is 1.");
                    }
                }

                if (type == StageMissionType.SACRIFICE) {
                    sacrificeCount++;
                    checkMissionEnum(info, stageFile, i, mission, "sacrifice-mode", StageSacrificeMode.LEADER_SELECTS.name(), StageSacrificeMode.class);
                    checkMissionEnum(info, stageFile, i, mission, "sacrifice-outcome", StageSacrificeOutcome.SPECTATOR.name(), StageSacrificeOutcome.class);
                }

                if (type == StageMissionType.MONEY_PAYMENT) {
                    moneyCount++;
                    checkMissionEnum(info, stageFile, i, mission, "payment-mode", StagePaymentMode.ANY_PLAYER.name(), StagePaymentMode.class);
                    // Vault and the economy are hooked before the dungeons load, so this follows the server's plug-ins.
                    if (!plugin.isVaultEnabled() || plugin.getEconomy() == null) {
                        info.addError("stages/" + stageFile.getName() + ":missions[" + i + "].type", "MONEY_PAYMENT requires Vault and an economy plugin.");
                    }
                }
            }
        }

        // Every number from 1 up to the highest order must appear; for orders {1, 3} this adds
        // "Missing stage-order 2". Only gaps below the highest order can be found.
        if (!stageOrder.isEmpty()) {
            int maxOrder = Collections.max(stageOrder);
            for (int i = 1; i <= maxOrder; i++) {
                if (!stageOrder.contains(i)) {
                    info.addError("stages", "Missing stage-order " + i + ". Stage order groups must be continuous from 1 upward.");
                }
            }
        }

        // These counters are summed across all stage files, so two stages with one SACRIFICE each
        // still fail.
        if (sacrificeCount > 1) {
            info.addError("stages", "Free limit: only one SACRIFICE mission per dungeon is allowed.");
        }
        if (moneyCount > 1) {
            info.addError("stages", "Free limit: only one MONEY_PAYMENT mission per dungeon is allowed.");
        }
        if (itemCount > 1) {
            info.addError("stages", "Free limit: only one ITEM_PAYMENT mission per dungeon is allowed.");
        }
    }

    /**
     * A missing commands.yml is only a warning. cfg.load is used instead of loadConfiguration so a
     * read or YAML syntax failure becomes an error carrying the exception message.
     */
    private void checkCommands(DungeonInfo info, File commandsConfigFile) {
        if (!commandsConfigFile.exists()) {
            info.addWarning("commands.yml", "Missing commands.yml. The plugin will create a disabled default file on reload.");
            return;
        }

        YamlConfiguration cfg = new YamlConfiguration();
        try {
            cfg.load(commandsConfigFile);
        } catch (IOException | InvalidConfigurationException ex) {
            info.addError("commands.yml", "Invalid commands.yml: " + ex.getMessage());
            return;
        }

        // Only a set but non-boolean value fails; for example, a quoted "true" is a string and is
        // rejected.
        if (cfg.isSet("enabled") && !cfg.isBoolean("enabled")) {
            info.addError("commands.yml:enabled", "enabled must be true or false.");
        }

        String defaultExecutor = cfg.getString("default-executor", "CONSOLE");
        if (!isAllowedValue(defaultExecutor, EXECUTORS)) {
            info.addError("commands.yml:default-executor", "Invalid default-executor '" + defaultExecutor + "'. Use CONSOLE or PLAYER.");
        }

        // The legacy section only warns, and it may coexist with the commands list.
        if (cfg.isConfigurationSection("commands-by-event")) {
            info.addWarning("commands.yml:commands-by-event", "commands-by-event is a legacy format. Prefer the commands list format so duplicate triggers are supported.");
        }

        Object commandsObj = cfg.get("commands");
        // With no commands key at all, nothing else in the file is checked.
        if (commandsObj == null) {
            // Without a commands list or the legacy section, a warning appears only when enabled
            // is true. enabled defaults to false.
            if (cfg.getBoolean("enabled", false) && !cfg.isConfigurationSection("commands-by-event")) {
                info.addWarning("commands.yml:commands", "Event commands are enabled but no commands are configured.");
            }
            return;
        }

        if (!(commandsObj instanceof List<?> commands)) {
            info.addError("commands.yml:commands", "commands must be a YAML list.");
            return;
        }

        // An empty list warns only when enabled is true; a disabled file with an empty list is
        // silent.
        if (commands.isEmpty() && cfg.getBoolean("enabled", false)) {
            info.addWarning("commands.yml:commands", "Event commands are enabled but the commands list is empty.");
        }

        for (int i = 0; i < commands.size(); i++) {
            Object entryObj = commands.get(i);
            String path = "commands.yml:commands[" + i + "]";
            if (!(entryObj instanceof Map<?, ?> entry)) {
                info.addError(path, "Command entry must be a map with event, executor, audience, and run.");
                continue;
            }

            // The loop continues past bad entries so every entry is reported.
            checkCommandEntry(info, path, entry);
        }
    }

    /**
     * event is required and must be a known key. executor may be blank, but if present it must be
     * CONSOLE or PLAYER. A blank audience is treated as NONE. The run list is checked last,
     * followed by two warnings that apply only to audiences other than NONE.
     */
    private void checkCommandEntry(DungeonInfo info, String path, Map<?, ?> entry) {
        String event = trimToString(entry.get("event"));
        if (event == null || event.isBlank()) {
            info.addError(path + ".event", "Missing event key.");
        } else if (!COMMAND_EVENTS.contains(event.toLowerCase(Locale.ROOT))) {
            info.addError(path + ".event", "Unknown event key '" + event + "'.");
        }

        String executor = trimToString(entry.get("executor"));
        if (executor != null && !executor.isBlank() && !isAllowedValue(executor, EXECUTORS)) {
            info.addError(path + ".executor", "Invalid executor '" + executor + "'. Use CONSOLE or PLAYER.");
        }

        String audienceRaw = trimToString(entry.get("audience"));
        // audienceRaw is already trimmed by trimToString, so upper-casing alone makes the value
        // comparable with AUDIENCES; the error message quotes the raw text.
        String audience = audienceRaw == null || audienceRaw.isBlank() ? "NONE" : audienceRaw.trim().toUpperCase(Locale.ROOT);
        if (!AUDIENCES.contains(audience)) {
            info.addError(path + ".audience", "Invalid audience '" + audienceRaw + "'. Use NONE, PLAYER, PARTY, ALIVE_PARTY, DEAD_PARTY, or LEADER.");
        }

        // "commands" is read as the run list only when the entry has no "run" key.
        Object runObj = entry.containsKey("run") ? entry.get("run") : entry.get("commands");
        if (!(runObj instanceof List<?> runList)) {
            info.addError(path + ".run", "run must be a YAML list of command strings.");
            return;
        }

        if (runList.isEmpty()) {
            info.addError(path + ".run", "run cannot be empty.");
            return;
        }

        boolean hasCommand = false;
        boolean hasTargetPlaceholder = false;
        boolean hasGlobalCommand = false;
        // Bad items are reported and skipped; the flags below are set only by non-blank string
        // commands.
        for (int i = 0; i < runList.size(); i++) {
            Object obj = runList.get(i);
            String cmdPath = path + ".run[" + i + "]";
            if (!(obj instanceof String command)) {
                info.addError(cmdPath, "Command must be a string.");
                continue;
            }
            if (command.isBlank()) {
                info.addError(cmdPath, "Command cannot be blank.");
                continue;
            }
            hasCommand = true;
            String normalized = command.trim().toLowerCase(Locale.ROOT);
            // The placeholder test matches exact case on the raw text, while the global-command
            // test uses the trimmed lowercased text; for example, "  /Say hi" becomes "/say hi"
            // and counts as global, but "sayhello" does not.
            if (command.contains("<target>") || command.contains("<target_uuid>")) {
                hasTargetPlaceholder = true;
            }
            if (normalized.startsWith("say ")
                    || normalized.startsWith("/say ")
                    || normalized.startsWith("broadcast ")
                    || normalized.startsWith("/broadcast ")) {
                hasGlobalCommand = true;
            }
        }

        // Example: audience PARTY with run ["give player diamond"] warns because no target
        // placeholder is used; audience NONE never triggers either warning.
        if (hasCommand && !"NONE".equals(audience) && !hasTargetPlaceholder) {
            info.addWarning(path + ".audience", "Audience " + audience + " repeats commands per target, but no command uses <target> or <target_uuid>.");
        }
        if (hasCommand && !"NONE".equals(audience) && hasGlobalCommand) {
            info.addWarning(path + ".run", "Global commands such as say/broadcast are still global when audience is " + audience + " and may repeat once per target.");
        }
    }

    /**
     * Must run after all other checks. For a parseable objective it turns the summary into, for
     * example, "Objective: BOSS - valid" or "Objective: BOSS - has errors" from info.isOpenable().
     */
    private void addObjectiveSummary(DungeonInfo info, YamlConfiguration config) {
        CompletionType completion = parseEnum(config.getString("completion-objective", ""), CompletionType.class);
        if (completion == null) {
            // checkSettings always sets a summary before this runs, so its more specific "missing"
            // or "invalid" wording is kept instead of being overwritten.
            if (!info.getSummary().startsWith("Objective: UNKNOWN")) {
                info.setSummary("Objective: UNKNOWN - invalid or missing completion-objective");
            }
            return;
        }

        info.setSummary("Objective: " + completion.name() + " - " + (info.isOpenable() ? "valid" : "has errors"));
    }

    /**
     * An absent key reads as "" and whitespace-only values count as missing too.
     */
    private void checkRequiredValue(DungeonInfo info, YamlConfiguration config, String key) {
        String value = config.getString(key, "");
        if (value.isBlank()) {
            info.addError("config.yml:" + key, "Missing required value.");
        }
    }

    /**
     * Every caller here passes requireWorld true. x, y and z need only be set, and their values
     * are not type-checked; a missing world and missing coordinates can both be reported for one
     * section.
     */
    private void checkLocation(DungeonInfo info, ConfigurationSection section, String path, boolean requireWorld) {
        if (section == null) {
            info.addError(path, "Missing location section.");
            return;
        }

        if (requireWorld && section.getString("world", "").isBlank()) {
            info.addError(path + ".world", "Missing world name.");
        }

        if (!section.isSet("x") || !section.isSet("y") || !section.isSet("z")) {
            info.addError(path, "Location must include x, y, and z.");
        }
    }

    /**
     * A blank value is skipped because callers pass a default. The legacy names warn and skip the
     * enum check; any other value must parse as a DeathRule.
     */
    private void checkDeathBehavior(DungeonInfo info, String value) {
        if (value == null || value.isBlank()) {
            return;
        }

        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if (normalized.equals("ONE_LIFE_SPECTATOR") || normalized.equals("ONE_LIFE_KICK")) {
            info.addWarning("config.yml:death-behavior", "Legacy death behavior '" + value
                    + "' still works, but use ELIMINATE_AS_SPECTATOR or ELIMINATE_TO_EXIT in 2.0 configs.");
            return;
        }

        checkEnumValue(info, "config.yml:death-behavior", value, DeathRule.class);
    }

    /**
     * Accepts any YAML number from 0 to 100 inclusive; a quoted "50" is a string and fails.
     */
    private void checkChance(DungeonInfo info, String path, Object value) {
        if (!(value instanceof Number number)) {
            info.addError(path, "Chance must be a number.");
            return;
        }

        double chance = number.doubleValue();
        if (chance < 0 || chance > 100) {
            info.addError(path, "Chance must be between 0 and 100.");
        }
    }

    /**
     * NONE in any case, or a blank value, turns the alert sound off and passes.
     */
    private void checkTimerAlertSound(DungeonInfo info, YamlConfiguration config, String section) {
        String soundName = config.getString("timer-alerts." + section + ".sound", "NONE");
        if (soundName == null || soundName.isBlank() || soundName.equalsIgnoreCase("NONE")) {
            return;
        }

        if (SoundParser.parseSound(soundName) == null) {
            info.addError("config.yml:timer-alerts." + section + ".sound", "Invalid value '" + soundName + "'.");
        }
    }

    /**
     * VANILLA IDs must be real item materials. For other providers a disabled plugin only warns,
     * and an empty registry set is treated as unknown and adds no warning. Otherwise the ID must
     * match a registry entry exactly, including case.
     */
    private void checkCostItem(DungeonInfo info, String path, ItemProvider provider, String itemId) {
        if (provider == ItemProvider.VANILLA) {
            checkVanillaMaterial(info, path, itemId);
            return;
        }

        if (!isCostProviderEnabled(provider)) {
            info.addWarning(path, provider.name() + " is not enabled; item ID '" + itemId + "' cannot be checked now.");
            return;
        }

        Set<String> knownIds = CustomItemResolver.getItemIds(plugin, provider);
        if (!knownIds.isEmpty() && !knownIds.contains(itemId)) {
            info.addWarning(path, provider.name() + " item ID '" + itemId + "' was not found in the provider registry.");
        }
    }

    /**
     * Same flow as checkCostItem, but uses the loot source type and the loot registry lookup.
     */
    private void checkLootItem(DungeonInfo info, String path, LootEntry.LootSource source, String itemId) {
        if (source == LootEntry.LootSource.VANILLA) {
            checkVanillaMaterial(info, path, itemId);
            return;
        }

        if (!isLootProviderEnabled(source)) {
            info.addWarning(path, source.name() + " is not enabled; item ID '" + itemId + "' cannot be checked now.");
            return;
        }

        Set<String> knownIds = CustomItemResolver.getLootItemIds(plugin, source);
        if (!knownIds.isEmpty() && !knownIds.contains(itemId)) {
            info.addWarning(path, source.name() + " item ID '" + itemId + "' was not found in the provider registry.");
        }
    }

    /**
     * Material.matchMaterial ignores case and accepts a "minecraft:" prefix; block-only materials
     * fail unless SpecialItems recognises the ID.
     */
    private void checkVanillaMaterial(DungeonInfo info, String path, String itemId) {
        Material material = Material.matchMaterial(itemId);
        if ((material == null || !material.isItem()) && !SpecialItems.isSpecialItem(itemId)) {
            info.addError(path, "Unknown or non-item vanilla material '" + itemId + "'.");
        }
    }

    /**
     * Only adds warnings, never errors. Any exception from the MythicMobs lookup becomes a warning
     * so it cannot abort validation, and mob names are matched exactly, including case.
     */
    private void checkMythicMob(DungeonInfo info, String path, String mobId) {
        if (!plugin.isMythicMobsEnabled()) {
            info.addWarning(path, "MythicMobs is not enabled; mob ID '" + mobId + "' cannot be checked now.");
            return;
        }

        try {
            if (!MythicBukkit.inst().getMobManager().getMobNames().contains(mobId)) {
                info.addWarning(path, "MythicMob ID '" + mobId + "' was not found in MythicMobs.");
            }
        } catch (Exception e) {
            info.addWarning(path, "Could not check MythicMob ID '" + mobId + "': " + e.getMessage());
        }
    }

    /**
     * The default branch treats any provider not listed here as enabled; VANILLA never reaches
     * this, because checkCostItem handles it first.
     */
    private boolean isCostProviderEnabled(ItemProvider provider) {
        return switch (provider) {
            case ITEMSADDER -> plugin.isItemsAdderEnabled();
            case ORAXEN -> plugin.isOraxenEnabled();
            case NEXO -> plugin.isNexoEnabled();
            case MYTHIC_ITEM -> plugin.isMythicMobsEnabled();
            default -> true;
        };
    }

    /**
     * Loot sources use the same mapping as cost providers, with the same default of true for any
     * source not listed.
     */
    private boolean isLootProviderEnabled(LootEntry.LootSource source) {
        return switch (source) {
            case ITEMSADDER -> plugin.isItemsAdderEnabled();
            case ORAXEN -> plugin.isOraxenEnabled();
            case NEXO -> plugin.isNexoEnabled();
            case MYTHIC_ITEM -> plugin.isMythicMobsEnabled();
            default -> true;
        };
    }

    private boolean isButtonOrPlate(Material material) {
        String name = material.name().toLowerCase(Locale.ROOT);
        return name.endsWith("_button") || name.endsWith("_pressure_plate");
    }

    /**
     * A blank value also fails, because parseEnum returns null for blank input.
     */
    private <T extends Enum<T>> void checkEnumValue(DungeonInfo info, String path, String value, Class<T> enumType) {
        if (parseEnum(value, enumType) == null) {
            info.addError(path, "Invalid value '" + value + "'.");
        }
    }

    /**
     * The default applies only when the key is absent; a key with an empty YAML value becomes null
     * and is reported as "Invalid value 'null'".
     */
    private <T extends Enum<T>> void checkMissionEnum(DungeonInfo info, File stageFile, int index, Map<?, ?> mission,
                                                      String key, String defaultValue, Class<T> enumType) {
        String value = trimToString(mission.containsKey(key) ? mission.get(key) : defaultValue);
        if (parseEnum(value, enumType) == null) {
            info.addError("stages/" + stageFile.getName() + ":missions[" + index + "]." + key,
                    "Invalid value '" + value + "'.");
        }
    }

    private boolean isAllowedValue(String value, Set<String> allowedValues) {
        // A null value is rejected; otherwise it is trimmed and upper-cased, so " player " matches
        // PLAYER.
        return value != null && allowedValues.contains(value.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Trims and upper-cases with Locale.ROOT so the result does not depend on the server locale;
     * for example, " boss " becomes BOSS. Blank or unknown names give null instead of an
     * exception.
     */
    private <T extends Enum<T>> T parseEnum(String raw, Class<T> enumType) {
        if (raw == null || raw.isBlank()) {
            return null;
        }

        try {
            return Enum.valueOf(enumType, raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Keeps null as null so callers can tell an absent key from a blank one; non-strings are
     * converted, so the number 5 becomes "5".
     */
    private String trimToString(Object object) {
        return object != null ? String.valueOf(object).trim() : null;
    }

}
