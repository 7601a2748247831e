package com.welnovia.instanceddungeons.stage;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.dungeon.Dungeon;
import com.welnovia.instanceddungeons.dungeon.DungeonInstance;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Handles editor actions on stage missions and gates, plus per-instance stage runtime state.
 * Sessions are keyed by player UUID, and runtime maps by instance id.
 */
public class StageManager {

    private final InstancedDungeonsPlugin plugin;
    private final NamespacedKey missionPlacementKey;
    private final NamespacedKey missionPlacementStageKey;
    private final NamespacedKey missionPlacementTypeKey;
    private final Map<UUID, GateEditSession> gateEditSessions;
    /**
     * One placement session per player UUID. Starting a new placement replaces the earlier
     * session.
     */
    private final Map<UUID, MissionPlacementSession> missionPlacementSessions;
    private final Map<String, StageRuntimeState> runtimeStates;

    /**
     * Keyed by instance id. onInstanceStart puts a fresh entry in both maps.
     */
    private final Map<String, Map<String, Integer>> missionKeyDropsByInstance;
    private final Map<String, Set<String>> missionKeyAssignedStagesByInstance;
    public boolean createOrUpdateMission(Player admin, String dungeonId, DungeonStage stage, StageMission mission) {
        if (admin == null || dungeonId == null || stage == null || mission == null) {
            return false;
        }

        StageMission existing = stage.getSingleMission(mission.getType());

        // Applies to updates of an existing key mission as well as to new ones.
        if (mission.getType() == StageMissionType.REQUIRED_KEY && mission.getRequired() > 1) {
            admin.sendMessage(ChatColor.RED + "Free version supports up to 1 required key per stage.");
            plugin.sendProUpgradeMessage(admin, "InstancedDungeons Pro removes this limit.");
            return false;
        }

        if (mission.getType() == StageMissionType.MONEY_PAYMENT) {
            // MONEY_PAYMENT missions can only be saved while Vault and an economy are present.
            if (!plugin.isVaultEnabled() || plugin.getEconomy() == null) {
                plugin.getMessageManager().sendMessage(admin, "stage-economy-unavailable");
                return false;
            }
        }

        // The two-mission limit only blocks adding a new type. Replacing an existing type passes
        // this check.
        if (existing == null && stage.getMissions().size() >= 2) {
            admin.sendMessage(ChatColor.RED + "Free version supports up to 2 missions per stage.");
            plugin.sendProUpgradeMessage(admin, "InstancedDungeons Pro removes this limit.");
            return false;
        }

        // A stage keeps one mission per type, so the old one is taken out before the new one is
        // added.
        if (existing != null) {
            stage.getMissions().remove(existing);
        }

        stage.getMissions().add(mission);
        stage.setLastEditorMissionType(mission.getType());
        saveStage(dungeonId, stage);
        forceRefreshEditorHolograms(dungeonId);

        admin.sendMessage(ChatColor.GREEN + "Mission " + mission.getType() + " saved for stage " + stage.getId() + ".");
        plugin.publishEditorUpdate(
                dungeonId,
                admin,
                mission.getType().name().toLowerCase(Locale.ROOT) + " mission for stage " + stage.getId()
        );
        return true;
    }

    public boolean deleteMission(Player admin, String dungeonId, DungeonStage stage, StageMissionType type) {
        if (admin == null || dungeonId == null || stage == null || type == null) {
            return false;
        }

        StageMission existing = stage.getSingleMission(type);
        if (existing == null) {
            admin.sendMessage(ChatColor.RED + "Mission " + type + " does not exist in stage " + stage.getId() + ".");
            return false;
        }

        // Template blocks are set to air without physics. If the dungeon or its template world is
        // not loaded, the blocks stay, but the mission is still removed.
        clearMissionBlocksInTemplateWorld(dungeonId, existing);
        stage.getMissions().remove(existing);
        if (stage.getLastEditorMissionType() == type) {
            stage.setLastEditorMissionType(null);
        }
        saveStage(dungeonId, stage);
        forceRefreshEditorHolograms(dungeonId);

        admin.sendMessage(ChatColor.YELLOW + "Mission " + type + " deleted from stage " + stage.getId() + ".");
        plugin.publishEditorUpdate(
                dungeonId,
                admin,
                type.name().toLowerCase(Locale.ROOT) + " mission deleted from stage " + stage.getId()
        );
        return true;
    }

    public void startMissionPlacement(Player admin,
                                      String dungeonId,
                                      DungeonStage stage,
                                      StageMissionType missionType,
                                      Material blockMaterial) {
        if (admin == null || dungeonId == null || stage == null || missionType == null || blockMaterial == null) {
            return;
        }

        MissionPlacementSession placementSession = new MissionPlacementSession(
                dungeonId,
                stage.getId(),
                missionType,
                blockMaterial
        );
        missionPlacementSessions.put(admin.getUniqueId(), placementSession);

        ItemStack mold = new ItemStack(blockMaterial);
        ItemMeta meta = mold.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + "Stage Mission Block: " + missionType.name());
            meta.setLore(List.of(
                    ChatColor.GRAY + "Stage: " + stage.getId(),
                    ChatColor.GRAY + "Mission: " + missionType.name(),
                    ChatColor.YELLOW + "Place this block in template world"
            ));
            // These three tags mark the item and carry the values that
            // handleEditorMissionBlockPlace reads back when it is placed.
            meta.getPersistentDataContainer().set(missionPlacementKey, PersistentDataType.STRING, dungeonId);
            meta.getPersistentDataContainer().set(missionPlacementStageKey, PersistentDataType.STRING, stage.getId());
            meta.getPersistentDataContainer().set(missionPlacementTypeKey, PersistentDataType.STRING, missionType.name());
            mold.setItemMeta(meta);
        }
        admin.getInventory().addItem(mold);

        admin.sendMessage(ChatColor.GREEN + "Mission placement item given for " + missionType.name()
                + " in stage " + stage.getId() + ".");
    }

    public boolean handleEditorMissionBlockPlace(Player player, Block block, ItemStack placedItem) {
        // false means the item is not a mission placement item, and the caller treats the
        // placement normally. Once the tag is present, every path returns true, even when the
        // other tags are missing or invalid.
        if (player == null || block == null || placedItem == null || !placedItem.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = placedItem.getItemMeta();
        if (meta == null) {
            return false;
        }
        if (!meta.getPersistentDataContainer().has(missionPlacementKey, PersistentDataType.STRING)) {
            return false;
        }

        String dungeonId = meta.getPersistentDataContainer().get(missionPlacementKey, PersistentDataType.STRING);
        String stageId = meta.getPersistentDataContainer().get(missionPlacementStageKey, PersistentDataType.STRING);
        String missionTypeRaw = meta.getPersistentDataContainer().get(missionPlacementTypeKey, PersistentDataType.STRING);
        if (dungeonId == null || stageId == null || missionTypeRaw == null) {
            return true;
        }

        DungeonStage stage = getStage(dungeonId, stageId);
        if (stage == null) {
            player.sendMessage(ChatColor.RED + "Stage not found for mission placement.");
            return true;
        }

        StageMissionType missionType;
        try {
            // Upper-casing matches enum constant names. startMissionPlacement writes name(), so
            // its own items always parse.
            missionType = StageMissionType.valueOf(missionTypeRaw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            player.sendMessage(ChatColor.RED + "Invalid mission type on placement item.");
            return true;
        }

        StageMission mission = stage.getSingleMission(missionType);
        if (mission == null) {
            if (stage.getMissions().size() >= 2) {
                player.sendMessage(ChatColor.RED + "Free version supports up to 2 missions per stage.");
                plugin.sendProUpgradeMessage(player, "InstancedDungeons Pro removes this limit.");
                // The placed block is removed without physics updates. Returning true tells the
                // caller the placement was handled.
                block.setType(Material.AIR, false);
                return true;
            }

            // A newly made mission starts at one required. Below, required is reset to the block
            // count anyway.
            mission = new StageMission(missionType);
            mission.setRequired(1);
            stage.getMissions().add(mission);
        }

        StageBlockCoordinate coordinate = StageBlockCoordinate.fromLocation(block.getLocation());
        int requiredMax = maxBlocksForMission(missionType);
        // Placing on a coordinate that is already tracked does not raise the count. With 3 LEVER
        // blocks, a new fourth spot gives 4 and is refused, while an existing spot stays at 3 and
        // is accepted.
        boolean alreadyTracked = mission.getBlocks().contains(coordinate);
        int nextCount = mission.getBlocks().size() + (alreadyTracked ? 0 : 1);
        if (requiredMax > 0 && nextCount > requiredMax) {
            player.sendMessage(ChatColor.RED + "Free limit reached for " + mission.getType()
                    + " mission blocks (" + requiredMax + ").");
            plugin.sendProUpgradeMessage(player, "InstancedDungeons Pro removes this limit.");
            block.setType(Material.AIR, false);
            return true;
        }

        mission.getBlocks().add(coordinate);
        // After a placement, required always equals the number of tracked blocks.
        mission.setRequired(mission.getBlocks().size());
        stage.setLastEditorMissionType(missionType);
        saveStage(dungeonId, stage);
        forceRefreshEditorHolograms(dungeonId);

        player.sendMessage(ChatColor.GREEN + "Added mission block for " + missionType
                + " (" + mission.getBlocks().size() + "/" + maxBlocksForMission(missionType) + ").");
        plugin.publishEditorUpdate(
                dungeonId,
                player,
                missionType.name().toLowerCase(Locale.ROOT) + " mission for stage " + stage.getId()
        );
        return true;
    }

    public boolean handleEditorMissionBlockBreak(Player player, Block block) {
        if (player == null || block == null) {
            return false;
        }

        // Only breaks by a player who is currently editing a dungeon are checked.
        String dungeonId = plugin.getDungeonManager().getEditingDungeon(player.getUniqueId().toString());
        if (dungeonId == null) {
            return false;
        }

        StageBlockCoordinate coordinate = StageBlockCoordinate.fromLocation(block.getLocation());
        for (DungeonStage stage : getStages(dungeonId)) {
            // Iterates over a copy because the mission may be removed from the stage inside the
            // loop.
            for (StageMission mission : new ArrayList<>(stage.getMissions())) {
                if (!mission.getBlocks().remove(coordinate)) {
                    continue;
                }

                // Removing the last block deletes the whole mission rather than leaving one with
                // no blocks.
                if (mission.getBlocks().isEmpty()) {
                    stage.getMissions().remove(mission);
                    player.sendMessage(ChatColor.YELLOW + "Removed last " + mission.getType()
                            + " mission block. Mission deleted from stage " + stage.getId() + ".");
                } else {
                    mission.setRequired(mission.getBlocks().size());
                    player.sendMessage(ChatColor.YELLOW + "Removed " + mission.getType()
                            + " mission block from stage " + stage.getId()
                            + " (" + mission.getBlocks().size() + " remaining).");
                }

                saveStage(dungeonId, stage);
                forceRefreshEditorHolograms(dungeonId);
                plugin.publishEditorUpdate(
                        dungeonId,
                        player,
                        mission.getType().name().toLowerCase(Locale.ROOT) + " mission for stage " + stage.getId()
                );
                // Stops at the first mission holding the coordinate. Any later mission or stage
                // that shares it keeps it.
                return true;
            }
        }
        return false;
    }

    // 0 means no block limit for the mission type.
    private int maxBlocksForMission(StageMissionType missionType) {
        return switch (missionType) {
            case LEVER -> 3;
            case BUTTON -> 3;
            case PRESSURE_PLATE -> 2;
            default -> 0;
        };
    }

    private void clearMissionBlocksInTemplateWorld(String dungeonId, StageMission mission) {
        Dungeon dungeon = plugin.getDungeonManager().getDungeon(dungeonId);
        if (dungeon == null || mission == null) {
            return;
        }

        World templateWorld = plugin.getServer().getWorld(dungeon.getTemplateWorldName());
        if (templateWorld == null) {
            return;
        }

        for (StageBlockCoordinate coordinate : mission.getBlocks()) {
            templateWorld.getBlockAt(coordinate.getX(), coordinate.getY(), coordinate.getZ())
                    .setType(Material.AIR, false);
        }
    }

    public boolean handleEditorGateBlockPlace(Player player, Block block) {
        if (player == null || block == null) {
            return false;
        }

        GateEditSession session = gateEditSessions.get(player.getUniqueId());
        if (session == null) {
            return false;
        }

        StageBlockCoordinate coordinate = StageBlockCoordinate.fromLocation(block.getLocation());
        // Placing a block clears an earlier manual-removal mark for the same spot. Autosave is
        // only scheduled when the working set actually grew.
        boolean added = session.workingBlocks().add(coordinate);
        session.manuallyRemovedBlocks().remove(coordinate);
        if (added) {
            scheduleGateAutosave(session);
        }
        plugin.debug("Gate block added for stage " + session.stageId() + " (" + session.workingBlocks().size() + ").");
        return true;
    }

    public boolean handleEditorGateBlockBreak(Player player, Block block) {
        if (player == null || block == null) {
            return false;
        }

        GateEditSession session = gateEditSessions.get(player.getUniqueId());
        if (session == null) {
            return false;
        }

        StageBlockCoordinate coordinate = StageBlockCoordinate.fromLocation(block.getLocation());
        boolean removed = session.workingBlocks().remove(coordinate);
        // The spot is marked as manually removed even if it was never a gate block. Returning
        // false then lets the caller treat the break as an ordinary one.
        session.manuallyRemovedBlocks().add(coordinate);
        if (removed) {
            scheduleGateAutosave(session);
            plugin.debug("Gate block removed for stage " + session.stageId() + " (" + session.workingBlocks().size() + ").");
        }
        return removed;
    }

    public void syncGateSessionFromWorld(Player player) {
        if (player == null) {
            return;
        }

        GateEditSession session = gateEditSessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }

        captureGateSessionBaseline(session, player.getLocation());
        boolean changed = mergeChangedBlocksFromWorld(session, player.getLocation());
        if (changed) {
            scheduleGateAutosave(session);
        }
    }

    public void scheduleExternalGateCommandSync(Player player, String commandLine) {
        if (player == null || commandLine == null || !gateEditSessions.containsKey(player.getUniqueId())) {
            return;
        }

        String normalized = commandLine.toLowerCase(Locale.ROOT).trim();
        if (!isWorldEditSelectionCommand(normalized) && !isVanillaBlockCommand(normalized)) {
            return;
        }

        GateEditSession session = gateEditSessions.get(player.getUniqueId());
        if (session != null) {
            captureGateSessionBaseline(session, player.getLocation());
        }

        // The two-tick delay lets the command change the world first. The baseline above is
        // captured before it runs, so the later diff sees its effect. The player and the session
        // are checked again because either may be gone by then.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline() || !gateEditSessions.containsKey(player.getUniqueId())) {
                return;
            }
            // A WorldEdit merge that returns false falls through to the generic world diff.
            if (isWorldEditSelectionCommand(normalized) && mergeWorldEditSelection(player)) {
                return;
            }
            syncGateSessionFromWorld(player);
        }, 2L);
    }

    private boolean isWorldEditSelectionCommand(String normalizedCommand) {
        // "/set " keeps its trailing space and "/set" is matched exactly, so "/setblock" is never
        // taken for a WorldEdit set and reaches the vanilla check instead.
        return normalizedCommand.startsWith("//set")
                || normalizedCommand.startsWith("/set ")
                || normalizedCommand.equals("/set")
                || normalizedCommand.startsWith("/worldedit:/set")
                || normalizedCommand.startsWith("/we:/set");
    }

    private boolean isVanillaBlockCommand(String normalizedCommand) {
        // The trailing spaces require an argument, so a bare "/fill" is not matched, and neither
        // is a longer command name that shares the prefix.
        return normalizedCommand.startsWith("/setblock ")
                || normalizedCommand.startsWith("/minecraft:setblock ")
                || normalizedCommand.startsWith("/fill ")
                || normalizedCommand.startsWith("/minecraft:fill ");
    }

    // WorldEdit is accessed by reflection so the plugin runs without it installed.
    private boolean mergeWorldEditSelection(Player player) {
        GateEditSession session = gateEditSessions.get(player.getUniqueId());
        if (session == null) {
            return false;
        }

        try {
            Object worldEditPlayer = invokeStatic(
                    "com.sk89q.worldedit.bukkit.BukkitAdapter",
                    "adapt",
                    new Class<?>[]{Player.class},
                    player
            );
            Object worldEditWorld = invokeStatic(
                    "com.sk89q.worldedit.bukkit.BukkitAdapter",
                    "adapt",
                    new Class<?>[]{World.class},
                    player.getWorld()
            );
            Object worldEdit = Class.forName("com.sk89q.worldedit.WorldEdit")
                    .getMethod("getInstance")
                    .invoke(null);
            Object sessionManager = worldEdit.getClass().getMethod("getSessionManager").invoke(worldEdit);
            Object localSession = invokeCompatible(sessionManager, "get", worldEditPlayer);
            Object region = invokeCompatible(localSession, "getSelection", worldEditWorld);

            Object minimum = region.getClass().getMethod("getMinimumPoint").invoke(region);
            Object maximum = region.getClass().getMethod("getMaximumPoint").invoke(region);
            int minX = vectorCoordinate(minimum, "X");
            int minY = vectorCoordinate(minimum, "Y");
            int minZ = vectorCoordinate(minimum, "Z");
            int maxX = vectorCoordinate(maximum, "X");
            int maxY = vectorCoordinate(maximum, "Y");
            int maxZ = vectorCoordinate(maximum, "Z");

            // The cast widens the first factor, so the whole product is computed in long and
            // cannot overflow int. A 100 x 100 x 10 selection gives 100000 and is refused.
            long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
            if (volume > 65536L) {
                player.sendMessage(ChatColor.RED + "WorldEdit selection is too large to sync into a gate safely ("
                        + volume + " blocks, max 65536). Use smaller selections or the gate stick.");
                // Returning true on refusal stops the delayed command sync here, so it does not
                // fall back to a full world diff of the same area.
                return true;
            }

            int added = 0;
            World world = player.getWorld();
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // Columns in unloaded chunks are skipped. The arithmetic shift gives the chunk
                    // coordinate with floor rounding: x = 17 is chunk 1 and x = -1 is chunk -1.
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                        continue;
                    }
                    for (int y = minY; y <= maxY; y++) {
                        Block block = world.getBlockAt(x, y, z);
                        // isAir also covers cave and void air, so only non-air blocks in the
                        // selection join the gate.
                        if (block.getType().isAir()) {
                            continue;
                        }
                        StageBlockCoordinate coordinate = new StageBlockCoordinate(x, y, z);
                        if (session.workingBlocks().add(coordinate)) {
                            added++;
                        }
                        // A merged block loses any manual-removal mark, just like a hand-placed
                        // one.
                        session.manuallyRemovedBlocks().remove(coordinate);
                    }
                }
            }

            player.sendMessage(ChatColor.LIGHT_PURPLE + "Synced WorldEdit selection into gate: "
                    + added + " new block(s), " + session.workingBlocks().size() + " selected total.");
            if (added > 0) {
                scheduleGateAutosave(session);
            }
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            plugin.debug("WorldEdit gate selection sync failed: " + ex.getMessage());
            return false;
        }
    }

    private Object invokeStatic(String className, String methodName, Class<?>[] parameterTypes, Object... args)
            throws ReflectiveOperationException {
        Class<?> type = Class.forName(className);
        Method method = type.getMethod(methodName, parameterTypes);
        return method.invoke(null, args);
    }

    /**
     * Picks the first public method with the given name and arity whose parameters accept the
     * runtime argument classes. A null argument matches any parameter type, and primitive
     * parameters never match. getMethods has no fixed order, so when several overloads fit, any
     * one of them may be chosen.
     */
    private Object invokeCompatible(Object target, String methodName, Object... args) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            boolean compatible = true;
            for (int index = 0; index < parameterTypes.length; index++) {
                if (args[index] != null && !parameterTypes[index].isAssignableFrom(args[index].getClass())) {
                    compatible = false;
                    break;
                }
            }
            if (compatible) {
                return method.invoke(target, args);
            }
        }
        // Caught by the caller as a ReflectiveOperationException, which ends in a false return.
        throw new NoSuchMethodException(target.getClass().getName() + "#" + methodName);
    }

    /**
     * Tries the getBlockX-style accessor first and falls back to the lowercase x()/y()/z()
     * accessor, so vector classes offering only one of them work. Both results are narrowed
     * through Number.intValue.
     */
    private int vectorCoordinate(Object vector, String axis) throws ReflectiveOperationException {
        try {
            return ((Number) vector.getClass().getMethod("getBlock" + axis).invoke(vector)).intValue();
        } catch (NoSuchMethodException ignored) {
            return ((Number) vector.getClass().getMethod(axis.toLowerCase(Locale.ROOT)).invoke(vector)).intValue();
        }
    }

    public void onInstanceStart(DungeonInstance instance) {
        if (instance == null || instance.getDungeon() == null) {
            return;
        }

        List<DungeonStage> stages = getOrderedStages(instance.getDungeon().getId());
        if (stages.isEmpty()) {
            return;
        }

        List<String> warnings = collectFreeTierWarnings(instance.getDungeon().getId());
        List<DungeonStage> runtimeStages = createFreeLimitedRuntimeStages(stages);

        StageRuntimeState state = new StageRuntimeState(runtimeStages);
        // The state and both key-drop maps for this instance exist before assignMissionKeyDrops
        // first runs.
        runtimeStates.put(instance.getInstanceId(), state);
        missionKeyDropsByInstance.put(instance.getInstanceId(), new ConcurrentHashMap<>());
        missionKeyAssignedStagesByInstance.put(instance.getInstanceId(), ConcurrentHashMap.newKeySet());
        assignMissionKeyDrops(instance);
        // One second (20 ticks) after start, key drops are assigned again. This only happens while
        // the instance is active and its runtime state is still registered.
        BukkitTask initialRefreshTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (instance.isActive() && runtimeStates.containsKey(instance.getInstanceId())) {
                assignMissionKeyDrops(instance);
            }
        }, 20L);
        instance.trackTask(initialRefreshTask);

        spawnOrRefreshHolograms(instance);
        startHologramRefreshTask(instance);

        if (!warnings.isEmpty()) {
            // These strings use '&' colour codes, unlike the ChatColor messages elsewhere.
            plugin.notifyAdminsHardcoded("&cFree edition limits apply to stages in dungeon &f"
                    + instance.getDungeon().getId() + "&c.");
            for (String warning : warnings) {
                plugin.notifyAdminsHardcoded("&c - " + warning);
            }
            plugin.notifyAdminsProUpgrade("&eInstancedDungeons Pro removes these stage limits.");
        }
    }

    /**
     * Records hold their sets and maps by reference, so callers change workingBlocks and
     * manuallyRemovedBlocks in place through the accessors.
     */
    private record GateEditSession(
            String dungeonId,
            String stageId,
            boolean editMode,
            Set<StageBlockCoordinate> workingBlocks,
            Set<UUID> editors,
            Set<StageBlockCoordinate> manuallyRemovedBlocks,
            Map<StageBlockCoordinate, Material> baselineMaterials,
            List<StageBlockCoordinate> scannedCenters,
            String worldName
    ) {
    }

    private record MissionPlacementSession(String dungeonId, String stageId, StageMissionType missionType,
                                           Material material) {
    }
}
