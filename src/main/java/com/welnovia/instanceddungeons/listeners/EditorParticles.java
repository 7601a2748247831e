/*
 * Repeating task that shows editor particles and action-bar status to each online player who holds
 * the admin permission and is editing an existing dungeon. Each run increments a tick counter,
 * then visits every online player: a player who does not qualify has all cached state dropped
 * through forgetPlayer, and a qualifying one gets an action bar and every spawn method in turn.
 * Spawners, stage requirement blocks and gate selections can be large, so each is walked with a
 * per-player cursor stored in a map and capped per run, and the next run resumes from that cursor.
 * Loot chest positions are cached per player by world and center chunk for a few runs. After all
 * players, pruneStaleEntries removes state for anyone not marked active during that run.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonConfig;
import com.welnovia.instanceddungeons.spawner.MobSpawner;
import com.welnovia.instanceddungeons.stage.DungeonStage;
import com.welnovia.instanceddungeons.stage.StageBlockCoordinate;
import com.welnovia.instanceddungeons.stage.StageMission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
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

public class EditorParticles extends BukkitRunnable {

    /**
     * Draw radius in blocks around the player; distance checks compare against its square, so no
     * square root is needed.
     */
    private static final double RANGE = 50.0;
    private static final double RANGE_SQUARED = RANGE * RANGE;
    /**
     * The chest scan covers the center chunk plus 4 chunks each way, a 9 by 9 square of 81 chunks.
     */
    private static final int CHUNK_RADIUS = 4;
    /**
     * A chest cache is reused while it is less than 10 runs old.
     */
    private static final long STALE_TICKS = 10L;

    // Per-tick caps on cursor steps and emitted particles.
    private static final int MAX_STEPS = 1024;
    private static final int MAX_PARTICLES = 256;
    private static final int MAX_SCAN_STEPS = 1024;
    private static final int MAX_SCAN_PARTICLES = 256;
    /**
     * Caps for the gate selection walk in spawnSelectionParticles.
     */
    private static final int MAX_EDITOR_STEPS = 1024;
    private static final int MAX_EDITOR_PARTICLES = 256;

    private final InstancedDungeonsPlugin plugin;
    /**
     * A chest counts as a loot chest only when its persistent data holds a string under this key.
     */
    private final NamespacedKey lootChestKey;
    /**
     * Per-player chest scan result, keyed by player id and reused until the player changes chunk
     * or world or the entry grows stale.
     */
    private final Map<UUID, ChunkCache> chunkCaches;
    /**
     * Per-player iterator over the gate selection, kept so the next run continues where the cap
     * stopped this one.
     */
    private final Map<UUID, Iterator<StageBlockCoordinate>> selectionIterators;
    private final Map<UUID, StageWalker> stageCursors;
    private final Map<UUID, MarkerWalker> markerCursors;
    /**
     * Counts calls to run; it drives the periodic sync, the reminder and stage updates, and the
     * age of chest caches.
     */
    private long tick;

    public EditorParticles(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.lootChestKey = new NamespacedKey(plugin, "loot_chest_id");
        this.chunkCaches = new HashMap<>();
        this.selectionIterators = new HashMap<>();
        this.stageCursors = new HashMap<>();
        this.markerCursors = new HashMap<>();
        this.tick = 0L;
    }

    /**
     * Drops cursors and chest caches for every admin player the dungeon manager lists for this
     * dungeon, so their next run starts fresh walks and a fresh chest scan.
     */
    public void clearDungeon(String dungeonId) {
        for (Player player : plugin.getDungeonManager().getAdminPlayers(dungeonId)) {
            forgetPlayer(player.getUniqueId());
        }
    }

    @Override
    public void run() {
        // Incremented before any use, so the first run sees tick 1 and the modulo checks first
        // fire at ticks 4, 8 and 240.
        tick++;
        // A set, so several admins editing the same dungeon report it once.
        Set<String> activeDungeonIds = new LinkedHashSet<>();
        Set<UUID> activePlayerIds = new LinkedHashSet<>();

        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Each player gets their own try, so a failure for one player still lets the rest be
            // drawn this run.
            try {
                // Losing the permission or leaving editor mode clears cached cursors, so a player
                // who returns starts new walks.
                if (!player.hasPermission("instanceddungeons.admin")) {
                    forgetPlayer(player.getUniqueId());
                    continue;
                }

                String playerKey = player.getUniqueId().toString();
                String activeDungeonId = plugin.getDungeonManager().getEditingDungeon(playerKey);
                if (activeDungeonId == null) {
                    forgetPlayer(player.getUniqueId());
                    continue;
                }

                DungeonConfig dungeon = plugin.getDungeonManager().getDungeon(activeDungeonId);
                if (dungeon == null) {
                    forgetPlayer(player.getUniqueId());
                    continue;
                }

                // Only players who reach this point count as active; everyone else is pruned after
                // the loop.
                activeDungeonIds.add(activeDungeonId);
                activePlayerIds.add(player.getUniqueId());

                World playerWorld = player.getWorld();
                Location playerLoc = player.getLocation();

                if (plugin.getStageManager().isInGateMode(player)) {
                    player.sendActionBar(Component.text(
                            "Gate Create/Edit Mode: " + plugin.getStageManager().getEditingGateName(player),
                            NamedTextColor.LIGHT_PURPLE));
                    // Every 8th run, gate blocks changed outside place/break events join the session.
                    if (tick % 8 == 0) {
                        // Runs every 8th tick, for example at ticks 8, 16 and 24.
                        plugin.getStageManager().syncGateSessionFromWorld(player);
                    }
                    // Every 240th tick the action bar is backed up by a chat reminder of how to
                    // leave gate mode.
                    if (tick % 240 == 0) {
                        player.sendMessage(ChatColor.LIGHT_PURPLE
                                + "Gate mode is active. Use /dungeon gate save to save and exit this mode.");
                    }
                } else {
                    player.sendActionBar(Component.text(
                            "Editor Mode: " + dungeon.getDisplayName(),
                            NamedTextColor.YELLOW));
                }

                // Each spawn method checks world and range itself, so they are independent and
                // their order only affects which particles are sent first.
                spawnMarkerParticles(player, dungeon, playerWorld, playerLoc);
                spawnChestParticles(player, playerWorld, playerLoc);
                spawnBossParticles(player, dungeon, playerWorld, playerLoc);
                spawnTriggerParticles(player, dungeon, playerWorld, playerLoc);
                spawnStartExitParticles(player, dungeon, playerWorld, playerLoc);
                spawnMissionParticles(player, activeDungeonId, playerWorld, playerLoc);
                spawnSelectionParticles(player, playerWorld, playerLoc);
            } catch (Throwable error) {
                forgetPlayer(player.getUniqueId());
                plugin.debug("Editor particle tick failed for " + player.getName() + ": "
                        + error.getClass().getSimpleName() + ": " + error.getMessage());
            }
        }

        if (tick % 4 == 0) {
            // Every 4th tick the stage manager gets the ids of dungeons edited during this run;
            // the set is empty when no one qualified.
            plugin.getStageManager().updateEditorDungeons(activeDungeonIds);
        }
        // Runs after the loop because players who went offline are never visited in it, so only
        // this pass removes their entries.
        pruneStaleEntries(activePlayerIds);
    }

    /**
     * Draws flame and smoke at spawn markers, walking the spawner map with a cursor that survives
     * between runs. With 3000 markers all in range, each run draws 256, so a full pass takes about
     * 12 runs.
     */
    private void spawnMarkerParticles(Player player, DungeonConfig dungeon, World world, Location playerLoc) {
        Map<String, MobSpawner> spawners = dungeon.getSpawners();
        UUID playerId = player.getUniqueId();
        if (spawners.isEmpty()) {
            markerCursors.remove(playerId);
            return;
        }

        // Keep the marker cursor between ticks so the walk resumes where it stopped.
        MarkerWalker cursor = markerCursors.get(playerId);
        // Walkers are matched by identity, not by content, so a different dungeon object or
        // spawner map instance always starts a new walk.
        if (cursor == null || !cursor.matches(dungeon, spawners)) {
            cursor = new MarkerWalker(dungeon, spawners);
        }

        int inspected = 0, emitted = 0;
        boolean rebuilt = false;
        boolean abort = false;
        // Markers skipped for world or range still count as inspected, so a run stops after 1024
        // inspected markers even if few are drawn.
        while (inspected < MAX_STEPS && emitted < MAX_PARTICLES) {
            MobSpawner marker;
            try {
                if (!cursor.hasNext()) {
                    // A saved cursor can sit at the end, for example when exactly 1024 markers
                    // filled the previous run; it is then restarted once instead of drawing
                    // nothing this run.
                    if (inspected == 0 && !rebuilt) {
                        cursor = new MarkerWalker(dungeon, spawners);
                        rebuilt = true;
                        continue;
                    }
                    // Reaching the end after inspecting markers ends the walk; the cursor is
                    // discarded so the next run starts at the first marker.
                    abort = true;
                    break;
                }
                marker = cursor.nextMarker();
            } catch (ConcurrentModificationException error) {
                // The map changed under the iterator; one fresh walker is allowed per run, and a
                // second failure gives up for this run.
                if (rebuilt) {
                    abort = true;
                    break;
                }
                cursor = new MarkerWalker(dungeon, spawners);
                rebuilt = true;
                continue;
            }
            inspected++;

            Location loc = marker.getSpawnLocation();
            if (loc == null || !isSameWorld(world, loc)) continue;
            if (!isWithinRange(playerLoc, loc.getX(), loc.getY() + 0.5, loc.getZ())) continue;

            Location particleLoc = new Location(world, loc.getX(), loc.getY() + 0.5, loc.getZ());
            spawnParticleSafely(player, Particle.FLAME, particleLoc, 3, 0.3, 0.3, 0.3, 0.01, world);
            spawnParticleSafely(player, Particle.CAMPFIRE_COSY_SMOKE, particleLoc, 2, 0.2, 0.2, 0.2, 0.01, world);
            emitted++;
        }
        // A discarded cursor makes the next run begin a new walk; a kept one resumes where the cap
        // stopped it.
        if (abort) {
            markerCursors.remove(playerId);
        } else {
            markerCursors.put(playerId, cursor);
        }
    }

    /**
     * Uses the cached or freshly scanned chest positions, already filtered to loaded chunks and
     * range.
     */
    private void spawnChestParticles(Player player, World world, Location playerLoc) {
        List<Location> chestLocations = getNearbyChests(player, world, playerLoc);
        for (Location chestLocation : chestLocations) {
            spawnParticleSafely(player, Particle.ENCHANT, chestLocation, 5, 0.3, 0.3, 0.3, 0.5, world);
            spawnParticleSafely(player, Particle.GLOW, chestLocation, 2, 0.2, 0.1, 0.2, 0.01, world);
        }
    }

    /**
     * Only the single boss spawner is drawn, half a block above its spawn location.
     */
    private void spawnBossParticles(Player player, DungeonConfig dungeon, World world, Location playerLoc) {
        MobSpawner bossSpawner = dungeon.getBossSpawner();
        if (bossSpawner == null) return;

        Location bossLoc = bossSpawner.getSpawnLocation();
        if (bossLoc == null || !isSameWorld(world, bossLoc)) return;
        if (!isWithinRange(playerLoc, bossLoc.getX(), bossLoc.getY() + 0.5, bossLoc.getZ())) return;

        Location particleLoc = new Location(world, bossLoc.getX(), bossLoc.getY() + 0.5, bossLoc.getZ());
        spawnParticleSafely(player, Particle.DRAGON_BREATH, particleLoc, 5, 0.4, 0.4, 0.4, 0.02, world);
        spawnParticleSafely(player, Particle.SOUL_FIRE_FLAME, particleLoc, 3, 0.3, 0.3, 0.3, 0.01, world);
        spawnParticleSafely(player, Particle.CRIMSON_SPORE, particleLoc, 2, 0.3, 0.3, 0.3, 0.01, world);
    }

    private void spawnTriggerParticles(Player player, DungeonConfig dungeon, World world, Location playerLoc) {
        // Nothing is drawn when there is no trigger objective or it has no location.
        if (dungeon.getTriggerObjective() == null || dungeon.getTriggerObjective().getLocation() == null) return;

        Location focus = dungeon.getTriggerObjective().getLocation();
        if (!isSameWorld(world, focus)) return;
        if (!isWithinRange(playerLoc, focus.getX(), focus.getY() + 0.5, focus.getZ())) return;

        // The range check uses the block corner but particles are centered on the block, 0.7 above
        // its base.
        Location particleLoc = new Location(world, focus.getX() + 0.5, focus.getY() + 0.7, focus.getZ() + 0.5);
        spawnParticleSafely(player, Particle.DRAGON_BREATH, particleLoc, 4, 0.25, 0.25, 0.25, 0.02, world);
        spawnParticleSafely(player, Particle.SOUL_FIRE_FLAME, particleLoc, 2, 0.2, 0.2, 0.2, 0.01, world);
    }

    /**
     * Start and exit each get their own checks, so either can be drawn without the other: green
     * dust with end rods for the start, gold dust with portal particles for the exit.
     */
    private void spawnStartExitParticles(Player player, DungeonConfig dungeon, World world, Location playerLoc) {
        Location start = dungeon.getStartLocation();
        if (start != null && isSameWorld(world, start)
                && isWithinRange(playerLoc, start.getX(), start.getY() + 0.5, start.getZ())) {
            Location particleLoc = new Location(world, start.getX(), start.getY() + 0.35, start.getZ());
            Particle.DustOptions options = new Particle.DustOptions(Color.fromRGB(80, 255, 120), 1.1f);
            spawnParticleWithData(player, Particle.DUST, particleLoc, 8, 0.35, 0.2, 0.35, 0.0, options);
            // Clones so the dust location stays unchanged for the second particle.
            spawnParticleSafely(player, Particle.END_ROD, particleLoc.clone().add(0.0, 0.55, 0.0), 2, 0.15, 0.2, 0.15, 0.01, world);
        }

        Location exit = dungeon.getExitLocation();
        if (exit != null && isSameWorld(world, exit)
                && isWithinRange(playerLoc, exit.getX(), exit.getY() + 0.5, exit.getZ())) {
            Location particleLoc = new Location(world, exit.getX(), exit.getY() + 0.35, exit.getZ());
            Particle.DustOptions options = new Particle.DustOptions(Color.fromRGB(255, 210, 80), 1.1f);
            spawnParticleWithData(player, Particle.DUST, particleLoc, 8, 0.35, 0.2, 0.35, 0.0, options);
            spawnParticleSafely(player, Particle.PORTAL, particleLoc.clone().add(0.0, 0.65, 0.0), 6, 0.25, 0.25, 0.25, 0.02, world);
        }
    }

    /**
     * Draws colored dust over lever, button and pressure-plate requirement blocks of every stage,
     * walking stages, missions and blocks with a resumable StageWalker.
     */
    private void spawnMissionParticles(Player player, String dungeonId, World world, Location playerLoc) {
        List<DungeonStage> stages = plugin.getStageManager().getStages(dungeonId);
        UUID playerId = player.getUniqueId();
        if (stages.isEmpty()) {
            stageCursors.remove(playerId);
            return;
        }

        // Keep the stage cursor between ticks so the walk resumes where it stopped.
        StageWalker cursor = stageCursors.get(playerId);
        // Matching compares the stage list by identity, so the cursor survives only while the
        // stage manager returns the same list instance for this dungeon.
        if (cursor == null || !cursor.matches(dungeonId, stages)) {
            cursor = new StageWalker(dungeonId, stages);
        }

        int inspected = 0, emitted = 0;
        boolean rebuilt = false;
        boolean abort = false;
        while (inspected < MAX_STEPS && emitted < MAX_PARTICLES) {
            // Each step moves one stage, one mission or one block, so transitions without a block
            // also spend the 1024-step budget.
            WalkStep step;
            try {
                step = cursor.advance();
            } catch (ConcurrentModificationException error) {
                if (rebuilt) {
                    abort = true;
                    break;
                }
                cursor = new StageWalker(dungeonId, stages);
                rebuilt = true;
                continue;
            }
            if (step == WalkStep.EXHAUSTED) {
                // A saved cursor already at its end restarts once, the same rule as the marker
                // walk.
                if (inspected == 0 && !rebuilt) {
                    cursor = new StageWalker(dungeonId, stages);
                    rebuilt = true;
                    continue;
                }
                abort = true;
                break;
            }
            inspected++;
            // PROGRESSED steps only move to the next stage or mission; only BLOCK steps carry a
            // coordinate.
            if (step != WalkStep.BLOCK) continue;

            StageBlockCoordinate block = cursor.getCurrentBlock();
            // Stage blocks carry coordinates only and are drawn in the player's current world.
            if (!isWithinRange(playerLoc, block.getX(), block.getY() + 0.5, block.getZ())) continue;

            Location particleLoc = new Location(world, block.getX() + 0.5, block.getY() + 1.0, block.getZ() + 0.5);
            // The dust is never null here, because a mission with no color gets an empty block
            // iterator and never yields a BLOCK step.
            spawnParticleWithData(player, Particle.DUST, particleLoc, 2, 0.08, 0.15, 0.08, 0.0, cursor.getDust());
            emitted++;
        }
        if (abort) {
            stageCursors.remove(playerId);
        } else {
            stageCursors.put(playerId, cursor);
        }
    }

    /**
     * Outlines the blocks selected in gate mode with small purple dust, walking the selection set
     * under the editor caps.
     */
    private void spawnSelectionParticles(Player player, World world, Location playerLoc) {
        if (!plugin.getStageManager().isInGateMode(player)) {
            selectionIterators.remove(player.getUniqueId());
            return;
        }

        Set<StageBlockCoordinate> selection = plugin.getStageManager().getSelectedBlocks(player);
        if (selection.isEmpty()) {
            selectionIterators.remove(player.getUniqueId());
            return;
        }

        UUID playerId = player.getUniqueId();
        Iterator<StageBlockCoordinate> cursor = selectionIterators.get(playerId);
        // A saved iterator is resumed; a fresh one starts at the beginning of the selection.
        if (cursor == null) cursor = selection.iterator();
        Particle.DustOptions options = new Particle.DustOptions(Color.fromRGB(170, 80, 255), 0.75f);

        int scanned = 0, emitted = 0;
        boolean rebuilt = false;
        boolean abort = false;
        // One particle per in-range block, capped at 1024 scanned or 256 drawn each run.
        while (scanned < MAX_EDITOR_STEPS && emitted < MAX_EDITOR_PARTICLES) {
            StageBlockCoordinate block;
            try {
                if (!cursor.hasNext()) {
                    if (scanned == 0 && !rebuilt) {
                        cursor = selection.iterator();
                        rebuilt = true;
                        continue;
                    }
                    abort = true;
                    break;
                }
                block = cursor.next();
            } catch (ConcurrentModificationException error) {
                // A second ConcurrentModificationException in one run drops the cursor rather than
                // retrying again.
                if (rebuilt) {
                    abort = true;
                    break;
                }
                cursor = selection.iterator();
                rebuilt = true;
                continue;
            }
            scanned++;
            if (!isWithinRange(playerLoc, block.getX(), block.getY() + 0.5, block.getZ())) continue;
            Location particleLoc = new Location(world, block.getX() + 0.5, block.getY() + 1.05, block.getZ() + 0.5);
            spawnParticleWithData(player, Particle.DUST, particleLoc, 1, 0.05, 0.05, 0.05, 0.0, options);
            emitted++;
        }
        if (abort) {
            selectionIterators.remove(playerId);
        } else {
            selectionIterators.put(playerId, cursor);
        }
    }

    /**
     * Clears all four per-player caches together so no stale cursor outlives a player's editing
     * session.
     */
    private void forgetPlayer(UUID playerId) {
        chunkCaches.remove(playerId);
        selectionIterators.remove(playerId);
        stageCursors.remove(playerId);
        markerCursors.remove(playerId);
    }

    /**
     * Removes entries for players who were not active during this run. Selection iterators are
     * also dropped once the player is offline or has left gate mode.
     */
    private void pruneStaleEntries(Set<UUID> activePlayerIds) {
        chunkCaches.keySet().removeIf(playerId -> !activePlayerIds.contains(playerId));
        stageCursors.keySet().removeIf(playerId -> !activePlayerIds.contains(playerId));
        markerCursors.keySet().removeIf(playerId -> !activePlayerIds.contains(playerId));
        selectionIterators.keySet().removeIf(playerId -> {
            if (!activePlayerIds.contains(playerId)) return true;
            Player player = Bukkit.getPlayer(playerId);
            return player == null || !player.isOnline() || !plugin.getStageManager().isInGateMode(player);
        });
    }

    /**
     * Sends a particle to one player only. Particles with no data type are sent plainly; others
     * get a default from createParticleData and are skipped when none is available. Any failure is
     * logged and swallowed.
     */
    private void spawnParticleSafely(Player player,
                                     Particle particle,
                                     Location loc,
                                     int count,
                                     double offsetX,
                                     double offsetY,
                                     double offsetZ,
                                     double extra,
                                     World world) {
        try {
            // Void.class as the data type means the particle takes no extra data.
            Class<?> dataType = particle.getDataType();
            if (dataType == Void.class) {
                player.spawnParticle(particle, loc, count, offsetX, offsetY, offsetZ, extra);
                return;
            }

            Object data = createParticleData(dataType, loc, world);
            if (data == null) return;
            player.spawnParticle(particle, loc, count, offsetX, offsetY, offsetZ, extra, data);
        } catch (Throwable error) {
            plugin.debug("Skipping editor particle " + particle + ": "
                    + error.getClass().getSimpleName() + ": " + error.getMessage());
        }
    }

    /* Spawns a particle with explicit data; a rejected particle is only logged
       so it cannot stop the repeating task.  */
    private void spawnParticleWithData(Player player,
                                       Particle particle,
                                       Location loc,
                                       int count,
                                       double offsetX,
                                       double offsetY,
                                       double offsetZ,
                                       double extra,
                                       Object data) {
        try {
            player.spawnParticle(particle, loc, count, offsetX, offsetY, offsetZ, extra, data);
        } catch (Throwable error) {
            plugin.debug("Skipping editor particle " + particle + ": "
                    + error.getClass().getSimpleName() + ": " + error.getMessage());
        }
    }

    /**
     * Builds a default data object for a particle's data class: zero for Float and Integer, fixed
     * purple dust, a purple-to-dark-purple transition, the block data at the location, or an ender
     * pearl item. Other classes give null.
     */
    private Object createParticleData(Class<?> dataType, Location loc, World world) {
        if (dataType == Float.class) return 0.0f;
        if (dataType == Integer.class) return 0;
        if (dataType == Particle.DustOptions.class) {
            return new Particle.DustOptions(Color.fromRGB(153, 51, 255), 1.0f);
        }
        if (dataType == Particle.DustTransition.class) {
            return new Particle.DustTransition(
                    Color.fromRGB(153, 51, 255),
                    Color.fromRGB(51, 0, 102),
                    1.0f
            );
        }
        // Block data is read from the block at the particle location, and only when a world is
        // given.
        if (dataType == BlockData.class && world != null) {
            return world.getBlockAt(loc).getBlockData();
        }
        if (dataType == ItemStack.class) {
            return new ItemStack(Material.ENDER_PEARL);
        }
        return null;
    }

    /**
     * Returns loot chest positions near the player, rescanning only when the cache is missing,
     * from another world or center chunk, or 10 or more runs old. A cache made at tick 20 is
     * reused through tick 29 and replaced at tick 30.
     */
    private List<Location> getNearbyChests(Player player, World world, Location playerLoc) {
        UUID playerId = player.getUniqueId();
        // The shift floors, so block x 17 lies in chunk 1 and block x -1 in chunk -1.
        int centerChunkX = playerLoc.getBlockX() >> 4;
        int centerChunkZ = playerLoc.getBlockZ() >> 4;

        ChunkCache cache = chunkCaches.get(playerId);
        if (cache != null && cache.matchesChunk(world, centerChunkX, centerChunkZ)
                && tick - cache.getTick() < STALE_TICKS) {
            return cache.getLocations();
        }

        List<Location> refreshed = scanChunksForChests(world, playerLoc, centerChunkX, centerChunkZ);
        chunkCaches.put(playerId, new ChunkCache(world.getUID(), centerChunkX, centerChunkZ, tick, refreshed));
        return refreshed;
    }

    /**
     * Collects loot chests in loaded chunks within CHUNK_RADIUS and within range, returning
     * positions centered above each chest.
     */
    private List<Location> scanChunksForChests(World world, Location playerLoc, int centerChunkX, int centerChunkZ) {
        List<Location> result = new ArrayList<>();

        for (int dx = -CHUNK_RADIUS; dx <= CHUNK_RADIUS; dx++) {
            for (int dz = -CHUNK_RADIUS; dz <= CHUNK_RADIUS; dz++) {
                int chunkX = centerChunkX + dx;
                int chunkZ = centerChunkZ + dz;
                // Unloaded chunks are skipped, so the scan never asks for a chunk that is not
                // already loaded.
                if (!world.isChunkLoaded(chunkX, chunkZ)) continue;

                Chunk chunk = world.getChunkAt(chunkX, chunkZ);
                for (BlockState state : chunk.getTileEntities()) {
                    if (!(state instanceof Chest chest)) continue;
                    if (!chest.getPersistentDataContainer().has(lootChestKey, PersistentDataType.STRING)) continue;

                    Location blockLoc = chest.getLocation();
                    if (!isWithinRange(playerLoc, blockLoc.getX(), blockLoc.getY(), blockLoc.getZ())) continue;

                    // Offsets center the particle on the block, 1.2 above its base.
                    result.add(new Location(
                            world,
                            blockLoc.getX() + 0.5,
                            blockLoc.getY() + 1.2,
                            blockLoc.getZ() + 0.5
                    ));
                }
            }
        }

        return result;
    }

    /**
     * Compares squared distance to RANGE_SQUARED. For dx 30, dy 0 and dz 40 the sum is 2500,
     * exactly the limit, so the target is in range.
     */
    private boolean isWithinRange(Location playerLoc, double targetX, double targetY, double targetZ) {
        double dx = playerLoc.getX() - targetX;
        double dy = playerLoc.getY() - targetY;
        double dz = playerLoc.getZ() - targetZ;
        return (dx * dx) + (dy * dy) + (dz * dz) <= RANGE_SQUARED;
    }

    private boolean isSameWorld(World world, Location location) {
        // A location with no world counts as in the player's world; a null player world never
        // matches.
        return world != null && (location.getWorld() == null || world.equals(location.getWorld()));
    }


    /**
     * PROGRESSED moves to the next stage or mission, BLOCK means a current block is set, and
     * EXHAUSTED means the walk has ended.
     */
    private enum WalkStep { PROGRESSED, BLOCK, EXHAUSTED }

    /* Persistent bounded cursor over stages, their requirements and the requirement blocks,
       so a walk can continue across ticks. */
    private static final class StageWalker {
        private final String dungeonId;
        private final List<DungeonStage> stages;
        private final Iterator<DungeonStage> stageIterator;
        private Iterator<StageMission> missionIterator = Collections.emptyIterator();
        private Iterator<StageBlockCoordinate> blockIterator = Collections.emptyIterator();
        private StageBlockCoordinate currentBlock;
        private Particle.DustOptions dust;

        private StageWalker(String dungeonId, List<DungeonStage> stages) {
            this.dungeonId = dungeonId;
            this.stages = stages;
            this.stageIterator = stages.iterator();
        }

        private boolean matches(String candidateDungeonId, List<DungeonStage> candidateStages) {
            return stages == candidateStages && dungeonId.equals(candidateDungeonId);
        }

        /**
         * Yields at most one step per call, checking blocks first, then missions, then stages. For
         * one stage holding a lever mission with two blocks, calls return PROGRESSED, PROGRESSED,
         * BLOCK, BLOCK, then EXHAUSTED if no stages remain.
         */
        private WalkStep advance() {
            currentBlock = null;
            if (blockIterator.hasNext()) {
                currentBlock = blockIterator.next();
                return WalkStep.BLOCK;
            }
            if (missionIterator.hasNext()) {
                StageMission requirement = missionIterator.next();
                dust = dustOptionsFor(requirement);
                // Missions whose type has no color get an empty block iterator, so their blocks
                // are never drawn.
                blockIterator = dust != null ? requirement.getBlocks().iterator() : Collections.emptyIterator();
                return WalkStep.PROGRESSED;
            }
            if (stageIterator.hasNext()) {
                // Entering a stage clears the block iterator and dust, so nothing left from the
                // previous stage can be yielded.
                missionIterator = stageIterator.next().getMissions().iterator();
                blockIterator = Collections.emptyIterator();
                dust = null;
                return WalkStep.PROGRESSED;
            }
            return WalkStep.EXHAUSTED;
        }

        private StageBlockCoordinate getCurrentBlock() { return currentBlock; }
        private Particle.DustOptions getDust() { return dust; }
    }

    /**
     * Resumable cursor over a spawner map's entries, remembering the dungeon and map it was built
     * from so a caller can detect when both have been replaced.
     */
    private static final class MarkerWalker {
        private final DungeonConfig dungeon;
        private final Map<String, MobSpawner> markers;
        private final Iterator<Map.Entry<String, MobSpawner>> entries;

        private MarkerWalker(DungeonConfig dungeon, Map<String, MobSpawner> markers) {
            this.dungeon = dungeon;
            this.markers = markers;
            this.entries = markers.entrySet().iterator();
        }

        private boolean matches(DungeonConfig candidate, Map<String, MobSpawner> spawners) {
            return dungeon == candidate && markers == spawners;
        }

        private boolean hasNext() { return entries.hasNext(); }
        private MobSpawner nextMarker() { return entries.next().getValue(); }
    }

    /**
     * Maps a mission type to its dust color: orange for levers, blue for buttons, cyan for
     * pressure plates. Other types give null, which hides their blocks.
     */
    private static Particle.DustOptions dustOptionsFor(StageMission requirement) {
        return switch (requirement.getType()) {
            case LEVER -> new Particle.DustOptions(Color.fromRGB(255, 140, 0), 1.0f); // orange levers
            case BUTTON -> new Particle.DustOptions(Color.fromRGB(70, 150, 255), 1.0f); // blue buttons
            case PRESSURE_PLATE -> new Particle.DustOptions(Color.fromRGB(100, 210, 255), 1.0f); // cyan pressure plates
            default -> null;
        };
    }

    /**
     * Chest scan result tagged with the world, center chunk and tick at which it was made.
     */
    private record ChunkCache(UUID worldId, int chunkX, int chunkZ, long tick, List<Location> locations) {
        /**
         * A null world never matches; otherwise the world id and both chunk coordinates must be
         * equal.
         */
        private boolean matchesChunk(World world, int chunkX, int chunkZ) {
            return world != null
                    && world.getUID().equals(worldId)
                    && this.chunkX == chunkX
                    && this.chunkZ == chunkZ;
        }

        public UUID getWorldId() {
            return worldId;
        }

        public int getChunkZ() {
            return chunkZ;
        }

        public long getTick() {
            return tick;
        }

        public List<Location> getLocations() {
            return locations;
        }
    }
}
