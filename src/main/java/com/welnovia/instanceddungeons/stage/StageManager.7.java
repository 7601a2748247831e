package com.welnovia.instanceddungeons.stage;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.dungeon.Dungeon;
import com.welnovia.instanceddungeons.dungeon.DungeonInstance;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/**
 * Tracks stage-based mission runtime for dungeon instances and handles stage progression.
 */
public class StageManager {

    private final InstancedDungeonsPlugin plugin;
    private final NamespacedKey stageHologramKey;
    private final NamespacedKey stageHologramDungeonKey;
    private final NamespacedKey stageHologramStageKey;
    private final Map<String, StageRuntimeState> runtimeStates;

    private final Map<String, List<UUID>> runtimeHolograms;
    private final Map<String, List<UUID>> editorHolograms;
    private final Map<String, String> editorHologramFingerprints;

    /**
     * Opens the stage gate once every configured mission type of this stage is completed. A stage
     * with no missions passes the check at once. A call on a gate that is already opened does
     * nothing.
     */
    private void tryOpenActiveGate(DungeonInstance instance, StageRuntimeState state, StageRuntimeState.StageRuntimeProgress progress) {
        DungeonStage stage = progress.getStage();
        if (stage == null || progress.isOpened()) {
            return;
        }

        for (StageMission mission : stage.getMissions()) {
            if (!progress.isMissionCompleted(mission.getType())) {
                return;
            }
        }

        // The flag is set before any event command or message runs. A nested or repeated call
        // during this method then returns early and cannot fire the gate events twice.
        progress.setOpened(true);

        Map<String, String> placeholders = Map.of(
                "<stage_id>", stage.getId(),
                "<stage_order>", String.valueOf(stage.getOrder()));
        plugin.getEventCommandManager().runPartyEvent(instance, "on-party-open-gate-command",
                placeholders);
        plugin.getEventCommandManager().runPartyEvent(instance, "on-party-complete-stage-command",
                placeholders);
        plugin.getEventCommandManager().runForEachPlayer(instance, "on-player-open-gate-command",
                placeholders);
        plugin.getEventCommandManager().runForEachPlayer(instance, "on-player-complete-stage-command",
                placeholders);

        for (UUID playerId : instance.getAllParticipants()) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null) {
                plugin.getMessageManager().sendMessage(player, "stage-gate-opened",
                        Map.of("%stage%", stage.getId()));
            }
        }

        playGateOpenSounds(instance);
        openGateBlocks(instance, stage);

        // Unlocking runs only after this gate is marked opened, so stages that depend on it become
        // eligible here. The holograms are refreshed last so they show the newly unlocked stages.
        List<DungeonStage> newlyUnlocked = state.unlockEligibleStages();
        // When every stage is open, the all-cleared message replaces the next-stage message.
        // Players never get both.
        if (state.areAllStagesOpened()) {
            for (UUID playerId : instance.getAllParticipants()) {
                Player player = plugin.getServer().getPlayer(playerId);
                if (player != null) {
                    plugin.getMessageManager().sendMessage(player, "stage-all-cleared");
                }
            }
        } else if (!newlyUnlocked.isEmpty()) {
            String unlocked = formatStageList(newlyUnlocked);
            for (UUID playerId : instance.getAllParticipants()) {
                Player player = plugin.getServer().getPlayer(playerId);
                if (player != null) {
                    plugin.getMessageManager().sendMessage(player, "stage-progress-next",
                            Map.of("%stage%", unlocked));
                }
            }
        }

        spawnOrRefreshHolograms(instance);
    }

    private void playGateOpenSounds(DungeonInstance instance) {
        // Plays a short timed sequence of firework blasts at each online participant
        int[] offsets = {0, 7, 18, 29, 40};
        for (int i = 0; i < offsets.length; i++) {
            int delay = offsets[i];
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Participants are looked up again each time a task fires. Players who went
                // offline in between are skipped.
                for (UUID playerId : instance.getAllParticipants()) {
                    Player player = plugin.getServer().getPlayer(playerId);
                    if (player != null) {
                        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 0.8f, 1.0f);
                    }
                }
            }, delay);
        }
    }

    /**
     * Removes gate blocks in a random order using a spread disappearance animation.
     */
    private void openGateBlocks(DungeonInstance instance, DungeonStage stage) {
        if (instance.getInstanceWorld() == null || stage.getGateBlocks().isEmpty()) {
            return;
        }

        // The list is copied before shuffling so the stage's own gate block list keeps its order.
        List<StageBlockCoordinate> blocks = new ArrayList<>(stage.getGateBlocks());
        Collections.shuffle(blocks);

        // Negative configured durations are treated as zero, which removes every block at once.
        int disappearSeconds = Math.max(0, stage.getGateDisappearSeconds());
        if (disappearSeconds == 0) {
            for (StageBlockCoordinate coordinate : blocks) {
                // The false flag skips physics updates, so neighbouring blocks are not updated
                // when a gate block turns to air.
                instance.getInstanceWorld().getBlockAt(coordinate.getX(), coordinate.getY(), coordinate.getZ())
                        .setType(Material.AIR, false);
            }
            return;
        }

        long totalTicks = disappearSeconds * 20L;
        // Delay between blocks, at least 1 tick. For example, 3 seconds is 60 ticks; with 8 blocks
        // the step is 7 and the last block goes at tick 49. With 100 blocks in 1 second, 20/100
        // floors to 0 and is raised to 1, so the last block goes at tick 99 and the animation runs
        // longer than configured.
        long step = Math.max(1L, totalTicks / Math.max(1, blocks.size()));

        for (int i = 0; i < blocks.size(); i++) {
            StageBlockCoordinate coordinate = blocks.get(i);
            long delay = i * step;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The world is checked again inside the task because it can be gone by the time a
                // delayed removal runs.
                if (instance.getInstanceWorld() != null) {
                    instance.getInstanceWorld().getBlockAt(coordinate.getX(), coordinate.getY(), coordinate.getZ())
                            .setType(Material.AIR, false);
                }
            }, delay);
        }
    }

    /**
     * Updates runtime holograms for each stage from its own anchor location.
     * Existing hologram lines are updated in place when possible.
     */
    private void spawnOrRefreshHolograms(DungeonInstance instance) {
        if (instance.getInstanceWorld() == null) {
            return;
        }

        StageRuntimeState state = runtimeStates.get(instance.getInstanceId());
        if (state == null) {
            return;
        }

        // Specs are collected in stage order, then hologram location order, then line order. The
        // in-place update pairs specs with tracked stand IDs by index, so this order must stay the
        // same between refreshes.
        List<HologramLineSpec> lineSpecs = new ArrayList<>();
        for (DungeonStage stage : state.getOrderedStages()) {
            if (stage.getHologramLocations().isEmpty()) {
                continue;
            }

            List<String> lines = buildStyledHologramLines(instance.getDungeon().getId(), state, stage);
            for (DungeonStage.StageHologramLocation hologramLocation : stage.getHologramLocations()) {
                addHologramLineSpecs(lineSpecs,
                    hologramLocation.toLocation(instance.getInstanceWorld()),
                        lines,
                        instance.getDungeon().getId(),
                    stage.getId(),
                        "runtime");
            }
        }

        if (updateRuntimeHologramsInPlace(instance, lineSpecs)) {
            return;
        }

        // Fallback when the line count changed or a tracked stand is missing: everything is
        // removed and spawned again.
        removeRuntimeHolograms(instance);

        List<UUID> standIds = new ArrayList<>();
        spawnHologramLineSpecs(instance.getInstanceWorld(), lineSpecs, standIds);

        runtimeHolograms.put(instance.getInstanceId(), standIds);
        // The freshly spawned stands are passed as the keep set, so only older tagged stands in
        // the instance world are removed.
        removeUntrackedStageHolograms(instance, new LinkedHashSet<>(standIds));
        plugin.debug("Spawned " + standIds.size() + " runtime stage hologram line(s) for instance "
                + instance.getInstanceId() + ".");
    }

    private boolean updateRuntimeHologramsInPlace(DungeonInstance instance, List<HologramLineSpec> lineSpecs) {
        List<UUID> existing = runtimeHolograms.get(instance.getInstanceId());
        // Reuse needs exactly one tracked stand per line spec.
        if (existing == null || existing.size() != lineSpecs.size() || instance.getInstanceWorld() == null) {
            return false;
        }

        List<ArmorStand> stands = new ArrayList<>();
        for (UUID id : existing) {
            Entity entity = instance.getInstanceWorld().getEntity(id);
            // All stands are checked before any is changed. A single missing or invalid stand
            // leaves every stand untouched and forces a full respawn.
            if (!(entity instanceof ArmorStand stand) || !stand.isValid()) {
                return false;
            }
            stands.add(stand);
        }

        for (int i = 0; i < stands.size(); i++) {
            ArmorStand stand = stands.get(i);
            HologramLineSpec spec = lineSpecs.get(i);
            stand.teleport(spec.location());
            stand.setCustomName(ChatColor.translateAlternateColorCodes('&', spec.rawLine()));
            stand.setCustomNameVisible(true);
            stand.getPersistentDataContainer().set(stageHologramKey, PersistentDataType.STRING, spec.mode());
            stand.getPersistentDataContainer().set(stageHologramDungeonKey, PersistentDataType.STRING,
                    spec.dungeonId());
            stand.getPersistentDataContainer().set(stageHologramStageKey, PersistentDataType.STRING, spec.stageId());
        }

        // Removes tagged duplicates, keeping only tracked IDs.
        removeUntrackedStageHolograms(instance, new LinkedHashSet<>(existing));
        return true;
    }

    /**
     * Removes runtime holograms for an active instance.
     *
     * @param instance dungeon instance
     */
    private void removeRuntimeHolograms(DungeonInstance instance) {
        // Tracking is dropped even when the world is unavailable, so a later refresh spawns new
        // stands.
        List<UUID> existing = runtimeHolograms.remove(instance.getInstanceId());
        if (instance.getInstanceWorld() == null) {
            return;
        }

        if (existing != null) {
            for (UUID id : existing) {
                Entity entity = instance.getInstanceWorld().getEntity(id);
                if (entity != null && entity.isValid()) {
                    entity.remove();
                }
            }
        }

        // Fallback cleanup for stale/untracked stage markers in this instance world.
        removeUntrackedStageHolograms(instance, Collections.emptySet());
    }

    /**
     * Removes every tagged stage hologram stand in the instance world whose ID is not in keepIds.
     * Editor and runtime tags are both matched. A stand whose dungeon tag is missing, or an
     * instance with no dungeon, is treated as belonging to this dungeon and removed.
     */
    private void removeUntrackedStageHolograms(DungeonInstance instance, Set<UUID> keepIds) {
        if (instance == null || instance.getInstanceWorld() == null) {
            return;
        }

        Set<UUID> safeKeepIds = keepIds != null ? keepIds : Collections.emptySet();
        String dungeonId = instance.getDungeon() != null ? instance.getDungeon().getId() : null;

        // The entity list is copied because entities are removed while looping.
        for (Entity entity : new ArrayList<>(instance.getInstanceWorld().getEntities())) {
            if (!(entity instanceof ArmorStand) || !entity.isValid()) {
                continue;
            }

            if (safeKeepIds.contains(entity.getUniqueId())) {
                continue;
            }

            String marker = entity.getPersistentDataContainer().get(stageHologramKey, PersistentDataType.STRING);
            if (marker == null) {
                continue;
            }

            String markerDungeon = entity.getPersistentDataContainer()
                    .get(stageHologramDungeonKey, PersistentDataType.STRING);
            if (dungeonId != null && markerDungeon != null && !dungeonId.equalsIgnoreCase(markerDungeon)) {
                continue;
            }

            entity.remove();
        }
    }

    /**
     * Refreshes editor holograms for all dungeons currently open in stage editor mode.
     *
     * @param activeDungeonIds dungeon ids in stage editor mode
     */
    public void refreshEditorHolograms(Collection<String> activeDungeonIds) {
        // Null and blank IDs are dropped. The linked set removes duplicates and keeps the caller's
        // order.
        Set<String> active = new LinkedHashSet<>();
        if (activeDungeonIds != null) {
            for (String dungeonId : activeDungeonIds) {
                if (dungeonId != null && !dungeonId.isBlank()) {
                    active.add(dungeonId);
                }
            }
        }

        // The key set is copied because removeEditorHolograms removes entries from the map during
        // the loop.
        for (String existingDungeonId : new ArrayList<>(editorHolograms.keySet())) {
            if (!active.contains(existingDungeonId)) {
                removeEditorHolograms(existingDungeonId);
            }
        }

        for (String dungeonId : active) {
            refreshEditorHolograms(dungeonId);
        }
    }

    /**
     * Refreshes editor holograms for one dungeon template.
     *
     * @param dungeonId dungeon id
     */
    private void refreshEditorHolograms(String dungeonId) {
        Dungeon dungeon = plugin.getDungeonManager().getDungeon(dungeonId);
        if (dungeon == null) {
            removeEditorHolograms(dungeonId);
            return;
        }

        World templateWorld = plugin.getServer().getWorld(dungeon.getTemplateWorldName());
        if (templateWorld == null) {
            removeEditorHolograms(dungeonId);
            return;
        }

        List<DungeonStage> orderedStages = getOrderedStages(dungeonId);

        String fingerprint = buildEditorHologramFingerprint(dungeonId, orderedStages);
        // Rebuilding is skipped only when the stage layout is unchanged and every tracked stand is
        // still alive.
        if (fingerprint.equals(editorHologramFingerprints.get(dungeonId))
                && areTrackedHologramsAlive(templateWorld, editorHolograms.get(dungeonId))) {
            return;
        }

        removeEditorHolograms(dungeonId);

        List<UUID> standIds = new ArrayList<>();
        for (DungeonStage stage : orderedStages) {
            if (stage.getHologramLocations().isEmpty()) {
                continue;
            }

            List<String> lines = buildEditorHologramLines(dungeonId, stage);
            for (DungeonStage.StageHologramLocation hologramLocation : stage.getHologramLocations()) {
                spawnArmorStandHologram(templateWorld, hologramLocation.toLocation(templateWorld), lines, dungeonId,
                        stage.getId(), "editor", standIds);
            }
        }

        // When nothing was spawned, no fingerprint is stored, so the next refresh tries again
        // instead of skipping.
        if (!standIds.isEmpty()) {
            editorHolograms.put(dungeonId, standIds);
            editorHologramFingerprints.put(dungeonId, fingerprint);
        } else {
            editorHologramFingerprints.remove(dungeonId);
        }

        plugin.debug("Spawned " + standIds.size() + " editor stage hologram line(s) for dungeon " + dungeonId + ".");
    }

    private boolean areTrackedHologramsAlive(World world, List<UUID> ids) {
        // A null or empty ID list counts as not alive, which forces a rebuild.
        if (world == null || ids == null || ids.isEmpty()) {
            return false;
        }

        for (UUID id : ids) {
            Entity entity = world.getEntity(id);
            if (!(entity instanceof ArmorStand) || !entity.isValid()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Spawns invisible non-interactive armor stand hologram lines at the given location.
     *
     * @param world          target world
     * @param anchor         top line location
     * @param lines          raw lines with color codes
     * @param dungeonId      dungeon id
     * @param createdStageId stage id
     * @param mode           hologram mode tag (runtime/editor)
     * @param outputIds      output collection where spawned ids are added
     */
    private void spawnArmorStandHologram(World world, Location anchor, List<String> lines, String dungeonId,
            String createdStageId,
            String mode, List<UUID> outputIds) {
        if (world == null || anchor == null || lines == null || lines.isEmpty()) {
            return;
        }

        List<HologramLineSpec> lineSpecs = new ArrayList<>();
        addHologramLineSpecs(lineSpecs, anchor, lines, dungeonId, createdStageId, mode);
        spawnHologramLineSpecs(world, lineSpecs, outputIds);
    }

    private void addHologramLineSpecs(List<HologramLineSpec> lineSpecs, Location anchor, List<String> lines,
            String dungeonId, String createdStageId, String mode) {
        if (lineSpecs == null || anchor == null || lines == null || lines.isEmpty()) {
            return;
        }

        for (int i = 0; i < lines.size(); i++) {
            String rawLine = lines.get(i);
            // Blank lines are skipped, but the index still advances. The blank line leaves an
            // empty gap in the stack.
            if (rawLine == null || rawLine.isBlank()) {
                continue;
            }

            // Each line sits 0.27 blocks below the previous one. For example, index 3 is 0.81
            // below the anchor.
            Location lineLocation = anchor.clone().add(0.0, -0.27 * i, 0.0);
            lineSpecs.add(new HologramLineSpec(lineLocation, rawLine, dungeonId, createdStageId, mode));
        }
    }

    private void spawnHologramLineSpecs(World world, List<HologramLineSpec> lineSpecs, List<UUID> outputIds) {
        if (world == null || lineSpecs == null || lineSpecs.isEmpty()) {
            return;
        }

        for (HologramLineSpec spec : lineSpecs) {
            // All settings are applied in the spawn callback, before the stand is added to the
            // world, so it never appears as a plain visible stand.
            ArmorStand stand = world.spawn(spec.location(), ArmorStand.class, spawned -> {
                spawned.setVisible(false);
                spawned.setGravity(false);
                spawned.setMarker(true);
                spawned.setSmall(true);
                spawned.setCustomNameVisible(true);
                spawned.setCustomName(ChatColor.translateAlternateColorCodes('&', spec.rawLine()));
                spawned.setInvulnerable(true);
                // Stands are not saved with the chunk. Stands left behind are found again only
                // through the marker tag.
                spawned.setPersistent(false);
                spawned.setRemoveWhenFarAway(false);
                spawned.setCollidable(false);
                spawned.getPersistentDataContainer().set(stageHologramKey, PersistentDataType.STRING,
                        spec.mode());
                spawned.getPersistentDataContainer().set(stageHologramDungeonKey, PersistentDataType.STRING,
                        spec.dungeonId());
                spawned.getPersistentDataContainer().set(stageHologramStageKey, PersistentDataType.STRING,
                        spec.stageId());
            });
            outputIds.add(stand.getUniqueId());
        }
    }

    /**
     * Removes and rebuilds editor holograms for a dungeon.
     *
     * @param dungeonId dungeon id
     */
    private void forceRefreshEditorHolograms(String dungeonId) {
        removeEditorHolograms(dungeonId);
        refreshEditorHolograms(dungeonId);
    }

    private void removeEditorHolograms(String dungeonId) {
        List<UUID> existing = editorHolograms.remove(dungeonId);
        editorHologramFingerprints.remove(dungeonId);

        // The tracked stand IDs are looked up in every loaded world because the stored list does
        // not record which world the stands are in.
        for (World world : plugin.getServer().getWorlds()) {
            if (existing != null) {
                for (UUID id : existing) {
                    Entity entity = world.getEntity(id);
                    if (entity != null && entity.isValid()) {
                        entity.remove();
                    }
                }
            }

            for (Entity entity : world.getEntities()) {
                String marker = entity.getPersistentDataContainer().get(stageHologramKey, PersistentDataType.STRING);
                String markerDungeon = entity.getPersistentDataContainer()
                        .get(stageHologramDungeonKey, PersistentDataType.STRING);
                // The tag sweep matches only editor-mode stands for this dungeon, compared without
                // case. dungeonId must not be null here.
                if ("editor".equals(marker) && dungeonId.equalsIgnoreCase(markerDungeon)) {
                    entity.remove();
                }
            }
        }
    }

    /**
     * Captures stage IDs, style, hologram positions and mission settings, separated by '|', ',',
     * ';' and '#'. A change in any of these rebuilds the editor holograms. Mission blocks are
     * counted, not compared by position.
     */
    private String buildEditorHologramFingerprint(String dungeonId, List<DungeonStage> stages) {
        StringBuilder fingerprint = new StringBuilder();
        for (DungeonStage stage : stages) {
            StageHologramStyle style = resolveStyleForStage(dungeonId, stage);
            fingerprint.append(stage.getId()).append('|').append(style.title()).append('|')
                    .append(style.lineFormat()).append('|');
            for (DungeonStage.StageHologramLocation location : stage.getHologramLocations()) {
                fingerprint.append(location.x()).append(',').append(location.y()).append(',')
                        .append(location.z()).append(';');
            }

            for (StageMission mission : stage.getMissions()) {
                fingerprint.append(mission.getType()).append(':').append(missionTarget(mission)).append(':')
                        .append(mission.getBlocks().size()).append(':').append(mission.getPaymentMode()).append(':')
                        .append(mission.getSacrificeMode()).append(';');
            }

            fingerprint.append('#');
        }
        return fingerprint.toString();
    }

    private List<String> buildEditorHologramLines(String dungeonId, DungeonStage stage) {
        StageHologramStyle style = resolveStyleForStage(dungeonId, stage);
        List<String> lines = new ArrayList<>();
        lines.add(style.title());
        for (StageMission mission : stage.getMissions()) {
            // Editor lines always use the pending style with a current value of 0, because a
            // template has no live progress.
            String line = style.lineFormat()
                    .replace("%prefix%", style.pendingPrefix())
                    .replace("%color%", style.pendingColor())
                    .replace("%mission%", toDisplayMissionName(mission.getType()))
                    .replace("%current%", "0")
                    .replace("%required%", String.valueOf(missionTarget(mission)));
            lines.add(line);
        }

        lines.addAll(buildClickableInstructionLines(stage, null));
        return lines;
    }

    /**
     * Builds hologram lines from live stage progress.
     *
     * @param state runtime stage state
     * @param stage stage
     * @return raw hologram lines
     */
    private List<String> buildHologramLines(StageRuntimeState state, DungeonStage stage) {
        List<String> lines = new ArrayList<>();
        lines.add("&d&lGATE MISSIONS");

        // A locked stage shows only which stages must be completed first. No mission lines are
        // shown.
        if (!state.isStageUnlocked(stage)) {
            lines.add("&cComplete " + formatMissingStageList(state, stage) + " first.");
            return lines;
        }

        StageRuntimeState.StageRuntimeProgress progress = state.getProgress(stage.getId());
        if (progress == null) {
            lines.add("&7No progress data.");
            return lines;
        }

        for (StageMission mission : stage.getMissions()) {
            boolean complete = progress.isMissionCompleted(mission.getType());
            int current = progress.getCounter(mission.getType());
            int required = missionTarget(mission);
            if (mission.getType() == StageMissionType.TIME) {
                // The TIME counter can run past its target, so it is capped for display. For
                // example, 75 of 60 shows as 60/60.
                current = Math.min(current, required);
            }
            String prefix = complete ? "&a[OK] " : "&7- ";
            String color = complete ? "&a" : "&f";
            lines.add(prefix + color + toDisplayMissionName(mission.getType()) + ": " + current + "/" + required);
        }

        if (stage.getMissions().isEmpty()) {
            lines.add("&7No missions configured.");
        }

        lines.addAll(buildClickableInstructionLines(stage, progress));

        return lines;
    }

    private List<String> buildStyledHologramLines(String dungeonId, StageRuntimeState state, DungeonStage stage) {
        List<String> lines = new ArrayList<>();
        // A null stage produces only the default title. The state must not be null once a stage is
        // given.
        if (stage == null) {
            lines.add("&d&lGATE MISSIONS");
            return lines;
        }

        StageHologramStyle style = resolveStyleForStage(dungeonId, stage);
        lines.add(style.title());

        if (!state.isStageUnlocked(stage)) {
            lines.add(applyLockedLinePlaceholders(style.lockedLine(), state, stage));
            return lines;
        }

        StageRuntimeState.StageRuntimeProgress progress = state.getProgress(stage.getId());
        if (progress == null) {
            lines.add("&7No progress data.");
            return lines;
        }

        for (StageMission mission : stage.getMissions()) {
            boolean complete = progress.isMissionCompleted(mission.getType());
            int current = progress.getCounter(mission.getType());
            int required = missionTarget(mission);
            if (mission.getType() == StageMissionType.TIME) {
                current = Math.min(current, required);
            }

            String line = style.lineFormat()
                    .replace("%prefix%", complete ? style.completedPrefix() : style.pendingPrefix())
                    .replace("%color%", complete ? style.completedColor() : style.pendingColor())
                    .replace("%mission%", toDisplayMissionName(mission.getType()))
                    .replace("%current%", String.valueOf(current))
                    .replace("%required%", String.valueOf(required));
            lines.add(line);
        }

        if (stage.getMissions().isEmpty()) {
            lines.add("&7No missions configured.");
        }

        lines.addAll(buildClickableInstructionLines(stage, progress));

        return lines;
    }

    private record HologramLineSpec(Location location, String rawLine, String dungeonId, String stageId, String mode) {
    }

    private record StageHologramStyle(
            String title,
            String completedPrefix,
            String pendingPrefix,
            String lockedLine,
            String lineFormat,
            String completedColor,
            String pendingColor,
            int refreshTicks) {

        /**
         * Fallback style. The placeholders %required_stages%, %prefix%, %color%, %mission%,
         * %current% and %required% are filled in when the lines are built.
         */
        private static StageHologramStyle defaults() {
            return new StageHologramStyle(
                    "&d&lGATE MISSIONS",
                    "&a[OK] ",
                    "&7- ",
                    "&cComplete %required_stages% first.",
                    "%prefix%%color%%mission%: %current%/%required%",
                    "&a",
                    "&f",
                    20);
        }
    }
}
