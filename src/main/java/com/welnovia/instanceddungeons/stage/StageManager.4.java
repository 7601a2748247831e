package com.welnovia.instanceddungeons.stage;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.dungeon.DungeonCost;
import com.welnovia.instanceddungeons.dungeon.DungeonInstance;
import com.welnovia.instanceddungeons.loot.LootChest;
import com.welnovia.instanceddungeons.loot.LootItem;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class StageManager {
    private final InstancedDungeonsPlugin plugin;
    private final NamespacedKey lootChestKey;
    private final Map<UUID, MissionGuiContext> openMissionGui;
    private final Map<String, StageRuntimeState> runtimeStates;
    private final Map<String, List<UUID>> runtimeHolograms;
    private final Map<String, BukkitTask> runtimeHologramRefreshTasks;
    private final Map<String, Map<String, Integer>> missionKeyDropsByInstance;
    private final Map<String, Set<String>> missionKeyAssignedStagesByInstance;

    private final Map<String, Map<String, StageHologramStyle>> hologramStylesByDungeon;

    /**
     * refreshTicks sets how often holograms refresh for a style. The default of 20 ticks is one
     * second at the normal 20 ticks per second.
     */
    private record StageHologramStyle(String title, String completedPrefix, String pendingPrefix,
                                      String lockedLine, String lineFormat, String completedColor,
                                      String pendingColor, int refreshTicks) {
        private static StageHologramStyle defaults() {
            return new StageHologramStyle(
                    "&d&lGATE MISSIONS",
                    "&a[OK] ",
                    "&7- ",
                    "&cComplete %required_stages% first.",
                    "%prefix%%color%%mission%: %current%/%required%",
                    "&a",
                    "&f",
                    20
            );
        }
    }

    public void onInstanceEnd(DungeonInstance instance) {
        if (instance == null) {
            return;
        }
        // Removing the runtime state first also makes any refresh timer still running cancel
        // itself on its next run, since it stops when no state is found.
        runtimeStates.remove(instance.getInstanceId());
        for (UUID playerId : instance.getAllParticipants()) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null) {
                // Only online participants have mission keys stripped here. Offline players are
                // skipped.
                removeMissionKeys(player, instance.getInstanceId());
            }
        }
        missionKeyDropsByInstance.remove(instance.getInstanceId());
        missionKeyAssignedStagesByInstance.remove(instance.getInstanceId());

        BukkitTask task = runtimeHologramRefreshTasks.remove(instance.getInstanceId());
        if (task != null) {
            task.cancel();
        }

        // The hologram ids are taken out of the map even when the world is gone, so no stale list
        // stays behind for this instance id.
        List<UUID> ids = runtimeHolograms.remove(instance.getInstanceId());
        if (instance.getInstanceWorld() == null) {
            return;
        }
        if (ids != null) {
            for (UUID id : ids) {
                Entity entity = instance.getInstanceWorld().getEntity(id);
                if (entity != null && entity.isValid()) {
                    entity.remove();
                }
            }
        }
        // An empty keep-set means every stage hologram still in the world is removed, including
        // ones that were never tracked.
        removeUntrackedStageHolograms(instance, Collections.emptySet());
    }

    // Keeps at most two stages with two missions each, and at most one sacrifice, money and item payment mission overall.
    private List<DungeonStage> createFreeLimitedRuntimeStages(List<DungeonStage> sourceStages) {
        List<DungeonStage> limited = new ArrayList<>();
        int sacrificeMissions = 0;
        int moneyMissions = 0;
        int itemPaymentMissions = 0;
        for (DungeonStage source : sourceStages) {
            if (limited.size() >= 2) {
                break;
            }
            DungeonStage copy = copyStageShell(source);
            Set<StageMissionType> usedTypes = EnumSet.noneOf(StageMissionType.class);
            List<StageMission> limitedMissions = new ArrayList<>();
            for (StageMission mission : source.getMissions()) {
                // A null mission ends the scan of this stage with break, not continue, so missions
                // listed after it are dropped.
                if (limitedMissions.size() >= 2 || mission == null) {
                    break;
                }
                // Each mission type is kept at most once per stage. Later duplicates are skipped
                // and do not use up one of the two slots.
                if (!usedTypes.add(mission.getType())) {
                    continue;
                }
                // These counters are shared across stages. A sacrifice mission in the second stage
                // is dropped if the first stage already kept one.
                if (mission.getType() == StageMissionType.SACRIFICE && sacrificeMissions >= 1) {
                    continue;
                }
                if (mission.getType() == StageMissionType.MONEY_PAYMENT && moneyMissions >= 1) {
                    continue;
                }
                if (mission.getType() == StageMissionType.ITEM_PAYMENT && itemPaymentMissions >= 1) {
                    continue;
                }
                StageMission missionCopy = copyMissionForFreeRuntime(mission);
                limitedMissions.add(missionCopy);
                if (mission.getType() == StageMissionType.SACRIFICE) {
                    sacrificeMissions++;
                } else if (mission.getType() == StageMissionType.MONEY_PAYMENT) {
                    moneyMissions++;
                } else if (mission.getType() == StageMissionType.ITEM_PAYMENT) {
                    itemPaymentMissions++;
                }
            }
            copy.setMissions(limitedMissions);
            limited.add(copy);
        }
        return limited;
    }

    private DungeonStage copyStageShell(DungeonStage source) {
        DungeonStage copy = new DungeonStage(source.getId());
        copy.setOrder(source.getOrder());
        copy.setGateDisappearSeconds(source.getGateDisappearSeconds());
        // New collections are built here, so later edits to the runtime copy's gate blocks or
        // hologram list do not change the configured stage.
        copy.setGateBlocks(new LinkedHashSet<>(source.getGateBlocks()));
        copy.setHologramLocations(new ArrayList<>(source.getHologramLocations()));
        copy.setLastEditorMissionType(source.getLastEditorMissionType());
        return copy;
    }

    private StageMission copyMissionForFreeRuntime(StageMission source) {
        StageMission copy = new StageMission(source.getType());
        copy.setRequired(source.getRequired());
        copy.setDurationSeconds(source.getDurationSeconds());
        copy.setKeyStageId(source.getKeyStageId());
        copy.setPaymentMode(source.getPaymentMode());
        copy.setMoneyAmount(source.getMoneyAmount());
        copy.setSacrificeMode(source.getSacrificeMode());
        copy.setSacrificeOutcome(source.getSacrificeOutcome());
        copy.setSacrificeDropItems(source.isSacrificeDropItems());
        copy.setLore(new ArrayList<>(source.getLore()));
        if (source.getType() == StageMissionType.REQUIRED_KEY) {
            // This clamp always yields 1, so a runtime key mission needs exactly one key whatever
            // the configured amount.
            copy.setRequired(Math.min(Math.max(1, source.getRequired()), 1));
        }
        // With a positive limit, the block list is cut to that many entries in insertion order,
        // and `required` is reset to the number kept. A limit of 0 or less keeps every block and
        // leaves `required` unchanged.
        int blockLimit = maxBlocksForMission(source.getType());
        if (blockLimit > 0) {
            LinkedHashSet<StageBlockCoordinate> limitedBlocks = new LinkedHashSet<>();
            for (StageBlockCoordinate block : source.getBlocks()) {
                if (limitedBlocks.size() >= blockLimit) {
                    break;
                }
                limitedBlocks.add(block);
            }
            copy.setBlocks(limitedBlocks);
            copy.setRequired(limitedBlocks.size());
        } else {
            copy.setBlocks(new LinkedHashSet<>(source.getBlocks()));
        }
        if (source.getType() == StageMissionType.ITEM_PAYMENT) {
            List<DungeonCost> costs = new ArrayList<>();
            for (DungeonCost cost : source.getItemCosts()) {
                // Only the first three item costs are carried over for item payment missions.
                if (costs.size() >= 3) {
                    break;
                }
                costs.add(cost);
            }
            copy.setItemCosts(costs);
        } else {
            copy.setItemCosts(new ArrayList<>(source.getItemCosts()));
        }
        return copy;
    }

    private void assignMissionKeyDrops(DungeonInstance instance) {
        if (instance == null || instance.getDungeon() == null || instance.getInstanceWorld() == null) {
            return;
        }

        // These maps survive repeated calls for the same instance. A stage recorded in
        // `assignedStages` never gets a second key, even if this method runs again.
        Map<String, Integer> instanceDrops = missionKeyDropsByInstance.computeIfAbsent(instance.getInstanceId(), ignored -> new ConcurrentHashMap<>());
        Set<String> assignedStages = missionKeyAssignedStagesByInstance.computeIfAbsent(instance.getInstanceId(), ignored -> ConcurrentHashMap.newKeySet());

        Map<String, List<String>> chestLocationsById = findLootChestLocationsById(instance);
        Map<String, Integer> assignedByStage = new HashMap<>();

        for (Map.Entry<String, LootChest> chestEntry : instance.getDungeon().getLootChests().entrySet()) {
            String chestId = chestEntry.getKey();
            LootChest lootChest = chestEntry.getValue();
            if (chestId == null || lootChest == null) {
                continue;
            }

            // Chest ids are lowercased on both sides so the lookup matches the keys built in
            // findLootChestLocationsById.
            List<String> chestLocations = new ArrayList<>(chestLocationsById.getOrDefault(chestId.toLowerCase(Locale.ROOT), List.of()));
            if (chestLocations.isEmpty()) {
                continue;
            }
            // Shuffling picks which placed copy of a chest id receives the key. Without it the key
            // would always land in the first chest found.
            Collections.shuffle(chestLocations);

            for (LootItem lootItem : lootChest.getLootTable()) {
                if (lootItem == null || lootItem.getType() != LootItem.ItemType.MISSION) {
                    continue;
                }
                if (!"KEY".equalsIgnoreCase(lootItem.getItemId())) {
                    continue;
                }

                String stageId = lootItem.getMissionStageId();
                if (stageId == null || stageId.isBlank()) {
                    // A key loot entry with no stage id is treated as belonging to "stage_1".
                    stageId = "stage_1";
                }
                String normalizedStage = stageId.toLowerCase(Locale.ROOT);

                if (assignedStages.contains(normalizedStage)) {
                    continue;
                }

                // Each stage gets at most one key per instance. A quantity of 3 with none assigned
                // yet gives min(3, 1) = 1. Once one is assigned, the supply is 0 and the entry is
                // skipped.
                int remainingStageSupply = 1 - assignedByStage.getOrDefault(normalizedStage, 0);
                int keysToAssign = Math.min(Math.max(1, lootItem.getQuantity()), Math.max(0, remainingStageSupply));
                if (keysToAssign <= 0) {
                    continue;
                }

                for (int i = 0; i < keysToAssign; i++) {
                    // The modulo wraps onto earlier chests when more keys are assigned than chests
                    // exist. With one key only the first shuffled chest is used.
                    String chestKey = chestLocations.get(i % chestLocations.size());
                    String assignmentKey = missionKeyAssignmentKey(chestKey, normalizedStage);
                    instanceDrops.merge(assignmentKey, 1, Integer::sum);
                }
                assignedByStage.merge(normalizedStage, keysToAssign, Integer::sum);
                assignedStages.add(normalizedStage);
            }
        }
    }

    private Map<String, List<String>> findLootChestLocationsById(DungeonInstance instance) {
        Map<String, List<String>> result = new HashMap<>();
        World world = instance.getInstanceWorld();
        if (world == null) {
            return result;
        }

        // Only loaded chunks are scanned, so a loot chest in an unloaded chunk gets no key
        // assignment.
        for (Chunk chunk : world.getLoadedChunks()) {
            for (BlockState state : chunk.getTileEntities()) {
                if (!(state instanceof Chest chest)) {
                    continue;
                }
                String chestId = chest.getPersistentDataContainer().get(lootChestKey, PersistentDataType.STRING);
                if (chestId == null || chestId.isBlank()) {
                    continue;
                }
                result.computeIfAbsent(chestId.toLowerCase(Locale.ROOT), ignored -> new ArrayList<>())
                        .add(chestBlockKey(chest.getLocation()));
            }
        }
        return result;
    }

    private String missionKeyAssignmentKey(String chestBlockKey, String normalizedStageId) {
        // Produces keys like "10,64,-3::stage_1". Stage ids are expected to be lowercased already.
        return chestBlockKey + "::" + normalizedStageId;
    }

    private String chestBlockKey(Location location) {
        if (location == null) {
            // Every null location maps to the same "unknown" key.
            return "unknown";
        }
        return location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }

    private void startHologramRefreshTask(DungeonInstance instance) {
        // Any earlier timer for this instance is cancelled first so two timers never refresh the
        // same instance.
        BukkitTask previous = runtimeHologramRefreshTasks.remove(instance.getInstanceId());
        if (previous != null) {
            previous.cancel();
        }
        long refreshTicks = resolveRefreshTicks(instance);
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                // The timer stops itself once the instance is inactive or its runtime state has
                // been removed.
                if (!instance.isActive()) {
                    cancel();
                    return;
                }
                StageRuntimeState state = runtimeStates.get(instance.getInstanceId());
                if (state == null) {
                    cancel();
                    return;
                }
                updateTimeMission(instance, state);
                spawnOrRefreshHolograms(instance);
            }
        }.runTaskTimer(plugin, refreshTicks, refreshTicks);
        runtimeHologramRefreshTasks.put(instance.getInstanceId(), task);
        instance.trackTask(task);
    }

    private long resolveRefreshTicks(DungeonInstance instance) {
        if (instance == null || instance.getDungeon() == null) {
            return 20L;
        }
        String dungeonId = instance.getDungeon().getId();
        Map<String, StageHologramStyle> styles = hologramStylesByDungeon.get(dungeonId);
        if (styles == null || styles.isEmpty()) {
            return 20L;
        }
        // Starting at 20 means styles can only make refreshing faster than once a second. Each
        // style is floored at 5 ticks, so styles of 40 and 10 give 10, and a style of 2 gives 5.
        int min = 20;
        for (StageHologramStyle style : styles.values()) {
            if (style == null) {
                continue;
            }
            min = Math.min(min, Math.max(5, style.refreshTicks()));
        }
        return Math.max(5L, min);
    }

    private void updateTimeMission(DungeonInstance instance, StageRuntimeState state) {
        for (DungeonStage active : state.getUnlockedStages()) {
            StageRuntimeState.StageRuntimeProgress progress = state.getProgress(active.getId());
            if (progress == null) {
                continue;
            }
            StageMission timeMission = active.getSingleMission(StageMissionType.TIME);
            if (timeMission == null || progress.isMissionCompleted(StageMissionType.TIME)) {
                continue;
            }
            // Elapsed time is in whole seconds and clamped to 0 if the clock reads earlier than
            // the start time.
            long elapsed = Math.max(0L, (System.currentTimeMillis() - progress.getStartedAt()) / 1000L);
            progress.setCounter(StageMissionType.TIME, (int) elapsed);
            if (elapsed >= timeMission.getDurationSeconds()) {
                markMissionComplete(instance, state, progress, timeMission);
            }
        }
    }

    public void onEntityKilled(DungeonInstance instance, Player killer, Entity killed) {
        if (instance == null || killer == null || killed == null) {
            return;
        }
        // Boss kills and player kills never count toward kill missions.
        if (killed.equals(instance.getBossEntity())) {
            return;
        }
        if (killed instanceof Player) {
            return;
        }
        StageRuntimeState state = runtimeStates.get(instance.getInstanceId());
        if (state == null) {
            return;
        }
        // One kill is counted once for every unlocked stage that still has a pending kill mission.
        for (DungeonStage active : state.getUnlockedStages()) {
            StageRuntimeState.StageRuntimeProgress progress = state.getProgress(active.getId());
            if (progress == null) {
                continue;
            }
            StageMission mission = active.getSingleMission(StageMissionType.KILL_MOBS);
            if (mission == null || progress.isMissionCompleted(StageMissionType.KILL_MOBS)) {
                continue;
            }
            int value = progress.incrementCounter(StageMissionType.KILL_MOBS, 1);
            if (value >= mission.getRequired()) {
                markMissionComplete(instance, state, progress, mission);
            }
        }
    }

    public boolean handleMissionBlockInteract(PlayerInteractEvent event, DungeonInstance instance, Block block) {
        if (event == null || instance == null || block == null) {
            return false;
        }
        // External spectators get true back without any gate or mission progress changing.
        if (instance.isExternalSpectator(event.getPlayer().getUniqueId())) {
            return true;
        }
        StageRuntimeState state = runtimeStates.get(instance.getInstanceId());
        if (state == null) {
            return false;
        }

        DungeonStage gateStage = findStageForGateBlock(state, block);
        if (gateStage != null) {
            StageRuntimeState.StageRuntimeProgress gateProgress = state.getProgress(gateStage.getId());
            if (gateProgress == null) {
                return false;
            }
            if (!state.isStageUnlocked(gateStage)) {
                plugin.getMessageManager().sendMessage(event.getPlayer(), "stage-locked-previous");
                return true;
            }
            if (gateProgress.isOpened()) {
                // A gate block that is still present after the gate opened is cleared. Passing
                // false skips physics updates.
                block.setType(Material.AIR, false);
                return true;
            }

            ItemStack mainHand = event.getPlayer().getInventory().getItemInMainHand();
            StageMission keyMission = gateStage.getSingleMission(StageMissionType.REQUIRED_KEY);
            // The key check runs before the GUI check, so right-clicking with the matching key
            // turns it in instead of opening the mission menu.
            if (event.getAction() == Action.RIGHT_CLICK_BLOCK
                    && keyMission != null
                    && !gateProgress.isMissionCompleted(StageMissionType.REQUIRED_KEY)
                    && isMissionKeyItem(mainHand, gateStage.getId(), instance.getInstanceId())) {
                event.setCancelled(true);
                acceptMissionKey(event.getPlayer(), instance, state, gateProgress, keyMission, mainHand);
                return true;
            }

            if (event.getAction() == Action.RIGHT_CLICK_BLOCK
                    && !collectPendingClickableMissions(gateStage, gateProgress).isEmpty()) {
                event.setCancelled(true);
                openMissionGui(event.getPlayer(), instance, gateStage, gateProgress);
                return true;
            }
        }

        DungeonStage activeStage = findUnlockedStageForBlock(state, block);
        StageRuntimeState.StageRuntimeProgress progress = activeStage != null ? state.getProgress(activeStage.getId()) : null;
        if (activeStage == null || progress == null) {
            return false;
        }

        StageMission leverMission = activeStage.getSingleMission(StageMissionType.LEVER);
        // Lever clicks on mission blocks are always cancelled. Progress is tracked by this code
        // rather than by the lever toggling, and each lever is locked after use.
        if (leverMission != null && leverMission.getBlocks().contains(StageBlockCoordinate.fromLocation(block.getLocation()))) {
            event.setCancelled(true);
            if (!progress.isMissionCompleted(StageMissionType.LEVER)
                    && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                StageBlockCoordinate coordinate = StageBlockCoordinate.fromLocation(block.getLocation());
                boolean firstActivation = progress.markMissionBlockActivated(StageMissionType.LEVER, coordinate);
                // A repeat click on a lever that was already activated only relocks it and does
                // not change the count.
                if (!firstActivation) {
                    lockPowerableBlock(block);
                    return true;
                }

                int value = progress.getActivatedMissionBlockCount(StageMissionType.LEVER);
                progress.setCounter(StageMissionType.LEVER, value);
                // The mission completes when the number of distinct activated levers reaches the
                // number of lever blocks.
                if (value >= leverMission.getBlocks().size()) {
                    markMissionComplete(instance, state, progress, leverMission);
                    lockPowerableBlock(block);
                } else {
                    lockPowerableBlock(block);
                }
            }
            if (progress.isMissionCompleted(StageMissionType.LEVER)) {
                lockPowerableBlock(block);
            }
            return true;
        }

        StageMission buttonMission = activeStage.getSingleMission(StageMissionType.BUTTON);
        if (buttonMission != null && buttonMission.getBlocks().contains(StageBlockCoordinate.fromLocation(block.getLocation()))) {
            // Button and plate events are left uncancelled so the block can actually power. The
            // check is deferred so it reads the power state after the press.
            event.setCancelled(false);
            schedulePowerMissionEvaluation(instance, state, progress, buttonMission);
            return true;
        }

        StageMission plateMission = activeStage.getSingleMission(StageMissionType.PRESSURE_PLATE);
        if (plateMission != null && plateMission.getBlocks().contains(StageBlockCoordinate.fromLocation(block.getLocation()))) {
            event.setCancelled(false);
            schedulePowerMissionEvaluation(instance, state, progress, plateMission);
            return true;
        }

        return false;
    }

    // Counts the powered mission blocks one tick later and completes the mission once all are powered.
    private void schedulePowerMissionEvaluation(DungeonInstance instance,
                                                StageRuntimeState state,
                                                StageRuntimeState.StageRuntimeProgress progress,
                                                StageMission mission) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (progress.isMissionCompleted(mission.getType())) {
                return;
            }
            if (instance.getInstanceWorld() == null) {
                return;
            }
            int powered = 0;
            for (StageBlockCoordinate coordinate : mission.getBlocks()) {
                Block blockAt = instance.getInstanceWorld().getBlockAt(coordinate.getX(), coordinate.getY(), coordinate.getZ());
                if (isPowered(blockAt)) {
                    powered++;
                }
            }
            // The counter is updated and holograms are refreshed even when only some blocks are
            // powered, so partial progress shows.
            progress.setCounter(mission.getType(), powered);
            spawnOrRefreshHolograms(instance);
            // All blocks must be powered in the same tick. A button that has already unpowered
            // does not count.
            if (powered < mission.getBlocks().size()) {
                return;
            }
            markMissionComplete(instance, state, progress, mission);
            // Blocks are locked only after completion so they cannot be toggled back.
            for (StageBlockCoordinate coordinate : mission.getBlocks()) {
                Block blockAt = instance.getInstanceWorld().getBlockAt(coordinate.getX(), coordinate.getY(), coordinate.getZ());
                lockPowerableBlock(blockAt);
            }
        }, 1L);
    }

    public boolean handleMissionPowerChange(Block block) {
        if (block == null) {
            return false;
        }
        DungeonInstance instance = plugin.getInstanceManager().getActiveInstanceByWorld(block.getWorld());
        if (instance == null) {
            return false;
        }
        StageRuntimeState state = runtimeStates.get(instance.getInstanceId());
        if (state == null) {
            return false;
        }
        DungeonStage activeStage = findUnlockedStageForBlock(state, block);
        StageRuntimeState.StageRuntimeProgress progress = activeStage != null ? state.getProgress(activeStage.getId()) : null;
        if (activeStage == null || progress == null) {
            return false;
        }
        StageBlockCoordinate coordinate = StageBlockCoordinate.fromLocation(block.getLocation());
        StageMission buttonMission = activeStage.getSingleMission(StageMissionType.BUTTON);
        if (buttonMission != null && buttonMission.getBlocks().contains(coordinate)) {
            schedulePowerMissionEvaluation(instance, state, progress, buttonMission);
            return true;
        }
        StageMission plateMission = activeStage.getSingleMission(StageMissionType.PRESSURE_PLATE);
        if (plateMission != null && plateMission.getBlocks().contains(coordinate)) {
            schedulePowerMissionEvaluation(instance, state, progress, plateMission);
            return true;
        }
        StageMission leverMission = activeStage.getSingleMission(StageMissionType.LEVER);
        // Lever power changes are handled only after at least one lever of the stage has been
        // activated.
        if (leverMission != null && progress.getActivatedMissionBlockCount(StageMissionType.LEVER) > 0 && leverMission.getBlocks().contains(coordinate)) {
            lockPowerableBlock(block);
            return true;
        }
        return false;
    }
}
