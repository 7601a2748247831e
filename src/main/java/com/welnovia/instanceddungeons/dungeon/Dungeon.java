/*
 * Holds one dungeon's settings as a mutable object: the constructor gives most fields a default,
 * and setters overwrite them as settings are loaded or edited. Several setters normalize what they
 * receive: most enum setters replace null with the constructor default, money cost and lives are
 * clamped at zero, the next-stage id is trimmed, commands are lowercased and lose a leading slash,
 * and boss rewards are copied. isTowerStageTransition turns dungeon type, stage type and next id
 * into one yes-or-no answer, and getLootChest adds a case-insensitive fallback lookup. Some
 * getters return the live backing collection and others a read-only view, so callers can change
 * some collections and not others.
 */
package com.welnovia.instanceddungeons.dungeon;

import com.welnovia.instanceddungeons.loot.LootChest;
import com.welnovia.instanceddungeons.mob.MobSpawner;
import com.welnovia.instanceddungeons.reward.RewardItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;

/**
 * Represents a dungeon configuration with all its settings
 */
public class Dungeon {
    /**
     * Fixed at construction with no setter, so a dungeon's id cannot change afterwards.
     */
    private final String id;
    private String configVersion;
    private DungeonType dungeonType;
    private TowerStageType towerStageType;
    /**
     * Never null once set through the constructor or setter; an empty or blank string means no
     * next stage, which isTowerStageTransition checks for.
     */
    private String nextDungeonId;
    private CompletionObjective completionObjective;

    // Basic settings
    private String displayName;
    private String templateWorldName;
    private Location spawnLocation;
    private Location exitLocation;

    // Player limits
    private int maxPlayers;
    private int minPlayers;

    // Time and instance limits
    private int timeLimit; // in seconds
    private int maxInstances;

    // Death behavior
    private DeathBehavior deathBehavior;

    // Costs
    private List<DungeonCost> costs;
    /**
     * Kept apart from the costs list and never negative, because its setter clamps at zero.
     */
    private double moneyCost;

    // Mobs and loot
    private Map<String, MobSpawner> mobSpawners; // Can have multiple spawners (e.g., boss, normal)
    /**
     * Keys are stored exactly as given, but getLootChest also finds them case-insensitively.
     */
    private Map<String, LootChest> lootChests; // Can have multiple chests (e.g., gold, diamond)
    /**
     * Has no default, so it stays null until setBossSpawner is called.
     */
    private MobSpawner bossSpawner;
    private boolean bossMustDieToComplete;
    private int countdownAfterBossDeath; // in seconds

    // Protection settings
    private boolean allowBlockBreak;
    private boolean allowBlockPlace;
    private boolean allowFluidPlace;
    private boolean allowFluidTake;
    private boolean allowInteractions;

    // Special settings
    private boolean failIfAllPlayersDead;
    private boolean requireAllPlayersPay;
    
    // Announcements
    private boolean announceStart;
    private boolean announceComplete;
    private boolean announceFail;
    
    // Exit reminder
    private int exitReminderInterval;
    
    // Restrictions
    private boolean freezeTime;
    private boolean freezeWeather;
    private boolean keepInventory;
    private boolean naturalMobSpawning;
    private boolean mobGriefing;
    private boolean allowPartyPvp;
    private TntBehaviorMode tntBehaviorMode;
    private Difficulty difficulty;
    private CommandFilterMode commandFilterMode;
    /**
     * Entries added through setConfiguredCommands are lowercase with no leading slash; whether
     * they block or allow a command depends on commandFilterMode.
     */
    private Set<String> configuredCommands;

    // Trigger completion objective settings
    private TriggerObjective triggerObjective;

    // Boss reward settings
    private boolean bossRewardsEnabled;
    private List<RewardItem> bossRewards;

    // Lives system settings
    private LivesScope livesScope;
    /**
     * Defaults to 0 and is kept at zero or above by setLivesAmount.
     */
    private int livesAmount;

    // Timer boss bar settings
    private boolean timerBossBarEnabled;
    private BarColor timerBossBarColor;
    private BarStyle timerBossBarStyle;
    private boolean timerBossBarShowTimeLeft;

    // Timer alerts (seconds remaining -> alert config)
    private Map<Integer, TimerAlert> timerAlerts;
    
    /**
     * Display name, template world, spawn and exit locations and the boss spawner get no value
     * here and start as null, so code reading a new dungeon must allow for them being unset.
     */
    public Dungeon(String id) {
        this.id = id;
        // New objects are tagged with this version string unless setConfigVersion replaces it.
        this.configVersion = "2.0";
        this.dungeonType = DungeonType.SINGLE;
        this.towerStageType = TowerStageType.FIRST;
        this.nextDungeonId = "";
        this.completionObjective = CompletionObjective.BOSS;
        this.costs = new ArrayList<>();
        this.moneyCost = 0.0;
        this.mobSpawners = new HashMap<>();
        this.lootChests = new HashMap<>();
        this.maxPlayers = 5;
        this.minPlayers = 1;
        // Stored in seconds, so 1800 gives a 30-minute limit.
        this.timeLimit = 1800; // 30 minutes
        this.maxInstances = 3;
        this.deathBehavior = DeathBehavior.INFINITE_RESPAWN;
        this.bossMustDieToComplete = true;
        this.countdownAfterBossDeath = 30;
        this.allowBlockBreak = false;
        this.allowBlockPlace = false;
        this.allowFluidPlace = false;
        this.allowFluidTake = false;
        this.allowInteractions = true; // Default: allow interactions
        this.failIfAllPlayersDead = true;
        this.requireAllPlayersPay = false;
        this.announceStart = false;
        this.announceComplete = false;
        this.announceFail = false;
        this.exitReminderInterval = 300; // 5 minutes
        this.freezeTime = false;
        this.freezeWeather = false;
        this.keepInventory = false;
        this.naturalMobSpawning = false;
        this.mobGriefing = false;
        this.allowPartyPvp = true;
        this.tntBehaviorMode = TntBehaviorMode.VANILLA;
        this.difficulty = Difficulty.NORMAL;
        this.commandFilterMode = CommandFilterMode.BLACKLIST;
        this.configuredCommands = new LinkedHashSet<>();
        // Stays null until setTriggerObjective is called, even when the completion objective is
        // TRIGGER.
        this.triggerObjective = null; // Will be set when configured

        // Boss reward defaults
        this.bossRewardsEnabled = false;
        this.bossRewards = new ArrayList<>();

        // Lives system defaults
        this.livesScope = LivesScope.PLAYER;
        this.livesAmount = 0;

        // Timer boss bar defaults
        this.timerBossBarEnabled = true;
        this.timerBossBarColor = BarColor.GREEN;
        this.timerBossBarStyle = BarStyle.SOLID;
        this.timerBossBarShowTimeLeft = true;

        // Timer alert defaults
        this.timerAlerts = new HashMap<>();
        // Alerts are keyed by seconds remaining, so these three entries fire at 600, 300 and 60
        // seconds left, and a lookup must hit one of these exact values.
        this.timerAlerts.put(600, new TimerAlert(true, "BLOCK_NOTE_BLOCK_PLING"));     // 10 min
        this.timerAlerts.put(300, new TimerAlert(true, "BLOCK_NOTE_BLOCK_PLING"));     // 5 min
        this.timerAlerts.put(60, new TimerAlert(true, "ENTITY_EXPERIENCE_ORB_PICKUP")); // 1 min
    }
    
    // Getters and Setters
    public String getId() {
        return id;
    }
    
    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public DungeonType getDungeonType() {
        return dungeonType;
    }

    public void setDungeonType(DungeonType dungeonType) {
        // Null falls back to the same default the constructor uses, so the field never becomes
        // null through this setter.
        this.dungeonType = dungeonType != null ? dungeonType : DungeonType.SINGLE;
    }

    public TowerStageType getTowerStageType() {
        return towerStageType;
    }

    public void setTowerStageType(TowerStageType towerStageType) {
        this.towerStageType = towerStageType != null ? towerStageType : TowerStageType.FIRST;
    }

    public String getNextDungeonId() {
        return nextDungeonId;
    }

    public void setNextDungeonId(String nextDungeonId) {
        // Trims surrounding spaces, so "  stage2 " is stored as "stage2", and null becomes an
        // empty string.
        this.nextDungeonId = nextDungeonId != null ? nextDungeonId.trim() : "";
    }

    /**
     * True only for a TOWER dungeon whose stage is FIRST or MIDDLE and whose next id is not blank.
     * For example TOWER, MIDDLE and "stage3" gives true, while a SINGLE dungeon with the same
     * stage and id gives false, as does TOWER and FIRST with an empty next id.
     */
    public boolean isTowerStageTransition() {
        return dungeonType == DungeonType.TOWER
                && (towerStageType == TowerStageType.FIRST || towerStageType == TowerStageType.MIDDLE)
                && nextDungeonId != null
                && !nextDungeonId.isBlank();
    }

    public CompletionObjective getCompletionObjective() {
        return completionObjective;
    }

    public void setCompletionObjective(CompletionObjective completionObjective) {
        this.completionObjective = completionObjective != null ? completionObjective : CompletionObjective.BOSS;
    }

    public String getDisplayName() {
        return displayName;
    }
    
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public String getTemplateWorldName() {
        return templateWorldName;
    }
    
    public void setTemplateWorldName(String templateWorldName) {
        this.templateWorldName = templateWorldName;
    }
    
    public Location getSpawnLocation() {
        return spawnLocation;
    }
    
    public void setSpawnLocation(Location spawnLocation) {
        this.spawnLocation = spawnLocation;
    }
    
    public Location getExitLocation() {
        return exitLocation;
    }
    
    public void setExitLocation(Location exitLocation) {
        this.exitLocation = exitLocation;
    }
    
    public int getMaxPlayers() {
        return maxPlayers;
    }
    
    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }
    
    public int getMinPlayers() {
        return minPlayers;
    }
    
    public void setMinPlayers(int minPlayers) {
        this.minPlayers = minPlayers;
    }
    
    public int getTimeLimit() {
        return timeLimit;
    }
    
    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }
    
    public int getMaxInstances() {
        return maxInstances;
    }
    
    public void setMaxInstances(int maxInstances) {
        this.maxInstances = maxInstances;
    }
    
    public DeathBehavior getDeathBehavior() {
        return deathBehavior;
    }
    
    public void setDeathBehavior(DeathBehavior deathBehavior) {
        // Unlike the enum setters that substitute a default, this stores null as given.
        this.deathBehavior = deathBehavior;
    }
    
    public List<DungeonCost> getCosts() {
        // Returns the backing list itself, so callers that add or remove entries change this
        // dungeon's costs.
        return costs;
    }
    
    public void setCosts(List<DungeonCost> costs) {
        // Stores the given list reference without copying it.
        this.costs = costs;
    }

    public double getMoneyCost() {
        return moneyCost;
    }

    public void setMoneyCost(double moneyCost) {
        // Negative amounts are clamped, so -5.0 is stored as 0.0.
        this.moneyCost = Math.max(0.0, moneyCost);
    }

    public Map<String, MobSpawner> getMobSpawners() {
        return mobSpawners;
    }
    
    public void addMobSpawner(String id, MobSpawner spawner) {
        // An existing spawner under the same id is replaced.
        this.mobSpawners.put(id, spawner);
    }
    
    public void removeMobSpawner(String id) {
        this.mobSpawners.remove(id);
    }
    
    public Map<String, LootChest> getLootChests() {
        return lootChests;
    }

    /**
     * Tries an exact key lookup first and only then scans every entry comparing keys
     * case-insensitively. With a chest stored as "Gold", looking up "gold" misses the exact lookup
     * and is found by the scan. If two keys differ only by case, which one the scan returns
     * depends on hash map order. A null id returns null at once.
     */
    public LootChest getLootChest(String id) {
        if (id == null) {
            return null;
        }

        LootChest exact = lootChests.get(id);
        if (exact != null) {
            return exact;
        }

        for (Map.Entry<String, LootChest> entry : lootChests.entrySet()) {
            // The null check guards against a null key, which a HashMap can hold.
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(id)) {
                return entry.getValue();
            }
        }

        return null;
    }

    public void addLootChest(String id, LootChest lootChest) {
        this.lootChests.put(id, lootChest);
    }
    
    public void removeLootChest(String id) {
        // Removes by exact key only, so removing "gold" leaves a chest stored as "Gold" in place.
        this.lootChests.remove(id);
    }
    
    public MobSpawner getBossSpawner() {
        return bossSpawner;
    }
    
    public void setBossSpawner(MobSpawner bossSpawner) {
        this.bossSpawner = bossSpawner;
    }
    
    public boolean isBossMustDieToComplete() {
        return bossMustDieToComplete;
    }
    
    public void setBossMustDieToComplete(boolean bossMustDieToComplete) {
        this.bossMustDieToComplete = bossMustDieToComplete;
    }
    
    public int getCountdownAfterBossDeath() {
        return countdownAfterBossDeath;
    }
    
    public void setCountdownAfterBossDeath(int countdownAfterBossDeath) {
        this.countdownAfterBossDeath = countdownAfterBossDeath;
    }
    
    public boolean isAllowBlockBreak() {
        return allowBlockBreak;
    }
    
    public void setAllowBlockBreak(boolean allowBlockBreak) {
        this.allowBlockBreak = allowBlockBreak;
    }
    
    public boolean isAllowBlockPlace() {
        return allowBlockPlace;
    }
    
    public void setAllowBlockPlace(boolean allowBlockPlace) {
        this.allowBlockPlace = allowBlockPlace;
    }
    
    public boolean isFailIfAllPlayersDead() {
        return failIfAllPlayersDead;
    }
    
    public void setFailIfAllPlayersDead(boolean failIfAllPlayersDead) {
        this.failIfAllPlayersDead = failIfAllPlayersDead;
    }
    
    public boolean isRequireAllPlayersPay() {
        return requireAllPlayersPay;
    }
    
    public void setRequireAllPlayersPay(boolean requireAllPlayersPay) {
        this.requireAllPlayersPay = requireAllPlayersPay;
    }
    
    public boolean isAnnounceStart() {
        return announceStart;
    }
    
    public void setAnnounceStart(boolean announceStart) {
        this.announceStart = announceStart;
    }
    
    public boolean isAnnounceComplete() {
        return announceComplete;
    }
    
    public void setAnnounceComplete(boolean announceComplete) {
        this.announceComplete = announceComplete;
    }
    
    public boolean isAnnounceFail() {
        return announceFail;
    }
    
    public void setAnnounceFail(boolean announceFail) {
        this.announceFail = announceFail;
    }
    
    public boolean isAllowFluidPlace() {
        return allowFluidPlace;
    }
    
    public void setAllowFluidPlace(boolean allowFluidPlace) {
        this.allowFluidPlace = allowFluidPlace;
    }
    
    public boolean isAllowFluidTake() {
        return allowFluidTake;
    }
    
    public void setAllowFluidTake(boolean allowFluidTake) {
        this.allowFluidTake = allowFluidTake;
    }
    
    public boolean isAllowInteractions() {
        return allowInteractions;
    }
    
    public void setAllowInteractions(boolean allowInteractions) {
        this.allowInteractions = allowInteractions;
    }
    
    public int getExitReminderInterval() {
        return exitReminderInterval;
    }
    
    public void setExitReminderInterval(int exitReminderInterval) {
        this.exitReminderInterval = exitReminderInterval;
    }
    
    public boolean isFreezeTime() {
        return freezeTime;
    }
    
    public void setFreezeTime(boolean freezeTime) {
        this.freezeTime = freezeTime;
    }
    
    public boolean isFreezeWeather() {
        return freezeWeather;
    }
    
    public void setFreezeWeather(boolean freezeWeather) {
        this.freezeWeather = freezeWeather;
    }
    
    public boolean isKeepInventory() {
        return keepInventory;
    }
    
    public void setKeepInventory(boolean keepInventory) {
        this.keepInventory = keepInventory;
    }
    
    public boolean isNaturalMobSpawning() {
        return naturalMobSpawning;
    }
    
    public void setNaturalMobSpawning(boolean naturalMobSpawning) {
        this.naturalMobSpawning = naturalMobSpawning;
    }

    public boolean isMobGriefing() {
        return mobGriefing;
    }

    public void setMobGriefing(boolean mobGriefing) {
        this.mobGriefing = mobGriefing;
    }

    public boolean isAllowPartyPvp() {
        return allowPartyPvp;
    }

    public void setAllowPartyPvp(boolean allowPartyPvp) {
        this.allowPartyPvp = allowPartyPvp;
    }

    public TntBehaviorMode getTntBehaviorMode() {
        return tntBehaviorMode;
    }

    public void setTntBehaviorMode(TntBehaviorMode tntBehaviorMode) {
        this.tntBehaviorMode = tntBehaviorMode != null ? tntBehaviorMode : TntBehaviorMode.VANILLA;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty != null ? difficulty : Difficulty.NORMAL;
    }

    public CommandFilterMode getCommandFilterMode() {
        return commandFilterMode;
    }

    public void setCommandFilterMode(CommandFilterMode commandFilterMode) {
        this.commandFilterMode = commandFilterMode != null ? commandFilterMode : CommandFilterMode.BLACKLIST;
    }

    public Set<String> getConfiguredCommands() {
        return configuredCommands;
    }

    public void setConfiguredCommands(Collection<String> configuredCommands) {
        // A fresh set is created before the null check, so passing null clears every configured
        // command.
        this.configuredCommands = new LinkedHashSet<>();
        if (configuredCommands == null) {
            return;
        }

        for (String command : configuredCommands) {
            if (command == null) {
                continue;
            }

            // Normalizes each entry: "  /Spawn " becomes "spawn". Only one leading slash is
            // removed, so "//x" becomes "/x".
            String normalized = command.trim().toLowerCase(Locale.ROOT);
            if (normalized.startsWith("/")) {
                normalized = normalized.substring(1);
            }

            // Entries that are empty after normalizing, such as "" or a lone "/", are dropped;
            // duplicates collapse because the set keeps only the first occurrence, in input order.
            if (!normalized.isEmpty()) {
                this.configuredCommands.add(normalized);
            }
        }
    }
    
    // Trigger completion objective getters/setters
    public TriggerObjective getTriggerObjective() {
        return triggerObjective;
    }

    public void setTriggerObjective(TriggerObjective triggerObjective) {
        this.triggerObjective = triggerObjective;
    }

    // Boss reward getters/setters
    public boolean isBossRewardsEnabled() {
        return bossRewardsEnabled;
    }

    public void setBossRewardsEnabled(boolean bossRewardsEnabled) {
        this.bossRewardsEnabled = bossRewardsEnabled;
    }

    public List<RewardItem> getBossRewards() {
        // Returns a read-only view, so callers can read the rewards but must use setBossRewards to
        // change them.
        return Collections.unmodifiableList(bossRewards);
    }

    public void setBossRewards(List<RewardItem> bossRewards) {
        // Copies the given list into a new one, so later changes to the caller's list do not reach
        // this dungeon; null leaves the list empty.
        this.bossRewards = new ArrayList<>();
        if (bossRewards != null) {
            this.bossRewards.addAll(bossRewards);
        }
    }

    // Lives system getters/setters
    public LivesScope getLivesScope() {
        return livesScope;
    }

    public void setLivesScope(LivesScope livesScope) {
        // Null falls back to PLAYER, the constructor default.
        this.livesScope = livesScope != null ? livesScope : LivesScope.PLAYER;
    }

    public int getLivesAmount() {
        return livesAmount;
    }

    public void setLivesAmount(int livesAmount) {
        // Negative values are clamped, so -3 is stored as 0.
        this.livesAmount = Math.max(0, livesAmount);
    }

    // Timer boss bar getters/setters
    public boolean isTimerBossBarEnabled() {
        return timerBossBarEnabled;
    }

    public void setTimerBossBarEnabled(boolean timerBossBarEnabled) {
        this.timerBossBarEnabled = timerBossBarEnabled;
    }

    public BarColor getTimerBossBarColor() {
        return timerBossBarColor;
    }

    public void setTimerBossBarColor(BarColor timerBossBarColor) {
        // Null falls back to GREEN, the constructor default.
        this.timerBossBarColor = timerBossBarColor != null ? timerBossBarColor : BarColor.GREEN;
    }

    public BarStyle getTimerBossBarStyle() {
        return timerBossBarStyle;
    }

    public void setTimerBossBarStyle(BarStyle timerBossBarStyle) {
        // Null falls back to SOLID, the constructor default.
        this.timerBossBarStyle = timerBossBarStyle != null ? timerBossBarStyle : BarStyle.SOLID;
    }

    public boolean isTimerBossBarShowTimeLeft() {
        return timerBossBarShowTimeLeft;
    }

    public void setTimerBossBarShowTimeLeft(boolean timerBossBarShowTimeLeft) {
        this.timerBossBarShowTimeLeft = timerBossBarShowTimeLeft;
    }

    // Timer alert getters/setters
    public TimerAlert getTimerAlert(int seconds) {
        // Looks up the exact second only, so with the defaults getTimerAlert(300) finds an alert
        // while 299 returns null.
        return timerAlerts.get(seconds);
    }

    public void setTimerAlert(int seconds, TimerAlert alert) {
        // A null alert is ignored, leaving any existing entry for that second in place, so this
        // method cannot remove an alert.
        if (alert != null) {
            timerAlerts.put(seconds, alert);
        }
    }

    public Map<Integer, TimerAlert> getTimerAlerts() {
        // Read-only view over the live map, so it reflects later setTimerAlert calls but cannot be
        // changed through it.
        return Collections.unmodifiableMap(timerAlerts);
    }
}
