package com.welnovia.instanceddungeons.dungeon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.scheduler.BukkitTask;

/**
 * Represents a launched copy of a dungeon instantiated from a {@link Dungeon} template.
 * <p>
 * Tracks the set of players participating in the run, the current
 * {@link InstanceState}, the runtime world, spawned mobs, boss-bar reference,
 * and timing information.
 */
public class DungeonInstance {
    
    private final String instanceId;
    private final Dungeon dungeon;
    private final String partyCode;
    private UUID partyLeader;
    private String towerEntryDungeonId;
    
    private final Set<UUID> players;
    private final Set<UUID> spectators;
    private final Set<UUID> externalSpectators;
    private final Set<UUID> deadPlayers;
    private final Map<UUID, Boolean> exitConfirmations;
    
    private final long createdTime;
    private World instanceWorld;
    private InstanceState state;
    private long startTime;
    private long endTime;
    
    private BossBar bossBar;
    private BukkitTask timerTask;
    private final List<Entity> spawnedMobs;
    private Entity bossEntity;
    private boolean bossDefeated;
    private boolean triggerCompleted;
    private final Set<String> activatedSpawners;
    private final Set<BukkitTask> managedTasks;
    private final Map<UUID, Integer> playerDeathCounts;
    private final Set<Integer> sentTimerAlerts;
    private int teamDeathCount;
    
    public DungeonInstance(String instanceId, Dungeon dungeon, String partyCode, UUID partyLeader, Set<UUID> players) {
        this.instanceId = instanceId;
        this.dungeon = dungeon;
        this.partyCode = partyCode;
        this.partyLeader = partyLeader;
        // Defaults the Tower entry id to this dungeon's own id. A null dungeon leaves it null.
        this.towerEntryDungeonId = dungeon != null ? dungeon.getId() : null;
        // The caller's set is copied, so later changes to it do not affect this instance.
        // Concurrent key sets let the live sets handed out by getters be iterated while other code
        // adds or removes members.
        this.players = ConcurrentHashMap.newKeySet();
        this.players.addAll(players);
        this.spectators = ConcurrentHashMap.newKeySet();
        this.externalSpectators = ConcurrentHashMap.newKeySet();
        this.deadPlayers = ConcurrentHashMap.newKeySet();
        this.exitConfirmations = new ConcurrentHashMap<>();
        // Every instance begins in WAITING. startTime stays 0 until set, and getRemainingTime
        // reads 0 as "not started".
        this.state = InstanceState.WAITING;
        this.spawnedMobs = new java.util.ArrayList<>();
        this.bossDefeated = false;
        this.triggerCompleted = false;
        this.activatedSpawners = ConcurrentHashMap.newKeySet();
        this.managedTasks = ConcurrentHashMap.newKeySet();
        this.playerDeathCounts = new ConcurrentHashMap<>();
        this.sentTimerAlerts = ConcurrentHashMap.newKeySet();
        this.teamDeathCount = 0;
        this.createdTime = System.currentTimeMillis();
    }
    
    // Getters and Setters
    public String getInstanceId() { return instanceId; }
    public Dungeon getDungeon() { return dungeon; }
    public String getPartyCode() { return partyCode; }
    public UUID getPartyLeader() { return partyLeader; }

    /**
     * Updates the party leader of this instance.
     *
     * @param partyLeader new party leader; null values are ignored
     */
    public void setPartyLeader(UUID partyLeader) {
        if (partyLeader != null) {
            this.partyLeader = partyLeader;
        }
    }

    /** Returns the Tower dungeon id recorded when this instance was entered. */
    public String getTowerEntryDungeonId() { return towerEntryDungeonId; }

    /** Records the Tower entry id; null or blank values fall back to this dungeon's id. */
    public void setTowerEntryDungeonId(String towerEntryDungeonId) {
        this.towerEntryDungeonId = towerEntryDungeonId != null && !towerEntryDungeonId.isBlank()
                ? towerEntryDungeonId
                : dungeon.getId();
    }
    
    /**
     * Returns the set of players who are currently considered participants
     * in this instance (includes dead players until they are removed).
     *
     * @return set of participant UUIDs; modifications are permitted
     */
    public Set<UUID> getPlayers() { return players; }

    /** Returns the set of players who should watch without participating. */
    public Set<UUID> getSpectators() { return spectators; }

    /** Spectators added through {@link #addExternalSpectator(UUID)}. */
    public Set<UUID> getExternalSpectators() { return externalSpectators; }

    /** Whether the player joined this run by the external-spectator path. */
    public boolean isExternalSpectator(UUID spectator) { return spectator != null && externalSpectators.contains(spectator); }
    
    /**
     * Returns the set of players who are currently marked as dead.
     *
     * @return set of dead player UUIDs; modifications are permitted
     */
    public Set<UUID> getDeadPlayers() { return deadPlayers; }
    
    /**
     * Returns participants who are not marked as dead.
     */
    public Set<UUID> getAlivePlayers() {
        // Returns a new snapshot, so changes to it do not touch this instance.
        Set<UUID> alive = new HashSet<>(players);
        alive.removeAll(deadPlayers);
        return alive;
    }

    /** Whether at least one participant is not a spectator. */
    public boolean hasContinuingPlayers() {
        // A UUID in both players and spectators does not count as continuing. An empty player set
        // returns false.
        for (UUID player : players) if (!spectators.contains(player)) return true;
        return false;
    }
    
    /**
     * Returns a combined set of participants and spectators.
     *
     * @return set containing both {@link #players} and {@link #spectators}
     */
    public Set<UUID> getAllParticipants() {
        // A UUID present in both sets appears once.
        Set<UUID> all = new HashSet<>(players);
        all.addAll(spectators);
        return all;
    }
    
    public World getInstanceWorld() { return instanceWorld; }
    public void setInstanceWorld(World instanceWorld) { this.instanceWorld = instanceWorld; }
    
    public InstanceState getState() { return state; }
    /**
     * A synchronized compare-and-set. It returns false when the state is unchanged, so callers can
     * run transition side effects once per real change.
     */
    public synchronized boolean setState(InstanceState state) {
        if (this.state == state) {
            return false;
        }
        this.state = state;
        return true;
    }
    
    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    
    public long getCreatedTime() { return createdTime; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    
    public BossBar getBossBar() { return bossBar; }
    public void setBossBar(BossBar bossBar) { this.bossBar = bossBar; }
    
    public BukkitTask getTimerTask() { return timerTask; }
    /**
     * The timer is also tracked, so cancelManagedTasks stops it. A null task is stored but not
     * tracked.
     */
    public void setTimerTask(BukkitTask timerTask) {
        this.timerTask = timerTask;
        trackTask(timerTask);
    }
    
    public List<Entity> getSpawnedMobs() { return spawnedMobs; }
    public void addSpawnedMob(Entity mob) { spawnedMobs.add(mob); }
    
    public Entity getBossEntity() { return bossEntity; }
    public void setBossEntity(Entity bossEntity) { this.bossEntity = bossEntity; }
    
    public boolean isBossDefeated() { return bossDefeated; }
    public void setBossDefeated(boolean bossDefeated) { this.bossDefeated = bossDefeated; }

    /**
     * The check and set happen under the instance lock. Only the first caller gets true, even if
     * the trigger is reached twice.
     */
    public synchronized boolean markTriggerCompleted() {
        if (triggerCompleted) {
            return false;
        }
        triggerCompleted = true;
        return true;
    }

    public boolean isTriggerCompleted() { return triggerCompleted; }

    public Set<String> getActivatedSpawners() { return activatedSpawners; }
    public void addActivatedSpawner(String spawnerId) { activatedSpawners.add(spawnerId); }

    public void trackTask(BukkitTask task) {
        if (task != null) managedTasks.add(task);
    }

    /**
     * Iterates a copy, then clears the set. timerTask is reset so getTimerTask returns null
     * afterwards.
     */
    public void cancelManagedTasks() {
        for (BukkitTask task : new java.util.ArrayList<>(managedTasks)) {
            if (task != null) task.cancel();
        }
        managedTasks.clear();
        timerTask = null;
    }

    /**
     * Drops the world, boss bar, entities and per-run bookkeeping. It keeps players, state, times,
     * teamDeathCount and the boss and trigger flags, so results stay readable.
     */
    public void releaseRuntimeReferences() {
        cancelManagedTasks();
        bossBar = null;
        bossEntity = null;
        instanceWorld = null;
        spawnedMobs.clear();
        activatedSpawners.clear();
        deadPlayers.clear();
        spectators.clear();
        externalSpectators.clear();
        exitConfirmations.clear();
        playerDeathCounts.clear();
        sentTimerAlerts.clear();
    }
    
    public Map<UUID, Boolean> getExitConfirmations() { return exitConfirmations; }
    
    public void addPlayer(UUID player) { players.add(player); }
    /**
     * Also drops the death mark and exit confirmation so neither lingers. The player's death count
     * is kept.
     */
    public void removePlayer(UUID player) {
        players.remove(player);
        deadPlayers.remove(player);
        exitConfirmations.remove(player);
    }

    public void addSpectator(UUID spectator) { spectators.add(spectator); }
    /**
     * Also clears the external marker, so externalSpectators stays a subset of spectators.
     */
    public void removeSpectator(UUID spectator) {
        spectators.remove(spectator);
        externalSpectators.remove(spectator);
    }

    /** Adds a spectator to both the broad spectator set and the external marker. */
    public void addExternalSpectator(UUID spectator) {
        if (spectator == null) return;
        externalSpectators.add(spectator);
        spectators.add(spectator);
    }

    public void removeExternalSpectator(UUID spectator) {
        if (spectator == null) return;
        externalSpectators.remove(spectator);
        spectators.remove(spectator);
    }
    public void markPlayerDead(UUID player) { deadPlayers.add(player); }

    /** Records a participant's death and returns the player's cumulative death count. */
    public int recordPlayerDeath(UUID player) {
        if (player == null) return 0;
        // merge stores 1 on the first death and adds 1 after that, so a third death returns 3. A
        // null player returns 0 and records nothing.
        return playerDeathCounts.merge(player, 1, Integer::sum);
    }

    /** Increments and returns the party-wide death counter. */
    public int incrementTeamDeathCount() {
        // Pre-incremented, so the first team death returns 1.
        return ++teamDeathCount;
    }

    public int getDeathCount(UUID player) { return playerDeathCounts.getOrDefault(player, 0); }

    public int getTeamDeathCount() { return teamDeathCount; }

    /** Returns true only the first time a given countdown value is marked. */
    public boolean markTimerAlertSent(int seconds) {
        // Set.add returns false for a value already present. Marking 60 twice returns true, then
        // false, until releaseRuntimeReferences clears the set.
        return sentTimerAlerts.add(seconds);
    }
    
    /**
     * Returns {@code true} if the given player is a current participant and
     * is not marked as dead.
     *
     * @param player player UUID to test
     * @return {@code true} when the player is alive in this instance
     */
    public boolean isPlayerAlive(UUID player) {
        return players.contains(player) && !deadPlayers.contains(player);
    }
    
    /**
     * Returns {@code true} when the instance is in a running-or-boss-fight state.
     *
     * @return active flag based on {@link #state}
     */
    public boolean isActive() {
        return state == InstanceState.RUNNING || state == InstanceState.BOSS_FIGHT;
    }
    
    /**
     * Calculates the remaining time in seconds of this instance's time limit.
     * Returns the full {@link Dungeon#getTimeLimit()} value if the instance has
     * not yet started.
     *
     * @return remaining seconds (never negative)
     */
    public long getRemainingTime() {
        // A startTime of 0 means not started, so the full limit is returned.
        if (startTime == 0) return dungeon.getTimeLimit();
        
        // Elapsed time is in whole seconds, rounded down. With a 600 s limit and a start 125,400
        // ms ago, elapsed is 125 and 475 remain. Past the limit the result is clamped to 0.
        long elapsed = (System.currentTimeMillis() - startTime) / 1000;
        return Math.max(0, dungeon.getTimeLimit() - elapsed);
    }
}
