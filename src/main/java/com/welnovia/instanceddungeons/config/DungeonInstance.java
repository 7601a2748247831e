/*
 * Tracks one live copy of a dungeon: the party and its spectators, deaths, the world, the boss,
 * scheduled tasks and the run state. The constructor copies the member ids and caches those config
 * spawners that have a spawn location and a player-near trigger. Most collections are concurrent,
 * and their getters return them live; getAlivePlayers and getAllParticipants build copies instead.
 * State changes go through the synchronized transitionState, and tryLock works only once. reset
 * calls cancelTasks first and then clears the per-run data.
 */
package com.welnovia.instanceddungeons.config;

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

import com.welnovia.instanceddungeons.spawner.MobSpawner;

public class DungeonInstance {
    private final String instanceId;

    private final DungeonConfig config;

    private final String partyCode;
    /**
     * May start as null from the constructor. After a non-null id is set, setOwnerId cannot make
     * it null again.
     */
    private UUID ownerId;

    private String displayName;

    /**
     * members is the party list. The other three sets track who spectates, who spectates from
     * outside, and who has died during this run.
     */
    private final Set<UUID> members;
    /**
     * Through this class's methods, every player in externalSpectators is also in spectators,
     * because addExternalSpectator adds to both and removeExternalSpectator and removeSpectator remove from both.
     */
    private final Set<UUID> spectators;
    private final Set<UUID> externalSpectators;
    private final Set<UUID> deadPlayers;

    /**
     * Keyed by player. Entries are removed by removePlayer and all are cleared by reset.
     */
    private final Map<UUID, Boolean> playerFlags;

    /**
     * Wall-clock milliseconds taken at construction. startedAt and endedAt stay 0 until their
     * setters are called.
     */
    private final long createdAt;
    private World world;

    private InstanceState state;
    /**
     * getRemainingSeconds treats 0 as not started.
     */
    private long startedAt;
    private long endedAt;
    private BossBar bossBar;
    private BukkitTask timerTask;
    
    /**
     * A plain ArrayList that only addEntity fills and only reset empties.
     */
    private final List<Entity> entities;

    private Entity bossEntity;
    private boolean bossDefeated;
    /**
     * Only tryLock sets this field, and no method here sets it back to false.
     */
    private boolean locked;

    /**
     * ignoreKey adds a key here and drops it from playerNearTriggers in the same call.
     */
    private final Set<String> ignoredKeys;

    private final Map<String, MobSpawner> playerNearTriggers;

    private final Set<BukkitTask> tasks;

    private final Map<UUID, Integer> deathCounts;

    // Seconds already announced, so each one fires once.
    private final Set<Integer> announcedSeconds;

    /**
     * Starts at 0, so the first recordTeamDeath call returns 1.
     */
    private int teamDeathCount;

    public DungeonInstance(String instanceId, DungeonConfig config,
                            String partyCode, UUID ownerId, Set<UUID> members) {
        this.instanceId = instanceId;
        this.config = config;
        this.partyCode = partyCode;
        this.ownerId = ownerId;
        // Display name defaults to config name.
        this.displayName = config != null ? config.getName() : null;
        this.members = ConcurrentHashMap.newKeySet();
        // The caller's set must not be null. Its ids are copied, so later changes to it do not
        // show here.
        this.members.addAll(members);
        this.spectators = ConcurrentHashMap.newKeySet();
        this.externalSpectators = ConcurrentHashMap.newKeySet();
        this.deadPlayers = ConcurrentHashMap.newKeySet();
        this.playerFlags = new ConcurrentHashMap<>();
        this.state = InstanceState.WAITING;
        this.entities = new ArrayList<>();
        this.bossDefeated = false;
        this.locked = false;
        this.ignoredKeys = ConcurrentHashMap.newKeySet();
        // Cache ON_PLAYER_NEAR and ON_PLAYER_NEAR_ON_DELAY triggers.
        this.playerNearTriggers = new ConcurrentHashMap<>();
        if (config != null) {
            for (var entry : config.getSpawners().entrySet()) {
                MobSpawner spawner = entry.getValue();
                // Spawners without a spawn location never enter the cache.
                if (spawner == null || spawner.getSpawnLocation() == null) continue;
                if (spawner.getTrigger() == MobSpawner.SpawnTrigger.ON_PLAYER_NEAR
                        || spawner.getTrigger() == MobSpawner.SpawnTrigger.ON_PLAYER_NEAR_ON_DELAY) {
                    // Keyed by the spawner's id in the config map, which is the same key that
                    // ignoreKey removes.
                    this.playerNearTriggers.put(entry.getKey(), spawner);
                }
            }
        }
        this.tasks = ConcurrentHashMap.newKeySet();
        this.deathCounts = new ConcurrentHashMap<>();
        this.announcedSeconds = ConcurrentHashMap.newKeySet();
        this.teamDeathCount = 0;
        this.createdAt = System.currentTimeMillis();
    }

    public String getInstanceId() { 
    	return instanceId; 
    	}
    
    public DungeonConfig getConfig() { 
    	return config; 
    	}
    
    public String getPartyCode() { 
    	return partyCode; 
    	}
    
    public UUID getOwnerId() { 
    	return ownerId; 
    	}

    public void setOwnerId(UUID ownerId) { 
    	if (ownerId != null) this.ownerId = ownerId; 
    	}

    public String getDisplayName() {
    	return displayName;
    	}
    
    public void setDisplayName(String displayName) {
        // Null or blank input falls back to the config name. For example, "  " gives
        // config.getName(). A null config here throws.
        this.displayName = displayName != null && !displayName.isBlank()
                ? displayName : config.getName();
    }
    
    public Set<UUID> getMembers() { 
    	return members; 
    	}
    
    public Set<UUID> getSpectators() { 
    	return spectators; 
    	}

    public Set<UUID> getExternalSpectators() { 
    	return externalSpectators; 
    	}
    
    public boolean isExternalSpectator(UUID uuid) { 
    	// The null check matters because contains on a ConcurrentHashMap key set throws on null.
    	return uuid != null && externalSpectators.contains(uuid); 
    	}
    
    public Set<UUID> getDeadPlayers() { 
    	return deadPlayers; 
    	}

    /**
     * Returns a copy. It holds members not marked dead; spectators who are not members are
     * left out.
     */
    public Set<UUID> getAlivePlayers() {
    	Set<UUID> alive = new HashSet<>(members);
        alive.removeAll(deadPlayers);
        return alive;
    }

    /**
     * True when at least one member is not spectating; dead members who are not spectating count.
     * For example, members {A,B} with spectators {A} gives true through B. Spectators {A,B} or an
     * empty member set gives false.
     */
    public boolean hasContinuingPlayers() {
    	for (UUID uuid : members) {
            if (!spectators.contains(uuid)) return true;
        }
        return false;
    }

    /**
     * Returns a copy holding members plus spectating non-members.
     */
    public Set<UUID> getAllParticipants() { 
    	Set<UUID> all = new HashSet<>(members);
        all.addAll(spectators);
        return all;
    }

    public World getWorld() {
    	return world; 
    	}
    
    public void setWorld(World world) {
    	this.world = world; 
    	}

    public InstanceState getState() {
    	return state; 
    	}

    // True on real transitions.
    public synchronized boolean transitionState(InstanceState newState) {
    	// Synchronized, so when two callers ask for the same new state, only the first gets true.
    	if (this.state == newState) return false;
        this.state = newState;
        return true;
    }

    public long getStartedAt() {
    	return startedAt; 
    	}
    
    public void setStartedAt(long startedAt) {
    	this.startedAt = startedAt; 
    	}
    
    public long getCreatedAt() { 
    	return createdAt; 
    	}
    
    public long getEndedAt() {
    	return endedAt; 
    	}
    
    public void setEndedAt(long endedAt) {
    	this.endedAt = endedAt; 
    	}

    public BossBar getBossBar() { 
    	return bossBar; 
    	}
    
    public void setBossBar(BossBar bossBar) { 
    	this.bossBar = bossBar; 
    	}

    public BukkitTask getTimerTask() { 
    	return timerTask; 
    	}

    // Also registered so cancelTasks stops it.
    public void setTimerTask(BukkitTask timerTask) { 
    	this.timerTask = timerTask;
        // A null task clears the field and tracks nothing. Any earlier timer task stays in tasks
        // until cancelTasks runs.
        trackTask(timerTask);
    }

    public List<Entity> getEntities() { 
    	return entities; 
    	}
    
    public void addEntity(Entity entity) {
    	entities.add(entity);
    	}

    public Entity getBossEntity() { 
    	return bossEntity; 
    	}

    public void setBossEntity(Entity bossEntity) { 
    	this.bossEntity = bossEntity; 
    	}

    public boolean isBossDefeated() {
    	return bossDefeated; 
    	}
    
    public void setBossDefeated(boolean bossDefeated) { 
    	this.bossDefeated = bossDefeated; 
    	}

    // Returns true only for the first caller.
    public synchronized boolean tryLock() {
    	if (locked) return false;
        locked = true;
        return true;
    }

    public boolean isLocked() {
    	return locked;
    	}

    public Set<String> getIgnoredKeys() { 
    	return ignoredKeys; 
    	}

    public Map<String, MobSpawner> getPlayerNearTriggers() { 
    	return playerNearTriggers; 
    	}

    public void ignoreKey(String key) {
        ignoredKeys.add(key);
        playerNearTriggers.remove(key);
    }

    public void trackTask(BukkitTask task) {
 	   if (task != null) tasks.add(task);
 	   }

 	   public void removeTask(BukkitTask task) {
 	   if (task != null) tasks.remove(task);
 	   }

 	   public void cancelTasks() {
 	   // Iterates a snapshot copy, then empties the set after every task has been cancelled.
 	   for (BukkitTask task : new ArrayList<>(tasks)) {
 	   if (task != null) task.cancel();
 	   }
 	   tasks.clear();
 	   // Cleared as well, so getTimerTask returns null after the tasks are cancelled.
 	   this.timerTask = null;
 	   }

 	   /**
 	    * Clears per-run state only. Instance id, config, owner, members, state, lock, boss-defeated flag,
 	    * timestamps, display name and teamDeathCount are kept, and the player-near cache is left empty.
 	    */
 	   public void reset() {
 	   // Tasks are stopped first, before the references they may use are dropped.
 	   cancelTasks();
 	   bossBar = null;
 	   bossEntity = null;
 	   world = null;
 	   entities.clear();
 	   ignoredKeys.clear();
 	   playerNearTriggers.clear();
 	   deadPlayers.clear();
 	   spectators.clear();
 	   externalSpectators.clear();
 	   playerFlags.clear();
 	   deathCounts.clear();
 	   announcedSeconds.clear();
 	   }
    
    public Map<UUID, Boolean> getPlayerFlags() {
    	return playerFlags;
    	}

    public void addMember(UUID uuid) {
    	members.add(uuid); 
    	}
    
    /**
     * Leaves spectators and externalSpectators untouched. Call removeExternalSpectator or removeSpectator as well
     * to drop the player entirely.
     */
    public void removePlayer(UUID uuid) {
    	members.remove(uuid);
        deadPlayers.remove(uuid);
        playerFlags.remove(uuid); 
        }

    public void addSpectator(UUID uuid) {
    	spectators.add(uuid); 
    	}
    
    public void removeSpectator(UUID uuid) {
        spectators.remove(uuid);
        externalSpectators.remove(uuid);
    }

    public void addExternalSpectator(UUID uuid) {
        // ConcurrentHashMap key sets reject null, so null is ignored here instead of throwing.
        if (uuid == null) return;
        externalSpectators.add(uuid);
        spectators.add(uuid);
    }

    public void removeExternalSpectator(UUID uuid) {
        if (uuid == null) return;
        externalSpectators.remove(uuid);
        spectators.remove(uuid);
    }

    public void markDead(UUID uuid) {
    	deadPlayers.add(uuid); 
    	}

    // Returns 1 for the first death.
    public int recordDeath(UUID uuid) {
    	// Null returns 0 without counting, because merge on a ConcurrentHashMap rejects a null
    	// key.
    	if (uuid == null) return 0;
    	// The first call stores 1 and each later call adds 1, so successive calls return 1, 2, 3.
    	return deathCounts.merge(uuid, 1, Integer::sum);
    }

    public int recordTeamDeath() {
    	// Counted separately from the per-player deathCounts.
    	return ++teamDeathCount; 
    	}
    
    public int getDeathCount(UUID uuid) {
    	return deathCounts.getOrDefault(uuid, 0);
    	}
    
    public int getTeamDeathCount() {
    	return teamDeathCount; 
    	}

    // True the first time a second is marked.
    public boolean markAnnounced(int second) {
    	// Set.add returns false for a second that is already present. reset clears these seconds,
    	// so announcements can fire again after a reset.
    	return announcedSeconds.add(second); 
    	}

    public boolean isAliveMember(UUID uuid) {
    	return members.contains(uuid) && !deadPlayers.contains(uuid); 
    	}

    public boolean isRunning() {
    	return state == InstanceState.RUNNING || state == InstanceState.BOSS_FIGHT;
    	}

    public long getRemainingSeconds() {
    	// Before the run starts, the full configured limit is returned.
    	if (startedAt == 0) return config.getTimeLimit();
    	// Integer division truncates. With a limit of 1800 and 65.9 seconds elapsed, elapsed is 65
    	// and the result is 1735. After 2000 seconds, the clamp gives 0.
    	long elapsed = (System.currentTimeMillis() - startedAt) / 1000L;
        return Math.max(0, config.getTimeLimit() - elapsed);
    }
}
