/*
 * Describes one spawn point in a dungeon and places mobs there for a given instance. load builds
 * it from configuration: a world-less location, trigger settings, lifetime settings and a list of
 * MobPool entries converted from raw YAML maps. spawnMobs rolls every pool independently and
 * spawns each passing pool's full count. spawnBoss instead stops at the first pool whose roll
 * passes and records that entity as the instance's boss. Both copy the stored location and give
 * the copy the instance's world, while spawnEntity does the actual spawning through MythicMobs or
 * a vanilla entity type and returns null on failure.
 */
package com.welnovia.instanceddungeons.spawner;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonInstance;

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

/**
 * Manages mob spawning within a dungeon.
 */
public class MobSpawner {

    private Location spawnLocation;
    private SpawnTrigger trigger;
    /**
     * Read by load from trigger-time, falling back to delay and then to 0.
     */
    private int triggerTime;
    /**
     * Defaults to 10.0 when loaded from config, but stays 0.0 for a spawner built directly.
     */
    private double triggerDistance;
    /**
     * Order matters: spawnBoss rolls pools in this order and spawns from the first that passes.
     */
    private final List<MobPool> mobPools;
    private LifetimeBehavior lifetimeBehavior;
    private int lifetimeSeconds;
    /**
     * One generator per spawner drives every chance roll in both spawn methods.
     */
    private final Random random;

    public MobSpawner() {
        this.mobPools = new ArrayList<>();
        this.random = new Random();
        // A spawner built directly fires on start and persists until setters or load replace these
        // values.
        this.trigger = SpawnTrigger.ON_START;
        this.lifetimeBehavior = LifetimeBehavior.PERSIST;
        this.lifetimeSeconds = 0;
    }

    public Location getSpawnLocation() {
        return spawnLocation;
    }

    public void setSpawnLocation(Location spawnLocation) {
        this.spawnLocation = spawnLocation;
    }

    public SpawnTrigger getTrigger() {
        return trigger;
    }

    public void setTrigger(SpawnTrigger trigger) {
        this.trigger = trigger;
    }

    public int getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(int triggerTime) {
        this.triggerTime = triggerTime;
    }

    public double getTriggerDistance() {
        return triggerDistance;
    }

    public void setTriggerDistance(double triggerDistance) {
        this.triggerDistance = triggerDistance;
    }

    public List<MobPool> getMobPools() {
        // Returns the live list, so changes made by callers alter which pools this spawner rolls.
        return mobPools;
    }

    public void addMobPool(MobPool pool) {
        this.mobPools.add(pool);
    }

    public LifetimeBehavior getLifetimeBehavior() {
        return lifetimeBehavior;
    }

    public void setLifetimeBehavior(LifetimeBehavior lifetimeBehavior) {
        this.lifetimeBehavior = lifetimeBehavior;
    }
    
    public int getLifetimeSeconds() {
        return lifetimeSeconds;
    }
    
    public void setLifetimeSeconds(int lifetimeSeconds) {
        this.lifetimeSeconds = lifetimeSeconds;
    }

    /**
     * Spawns mobs at the configured location.
     * @param instance The dungeon instance to spawn mobs in
     */
    public void spawnMobs(DungeonInstance instance) {
        InstancedDungeonsPlugin plugin = InstancedDungeonsPlugin.getInstance();
        // The plugin instance is used without a null check, so this method needs the plugin to be
        // loaded.
        boolean debug = plugin.isDebugMode();
        
        if (debug) {
            plugin.debug("Mob spawn called for instance " + instance.getInstanceId() + ", locationNull=" + (spawnLocation == null));
        }
        
        // Without a location nothing spawns, which is the case when load found no usable location
        // section.
        if (spawnLocation == null) {
            plugin.getLogger().severe("        ERROR: Mob spawner location is null! Cannot spawn mobs.");
            return;
        }
        
        // Clone location and set world to instance world
        Location spawnLoc = spawnLocation.clone();
        // The stored location stays world-less. Only the copy gets this instance's world, so
        // several instances can spawn from the same spawner.
        spawnLoc.setWorld(instance.getWorld());
        
        if (spawnLoc.getWorld() == null) {
            plugin.getLogger().severe("        ERROR: Instance world is null! Cannot spawn mobs.");
            return;
        }
        
        int totalSpawned = 0;
        
        int poolNumber = 0;
        for (MobPool pool : mobPools) {
            poolNumber++;
            // The roll lies in [0, 100) and must be strictly below chance. With chance 100.0 every
            // roll passes and with 0 none does. With 25.0, a roll of 24.99 passes while 25.00
            // fails.
            double roll = random.nextDouble() * 100.0;
            if (debug) {
                plugin.debug("Mob pool " + poolNumber + ": " + pool.getMobId() + " chance=" + pool.getChance() + "% roll=" + String.format("%.2f", roll) + "%");
            }
            
            if (roll < pool.getChance()) {
                // A passing pool spawns all count mobs; a count of 0 or below spawns none.
                for (int i = 0; i < pool.getCount(); i++) {
                    if (debug) {
                        plugin.debug("Attempting to spawn mob " + (i + 1) + "/" + pool.getCount() + " type=" + pool.getType() + " id=" + pool.getMobId());
                    }
                    Entity entity = spawnEntity(spawnLoc, pool);
                    if (entity != null) {
                        // Only entities that actually spawned are registered with the instance and
                        // counted.
                        instance.addEntity(entity);
                        totalSpawned++;
                    } else {
                        plugin.getLogger().warning("        FAILED: Could not spawn " + pool.getMobId());
                    }
                }
            }
        }
        
        if (debug) {
            // The total counts mobs, not pools, so "7 out of 2 pools" is a normal result.
            plugin.debug("Total mobs spawned: " + totalSpawned + " out of " + mobPools.size() + " pools.");
        }
        
        // Warns only when pools existed. An empty pool list spawns nothing without a warning.
        if (totalSpawned == 0 && !mobPools.isEmpty()) {
            plugin.getLogger().warning("        WARNING: No mobs were spawned at " + spawnLoc + " for instance " + instance.getInstanceId());
        }
    }

    /**
     * Spawns a boss at the configured location.
     * @param instance The dungeon instance to spawn the boss in
     */
    public void spawnBoss(DungeonInstance instance) {
        if (spawnLocation == null) {
            InstancedDungeonsPlugin.getInstance().getLogger().warning("Boss spawner location is null! Cannot spawn boss.");
            return;
        }
        
        // Clone location and set world to instance world
        Location spawnLoc = spawnLocation.clone();
        spawnLoc.setWorld(instance.getWorld());
        
        if (spawnLoc.getWorld() == null) {
            InstancedDungeonsPlugin.getInstance().getLogger().warning("Instance world is null! Cannot spawn boss.");
            return;
        }
        
        // Boss should only spawn one mob, so use the first pool that passes its roll
        for (MobPool pool : mobPools) {
            double roll = random.nextDouble() * 100.0;
            if (roll < pool.getChance()) {
                Entity entity = spawnEntity(spawnLoc, pool);
                if (entity != null) {
                    // The boss is both the instance's boss entity and one of its regular
                    // entities.
                    instance.setBossEntity(entity);
                    instance.addEntity(entity);
                    InstancedDungeonsPlugin.getInstance().debug("Spawned boss " + pool.getMobId() + " for instance " + instance.getInstanceId());
                } else {
                    InstancedDungeonsPlugin.getInstance().getLogger().warning("Failed to spawn boss " + pool.getMobId() + " at " + spawnLoc);
                }
                // The loop ends after the first passing roll whether or not the spawn succeeded,
                // so a failed boss spawn does not fall through to another pool.
                break; // Only spawn one boss
            }
        }
        
        // This reads the instance's boss entity, so one set before this call also suppresses
        // the warning.
        if (instance.getBossEntity() == null && !mobPools.isEmpty()) {
            InstancedDungeonsPlugin.getInstance().getLogger().warning("No boss was spawned for instance " + instance.getInstanceId());
        }
    }

    private Entity spawnEntity(Location location, MobPool pool) {
        try {
            // MYTHIC pools need MythicMobs to be enabled in the plugin; otherwise the spawn yields
            // null with a warning.
            if (pool.getType() == MobPool.MobType.MYTHIC) {
                // MythicMobs spawning
                if (InstancedDungeonsPlugin.getInstance().isMythicMobsEnabled()) {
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
                // Vanilla Minecraft mob
                try {
                    // Vanilla ids are matched as upper-cased enum names, so 'zombie' resolves to
                    // ZOMBIE. A null mob-id throws NullPointerException here, and the outer catch
                    // handles it.
                    EntityType type = EntityType.valueOf(pool.getMobId().toUpperCase());
                    return location.getWorld().spawnEntity(location, type);
                } catch (IllegalArgumentException e) {
                    InstancedDungeonsPlugin.getInstance().getLogger().warning("Invalid entity type: " + pool.getMobId() + " (valid types: ZOMBIE, SKELETON, etc.)");
                    return null;
                }
            }
        } catch (Exception e) {
            // Any other failure, including exceptions from the MythicMobs API or from spawning
            // itself, logs and returns null, so callers just count a failed spawn.
            InstancedDungeonsPlugin.getInstance().getLogger().warning("Failed to spawn mob: " + pool.getMobId());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads a MobSpawner from a configuration section.
     */
    public static MobSpawner load(ConfigurationSection config) {
        MobSpawner spawner = new MobSpawner();

        // Load location
        if (config.contains("location")) {
            // A location key that is not a section gives a null location, which later makes both
            // spawn methods return without spawning.
            spawner.setSpawnLocation(parseLocation(config.getConfigurationSection("location")));
        }

        // Load trigger
        spawner.setTrigger(SpawnTrigger.valueOf(config.getString("trigger", "ON_START").toUpperCase()));
        // trigger-time takes precedence over delay. With neither key present the value is 0.
        spawner.setTriggerTime(config.getInt("trigger-time", config.getInt("delay", 0)));
        spawner.setTriggerDistance(config.getDouble("trigger-distance", 10.0));

        // Load lifetime behavior
        spawner.setLifetimeBehavior(LifetimeBehavior.valueOf(config.getString("lifetime-behavior", "PERSIST").toUpperCase()));
        spawner.setLifetimeSeconds(config.getInt("lifetime-seconds", 0));

        // Load mob pools
        if (config.contains("mob-pools")) {
            // getList returns null when the value is not a list, which is the mistake the message
            // below describes.
            List<?> poolList = config.getList("mob-pools");
            
            // An empty list is reported the same way as a missing one, and the spawner is still
            // returned with no pools.
            if (poolList == null || poolList.isEmpty()) {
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
            } else {
                InstancedDungeonsPlugin.getInstance().debug("Loading " + poolList.size() + " mob pool(s) from config");
                
                int poolIndex = 0;
                for (Object obj : poolList) {
                    poolIndex++;
                    try {
                        // YAML list items under mob-pools come back as plain maps, not sections,
                        // so each one is copied key by key into a fresh MemoryConfiguration for
                        // MobPool.load.
                        if (obj instanceof Map) {
                            InstancedDungeonsPlugin.getInstance().debug("Processing mob pool #" + poolIndex);
                            
                            MemoryConfiguration mobPoolSection = new MemoryConfiguration();
                            Map<?, ?> map = (Map<?, ?>) obj;
                            for (Object key : map.keySet()) {
                                // A non-string key throws ClassCastException, which the
                                // surrounding catch turns into a skipped pool.
                                String keyStr = (String) key;
                                Object value = map.get(key);
                                mobPoolSection.set(keyStr, value);
                                
                                // Debug logging for equipment section
                                if ("equipment".equals(keyStr)) {
                                    // The equipment value's class is logged to show how that entry
                                    // was parsed. MobPool.load only checks that the key exists.
                                    InstancedDungeonsPlugin.getInstance().debug("Mob pool key " + keyStr + " = " + value + " (Class: " + (value == null ? "null" : value.getClass().getSimpleName()) + ")");
                                } else {
                                    InstancedDungeonsPlugin.getInstance().debug("Mob pool key " + keyStr + " = " + value);
                                }
                            }
                            
                            InstancedDungeonsPlugin.getInstance().debug("Mob pool config keys: " + mobPoolSection.getKeys(false));
                            MobPool pool = MobPool.load(mobPoolSection);
                            if (pool != null) {
                                spawner.addMobPool(pool);
                                InstancedDungeonsPlugin.getInstance().debug("Loaded mob pool " + pool.getMobId() + " count=" + pool.getCount() + " chance=" + pool.getChance() + "%");
                            } else {
                                InstancedDungeonsPlugin.getInstance().getLogger().warning("  - Pool #" + poolIndex + " returned null - SKIPPED");
                            }
                        } else {
                            // Non-map items, such as a bare string, are skipped with a warning.
                            InstancedDungeonsPlugin.getInstance().getLogger().warning("  - Pool #" + poolIndex + " is not a Map! Type: " + obj.getClass().getName());
                        }
                    } catch (Exception e) {
                        // A failure in one entry is logged and the loop continues, so the
                        // remaining pools still load.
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
            }
        } else {
            // Without mob-pools the spawner is still returned, with no pools.
            InstancedDungeonsPlugin.getInstance().getLogger().warning("No 'mob-pools' section found in spawner config");
        }

        return spawner;
    }

    private static Location parseLocation(ConfigurationSection section) {
        if (section == null) return null;
        // Missing coordinates read as 0.0.
        double x = section.getDouble("x");
        double y = section.getDouble("y");
        double z = section.getDouble("z");
        // Yaw and pitch default to 0 and are narrowed from double to the float that Location
        // takes.
        float yaw = (float) section.getDouble("yaw", 0);
        float pitch = (float) section.getDouble("pitch", 0);
        
        // World will be set to instance world during spawning
        return new Location(null, x, y, z, yaw, pitch);
    }

    /**
     * Enum representing spawn trigger types.
     */
    public enum SpawnTrigger {
        /**
         * load upper-cases the configured trigger before matching these constants. An unknown
         * value makes load throw instead of falling back to ON_START.
         */
        ON_START,
        ON_DELAY,
        ON_PLAYER_NEAR,
        ON_PLAYER_NEAR_ON_DELAY
    }

    /**
     * Enum representing lifetime behaviors for spawned mobs.
     */
    public enum LifetimeBehavior {
        /**
         * lifetime-behavior is upper-cased before matching these constants. An unknown value makes
         * load throw instead of defaulting to PERSIST.
         */
        DESPAWN_AFTER_TIME,
        PERSIST,
        PERSIST_UNTIL_DUNGEON_END
    }
}
