/*
 * Holds one configured spawn point for a dungeon and places its mobs into a specific dungeon
 * instance. A spawner is built from a YAML section by fromConfig, which reads a world-less
 * location, trigger and lifetime settings, and a list of mob pools. At spawn time the stored
 * location is copied onto the instance's world, and each pool rolls its percentage chance against
 * the spawner's own Random. Successful entities are handed to the instance through addSpawnedMob.
 * spawn places every pool whose roll passes, while spawnBoss stops at the first pool whose roll
 * passes and records that entity as the boss.
 */
package com.welnovia.instanceddungeons.mob;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.dungeon.DungeonInstance;

import io.lumine.mythic.bukkit.MythicBukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class MobSpawner {

    /**
     * Values are matched by name from the "trigger" key after upper-casing, so "on_start" in YAML
     * selects ON_START.
     */
    public enum SpawnTrigger {
        ON_START,           // Spawn when dungeon starts
        ON_DELAY,          // Spawn after delay following dungeon start
        ON_PLAYER_NEAR,    // Spawn when player is near
        ON_PLAYER_NEAR_ON_DELAY  // Spawn when player is near after delay
    }

    /**
     * Selected from the "lifetime-behavior" key the same way as the trigger, with PERSIST when the
     * key is absent.
     */
    public enum LifetimeBehavior {
        DESPAWN_AFTER_TIME,        // Despawn after set time
        PERSIST,                   // Stay until killed
        PERSIST_UNTIL_DUNGEON_END  // Persist until dungeon ends
    }

    /**
     * Template position with a null world, as built by parseLocation; it is cloned per spawn and
     * never given a world itself, so one spawner can serve many instances.
     */
    private Location location;
    private SpawnTrigger trigger;
    /**
     * Read from "trigger-time" or "delay"; stored here and exposed by getter, but the spawning
     * methods in this class do not read it.
     */
    private int delay;
    /**
     * Defaults to 10.0 when loaded through fromConfig but to 0.0 when the spawner is built
     * directly.
     */
    private double triggerDistance;
    /**
     * Final and only appended to, in config order; that order decides which pool spawnBoss tries
     * first.
     */
    private final List<MobPool> mobPools;
    private LifetimeBehavior lifetimeBehavior;
    private int lifetimeSeconds;
    /**
     * One generator per spawner, so consecutive pool rolls in one spawn call draw from a single
     * sequence.
     */
    private final Random random;

    /**
     * Defaults here match the ones fromConfig falls back to for trigger, lifetime behavior and
     * lifetime seconds, while delay and trigger distance keep Java's zero defaults.
     */
    public MobSpawner() {
        this.mobPools = new ArrayList<>();
        this.random = new Random();
        this.trigger = SpawnTrigger.ON_START;
        this.lifetimeBehavior = LifetimeBehavior.PERSIST;
        this.lifetimeSeconds = 0;
    }

    // Location
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    // Trigger
    public SpawnTrigger getTrigger() {
        return trigger;
    }

    public void setTrigger(SpawnTrigger trigger) {
        this.trigger = trigger;
    }

    // Delay
    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    // Trigger Distance
    public double getTriggerDistance() {
        return triggerDistance;
    }

    public void setTriggerDistance(double triggerDistance) {
        this.triggerDistance = triggerDistance;
    }

    // Mob Pools
    public List<MobPool> getMobPools() {
        // Returns the live list held by this spawner, so pools added or removed through it change
        // what the next spawn call processes.
        return mobPools;
    }

    public void addMobPool(MobPool pool) {
        this.mobPools.add(pool);
    }

    // Lifetime Behavior
    public LifetimeBehavior getLifetimeBehavior() {
        return lifetimeBehavior;
    }

    public void setLifetimeBehavior(LifetimeBehavior lifetimeBehavior) {
        this.lifetimeBehavior = lifetimeBehavior;
    }

    // Lifetime Seconds
    public int getLifetimeSeconds() {
        return lifetimeSeconds;
    }

    /**
     * Stored and exposed only; spawn and spawnBoss do not read it, whatever the lifetime behavior.
     */
    public void setLifetimeSeconds(int lifetimeSeconds) {
        this.lifetimeSeconds = lifetimeSeconds;
    }

    /**
     * Spawn mobs at this spawner for a dungeon instance
     * @param instance The dungeon instance
     */
    public void spawn(DungeonInstance instance) {
        // Must run after the location and pools are loaded; a spawner with no location logs a
        // severe error and places nothing.
        InstancedDungeonsPlugin plugin = InstancedDungeonsPlugin.getInstance();

        plugin.debug("Mob spawn called for instance " + instance.getInstanceId() + ", locationNull=" + (location == null));

        if (location == null) {
            plugin.getLogger().severe("        ERROR: Mob spawner location is null! Cannot spawn mobs.");
            return;
        }

        // Cloning keeps the template world-less; setting the world on the stored location directly
        // would tie it to the first instance that spawned.
        Location spawnLoc = location.clone();
        spawnLoc.setWorld(instance.getInstanceWorld());

        // Guards against an instance whose world is not loaded, since spawnEntity needs a world on
        // the location.
        if (spawnLoc.getWorld() == null) {
            plugin.getLogger().severe("        ERROR: Instance world is null! Cannot spawn mobs.");
            return;
        }

        int mobsSpawned = 0;
        int poolIndex = 0;

        // Process each mob pool
        for (MobPool pool : mobPools) {
            poolIndex++;
            // nextDouble gives [0, 1), so the roll lies in [0, 100); a pool with chance 100 always
            // passes, chance 0 never does, and chance 25 passes for a roll of 17.3 but not 42.0.
            double roll = random.nextDouble() * 100;
            plugin.debug("Mob pool " + poolIndex + ": " + pool.getMobId() + " chance=" + pool.getChance() + "% roll=" + String.format("%.2f", roll) + "%");

            // Check if this pool should spawn based on chance
            if (roll < pool.getChance()) {
                // Spawn the specified number of mobs from this pool
                for (int i = 0; i < pool.getCount(); i++) {
                    plugin.debug("Attempting to spawn mob " + (i + 1) + "/" + pool.getCount() + " type=" + pool.getType() + " id=" + pool.getMobId());
                    // Every mob of a pool uses the same cloned location, so they all appear at one
                    // point.
                    Entity entity = spawnMob(spawnLoc, pool);
                    if (entity != null) {
                        // Only non-null entities are passed to the instance and counted; a failed
                        // attempt is logged and the loop continues with the next mob.
                        instance.addSpawnedMob(entity);
                        mobsSpawned++;
                    } else {
                        plugin.getLogger().warning("        FAILED: Could not spawn " + pool.getMobId());
                    }
                }
            }
        }

        // mobsSpawned counts entities, not pools, so a single pool with count 5 reports 5 here.
        plugin.debug("Total mobs spawned: " + mobsSpawned + " out of " + mobPools.size() + " pools.");
        // An empty pool list stays silent apart from the debug line; the warning fires only when
        // pools existed and every roll or attempt produced nothing.
        if (mobsSpawned == 0 && !mobPools.isEmpty()) {
            plugin.getLogger().warning("        WARNING: No mobs were spawned at " + spawnLoc + " for instance " + instance.getInstanceId());
        }
    }

    /**
     * Spawn a boss at this spawner (special boss room spawn)
     * @param instance The dungeon instance
     */
    public void spawnBoss(DungeonInstance instance) {
        // Follows the same location and world checks as spawn, but logs at warning level instead
        // of severe.
        if (location == null) {
            InstancedDungeonsPlugin.getInstance().getLogger().warning("Boss spawner location is null! Cannot spawn boss.");
            return;
        }

        Location spawnLoc = location.clone();
        spawnLoc.setWorld(instance.getInstanceWorld());

        if (spawnLoc.getWorld() == null) {
            InstancedDungeonsPlugin.getInstance().getLogger().warning("Instance world is null! Cannot spawn boss.");
            return;
        }

        // Spawn from the first pool whose chance roll succeeds
        for (MobPool pool : mobPools) {
            // Pools are tried in list order, so earlier pools get the first chance; with pools at
            // 30% and 100%, the second is reached only when the first roll misses.
            double roll = random.nextDouble() * 100;
            // The first passing roll ends the search even if that spawn then fails, so a later
            // pool never stands in for a boss that failed to appear.
            if (roll < pool.getChance()) {
                Entity bossEntity = spawnMob(spawnLoc, pool);
                if (bossEntity != null) {
                    // The entity is both set as the boss and added to the spawned mobs, so it is
                    // passed to the instance through both calls.
                    instance.setBossEntity(bossEntity);
                    instance.addSpawnedMob(bossEntity);
                    InstancedDungeonsPlugin.getInstance().debug("Spawned boss " + pool.getMobId() + " for instance " + instance.getInstanceId());
                } else {
                    InstancedDungeonsPlugin.getInstance().getLogger().warning("Failed to spawn boss " + pool.getMobId() + " at " + spawnLoc);
                }
                break; // Only spawn one boss
            }
        }

        // Reads the boss back from the instance rather than tracking a local flag, and stays
        // silent when there were no pools at all.
        if (instance.getBossEntity() == null && !mobPools.isEmpty()) {
            InstancedDungeonsPlugin.getInstance().getLogger().warning("No boss was spawned for instance " + instance.getInstanceId());
        }
    }

    /**
     * Spawn a single mob based on the pool configuration
     * @param location The location to spawn at
     * @param pool The mob pool configuration
     * @return The spawned entity or null if failed
     */
    private Entity spawnMob(Location location, MobPool pool) {
        try {
            // Only MYTHIC goes to MythicMobs; any other pool type falls through to the vanilla
            // branch.
            if (pool.getType() == MobPool.MobType.MYTHIC) {
                // Spawn MythicMob
                if (InstancedDungeonsPlugin.getInstance().isMythicMobsEnabled()) {
                    // The spawn helper may return null for an unknown mob id; that null is logged
                    // and returned to the caller unchanged.
                    Entity entity = MythicBukkit.inst().getAPIHelper().spawnMythicMob(pool.getMobId(), location);
                    if (entity == null) {
                        InstancedDungeonsPlugin.getInstance().getLogger().warning("MythicMobs spawn returned null for: " + pool.getMobId());
                    }
                    return entity;
                } else {
                    InstancedDungeonsPlugin.getInstance().getLogger().warning("MythicMobs is not enabled but tried to spawn: " + pool.getMobId());
                    return null;
                }
            } else {
                // Spawn Vanilla mob
                try {
                    // Upper-casing lets "zombie" in config match the ZOMBIE constant; a name with
                    // no matching constant throws IllegalArgumentException.
                    EntityType entityType = EntityType.valueOf(pool.getMobId().toUpperCase());
                    return location.getWorld().spawnEntity(location, entityType);
                } catch (IllegalArgumentException e) {
                    InstancedDungeonsPlugin.getInstance().getLogger().warning("Invalid entity type: " + pool.getMobId() + " (valid types: ZOMBIE, SKELETON, etc.)");
                    return null;
                }
            }
        } catch (Exception e) {
            // Catch any unexpected errors
            InstancedDungeonsPlugin.getInstance().getLogger().warning("Failed to spawn mob: " + pool.getMobId());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Create MobSpawner from YAML configuration section
     * @param config Configuration section
     * @return MobSpawner instance
     */
    public static MobSpawner fromConfig(ConfigurationSection config) {
        // Starts from constructor defaults, so any key missing below keeps its default value.
        MobSpawner spawner = new MobSpawner();

        // Load location
        if (config.contains("location")) {
            // A "location" key that is not a section yields null here, which parseLocation turns
            // into a null location.
            ConfigurationSection locSection = config.getConfigurationSection("location");
            spawner.setLocation(parseLocation(locSection));
        }

        // Load trigger
        String triggerStr = config.getString("trigger", "ON_START");
        // An unknown trigger name makes valueOf throw, and nothing in this method catches it, so
        // the whole spawner load fails to the caller.
        spawner.setTrigger(SpawnTrigger.valueOf(triggerStr.toUpperCase()));

        // Load delay/trigger-time
        spawner.setDelay(config.getInt("trigger-time", config.getInt("delay", 0)));

        // Load trigger distance
        spawner.setTriggerDistance(config.getDouble("trigger-distance", 10.0));

        // Load lifetime behavior
        String lifetimeStr = config.getString("lifetime-behavior", "PERSIST");
        // Same rule as the trigger: an unrecognised name throws out of fromConfig.
        spawner.setLifetimeBehavior(LifetimeBehavior.valueOf(lifetimeStr.toUpperCase()));

        // Load lifetime seconds
        spawner.setLifetimeSeconds(config.getInt("lifetime-seconds", 0));

        // Load mob pools
        if (config.contains("mob-pools")) {
            // getList returns null when the value is not a list, which covers a mapping written
            // without leading dashes.
            List<?> poolsList = config.getList("mob-pools");
            if (poolsList != null && !poolsList.isEmpty()) {
                InstancedDungeonsPlugin.getInstance().debug("Loading " + poolsList.size() + " mob pool(s) from config");
                int poolIndex = 0;
                for (Object obj : poolsList) {
                    poolIndex++;
                    try {
                        // YAML list items written as "- key: value" arrive as Maps; anything else,
                        // such as a bare string, is reported and skipped.
                        if (obj instanceof Map) {
                            InstancedDungeonsPlugin.getInstance().debug("Processing mob pool #" + poolIndex);
                            Map<String, Object> poolMap = (Map<String, Object>) obj;
                            // The entries are copied key by key into a fresh section so
                            // MobPool.fromConfig can read each pool through the
                            // ConfigurationSection interface.
                            MemoryConfiguration poolSection = new MemoryConfiguration();
                            for (String key : poolMap.keySet()) {
                                Object value = poolMap.get(key);
                                poolSection.set(key, value);
                                // Debug specifically for equipment key
                                if ("equipment".equals(key)) {
                                    InstancedDungeonsPlugin.getInstance().debug("Mob pool key " + key + " = " + value + " (Class: " + (value == null ? "null" : value.getClass().getSimpleName()) + ")");
                                } else {
                                    InstancedDungeonsPlugin.getInstance().debug("Mob pool key " + key + " = " + value);
                                }
                            }
                            InstancedDungeonsPlugin.getInstance().debug("Mob pool config keys: " + poolSection.getKeys(false));
                            MobPool pool = MobPool.fromConfig(poolSection);
                            // A null pool is skipped with a warning rather than added, so the pool
                            // list never holds null entries.
                            if (pool != null) {
                                spawner.addMobPool(pool);
                                InstancedDungeonsPlugin.getInstance().debug("Loaded mob pool " + pool.getMobId() + " count=" + pool.getCount() + " chance=" + pool.getChance() + "%");
                            } else {
                                InstancedDungeonsPlugin.getInstance().getLogger().warning("  - Pool #" + poolIndex + " returned null - SKIPPED");
                            }
                        } else {
                            InstancedDungeonsPlugin.getInstance().getLogger().warning("  - Pool #" + poolIndex + " is not a Map! Type: " + obj.getClass().getName());
                        }
                    } catch (Exception e) {
                        // Log the error but continue loading other mob pools
                        InstancedDungeonsPlugin.getInstance().getLogger().severe("=================================================");
                        InstancedDungeonsPlugin.getInstance().getLogger().severe("ERROR: Failed to load mob pool #" + poolIndex);
                        InstancedDungeonsPlugin.getInstance().getLogger().severe("Error message: " + e.getMessage());
                        InstancedDungeonsPlugin.getInstance().getLogger().severe("=================================================");
                        e.printStackTrace();
                        InstancedDungeonsPlugin.getInstance().getLogger().severe("=================================================");
                        InstancedDungeonsPlugin.getInstance().getLogger().severe("SKIPPING this mob pool and continuing with others...");
                        InstancedDungeonsPlugin.getInstance().getLogger().severe("=================================================");
                    }
                }
            } else {
                // Reached for a null result and for an empty list alike, so an empty "mob-pools:"
                // list also prints this format guide.
                InstancedDungeonsPlugin.getInstance().getLogger().severe("=================================================");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("ERROR: 'mob-pools' is NULL or not a YAML list!");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("=================================================");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("Your config format is WRONG!");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("WRONG FORMAT (missing dashes):");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("mob-pools:");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("    type: VANILLA");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("    mob-id: ZOMBIE");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("CORRECT FORMAT (with dashes):");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("mob-pools:");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("  - type: VANILLA");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("    mob-id: ZOMBIE");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("    count: 5");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("    chance: 100.0");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("  - type: VANILLA");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("    mob-id: SKELETON");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("    count: 2");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("    chance: 100.0");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("Each mob pool MUST start with a dash (-)!");
                InstancedDungeonsPlugin.getInstance().getLogger().severe("=================================================");
            }
        } else {
            // The spawner is still returned without pools; spawn then places nothing and logs no
            // warning.
            InstancedDungeonsPlugin.getInstance().getLogger().warning("No 'mob-pools' section found in spawner config");
        }

        return spawner;
    }

    /**
     * Parse location from config section
     * @param section Configuration section containing x, y, z coordinates
     * @return Location instance (world is assigned per instance when spawning)
     */
    private static Location parseLocation(ConfigurationSection section) {
        // Null stays null, which spawn and spawnBoss later reject before placing anything.
        if (section == null) {
            return null;
        }

        // Missing coordinates read as 0, so a section with only x: 10 gives the point (10, 0, 0).
        double x = section.getDouble("x");
        double y = section.getDouble("y");
        double z = section.getDouble("z");
        float yaw = (float) section.getDouble("yaw", 0);
        float pitch = (float) section.getDouble("pitch", 0);

        // The world is left null on purpose; spawn and spawnBoss assign the instance world to a
        // clone.
        return new Location(null, x, y, z, yaw, pitch);
    }
}
