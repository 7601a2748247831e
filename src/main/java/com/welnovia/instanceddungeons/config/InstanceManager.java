package com.welnovia.instanceddungeons.config;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.commands.DungeonEventCommands;
import com.welnovia.instanceddungeons.registry.SoundParser;
import com.welnovia.instanceddungeons.spawner.MobSpawner;
import com.welnovia.instanceddungeons.util.WorldUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owns the dungeon instances: limits, the world copy of each run, start, timer, boss death,
 * completion, failure, players leaving, spectators, flight and the end of each run. Instance
 * worlds are copies of the template world named WORLD_PREFIX + dungeon + random suffix, so
 * leftovers of a stopped server can be found by name and deleted.
 */
public class InstanceManager {

    private static final String WORLD_PREFIX = "dungeon_instance_";
    private static final String ALL_LEFT = "all-players-left";

    private enum Outcome { COMPLETE, FAIL, ABANDON }

    /** Where a player goes back to and in which game mode; location null means the exit. */
    private record Saved(Location location, GameMode mode) {
    }

    private final InstancedDungeonsPlugin plugin;
    private final OperationQueue queue;
    private final Map<String, DungeonInstance> instances = new ConcurrentHashMap<>();
    // Ended instances whose world is not removed yet; the orphan sweep leaves them alone.
    private final Set<String> closing = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Saved> saved = new ConcurrentHashMap<>();
    // Players whose flight this manager switched off, so only they get it back.
    private final Set<UUID> flightTaken = ConcurrentHashMap.newKeySet();
    private BukkitTask cleanupTask;

    public InstanceManager(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.queue = new OperationQueue(plugin);
    }

    /**
     * Starts the auto-cleanup check when config.yml enables it.
     */
    public void initialize() {
        if (!plugin.getConfigManager().isAutoCleanupEnabled()) {
            return;
        }
        long period = Math.max(1, plugin.getConfigManager().getAutoCleanupCheckIntervalMinutes()) * 1200L;
        cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, this::autoCleanup, period, period);
    }

    /**
     * Instances do not survive a restart: instance worlds a stopped server left behind are
     * unloaded and deleted.
     */
    public void restoreInstances() {
        int removed = sweepOrphans(true);
        if (removed > 0) {
            plugin.getLogger().info("Removed " + removed + " instance world(s) left from the last run.");
        }
    }

    /**
     * Sends everyone home and removes every instance world at once, without end commands.
     */
    public void shutdown() {
        queue.cancelAll();
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }
        for (DungeonInstance instance : new ArrayList<>(instances.values())) {
            instances.remove(instance.getInstanceId());
            instance.cancelTasks();
            if (instance.getBossBar() != null) {
                instance.getBossBar().removeAll();
            }
            sendHome(instance, instance.getAllParticipants());
        }
        // Also takes the worlds of ended runs whose queued cleanup was just cancelled.
        closing.clear();
        sweepOrphans(false);
    }

    public int countActive(String dungeonName) {
        int count = 0;
        for (DungeonInstance instance : instances.values()) {
            if (instance.getConfig().getName().equalsIgnoreCase(dungeonName)) {
                count++;
            }
        }
        return count;
    }

    /** max-instances of 0 or less sets no per-dungeon limit. */
    public boolean hasReachedDungeonLimit(DungeonConfig config) {
        int max = config.getMaxInstances();
        return max > 0 && countActive(config.getName()) >= max;
    }

    /** The Free-tier global cap is applied by ConfigManager. */
    public boolean hasReachedGlobalLimit() {
        return instances.size() >= plugin.getConfigManager().getMaxActiveGlobalInstances();
    }

    /** A copy, so callers may end instances while iterating. */
    public Collection<DungeonInstance> getInstances() {
        return new ArrayList<>(instances.values());
    }

    public DungeonInstance getInstance(String id) {
        return id != null ? instances.get(id) : null;
    }

    /**
     * The started instance the player is a member or spectator of, or null.
     */
    public DungeonInstance getPlayerInstance(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        for (DungeonInstance instance : instances.values()) {
            if (instance.getState() != InstanceState.WAITING
                    && (instance.getMembers().contains(uuid) || instance.getSpectators().contains(uuid))) {
                return instance;
            }
        }
        return null;
    }

    /** Also finds prepared instances that have not started, so their world is guarded too. */
    public DungeonInstance getInstanceByWorld(World world) {
        if (world == null) {
            return null;
        }
        for (DungeonInstance instance : instances.values()) {
            if (world.equals(instance.getWorld())) {
                return instance;
            }
        }
        return null;
    }

    public DungeonInstance findInstanceByLeader(String leaderName) {
        for (DungeonInstance instance : instances.values()) {
            if (instance.isRunning() && leaderName(instance).equalsIgnoreCase(leaderName)) {
                return instance;
            }
        }
        return null;
    }

    public Collection<String> getInstanceLeaderNames() {
        List<String> names = new ArrayList<>();
        for (DungeonInstance instance : instances.values()) {
            if (instance.isRunning() && !leaderName(instance).isEmpty()) {
                names.add(leaderName(instance));
            }
        }
        return names;
    }

    /**
     * Applies the dungeon's world rules to its template world when that world is loaded.
     */
    public void registerDungeon(DungeonConfig config) {
        World template = config.getTemplateWorldName() != null ? Bukkit.getWorld(config.getTemplateWorldName()) : null;
        if (template != null) {
            applyWorldRules(template, config);
        }
    }

    private void applyWorldRules(World world, DungeonConfig config) {
        if (config.getDifficulty() != null) {
            world.setDifficulty(config.getDifficulty());
        }
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, !config.isFreezeTime());
        world.setGameRule(GameRule.DO_WEATHER_CYCLE, !config.isFreezeWeather());
        world.setGameRule(GameRule.KEEP_INVENTORY, config.isKeepInventory());
        world.setGameRule(GameRule.DO_MOB_SPAWNING, config.isNaturalMobSpawning());
        world.setGameRule(GameRule.MOB_GRIEFING, config.isMobGriefing());
    }

    /**
     * Registers a WAITING instance at once, so the limits count it, then copies the template
     * world through the queue and loads the copy. The callback gets the instance, or null on any
     * failure; it never runs inside this call.
     */
    public void prepareInstance(DungeonConfig template, String partyCode, UUID leaderId, Set<UUID> members,
                                Consumer<DungeonInstance> callback) {
        // The leader's bypass lifts the per-dungeon limit, as the start command does; the global cap stays.
        Player leader = leaderId == null ? null : Bukkit.getPlayer(leaderId);
        boolean bypass = leader != null && leader.hasPermission("instanceddungeons.bypass.limit");
        String problem = template == null ? "no dungeon"
                : template.getTemplateWorldName() == null || template.getTemplateWorldName().isBlank() ? "no template world"
                : template.getStartLocation() == null ? "no spawn location"
                : !bypass && hasReachedDungeonLimit(template) || hasReachedGlobalLimit() ? "instance limit reached" : null;
        if (problem != null) {
            plugin.getLogger().warning("Cannot prepare an instance for party " + partyCode + ": " + problem);
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(null));
            return;
        }

        String id = WORLD_PREFIX + template.getName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_")
                + "_" + UUID.randomUUID().toString().substring(0, 8);
        DungeonInstance instance = new DungeonInstance(id, template, partyCode, leaderId, members);
        instances.put(id, instance);
        queue.enqueue("prepare " + id, done -> {
            if (instances.get(id) != instance) {
                done.run();
                callback.accept(null);
                return;
            }
            WorldUtils.CopyWorldPlan plan = WorldUtils.planWorldCopy(template.getTemplateWorldName(), id);
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                WorldUtils.CopyWorldResult result = WorldUtils.copyWorld(plan);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        callback.accept(loadWorld(instance, result));
                    } finally {
                        done.run();
                    }
                });
            });
        });
    }

    private DungeonInstance loadWorld(DungeonInstance instance, WorldUtils.CopyWorldResult result) {
        World world = null;
        if (!result.isSuccess()) {
            plugin.getLogger().warning("Could not copy the world of instance " + instance.getInstanceId() + ": "
                    + result.getErrorMessage());
        } else if (instances.get(instance.getInstanceId()) == instance) {
            try {
                world = Bukkit.createWorld(new WorldCreator(instance.getInstanceId()));
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Could not load instance world " + instance.getInstanceId() + ": " + e.getMessage());
            }
        }
        if (world == null) {
            instances.remove(instance.getInstanceId(), instance);
            removeWorld(null, instance.getInstanceId(), true, () -> { });
            return null;
        }
        world.setAutoSave(false);
        applyWorldRules(world, instance.getConfig());
        instance.setWorld(world);
        return instance;
    }

    /**
     * Drops a prepared instance and its world without messages, commands or party changes.
     */
    public void removeInstance(DungeonInstance instance) {
        if (instance == null || !instances.remove(instance.getInstanceId(), instance)) {
            return;
        }
        instance.cancelTasks();
        if (instance.getBossBar() != null) {
            instance.getBossBar().removeAll();
        }
        cleanupWorld(instance);
    }

    private void cleanupWorld(DungeonInstance instance) {
        closing.add(instance.getInstanceId());
        queue.enqueue("cleanup " + instance.getInstanceId(), done -> removeWorld(instance.getWorld(), instance.getInstanceId(), true, () -> {
            closing.remove(instance.getInstanceId());
            instance.reset();
            done.run();
        }));
    }

    /**
     * Unloads the world without saving and deletes its folders. A world that will not unload is
     * kept; the orphan sweep tries again later.
     */
    private void removeWorld(World world, String worldName, boolean async, Runnable done) {
        Set<File> folders = WorldUtils.resolveExistingWorldFolders(worldName);
        World loaded = world != null ? world : Bukkit.getWorld(worldName);
        if (loaded != null && Bukkit.getWorld(loaded.getName()) != null) {
            Location away = Bukkit.getWorlds().getFirst().getSpawnLocation();
            for (Player player : loaded.getPlayers()) {
                player.teleport(away);
            }
            if (!Bukkit.unloadWorld(loaded, false)) {
                plugin.getLogger().warning("Could not unload instance world " + worldName + "; retrying later.");
                done.run();
                return;
            }
        }
        Runnable delete = () -> {
            for (File folder : folders) {
                try {
                    WorldUtils.deleteWorld(folder);
                } catch (IOException e) {
                    plugin.getLogger().warning("Could not delete " + folder + ": " + e.getMessage());
                }
            }
        };
        if (!async) {
            delete.run();
            done.run();
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            delete.run();
            Bukkit.getScheduler().runTask(plugin, done);
        });
    }

    /**
     * Removes loaded worlds and folders named like instance worlds that no instance owns.
     */
    private int sweepOrphans(boolean async) {
        Set<String> names = new HashSet<>();
        for (World world : Bukkit.getWorlds()) {
            names.add(world.getName());
        }
        File[] folders = Bukkit.getWorldContainer().listFiles(File::isDirectory);
        if (folders != null) {
            for (File folder : folders) {
                names.add(folder.getName());
            }
        }
        int removed = 0;
        for (String name : names) {
            if (name.startsWith(WORLD_PREFIX) && !instances.containsKey(name) && !closing.contains(name)) {
                removeWorld(null, name, async, () -> { });
                removed++;
            }
        }
        return removed;
    }

    private void autoCleanup() {
        long now = System.currentTimeMillis();
        long maxAge = plugin.getConfigManager().getAutoCleanupMaxAgeHours() * 3_600_000L;
        for (DungeonInstance instance : getInstances()) {
            boolean tooOld = maxAge > 0 && now - instance.getCreatedAt() > maxAge;
            if (instance.getState() == InstanceState.WAITING) {
                // A prepared instance no pending start owns anymore.
                if (tooOld || now - instance.getCreatedAt() > 60_000L
                        && !plugin.getDungeonStartManager().isPending(instance.getOwnerId())) {
                    removeInstance(instance);
                }
            } else if (tooOld || instance.getWorld() == null || Bukkit.getWorld(instance.getInstanceId()) == null
                    || onlinePlayers(instance.getAllParticipants()).isEmpty()) {
                end(instance, Outcome.ABANDON, ALL_LEFT);
            }
        }
        sweepOrphans(true);
    }

    /**
     * Moves the party into the prepared world and starts the clock, spawners, stages and start
     * commands.
     */
    public void startInstance(DungeonInstance instance) {
        if (instance == null) {
            return;
        }
        if (instances.get(instance.getInstanceId()) != instance || instance.getWorld() == null
                || instance.getState() != InstanceState.WAITING) {
            removeInstance(instance);
            plugin.getPartyManager().abandonParty(instance.getPartyCode());
            return;
        }
        DungeonConfig config = instance.getConfig();
        Location spawn = inWorld(config.getStartLocation(), instance.getWorld());
        List<Player> players = onlinePlayers(instance.getMembers());
        // Members enter before the run counts as started, so nothing treats the teleport as
        // leaving a running instance.
        for (Player player : players) {
            saved.putIfAbsent(player.getUniqueId(), new Saved(null, player.getGameMode()));
            player.teleport(spawn);
            player.setGameMode(GameMode.SURVIVAL);
        }
        instance.setStartedAt(System.currentTimeMillis());
        instance.transitionState(InstanceState.RUNNING);
        for (Player player : players) {
            updateFlight(player);
        }

        if (config.isTimerBossbarEnabled()) {
            BossBar bar = Bukkit.createBossBar(barTitle(instance, config.getTimeLimit()), config.getBarColor(),
                    config.getBarStyle());
            players.forEach(bar::addPlayer);
            instance.setBossBar(bar);
        }
        instance.setTimerTask(Bukkit.getScheduler().runTaskTimer(plugin, () -> tick(instance), 20L, 20L));

        for (Map.Entry<String, MobSpawner> entry : config.getSpawners().entrySet()) {
            MobSpawner spawner = entry.getValue();
            if (spawner != null && spawner.getTrigger() == MobSpawner.SpawnTrigger.ON_START) {
                instance.ignoreKey(entry.getKey());
                spawn(instance, spawner, false);
            } else if (spawner != null && spawner.getTrigger() == MobSpawner.SpawnTrigger.ON_DELAY) {
                scheduleDelayedSpawn(instance, entry.getKey(), spawner);
            }
        }
        MobSpawner boss = config.getBossSpawner();
        if (boss != null && boss.getTrigger() == MobSpawner.SpawnTrigger.ON_START) {
            instance.ignoreKey("boss");
            spawn(instance, boss, true);
        } else if (boss != null && boss.getTrigger() == MobSpawner.SpawnTrigger.ON_DELAY) {
            scheduleDelayedBossSpawn(instance, boss);
        }

        plugin.getStageManager().onInstanceStart(instance);

        DungeonEventCommands events = plugin.getEventCommandManager();
        events.fireInstanceMembersEvent(instance, DungeonEventCommands.PLAYER_START_DUNGEON);
        events.fireInstanceLeaderEvent(instance, DungeonEventCommands.PARTY_START_DUNGEON);
        // A later tower stage keeps the id of the tower's first dungeon.
        if (!config.getName().equals(instance.getDisplayName())) {
            events.fireInstanceLeaderEventWith(instance, DungeonEventCommands.PARTY_ENTER_TOWER_STAGE,
                    Map.of("<tower_id>", instance.getDisplayName()));
        }
        Map<String, String> placeholders = Map.of("%dungeon%", config.getDisplayName(),
                "%time%", formatTime(config.getTimeLimit()));
        tell(players, "dungeon-started", placeholders);
        if (config.isAnnounceStart()) {
            announce(instance, "dungeon-start-announcement");
        }
        plugin.getRamAnalysisService().recordLaunch(instance);
    }

    /**
     * Once a second: bar progress and title, time alerts, and failure when the time is up.
     */
    private void tick(DungeonInstance instance) {
        if (!instance.isRunning()) {
            return;
        }
        DungeonConfig config = instance.getConfig();
        long remaining = instance.getRemainingSeconds();
        BossBar bar = instance.getBossBar();
        if (bar != null) {
            bar.setProgress(Math.max(0.0, Math.min(1.0, remaining / (double) Math.max(1, config.getTimeLimit()))));
            bar.setTitle(barTitle(instance, remaining));
            // Members who reconnected into the world get the bar back.
            for (Player player : onlinePlayers(instance.getMembers())) {
                if (!instance.getSpectators().contains(player.getUniqueId())
                        && player.getWorld().equals(instance.getWorld())) {
                    bar.addPlayer(player);
                }
            }
        }
        // "<=" so a late tick cannot skip an alert; markAnnounced keeps each one to a single send.
        for (Map.Entry<Integer, StartResult> alert : config.getTimerAlerts().entrySet()) {
            int at = alert.getKey();
            if (alert.getValue() != null && alert.getValue().isEnabled() && remaining <= at
                    && at < config.getTimeLimit() && instance.markAnnounced(at)) {
                Sound sound = SoundParser.parseSound(alert.getValue().getSound());
                for (Player player : onlinePlayers(instance.getAllParticipants())) {
                    plugin.getMessageManager().send(player, "dungeon-time-warning", Map.of("%time%", formatTime(at)));
                    if (sound != null) {
                        player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
                    }
                }
            }
        }
        if (remaining <= 0) {
            end(instance, Outcome.FAIL, "time-expired");
        }
    }

    private String barTitle(DungeonInstance instance, long remaining) {
        String name = instance.getConfig().getDisplayName();
        return instance.getConfig().isShowTimeLeft() ? name + " - " + formatTime(remaining) : name;
    }

    /**
     * Spawns after the spawner's trigger time. Each key is scheduled once per run.
     */
    public void scheduleDelayedSpawn(DungeonInstance instance, String key, MobSpawner spawner) {
        if (instance.getIgnoredKeys().contains(key)) {
            return;
        }
        instance.ignoreKey(key);
        schedule(instance, spawner.getTriggerTime() * 20L, () -> spawn(instance, spawner, false));
    }

    public void scheduleDelayedBossSpawn(DungeonInstance instance, MobSpawner spawner) {
        if (instance.getIgnoredKeys().contains("boss")) {
            return;
        }
        instance.ignoreKey("boss");
        schedule(instance, spawner.getTriggerTime() * 20L, () -> spawn(instance, spawner, true));
    }

    /** Runs the action later, only while the instance is still running in its world. */
    private void schedule(DungeonInstance instance, long delayTicks, Runnable action) {
        instance.trackTask(Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (instance.isRunning() && instance.getWorld() != null) {
                action.run();
            }
        }, Math.max(0L, delayTicks)));
    }

    private void spawn(DungeonInstance instance, MobSpawner spawner, boolean boss) {
        int before = instance.getEntities().size();
        if (boss) {
            spawner.spawnBoss(instance);
            if (instance.isRunning()) {
                instance.transitionState(InstanceState.BOSS_FIGHT);
            }
        } else {
            spawner.spawnMobs(instance);
        }
        if (spawner.getLifetimeBehavior() == MobSpawner.LifetimeBehavior.DESPAWN_AFTER_TIME) {
            List<Entity> spawned = new ArrayList<>(instance.getEntities().subList(before, instance.getEntities().size()));
            schedule(instance, spawner.getLifetimeSeconds() * 20L, () -> spawned.forEach(Entity::remove));
        }
    }

    /**
     * Pays the boss rewards once, however many listeners report the death, then completes the
     * run after the countdown when the boss is the objective.
     */
    public void handleBossDeath(DungeonInstance instance, Player killer) {
        if (instance == null || instances.get(instance.getInstanceId()) != instance || !instance.isRunning()) {
            return;
        }
        synchronized (instance) {
            if (instance.isBossDefeated()) {
                return;
            }
            instance.setBossDefeated(true);
        }
        DungeonConfig config = instance.getConfig();
        MobSpawner boss = config.getBossSpawner();
        Location base = boss != null && boss.getSpawnLocation() != null ? boss.getSpawnLocation()
                : instance.getBossEntity() != null ? instance.getBossEntity().getLocation() : null;
        plugin.getRewardService().distribute(instance, config.getBossRewards(), config.isBossRewardsEnabled(),
                config.getBossRewardLogic(), killer, base);
        if (killer != null) {
            String bossId = boss != null && !boss.getMobPools().isEmpty() ? boss.getMobPools().get(0).getMobId() : "";
            plugin.getEventCommandManager().fireInstanceEventWith(instance, DungeonEventCommands.PLAYER_KILL_BOSS,
                    killer, Map.of("<boss_id>", bossId));
        }
        if (config.getCompletionType() != CompletionType.BOSS || !config.isBossMustDieToComplete()) {
            return;
        }
        int countdown = config.getBossCountdownSeconds();
        if (countdown <= 0) {
            finishInstance(instance);
            return;
        }
        tell(onlinePlayers(instance.getAllParticipants()), "dungeon-boss-defeated", Map.of("%seconds%", String.valueOf(countdown)));
        schedule(instance, countdown * 20L, () -> finishInstance(instance));
    }

    /** Completes the run now. */
    public void finishInstance(DungeonInstance instance) {
        end(instance, Outcome.COMPLETE, null);
    }

    /** Fails the run; the reason picks the message "dungeon-failed-" + reason. */
    public void endInstance(DungeonInstance instance, String reason) {
        end(instance, Outcome.FAIL, reason);
    }

    /**
     * The common end. Only the first caller gets past the state claim; the instance leaves every
     * lookup before anyone is teleported, so those teleports do not count as leaving.
     */
    private void end(DungeonInstance instance, Outcome outcome, String reason) {
        if (instance == null || instances.get(instance.getInstanceId()) != instance) {
            return;
        }
        synchronized (instance) {
            if (!instance.isRunning()) {
                return;
            }
            instance.transitionState(outcome == Outcome.COMPLETE ? InstanceState.FINISHED : InstanceState.FAILED);
        }
        instance.setEndedAt(System.currentTimeMillis());
        instance.cancelTasks();
        if (instance.getBossBar() != null) {
            instance.getBossBar().removeAll();
        }

        DungeonConfig config = instance.getConfig();
        DungeonEventCommands events = plugin.getEventCommandManager();
        List<Player> online = onlinePlayers(instance.getAllParticipants());
        if (outcome == Outcome.COMPLETE) {
            tell(online, "dungeon-completed", Map.of("%dungeon%", config.getDisplayName()));
            if (config.isAnnounceComplete()) {
                announce(instance, "dungeon-complete-announcement");
            }
            events.fireInstanceMembersEvent(instance, DungeonEventCommands.PLAYER_COMPLETE_DUNGEON);
            events.fireInstanceLeaderEvent(instance, DungeonEventCommands.PARTY_COMPLETE_DUNGEON);
            if (config.getMode() == DungeonLayout.TOWER && config.getTowerStageType() == RoomPosition.LAST) {
                events.fireInstanceLeaderEventWith(instance, DungeonEventCommands.PARTY_COMPLETE_TOWER,
                        Map.of("<tower_id>", instance.getDisplayName()));
            }
        } else if (outcome == Outcome.FAIL) {
            tell(online, "dungeon-failed-" + reason, Map.of("%dungeon%", config.getDisplayName()));
            if (config.isAnnounceFail()) {
                announce(instance, "dungeon-fail-announcement");
            }
            events.fireInstanceMembersEvent(instance, DungeonEventCommands.PLAYER_FAIL_DUNGEON);
            events.fireInstanceLeaderEvent(instance, DungeonEventCommands.PARTY_FAIL_DUNGEON);
        } else {
            tell(online, "dungeon-abandoned", Map.of("%dungeon%", config.getDisplayName()));
            events.fireInstanceMembersEvent(instance, DungeonEventCommands.PLAYER_ABANDON_DUNGEON);
            events.fireInstanceLeaderEvent(instance, DungeonEventCommands.PARTY_ABANDON_DUNGEON);
        }
        plugin.getStageManager().onInstanceEnd(instance);

        Set<UUID> participants = instance.getAllParticipants();
        instances.remove(instance.getInstanceId());
        closing.add(instance.getInstanceId());
        if (outcome == Outcome.COMPLETE && nextTowerStage(instance, participants)) {
            return;
        }
        sendHome(instance, participants);
        if (outcome == Outcome.COMPLETE) {
            plugin.getPartyManager().completeParty(instance.getPartyCode());
        } else {
            plugin.getPartyManager().abandonParty(instance.getPartyCode());
        }
        cleanupWorld(instance);
    }

    /**
     * After a tower stage that has a next dungeon, the alive members stay where they are until the
     * next stage's world is ready, then move on as the same party. Returns false when there is no
     * next stage to prepare.
     */
    private boolean nextTowerStage(DungeonInstance done, Set<UUID> participants) {
        DungeonConfig next = done.getConfig().isTowerEntry()
                ? plugin.getDungeonManager().getDungeon(done.getConfig().getNextDungeon()) : null;
        Set<UUID> alive = done.getAlivePlayers();
        alive.removeAll(done.getSpectators());
        if (next == null || alive.isEmpty()) {
            return false;
        }
        String partyCode = done.getPartyCode();
        prepareInstance(next, partyCode, done.getOwnerId(), alive, prepared -> {
            if (prepared == null) {
                sendHome(done, participants);
                plugin.getPartyManager().completeParty(partyCode);
            } else {
                prepared.setDisplayName(done.getDisplayName());
                plugin.getPartyManager().enterDungeon(partyCode, prepared.getInstanceId());
                startInstance(prepared);
                Set<UUID> leftBehind = new HashSet<>(participants);
                leftBehind.removeAll(prepared.getMembers());
                sendHome(done, leftBehind);
            }
            cleanupWorld(done);
        });
        return true;
    }

    /**
     * Detaches the player from their instance; the caller teleports and messages. When no member
     * is left to play, the run ends as abandoned. An external spectator just stops spectating.
     */
    public void leaveInstance(Player player) {
        DungeonInstance instance = player != null ? getPlayerInstance(player.getUniqueId()) : null;
        if (instance == null) {
            return;
        }
        if (instance.isExternalSpectator(player.getUniqueId())) {
            instance.removeExternalSpectator(player.getUniqueId());
            removeFromTimerBossBar(instance, player);
            restore(player);
            return;
        }
        detach(instance, player);
        if (instance.isRunning() && !instance.hasContinuingPlayers()) {
            end(instance, Outcome.ABANDON, ALL_LEFT);
        }
    }

    /**
     * A sacrificed player leaves without the automatic end; the stage logic decides the outcome.
     */
    public void removeSacrificedPlayer(DungeonInstance instance, Player player) {
        if (instance != null && player != null) {
            detach(instance, player);
        }
    }

    private void detach(DungeonInstance instance, Player player) {
        UUID uuid = player.getUniqueId();
        instance.removePlayer(uuid);
        instance.removeSpectator(uuid);
        removeFromTimerBossBar(instance, player);
        restore(player);
        plugin.getStageManager().removeMissionKeys(player, instance.getInstanceId());
        reassignLeaderIfNeeded(instance, uuid);
    }

    /**
     * A participant who disconnects stays a member and may come back into the world; the run
     * goes on, and auto-cleanup ends it if nobody returns.
     */
    public void handleDisconnect(Player player) {
        DungeonInstance instance = getPlayerInstance(player.getUniqueId());
        if (instance == null) {
            return;
        }
        removeFromTimerBossBar(instance, player);
        if (flightTaken.remove(player.getUniqueId())) {
            player.setAllowFlight(true);
        }
        reassignLeaderIfNeeded(instance, player.getUniqueId());
    }

    /** An eliminated member watches on; the death listener decides whether the run fails. */
    public void addSpectator(DungeonInstance instance, UUID uuid) {
        instance.addSpectator(uuid);
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            removeFromTimerBossBar(instance, player);
        }
        reassignLeaderIfNeeded(instance, uuid);
    }

    /**
     * Puts an outside player into a running instance as a spectator at its spawn. They return to
     * where they stood, in their old game mode.
     */
    public boolean spectate(Player player, DungeonInstance instance) {
        if (player == null || instance == null || instances.get(instance.getInstanceId()) != instance
                || !instance.isRunning() || instance.getWorld() == null
                || instance.getConfig().getStartLocation() == null) {
            return false;
        }
        saved.put(player.getUniqueId(), new Saved(player.getLocation(), player.getGameMode()));
        // Entered first, so the entry check lets the teleport through.
        instance.addExternalSpectator(player.getUniqueId());
        player.setGameMode(GameMode.SPECTATOR);
        player.teleport(inWorld(instance.getConfig().getStartLocation(), instance.getWorld()));
        return true;
    }

    public boolean exitSpectator(Player player) {
        DungeonInstance instance = getPlayerInstance(player.getUniqueId());
        if (instance == null || !instance.isExternalSpectator(player.getUniqueId())) {
            return false;
        }
        instance.removeExternalSpectator(player.getUniqueId());
        removeFromTimerBossBar(instance, player);
        sendHome(instance, Set.of(player.getUniqueId()));
        return true;
    }

    public void removeFromTimerBossBar(DungeonInstance instance, Player player) {
        if (instance.getBossBar() != null) {
            instance.getBossBar().removePlayer(player);
        }
    }

    /**
     * When the leader leaves, dies out or disconnects, the lead passes to a playing member,
     * preferring one who is online.
     */
    public void reassignLeaderIfNeeded(DungeonInstance instance, UUID removed) {
        if (removed == null || !removed.equals(instance.getOwnerId())) {
            return;
        }
        UUID next = null;
        for (UUID uuid : instance.getAlivePlayers()) {
            if (uuid.equals(removed) || instance.getSpectators().contains(uuid)) {
                continue;
            }
            if (next == null || Bukkit.getPlayer(uuid) != null) {
                next = uuid;
            }
        }
        if (next == null) {
            return;
        }
        instance.setOwnerId(next);
        plugin.getPartyManager().transferLeadership(instance.getPartyCode(), next);
        tell(onlinePlayers(instance.getAllParticipants()), "dungeon-leader-changed", Map.of("%player%", leaderName(instance)));
    }

    /** Flight is blocked in the instance world unless allow-fly is set, except in Creative and Spectator. */
    public boolean isFlightBlocked(Player player) {
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }
        DungeonInstance instance = getPlayerInstance(player.getUniqueId());
        return instance != null && !instance.getConfig().isAllowFly() && instance.getWorld() != null
                && player.getWorld().equals(instance.getWorld());
    }

    /**
     * Takes flight away where it is blocked and gives it back afterwards, only to players it was
     * taken from; it never grants flight otherwise.
     */
    public void updateFlight(Player player) {
        if (isFlightBlocked(player)) {
            if (player.getAllowFlight() || player.isFlying()) {
                player.setFlying(false);
                player.setAllowFlight(false);
                flightTaken.add(player.getUniqueId());
            }
        } else if (flightTaken.remove(player.getUniqueId())) {
            player.setAllowFlight(true);
        }
    }

    /** Teleports the online players home (spectators to where they came from) and restores them. */
    private void sendHome(DungeonInstance instance, Set<UUID> players) {
        Location exit = instance.getConfig().getExitLocation() != null ? instance.getConfig().getExitLocation()
                : Bukkit.getWorlds().getFirst().getSpawnLocation();
        for (Player player : onlinePlayers(players)) {
            Saved back = saved.get(player.getUniqueId());
            player.teleport(back != null && back.location() != null ? back.location() : exit);
            restore(player);
        }
    }

    /** Gives back the game mode from before the run (eliminated players leave Spectator) and flight. */
    private void restore(Player player) {
        Saved back = saved.remove(player.getUniqueId());
        if (back != null && back.mode() != null) {
            player.setGameMode(back.mode());
        } else if (player.getGameMode() == GameMode.SPECTATOR) {
            player.setGameMode(GameMode.SURVIVAL);
        }
        if (flightTaken.remove(player.getUniqueId())) {
            player.setAllowFlight(true);
        }
    }

    private void tell(List<Player> players, String key, Map<String, String> placeholders) {
        for (Player player : players) {
            plugin.getMessageManager().send(player, key, placeholders);
        }
    }

    private void announce(DungeonInstance instance, String key) {
        Map<String, String> placeholders = Map.of("%dungeon%", instance.getConfig().getDisplayName(),
                "%leader%", leaderName(instance));
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.getMessageManager().send(player, key, placeholders);
        }
    }

    private List<Player> onlinePlayers(Collection<UUID> uuids) {
        List<Player> players = new ArrayList<>();
        for (UUID uuid : uuids) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                players.add(player);
            }
        }
        return players;
    }

    /** The leader's name, or "" when the server does not know it. */
    private String leaderName(DungeonInstance instance) {
        String name = instance.getOwnerId() != null ? Bukkit.getOfflinePlayer(instance.getOwnerId()).getName() : null;
        return name != null ? name : "";
    }

    private static Location inWorld(Location location, World world) {
        Location copy = location.clone();
        copy.setWorld(world);
        return copy;
    }

    private static String formatTime(long seconds) {
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
