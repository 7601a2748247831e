/*
 * Holds the settings of one dungeon template. The constructor fills every field with a default
 * except displayName, templateWorldName, startLocation, exitLocation and bossSpawner, which stay
 * null until set. The getters for spawners, loot chests, commands and item requirements return the
 * stored collections themselves, so changes made through them change this config. getBossRewards
 * and getTimerAlerts return read-only views instead. DungeonInstance reads a config in two ways:
 * it copies part of the spawner map once when it is built, and it reads the time limit again on
 * every call.
 */
package com.welnovia.instanceddungeons.config;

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

import com.welnovia.instanceddungeons.loot.LootChest;
import com.welnovia.instanceddungeons.reward.LootEntry;
import com.welnovia.instanceddungeons.reward.RewardLogic;
import com.welnovia.instanceddungeons.spawner.MobSpawner;

/**
 * Settings for one dungeon template, with defaults set in the constructor. Setters for enum and
 * reward fields turn null into the default. Primitive setters store any value unchecked, except
 * moneyCost and livesAmount.
 */
public class DungeonConfig {
    /**
     * Set only by the constructor and has no setter. DungeonInstance falls back to it when it has
     * no display name.
     */
    private final String name;

    private String version;
    private DungeonLayout mode;
    private RoomPosition towerStageType;
    /**
     * setNextDungeon never stores null. Together with the constructor's empty string, this means
     * the isTowerEntry null check only matters if a subclass or reflection writes the field.
     */
    private String nextDungeon;

    private CompletionType completionType;
    private String displayName;

    private String templateWorldName;

    private Location startLocation;
    private Location exitLocation;

    private int maxPlayers;
    private int minPlayers;
    /**
     * Counted in seconds: DungeonInstance.getRemainingSeconds subtracts elapsed whole seconds from
     * it. The default of 1800 is 30 minutes.
     */
    private int timeLimit;
    private int maxInstances;
    private DeathRule deathRule;

    /**
     * setItemRequirements stores the caller's list reference as is, null included.
     */
    private List<ItemSource> itemRequirements;

    private double moneyCost;

    /**
     * Keyed by spawner id. A DungeonInstance scans this map only in its constructor, so spawners
     * added here later are missing from the player-near cache of instances that already exist.
     */
    private Map<String, MobSpawner> spawners;

    /**
     * HashMap keys are case-sensitive, so "Vault" and "vault" can both be stored. getLootChest
     * adds a case-insensitive fallback on top of this.
     */
    private Map<String, LootChest> lootChests;

    private MobSpawner bossSpawner;

    private boolean allowBlockBreak;
    private boolean allowBlockPlace;

    private boolean allowFluidPlace;
    private boolean allowFluidTake;
    private boolean allowInteractions;
    private boolean failIfAllPlayersDead;
    private boolean requireAllPlayersPay;
    private boolean announceStart;
    private boolean announceComplete;
    private boolean announceFail;

    private int exitReminderInterval;
    private boolean freezeTime;
    private boolean freezeWeather;
    private boolean keepInventory;
    private boolean naturalMobSpawning;
    private boolean mobGriefing;
    private boolean allowPartyPvp;
    private boolean allowFly;
    private boolean blockElytra;
    private boolean blockEnderPearls;
    private boolean blockChorusFruit;
    private boolean blockEnchantedGoldenApples;
    private boolean blockWindCharges;
    private boolean blockFireworkRockets;
    private boolean blockMace;
    private boolean blockTrident;

    private ItemDropMode tntMode;
    private Difficulty difficulty;

    // Selects whether commands is a deny-list or explicit allow-list.
    private ListMode commandListMode;

    // Names are stored lowercase without a leading slash.
    private Set<String> commands;

    private TriggerConfig triggerObjective;

    private boolean bossRewardsEnabled;

    private List<LootEntry> bossRewards;
    private RewardLogic bossRewardLogic;

    private GroupType livesScope;
    // Never negative.
    private int livesAmount;

    // Boss bar settings.
    private boolean timerBossbarEnabled;
    private BarColor barColor;
    private BarStyle barStyle;
    private boolean showTimeLeft;

    /**
     * Keyed by a second mark. Only setTimerAlert and the constructor write to it.
     */
    private Map<Integer, StartResult> timerAlerts;

    private boolean bossMustDieToComplete;
    private int bossCountdownSeconds;

    /**
     * The name is stored as given, without a null check.
     */
    public DungeonConfig(String name) {
        this.name = name;
        this.version = "2.0";
        this.mode = DungeonLayout.SINGLE;
        this.towerStageType = RoomPosition.FIRST;
        this.nextDungeon = "";
        this.completionType = CompletionType.BOSS;
        this.itemRequirements = new ArrayList<>();
        this.moneyCost = 0.0;
        this.spawners = new HashMap<>();
        this.lootChests = new HashMap<>();

        this.maxPlayers = 5;
        this.minPlayers = 1;
        this.timeLimit = 1800;
        this.maxInstances = 3;
        this.deathRule = DeathRule.INFINITE_RESPAWN;

        this.bossMustDieToComplete = true;
        this.bossCountdownSeconds = 30;

        this.allowBlockBreak = false;
        this.allowBlockPlace = false;
        this.allowFluidPlace = false;
        this.allowFluidTake = false;
        this.allowInteractions = true;
        this.failIfAllPlayersDead = true;
        this.requireAllPlayersPay = false;
        this.announceStart = false;
        this.announceComplete = false;
        this.announceFail = false;
        this.exitReminderInterval = 300;
        this.freezeTime = false;
        this.freezeWeather = false;
        this.keepInventory = false;
        this.naturalMobSpawning = false;
        this.mobGriefing = false;
        // Only allowPartyPvp, allowInteractions, failIfAllPlayersDead, timerBossbarEnabled and showTimeLeft default to true.
        this.allowPartyPvp = true;
        this.allowFly = false;
        this.blockElytra = false;
        this.blockEnderPearls = false;
        this.blockChorusFruit = false;
        this.blockEnchantedGoldenApples = false;

        this.blockWindCharges = false;
        this.blockFireworkRockets = false;
        this.blockMace = false;
        this.blockTrident = false;
        this.tntMode = ItemDropMode.VANILLA;
        this.difficulty = Difficulty.NORMAL;
        this.commandListMode = ListMode.BLACKLIST;
        this.commands = new LinkedHashSet<>();
        this.triggerObjective = null;
        this.bossRewardsEnabled = false;
        this.bossRewards = new ArrayList<>();
        // Uses the same fallback that setBossRewardLogic applies to null.
        this.bossRewardLogic = RewardLogic.groundShared();
        this.livesScope = GroupType.PLAYER;
        this.livesAmount = 0;

        this.timerBossbarEnabled = true;
        this.barColor = BarColor.GREEN;
        this.barStyle = BarStyle.SOLID;
        this.showTimeLeft = true;

        // Default alerts at 10, 5 and 1 minute marks.
        this.timerAlerts = new HashMap<>();
        // The three keys are distinct, so the map starts with exactly three entries. The marks at
        // 600 and 300 share the same arguments, and the mark at 60 uses a different string.
        this.timerAlerts.put(600, new StartResult(true, "BLOCK_NOTE_BLOCK_PLING"));
        this.timerAlerts.put(300, new StartResult(true, "BLOCK_NOTE_BLOCK_PLING"));
        this.timerAlerts.put(60, new StartResult(true, "ENTITY_EXPERIENCE_ORB_PICKUP"));
    }

    public String getName() { 
    	return name; 
    	}

    public String getVersion() { 
    	return version; 
    	}

    public void setVersion(String version) { 
    	this.version = version; 
    	}

    public DungeonLayout getMode() {
    	return mode; 
    	}
    
    public void setMode(DungeonLayout mode) {
    	this.mode = mode != null ? mode : DungeonLayout.SINGLE; 
    	}

    public RoomPosition getTowerStageType() { 
    	return towerStageType; 
    	}
    
    public void setTowerStageType(RoomPosition towerStageType) {
    	this.towerStageType = towerStageType != null ? towerStageType : RoomPosition.FIRST; 
    	}

    public String getNextDungeon() { return nextDungeon; }
    public void setNextDungeon(String nextDungeon) {
        // Trims surrounding whitespace, so "  floor2 " is stored as "floor2". Null becomes "",
        // which isTowerEntry treats as having no next dungeon.
        this.nextDungeon = nextDungeon != null ? nextDungeon.trim() : "";
    }

    /**
     * All three conditions must hold. For example, TOWER with MIDDLE and "floor2" gives true.
     * TOWER with FIRST and "" gives false, and so does any stage type other than FIRST or MIDDLE.
     */
    public boolean isTowerEntry() {
        return mode == DungeonLayout.TOWER
                && (towerStageType == RoomPosition.FIRST || towerStageType == RoomPosition.MIDDLE)
                && nextDungeon != null && !nextDungeon.isBlank();
    }

    public CompletionType getCompletionType() { 
    	return completionType; 
    	}
    
    public void setCompletionType(CompletionType completionType) {
    	this.completionType = completionType != null ? completionType : CompletionType.BOSS; 
    	}

    public String getDisplayName() { 
    	return displayName; 
    	}
    
    public void setDisplayName(String displayName) {
    	// Stores null or blank text unchanged. DungeonInstance.setDisplayName is the method that
    	// falls back to the config name.
    	this.displayName = displayName; 
    	}

    public String getTemplateWorldName() { 
    	return templateWorldName; 
    	}
    
    public void setTemplateWorldName(String templateWorldName) { 
    	this.templateWorldName = templateWorldName; 
    	}

    public Location getStartLocation() { 
    	return startLocation; 
    	}
    
    public void setStartLocation(Location startLocation) {
    	this.startLocation = startLocation; 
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
    
    /**
     * Instances share this config object, so a new limit changes getRemainingSeconds for instances
     * that are already running.
     */
    public void setTimeLimit(int timeLimit) {
    	this.timeLimit = timeLimit; 
    	}

    public int getMaxInstances() {
    	return maxInstances; 
    	}
    
    public void setMaxInstances(int maxInstances) { 
    	this.maxInstances = maxInstances; 
    	}

    public DeathRule getDeathRule() { 
    	return deathRule; 
    	}
    
    public void setDeathRule(DeathRule deathRule) {
    	this.deathRule = deathRule != null ? deathRule : DeathRule.INFINITE_RESPAWN; 
    	}

    public List<ItemSource> getItemRequirements() {
    	return itemRequirements; 
    	}
    
    /**
     * The list is not copied, so later changes the caller makes to it show here. setBossRewards,
     * by contrast, copies.
     */
    public void setItemRequirements(List<ItemSource> itemRequirements) {
    	this.itemRequirements = itemRequirements; 
    	}

    public double getMoneyCost() { return moneyCost; }
    public void setMoneyCost(double moneyCost) {
        // Negative costs clamp to zero, so -5.0 becomes 0.0. Positive values pass through
        // unchanged.
        this.moneyCost = Math.max(0, moneyCost);
    }

    /**
     * Returns the live map; addSpawner and removeSpawner write to the same map.
     */
    public Map<String, MobSpawner> getSpawners() { 
    	return spawners; 
    	}
    
    /**
     * An existing id is replaced. Only DungeonInstance objects built afterwards see the change in
     * their player-near cache.
     */
    public void addSpawner(String id, MobSpawner spawner) {
    	spawners.put(id, spawner); 
    	}
    
    public void removeSpawner(String id) {
    	spawners.remove(id); 
    	}

    public Map<String, LootChest> getLootChests() {
        return lootChests;
    }

    // Exact match first, then case-insensitive.
    public LootChest getLootChest(String id) {
        // Null is returned before any map lookup.
        if (id == null) return null;
        LootChest exact = lootChests.get(id);
        if (exact != null) return exact;
        // The fallback is a linear scan. For example, with the key "Vault" and the id "vault", the
        // exact lookup misses and the loop returns Vault's chest. If several keys differ only in
        // case and none matches exactly, HashMap iteration order decides which one is returned.
        for (var entry : lootChests.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(id)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public void putLootChest(String id, LootChest template) {
        // Replaces an entry only when the key is an exact match. A key that differs only in case
        // adds a second entry.
        lootChests.put(id, template);
    }

    public void removeLootChest(String id) {
        lootChests.remove(id);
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

    public int getBossCountdownSeconds() { 
    	return bossCountdownSeconds; 
    	}
    
    public void setBossCountdownSeconds(int bossCountdownSeconds) {
    	this.bossCountdownSeconds = bossCountdownSeconds; 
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

    public boolean isAllowFly() {
    	return allowFly; 
    	}
    
    public void setAllowFly(boolean allowFly) {
    	this.allowFly = allowFly; 
    	}

    public boolean isBlockElytra() {
    	return blockElytra; 
    	}
    
    public void setBlockElytra(boolean blockElytra) {
    	this.blockElytra = blockElytra; 
    	}

    public boolean isBlockEnderPearls() {
    	return blockEnderPearls; 
    	}
    
    public void setBlockEnderPearls(boolean blockEnderPearls) {
    	this.blockEnderPearls = blockEnderPearls; 
    	}

    public boolean isBlockChorusFruit() {
    	return blockChorusFruit; 
    	}
    
    public void setBlockChorusFruit(boolean blockChorusFruit) {
    	this.blockChorusFruit = blockChorusFruit; 
    	}

    public boolean isBlockEnchantedGoldenApples() {
    	return blockEnchantedGoldenApples;
    	}
    
    public void setBlockEnchantedGoldenApples(boolean blockEnchantedGoldenApples) {
    	this.blockEnchantedGoldenApples = blockEnchantedGoldenApples; 
    	}

    public boolean isBlockWindCharges() {
    	return blockWindCharges;
    	}
    
    public void setBlockWindCharges(boolean blockWindCharges) {
    	this.blockWindCharges = blockWindCharges; 
    	}

    public boolean isBlockFireworkRockets() {
    	return blockFireworkRockets;
    	}
    
    public void setBlockFireworkRockets(boolean blockFireworkRockets) { 
    	this.blockFireworkRockets = blockFireworkRockets; 
    	}

    public boolean isBlockMace() {
    	return blockMace;
    	}
    
    public void setBlockMace(boolean blockMace) {
    	this.blockMace = blockMace; }

    public boolean isBlockTrident() {
    	return blockTrident;
    	}
    
    public void setBlockTrident(boolean blockTrident) {
    	this.blockTrident = blockTrident; 
    	}

    public ItemDropMode getTntMode() { 
    	return tntMode; 
    	}
    
    public void setTntMode(ItemDropMode tntMode) {
    	this.tntMode = tntMode != null ? tntMode : ItemDropMode.VANILLA; 
    	}

    public Difficulty getDifficulty() { 
    	return difficulty; 
    	}
    
    public void setDifficulty(Difficulty difficulty) {
    	this.difficulty = difficulty != null ? difficulty : Difficulty.NORMAL; 
    	}

    public ListMode getCommandListMode() {
    	return commandListMode;
    	}
    
    public void setCommandListMode(ListMode commandListMode) {
    	this.commandListMode = commandListMode != null ? commandListMode : ListMode.BLACKLIST; 
    	}

    /**
     * Returns the live set. Names added through it skip the trimming, lowercasing and slash
     * removal that setCommands applies.
     */
    public Set<String> getCommands() { 
    	return commands; 
    	}
    
    public void setCommands(Collection<String> commands) {
        // The set is replaced before the null check, so null input leaves an empty set rather than
        // the old names.
        this.commands = new LinkedHashSet<>();
        if (commands == null) return;
        for (String raw : commands) {
            if (raw == null) continue;
            // Locale.ROOT keeps lowercasing the same whatever the server's default locale is.
            String name = raw.trim().toLowerCase(Locale.ROOT);
            // Only one leading slash is removed, so "//x" becomes "/x". As an example, [" /Spawn
            // ", "spawn", "/", null] ends as just "spawn": the duplicate is dropped by the set,
            // "/" becomes empty and is skipped, and null is skipped.
            if (name.startsWith("/")) name = name.substring(1);
            if (!name.isEmpty()) this.commands.add(name);
        }
    }

    public TriggerConfig getTriggerObjective() { 
    	return triggerObjective; 
    	}
    
    public void setTriggerObjective(TriggerConfig triggerObjective) {
    	this.triggerObjective = triggerObjective; 
    	}

    public boolean isBossRewardsEnabled() {
    	return bossRewardsEnabled; 
    	}
    
    public void setBossRewardsEnabled(boolean bossRewardsEnabled) {
    	this.bossRewardsEnabled = bossRewardsEnabled; 
    	}

    // Returns a read-only view.
    public List<LootEntry> getBossRewards() {
    	// The view wraps the current list. After setBossRewards replaces that list, a view taken
    	// earlier still shows the old entries.
    	return Collections.unmodifiableList(bossRewards);
    	}
    
    public void setBossRewards(List<LootEntry> bossRewards) {
    	// Copies into a new list, so later changes to the caller's list do not show here. Null
    	// gives an empty list. Null elements inside the list are kept.
    	this.bossRewards = new ArrayList<>();
        if (bossRewards != null) this.bossRewards.addAll(bossRewards);
    }

    public RewardLogic getBossRewardLogic() {
    	return bossRewardLogic; 
    	}
    
    public void setBossRewardLogic(RewardLogic bossRewardLogic) {
    	this.bossRewardLogic = bossRewardLogic != null ? bossRewardLogic : RewardLogic.groundShared(); 
    	}

    public GroupType getLivesScope() {
    	return livesScope; 
    	}
    
    public void setLivesScope(GroupType livesScope) {
    	this.livesScope = livesScope != null ? livesScope : GroupType.PLAYER; 
    	}

    public int getLivesAmount() {
    	return livesAmount;
    	}
    
    public void setLivesAmount(int livesAmount) {
    	// For example, -3 becomes 0 and 2 stays 2.
    	this.livesAmount = Math.max(0, livesAmount); 
    	}

    public boolean isTimerBossbarEnabled() {
    	return timerBossbarEnabled; 
    	}
    
    public void setTimerBossbarEnabled(boolean timerBossbarEnabled) { 
    	this.timerBossbarEnabled = timerBossbarEnabled; 
    	}

    public BarColor getBarColor() { 
    	return barColor; 
    	}
    
    public void setBarColor(BarColor barColor) {
    	this.barColor = barColor != null ? barColor : BarColor.GREEN; 
    	}

    public BarStyle getBarStyle() {
    	return barStyle; 
    	}
    
    public void setBarStyle(BarStyle barStyle) {
    	this.barStyle = barStyle != null ? barStyle : BarStyle.SOLID; 
    	}

    public boolean isShowTimeLeft() {
    	return showTimeLeft; 
    	}
    
    public void setShowTimeLeft(boolean showTimeLeft) { 
    	this.showTimeLeft = showTimeLeft;
    	}

    public StartResult getTimerAlert(int seconds) {
    	// Returns null for a second that has no alert, for example 120 under the defaults.
    	return timerAlerts.get(seconds); 
    	}
    
    public void setTimerAlert(int seconds, StartResult alert) {
        // A null alert is ignored and an existing key is overwritten. Nothing in this class
        // removes an entry.
        if (alert != null) this.timerAlerts.put(seconds, alert);
    }

    /**
     * The view is read-only but shows later setTimerAlert changes.
     */
    public Map<Integer, StartResult> getTimerAlerts() { 
    	return Collections.unmodifiableMap(timerAlerts); 
    }
}
