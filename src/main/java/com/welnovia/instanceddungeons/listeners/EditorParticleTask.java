/*
 * A BukkitRunnable that, on each run, goes through the online players who have the admin
 * permission and are editing an existing dungeon. For each one it shows an action-bar status and
 * draws particles, sent only to that player, over the dungeon's mob spawners, boss spawner,
 * trigger objective, spawn and exit points, stage mission blocks, gate selection blocks and nearby
 * tagged loot chests. Each show method checks distance first and then draws through
 * spawnParticleSafe, so a particle that fails is skipped instead of aborting the run. Loot chest
 * positions come from a chunk scan that is cached per player. runCounter is shared state that
 * spaces out rescans, gate syncs, reminders and the stage manager's editor-dungeon update.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.dungeon.Dungeon;
import com.welnovia.instanceddungeons.mob.MobSpawner;
import com.welnovia.instanceddungeons.stage.DungeonStage;
import com.welnovia.instanceddungeons.stage.StageBlockCoordinate;
import com.welnovia.instanceddungeons.stage.StageMission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

public class EditorParticleTask extends BukkitRunnable {
    /**
     * Drawing radius in blocks. The squared form lets isWithinRange compare squared distances
     * without a square root (50 * 50 = 2500).
     */
    private static final double PARTICLE_RANGE = 50;
    private static final double PARTICLE_RANGE_SQUARED = PARTICLE_RANGE * PARTICLE_RANGE;
    /**
     * The scan covers a square of (2 * 5 + 1)^2 = 121 chunks centered on the player's chunk.
     */
    private static final int LOOT_CHEST_CHUNK_RADIUS = 5;
    /**
     * A scan made on run 10 is reused on run 11 (11 - 10 = 1 < 2) and replaced on run 12. A player
     * who stays in one chunk is therefore rescanned every other run.
     */
    private static final long LOOT_CHEST_SCAN_INTERVAL_RUNS = 2;

    private final InstancedDungeonsPlugin plugin;
    /**
     * Only chests whose persistent data holds this key as a STRING count as loot chests.
     */
    private final NamespacedKey lootChestKey;
    /**
     * Keyed by player UUID. Entries are dropped when a player lacks the permission, is not
     * editing, has a missing dungeon, or when a tick throws, so the next visit starts from a fresh
     * scan.
     */
    private final Map<UUID, CachedLootChestParticles> lootChestCache = new HashMap<>();
    /**
     * Incremented once per run and read by every interval check and by the cache age test.
     */
    private long runCounter = 0;

    public EditorParticleTask(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.lootChestKey = new NamespacedKey(plugin, "loot_chest_id");
    }

    public void invalidateDungeon(String dungeonId) {
        for (Player editor : plugin.getDungeonManager().getAdminPlayers(dungeonId)) {
            lootChestCache.remove(editor.getUniqueId());
        }
    }

    @Override
    public void run() {
        // Incrementing first means the first run is 1, so the checks modulo 4, 8 and 240 first
        // fire on runs 4, 8 and 240.
        runCounter++;
        // A set, so a dungeon edited by several admins is reported once; insertion order follows
        // the player iteration.
        Set<String> activeEditorDungeons = new LinkedHashSet<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Each player is handled in a separate try, so one failing player does not stop
            // particles for the rest of the online list.
            try {
                if (!player.hasPermission("instanceddungeons.admin")) {
                    lootChestCache.remove(player.getUniqueId());
                    continue;
                }

                // The editing lookup is keyed by the UUID string, not the UUID object.
                String playerId = player.getUniqueId().toString();
                String dungeonId = plugin.getDungeonManager().getEditingDungeon(playerId);

                if (dungeonId == null) {
                    lootChestCache.remove(player.getUniqueId());
                    continue;
                }

                Dungeon dungeon = plugin.getDungeonManager().getDungeon(dungeonId);
                if (dungeon == null) {
                    lootChestCache.remove(player.getUniqueId());
                    continue;
                }
                // The id is recorded before any drawing, so the dungeon still counts as active
                // even if a later particle step throws for this player.
                activeEditorDungeons.add(dungeonId);

                World playerWorld = player.getWorld();
                Location playerLocation = player.getLocation();

            // Gate mode only changes the action bar and adds the periodic sync and reminder. Every
            // particle group below is drawn in both modes.
            if (plugin.getStageManager().isInGateMode(player)) {
                String stageId = plugin.getStageManager().getEditingGateName(player);
                player.sendActionBar(Component.text("Gate Create/Edit Mode: " + stageId, NamedTextColor.LIGHT_PURPLE));
                if (runCounter % 8 == 0) {
                    plugin.getStageManager().syncGateSessionFromWorld(player);
                }
                if (runCounter % 240 == 0) {
                    player.sendMessage(ChatColor.LIGHT_PURPLE + "Gate mode is active. Use /dungeon gate save to save and exit this mode.");
                }
            } else {
                player.sendActionBar(Component.text("Editor Mode: " + dungeon.getDisplayName(), NamedTextColor.YELLOW));
            }

            // Show spawner particles (flame around mob spawners)
            showSpawnerParticles(player, dungeon, playerWorld, playerLocation);

            // Show loot chest particles (enchanting glow) - cached per chunk
            showLootChestParticles(player, playerWorld, playerLocation);

            // Show boss spawner particles (dragon breath, soul fire, crimson spores)
            showBossParticles(player, dungeon, playerWorld, playerLocation);

            // Show trigger objective particles
            showTriggerParticles(player, dungeon, playerWorld, playerLocation);

            // Show spawn/exit location particles
            showSpawnExitParticles(player, dungeon, playerWorld, playerLocation);
            // Stage mission and gate block coordinates carry no world, so they are drawn in the
            // player's current world and filtered only by distance.
            showStageMissionParticles(player, dungeonId, playerWorld, playerLocation);
            showGateEditParticles(player, playerWorld, playerLocation);
            } catch (Throwable throwable) {
                // The cache entry is cleared so a possibly broken scan result is not reused. The
                // error is only sent to the plugin's debug output.
                lootChestCache.remove(player.getUniqueId());
                plugin.debug("Editor particle tick failed for " + player.getName() + ": "
                        + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
            }
        }
        // The set gathered this run is passed on every fourth run, including an empty set when no
        // admin is editing a dungeon.
        if (runCounter % 4 == 0) {
            plugin.getStageManager().updateEditorDungeons(activeEditorDungeons);
        }
    }

    /**
     * The range test and the particles both use the stored coordinates raised half a block. X and
     * Z are not centered, so the particles sit at the location exactly as stored.
     */
    private void showSpawnerParticles(Player player, Dungeon dungeon, World playerWorld, Location playerLocation) {
        Map<String, MobSpawner> spawners = dungeon.getMobSpawners();

        for (Map.Entry<String, MobSpawner> entry : spawners.entrySet()) {
            MobSpawner spawner = entry.getValue();
            Location loc = spawner.getLocation();

            // Spawners with no location are skipped. isSameWorld also accepts a location whose
            // world is null.
            if (loc == null || !isSameWorld(playerWorld, loc) || !isWithinRange(playerLocation, loc.getX(), loc.getY() + 0.5, loc.getZ())) {
                continue;
            }

            // Fire particles at the spawner location with higher base position
            Location particleLoc = new Location(playerWorld, loc.getX(), loc.getY() + 0.5, loc.getZ());
            spawnParticleSafe(player, Particle.FLAME, particleLoc,
                    3, 0.3, 0.3, 0.3, 0.01, playerWorld);
            spawnParticleSafe(player, Particle.CAMPFIRE_COSY_SMOKE, particleLoc,
                    2, 0.2, 0.2, 0.2, 0.01, playerWorld);
        }
    }

    /**
     * Reads positions from the per-player cache, which may be one run old, rather than scanning on
     * every call.
     */
    private void showLootChestParticles(Player player, World playerWorld, Location playerLocation) {
        for (Location particleLoc : getNearbyLootChestParticles(player, playerWorld, playerLocation)) {
            spawnParticleSafe(player, Particle.ENCHANT, particleLoc,
                    5, 0.3, 0.3, 0.3, 0.5, playerWorld);
            spawnParticleSafe(player, Particle.GLOW, particleLoc,
                    2, 0.2, 0.1, 0.2, 0.01, playerWorld);
        }
    }

    /**
     * Only the single boss spawner is drawn, and only when both it and its location exist.
     */
    private void showBossParticles(Player player, Dungeon dungeon, World playerWorld, Location playerLocation) {
        MobSpawner bossSpawner = dungeon.getBossSpawner();
        if (bossSpawner == null) return;

        Location loc = bossSpawner.getLocation();
        if (loc == null || !isSameWorld(playerWorld, loc) || !isWithinRange(playerLocation, loc.getX(), loc.getY() + 0.5, loc.getZ())) {
            return;
        }

        // Dragon breath particles for boss spawner
        Location particleLoc = new Location(playerWorld, loc.getX(), loc.getY() + 0.5, loc.getZ());
        spawnParticleSafe(player, Particle.DRAGON_BREATH, particleLoc,
                5, 0.4, 0.4, 0.4, 0.02, playerWorld);
        spawnParticleSafe(player, Particle.SOUL_FIRE_FLAME, particleLoc,
                3, 0.3, 0.3, 0.3, 0.01, playerWorld);
        spawnParticleSafe(player, Particle.CRIMSON_SPORE, particleLoc,
                2, 0.3, 0.3, 0.3, 0.01, playerWorld);
    }

    /**
     * The range test uses the raw X/Z plus half a block of height, while the particles are drawn
     * at the block center, 0.7 up.
     */
    private void showTriggerParticles(Player player, Dungeon dungeon, World playerWorld, Location playerLocation) {
        if (dungeon.getTriggerObjective() == null || dungeon.getTriggerObjective().getLocation() == null) {
            return;
        }

        Location loc = dungeon.getTriggerObjective().getLocation();
        if (!isSameWorld(playerWorld, loc) || !isWithinRange(playerLocation, loc.getX(), loc.getY() + 0.5, loc.getZ())) {
            return;
        }

        Location particleLoc = new Location(playerWorld, loc.getX() + 0.5, loc.getY() + 0.7, loc.getZ() + 0.5);
        spawnParticleSafe(player, Particle.DRAGON_BREATH, particleLoc,
                4, 0.25, 0.25, 0.25, 0.02, playerWorld);
        spawnParticleSafe(player, Particle.SOUL_FIRE_FLAME, particleLoc,
                2, 0.2, 0.2, 0.2, 0.01, playerWorld);
    }

    /**
     * Spawn and exit are checked independently. Each gets its own colored dust and a second
     * particle stacked above it (end rod at +0.55, portal at +0.65).
     */
    private void showSpawnExitParticles(Player player, Dungeon dungeon, World playerWorld, Location playerLocation) {
        Location spawn = dungeon.getSpawnLocation();
        if (spawn != null && isSameWorld(playerWorld, spawn) && isWithinRange(playerLocation, spawn.getX(), spawn.getY() + 0.5, spawn.getZ())) {
            Location particleLoc = new Location(playerWorld, spawn.getX(), spawn.getY() + 0.35, spawn.getZ());
            Particle.DustOptions dust = new Particle.DustOptions(org.bukkit.Color.fromRGB(80, 255, 120), 1.1f);
            // The dust options are passed as particle data, so the data overload of
            // spawnParticleSafe is chosen.
            spawnParticleSafe(player, Particle.DUST, particleLoc,
                    8, 0.35, 0.2, 0.35, 0.0, dust);
            spawnParticleSafe(player, Particle.END_ROD, particleLoc.clone().add(0, 0.55, 0),
                    2, 0.15, 0.2, 0.15, 0.01, playerWorld);
        }

        Location exit = dungeon.getExitLocation();
        if (exit != null && isSameWorld(playerWorld, exit) && isWithinRange(playerLocation, exit.getX(), exit.getY() + 0.5, exit.getZ())) {
            Location particleLoc = new Location(playerWorld, exit.getX(), exit.getY() + 0.35, exit.getZ());
            Particle.DustOptions dust = new Particle.DustOptions(org.bukkit.Color.fromRGB(255, 210, 80), 1.1f);
            spawnParticleSafe(player, Particle.DUST, particleLoc,
                    8, 0.35, 0.2, 0.35, 0.0, dust);
            spawnParticleSafe(player, Particle.PORTAL, particleLoc.clone().add(0, 0.65, 0),
                    6, 0.25, 0.25, 0.25, 0.02, playerWorld);
        }
    }

    /**
     * Only LEVER, BUTTON and PRESSURE_PLATE missions have a color. Any other type maps to null and
     * is skipped before its blocks are read.
     */
    private void showStageMissionParticles(Player player, String dungeonId, World playerWorld, Location playerLocation) {
        for (DungeonStage stage : plugin.getStageManager().getStages(dungeonId)) {
            for (StageMission mission : stage.getMissions()) {
                Particle.DustOptions dust = switch (mission.getType()) {
                    case LEVER -> new Particle.DustOptions(org.bukkit.Color.fromRGB(255, 140, 0), 1.0f);
                    case BUTTON -> new Particle.DustOptions(org.bukkit.Color.fromRGB(70, 150, 255), 1.0f);
                    case PRESSURE_PLATE -> new Particle.DustOptions(org.bukkit.Color.fromRGB(100, 210, 255), 1.0f);
                    default -> null;
                };
                if (dust == null) {
                    continue;
                }
                for (StageBlockCoordinate block : mission.getBlocks()) {
                    if (!isWithinRange(playerLocation, block.getX(), block.getY() + 0.5, block.getZ())) {
                        continue;
                    }
                    // Two small dust particles are placed one block above each block's center,
                    // roughly on its top face.
                    Location particleLoc = new Location(playerWorld, block.getX() + 0.5, block.getY() + 1.0, block.getZ() + 0.5);
                    spawnParticleSafe(player, Particle.DUST, particleLoc,
                            2, 0.08, 0.15, 0.08, 0.0, dust);
                }
            }
        }
    }

    /**
     * Returns at once outside gate mode. Otherwise it marks each selected block within range with
     * one violet dust particle.
     */
    private void showGateEditParticles(Player player, World playerWorld, Location playerLocation) {
        if (!plugin.getStageManager().isInGateMode(player)) {
            return;
        }
        Particle.DustOptions dust = new Particle.DustOptions(org.bukkit.Color.fromRGB(170, 80, 255), 0.75f);
        for (StageBlockCoordinate block : plugin.getStageManager().getSelectedBlocks(player)) {
            if (!isWithinRange(playerLocation, block.getX(), block.getY() + 0.5, block.getZ())) {
                continue;
            }
            Location particleLoc = new Location(playerWorld, block.getX() + 0.5, block.getY() + 1.05, block.getZ() + 0.5);
            spawnParticleSafe(player, Particle.DUST, particleLoc,
                    1, 0.05, 0.05, 0.05, 0.0, dust);
        }
    }

    /**
     * Asks the particle type for its data class. Void means no data, so the plain overload is
     * used. For other types, getDefaultParticleData builds a value. A null result means the type
     * is unsupported, and that particle is skipped silently without a debug message.
     */
    private void spawnParticleSafe(Player player, Particle particle, Location location, int count,
                                   double offsetX, double offsetY, double offsetZ, double extra, World world) {
        try {
            Class<?> dataType = particle.getDataType();
            if (dataType == Void.class) {
                player.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
                return;
            }

            // The world is passed so block-data particles can copy the block at the location.
            Object data = getDefaultParticleData(dataType, location, world);
            if (data == null) {
                return;
            }
            player.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, data);
        } catch (Throwable throwable) {
            // Any Throwable, including errors, is swallowed here so one particle type cannot abort
            // the whole editor tick.
            plugin.debug("Skipping editor particle " + particle + ": " +
                    throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Used when the caller already has the particle data, such as dust colors. Failures are logged
     * to debug the same way as in the other overload.
     */
    private void spawnParticleSafe(Player player, Particle particle, Location location, int count,
                                   double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        try {
            player.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, data);
        } catch (Throwable throwable) {
            plugin.debug("Skipping editor particle " + particle + ": " +
                    throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Supplies a placeholder for each known data class: zero for Float and Integer, purple dust, a
     * purple-to-dark transition, the block data at the location, or an ender pearl item. Any other
     * class returns null.
     */
    private Object getDefaultParticleData(Class<?> dataType, Location location, World world) {
        if (dataType == Float.class) {
            return 0.0f;
        }
        if (dataType == Integer.class) {
            return 0;
        }
        if (dataType == Particle.DustOptions.class) {
            return new Particle.DustOptions(org.bukkit.Color.fromRGB(153, 51, 255), 1.0F);
        }
        if (dataType == Particle.DustTransition.class) {
            return new Particle.DustTransition(
                    org.bukkit.Color.fromRGB(153, 51, 255),
                    org.bukkit.Color.fromRGB(51, 0, 102),
                    1.0F
            );
        }
        // When the world is null, this case is passed over and the method falls through to a later
        // check, ending in null.
        if (dataType == org.bukkit.block.data.BlockData.class && world != null) {
            return world.getBlockAt(location).getBlockData();
        }
        if (dataType == org.bukkit.inventory.ItemStack.class) {
            return new org.bukkit.inventory.ItemStack(org.bukkit.Material.ENDER_PEARL);
        }
        return null;
    }

    /**
     * A cached result is reused only when the world UID and chunk both match and the scan is
     * younger than the interval. Entering another chunk or world forces an immediate rescan.
     */
    private List<Location> getNearbyLootChestParticles(Player player, World world, Location playerLocation) {
        UUID playerId = player.getUniqueId();
        // Shifting right by 4 floor-divides by 16, so block X 37 is chunk 2 and block X -1 is
        // chunk -1.
        int chunkX = playerLocation.getBlockX() >> 4;
        int chunkZ = playerLocation.getBlockZ() >> 4;

        CachedLootChestParticles cached = lootChestCache.get(playerId);
        if (cached != null && cached.isValidFor(world, chunkX, chunkZ)
                && runCounter - cached.lastScanRun() < LOOT_CHEST_SCAN_INTERVAL_RUNS) {
            // Returns the cached list itself. Callers only iterate over it.
            return cached.particleLocations();
        }

        List<Location> particleLocations = scanNearbyLootChestParticles(world, playerLocation, chunkX, chunkZ);
        // Stores the current run number so the age test can measure from this scan.
        lootChestCache.put(playerId,
                new CachedLootChestParticles(world.getUID(), chunkX, chunkZ, runCounter, particleLocations));
        return particleLocations;
    }

    private List<Location> scanNearbyLootChestParticles(World world, Location playerLocation, int centerChunkX, int centerChunkZ) {
        List<Location> particleLocations = new ArrayList<>();
        for (int x = -LOOT_CHEST_CHUNK_RADIUS; x <= LOOT_CHEST_CHUNK_RADIUS; x++) {
            for (int z = -LOOT_CHEST_CHUNK_RADIUS; z <= LOOT_CHEST_CHUNK_RADIUS; z++) {
                int chunkX = centerChunkX + x;
                int chunkZ = centerChunkZ + z;
                // Unloaded chunks are skipped without being loaded, so chests in them get no
                // particles until their chunk loads.
                if (!world.isChunkLoaded(chunkX, chunkZ)) {
                    continue;
                }

                org.bukkit.Chunk chunk = world.getChunkAt(chunkX, chunkZ);
                for (org.bukkit.block.BlockState state : chunk.getTileEntities()) {
                    // Only Chest block states are considered. The pattern variable gives typed
                    // access to the chest's persistent data.
                    if (!(state instanceof org.bukkit.block.Chest chest)) {
                        continue;
                    }
                    if (!chest.getPersistentDataContainer().has(lootChestKey, org.bukkit.persistence.PersistentDataType.STRING)) {
                        continue;
                    }

                    Location chestLoc = chest.getLocation();
                    // Five chunks reach well past 50 blocks, so chests scanned but farther than
                    // PARTICLE_RANGE from the player are dropped here. The distance is measured to
                    // the chest's block corner.
                    if (!isWithinRange(playerLocation, chestLoc.getX(), chestLoc.getY(), chestLoc.getZ())) {
                        continue;
                    }
                    // The particle point sits 1.2 blocks above the chest's center.
                    particleLocations.add(new Location(world,
                            chestLoc.getX() + 0.5, chestLoc.getY() + 1.2, chestLoc.getZ() + 0.5));
                }
            }
        }
        return particleLocations;
    }

    /**
     * Compares squared Euclidean distance to the squared range. For example, dx 30, dy 0 and dz 40
     * give 900 + 1600 = 2500, which is included because of the <= comparison.
     */
    private boolean isWithinRange(Location playerLocation, double x, double y, double z) {
        double dx = playerLocation.getX() - x;
        double dy = playerLocation.getY() - y;
        double dz = playerLocation.getZ() - z;
        return dx * dx + dy * dy + dz * dz <= PARTICLE_RANGE_SQUARED;
    }

    private boolean isSameWorld(World playerWorld, Location location) {
        // False when the player's world is null. A location with no world is treated as matching
        // any world.
        return playerWorld != null && (location.getWorld() == null || playerWorld.equals(location.getWorld()));
    }

    /**
     * The world is stored as a UID, so the cache compares world identity without keeping a World
     * reference.
     */
    private record CachedLootChestParticles(UUID worldId, int chunkX, int chunkZ, long lastScanRun,
                                            List<Location> particleLocations) {
        /**
         * A null world never matches, so the caller rescans.
         */
        private boolean isValidFor(World world, int chunkX, int chunkZ) {
            return world != null && world.getUID().equals(worldId)
                    && this.chunkX == chunkX && this.chunkZ == chunkZ;
        }
    }
}
