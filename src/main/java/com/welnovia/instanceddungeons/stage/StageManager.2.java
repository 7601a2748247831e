package com.welnovia.instanceddungeons.stage;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.dungeon.Dungeon;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class StageManager {
    /**
     * These are the six face directions the sneak-click flood fill spreads through.
     */
    private static final BlockFace[] GATE_STICK_FACES = new BlockFace[] {
        BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    };

    private final InstancedDungeonsPlugin plugin;
    private final NamespacedKey gateStickKey;
    private final NamespacedKey gateStickDungeonKey;
    private final NamespacedKey gateStickStageKey;
    private final Map<String, List<DungeonStage>> dungeonStages;
    /**
     * Both maps hold the same session objects: one keyed by player, one by dungeon and stage key.
     */
    private final Map<UUID, GateEditSession> gateEditSessions;
    private final Map<String, GateEditSession> gateEditSessionsByStage;
    private final Map<String, Map<String, StageHologramStyle>> hologramStylesByDungeon;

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
    ) {}

    public record StageOrderChangeResult(
        boolean changed,
        String stageId,
        int oldOrder,
        int newOrder,
        String swappedStageId
    ) {}

    private record StageHologramStyle(
        String title,
        String completedPrefix,
        String pendingPrefix,
        String lockedLine,
        String lineFormat,
        String completedColor,
        String pendingColor,
        int refreshTicks
    ) {
        /**
         * These values must match createDefaultHologramConfig and the fallbacks in
         * loadHologramStyle, or a missing file and a fresh file would look different.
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
                20
            );
        }
    }

    /**
     * Files.writeString creates or truncates the file. A write failure is only logged, and styles
     * then come from defaults.
     */
    private void createDefaultHologramConfig(File hologramFile) {
        try {
            String newline = System.lineSeparator();
            StringBuilder content = new StringBuilder();
            content.append("# Stage hologram display config").append(newline);
            content.append("title: \"&d&lGATE MISSIONS\"").append(newline);
            content.append("completed-prefix: \"&a[OK] \"").append(newline);
            content.append("pending-prefix: \"&7- \"").append(newline);
            content.append("locked-line: \"&cComplete %required_stages% first.\"").append(newline);
            content.append("line-format: \"%prefix%%color%%mission%: %current%/%required%\"").append(newline);
            content.append("completed-color: \"&a\"").append(newline);
            content.append("pending-color: \"&f\"").append(newline);
            content.append("refresh-ticks: 20").append(newline);
            Files.writeString(hologramFile.toPath(), content.toString(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to create stage hologram config " + hologramFile.getName() + ": " + ex.getMessage());
        }
    }

    private StageHologramStyle loadHologramStyle(File hologramFile) {
        // A missing file is not created here; defaults are used instead.
        if (hologramFile == null || !hologramFile.exists()) {
            return StageHologramStyle.defaults();
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(hologramFile);
        String lockedLine = config.getString("locked-line", "&cComplete %required_stages% first.");
        // A locked-line with exactly this text is replaced by the default, so the line shows
        // %required_stages%.
        if ("&cComplete all lower-order stages first. Missing order: %required_order%.".equals(lockedLine)) {
            lockedLine = "&cComplete %required_stages% first.";
        }
        return new StageHologramStyle(
            config.getString("title", "&d&lGATE MISSIONS"),
            sanitizePrefix(config.getString("completed-prefix", "&a[OK] "), "&a[OK] "),
            sanitizePrefix(config.getString("pending-prefix", "&7- "), "&7- "),
            lockedLine,
            config.getString("line-format", "%prefix%%color%%mission%: %current%/%required%"),
            config.getString("completed-color", "&a"),
            config.getString("pending-color", "&f"),
            Math.max(5, config.getInt("refresh-ticks", 20))
        );
    }

    private String sanitizePrefix(String raw, String fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        String trimmed = raw.trim();
        // Prefixes containing mis-decoded characters fall back to the default.
        if (trimmed.contains("\u00e2") || trimmed.contains("\u0102")) {
            return fallback;
        }
        // The untrimmed value is returned so a trailing space, as in "&a[OK] ", still separates
        // the prefix from the mission text. The trimmed copy is only used for the checks above.
        return raw;
    }

    private StageHologramStyle getHologramStyle(String dungeonId, String stageId) {
        if (dungeonId == null || stageId == null) {
            return StageHologramStyle.defaults();
        }
        Map<String, StageHologramStyle> styleMap = hologramStylesByDungeon.get(dungeonId);
        if (styleMap == null) {
            return StageHologramStyle.defaults();
        }
        // Style keys are lower-cased stage ids, so the lookup ignores case. An unknown stage gets
        // the defaults.
        return styleMap.getOrDefault(stageId.toLowerCase(Locale.ROOT), StageHologramStyle.defaults());
    }

    public List<DungeonStage> getStages(String dungeonId) {
        List<DungeonStage> stages = dungeonStages.get(dungeonId);
        // This returns the stored list itself, so changes by a caller change the manager's state.
        // An unknown dungeon gets an immutable empty list.
        return stages == null ? Collections.emptyList() : stages;
    }

    public List<DungeonStage> getOrderedStages(String dungeonId) {
        // Sorting a copy leaves the stored list's order alone.
        List<DungeonStage> stages = new ArrayList<>(getStages(dungeonId));
        stages.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
        return stages;
    }

    public DungeonStage getStage(String dungeonId, String stageId) {
        for (DungeonStage stage : getStages(dungeonId)) {
            if (stage.getId().equalsIgnoreCase(stageId)) {
                return stage;
            }
        }
        return null;
    }

    public StageOrderChangeResult setStageOrder(String dungeonId, DungeonStage stage, int targetOrder) {
        if (dungeonId == null || stage == null) {
            return new StageOrderChangeResult(false, null, 0, targetOrder, null);
        }
        List<DungeonStage> stages = dungeonStages.get(dungeonId);
        // The target order must lie in 1 to the number of stages, e.g. 1..4 for four stages.
        if (stages == null || stages.isEmpty() || targetOrder < 1 || targetOrder > stages.size()) {
            return new StageOrderChangeResult(false, stage.getId(), stage.getOrder(), targetOrder, null);
        }
        int oldOrder = stage.getOrder();
        // An unchanged order saves nothing and reports changed as false.
        if (oldOrder == targetOrder) {
            return new StageOrderChangeResult(false, stage.getId(), oldOrder, targetOrder, null);
        }
        // Only this stage's order is changed and saved. The stored list is then re-sorted so
        // getStages follows the new order.
        stage.setOrder(targetOrder);
        saveStage(dungeonId, stage);
        stages.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
        return new StageOrderChangeResult(true, stage.getId(), oldOrder, targetOrder, null);
    }

    public boolean deleteStage(String dungeonId, String stageId) {
        List<DungeonStage> stages = dungeonStages.get(dungeonId);
        if (stages == null) {
            return false;
        }
        DungeonStage stage = getStage(dungeonId, stageId);
        if (stage == null) {
            return false;
        }
        // Remove gate blocks from template world first.
        deleteGate(dungeonId, stage);
        // Every stage whose id matches ignoring case is removed.
        stages.removeIf(candidate -> candidate.getId().equalsIgnoreCase(stageId));
        // Delete stage config file from disk.
        File stageFile = new File(plugin.getDataFolder(), "dungeons/" + dungeonId + "/stages/" + stageId + ".yml");
        if (stageFile.exists()) {
            // The result of delete is ignored.
            stageFile.delete();
        }
        // Clean up any hologram companion file.
        File holoFile = new File(plugin.getDataFolder(), "dungeons/" + dungeonId + "/stages/" + stageId + "-hologram.yml");
        if (holoFile.exists()) {
            holoFile.delete();
        }
        // Remove from in-memory hologram style cache.
        Map<String, StageHologramStyle> styleMap = hologramStylesByDungeon.get(dungeonId);
        if (styleMap != null) {
            styleMap.remove(stageId.toLowerCase(Locale.ROOT));
        }
        removeEditorHolograms(dungeonId);
        return true;
    }

    /**
     * Starts or joins the gate session for a stage.
     * Edit mode starts from the stage's saved gate blocks, create mode from an empty set.
     */
    public void startGateCreateSession(Player player, String dungeonId, DungeonStage stage, boolean editMode) {
        if (player == null || stage == null) {
            return;
        }
        String key = gateSessionKey(dungeonId, stage.getId());
        // One session exists per dungeon and stage key, shared by all its editors. A player who
        // joins an existing session keeps its original edit mode and working blocks, whatever
        // editMode is passed here.
        GateEditSession session = gateEditSessionsByStage.get(key);
        if (session == null) {
            // The working set is a copy, so adding or removing blocks leaves the stage's saved
            // gate untouched until the session is saved.
            Set<StageBlockCoordinate> initial = editMode
                ? new LinkedHashSet<>(stage.getGateBlocks())
                : new LinkedHashSet<>();
            session = new GateEditSession(
                dungeonId,
                stage.getId(),
                editMode,
                initial,
                ConcurrentHashMap.newKeySet(),
                ConcurrentHashMap.newKeySet(),
                new ConcurrentHashMap<>(),
                new ArrayList<>(),
                player.getWorld().getName()
            );
            gateEditSessionsByStage.put(key, session);
        }
        session.editors().add(player.getUniqueId());
        // The player's entry points to the same object as the per-stage entry, so edits by any
        // editor show in the shared session.
        gateEditSessions.put(player.getUniqueId(), session);
        // These run on every join, not only when the session is created. The baseline is captured
        // before world changes are merged.
        captureGateSessionBaseline(session, player.getLocation());
        mergeChangedBlocksFromWorld(session, player.getLocation());
        player.sendMessage(ChatColor.LIGHT_PURPLE + "Stage gate " + (editMode ? "edit" : "create") +
            " mode enabled for " + stage.getId());
        player.sendMessage(ChatColor.LIGHT_PURPLE + "Gate block changes autosave. Use /dungeon gate save to finish this gate session.");
        plugin.getMessageManager().sendMessage(player, "stage-gate-stick-editor-reminder");
        plugin.publishEditorUpdate(dungeonId, player, "gate " + (editMode ? "edit" : "create") + " session for stage " + stage.getId());
    }

    public boolean isGateEditActive(Player player) {
        return player != null && gateEditSessions.containsKey(player.getUniqueId());
    }

    public String getGateEditStageId(Player player) {
        GateEditSession session = player == null ? null : gateEditSessions.get(player.getUniqueId());
        return session == null ? null : session.stageId();
    }

    public Set<StageBlockCoordinate> getGateEditBlocks(Player player) {
        GateEditSession session = player == null ? null : gateEditSessions.get(player.getUniqueId());
        if (session == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(session.workingBlocks());
    }

    public boolean giveGateStick(Player player, String dungeonId, DungeonStage stage) {
        if (player == null || dungeonId == null || stage == null) {
            return false;
        }
        GateEditSession session = gateEditSessions.get(player.getUniqueId());
        // A stick is only given when the player's own session matches both the dungeon and the
        // stage, ignoring case.
        if (session == null || !session.dungeonId().equalsIgnoreCase(dungeonId) || !session.stageId().equalsIgnoreCase(stage.getId())) {
            plugin.getMessageManager().sendMessage(player, "stage-gate-stick-requires-session");
            return false;
        }

        ItemStack stick = new ItemStack(Material.STICK);
        ItemMeta meta = stick.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.LIGHT_PURPLE + "Gate Edit Stick: " + stage.getId());
            meta.setLore(List.of(
                ChatColor.GRAY + "Left-click a block to add it to the gate.",
                ChatColor.GRAY + "Right-click a gate block to remove it.",
                ChatColor.GRAY + "Sneak-click affects connected same-material blocks.",
                ChatColor.YELLOW + "Stage: " + stage.getId()
            ));
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            // isGateStick checks only this marker. The dungeon and stage tags are compared with
            // the session when the stick is used.
            meta.getPersistentDataContainer().set(gateStickKey, PersistentDataType.STRING, "true");
            meta.getPersistentDataContainer().set(gateStickDungeonKey, PersistentDataType.STRING, dungeonId);
            meta.getPersistentDataContainer().set(gateStickStageKey, PersistentDataType.STRING, stage.getId());
            stick.setItemMeta(meta);
        }
        player.getInventory().addItem(stick);
        plugin.getMessageManager().sendMessage(player, "stage-gate-stick-given");
        return true;
    }

    public boolean handleGateStickInteract(PlayerInteractEvent event) {
        // Only block clicks are handled; clicks in the air return false without cancelling.
        if (event == null || event.getClickedBlock() == null) {
            return false;
        }
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        if (!isGateStick(item)) {
            return false;
        }

        GateEditSession session = gateEditSessions.get(player.getUniqueId());
        if (session == null) {
            plugin.getMessageManager().sendMessage(player, "stage-gate-stick-no-session");
            // Cancelling keeps the stick click from breaking or using the block, even when no
            // session exists.
            event.setCancelled(true);
            return true;
        }
        // The meta is present here because isGateStick required hasItemMeta.
        String stickDungeon = item.getItemMeta().getPersistentDataContainer().get(gateStickDungeonKey, PersistentDataType.STRING);
        String stickStage = item.getItemMeta().getPersistentDataContainer().get(gateStickStageKey, PersistentDataType.STRING);
        // A stick missing the dungeon or stage tag yields null, which never matches, so it counts
        // as the wrong session.
        if (!session.dungeonId().equalsIgnoreCase(stickDungeon) || !session.stageId().equalsIgnoreCase(stickStage)) {
            plugin.getMessageManager().sendMessage(player, "stage-gate-stick-wrong-session");
            event.setCancelled(true);
            return true;
        }

        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            Set<StageBlockCoordinate> affected = player.isSneaking()
                ? collectConnectedSameMaterialBlocks(event.getClickedBlock())
                : Set.of(StageBlockCoordinate.fromLocation(event.getClickedBlock().getLocation()));
            boolean changed = session.workingBlocks().addAll(affected);
            // Re-adding a block clears its manual-removal mark. Clicking blocks already in the
            // gate changes nothing and schedules no autosave.
            session.manuallyRemovedBlocks().removeAll(affected);
            if (changed) {
                scheduleGateAutosave(session);
            }
            plugin.debug("Gate stick added block for stage " + session.stageId() + " (" + session.workingBlocks().size() + ").");
            event.setCancelled(true);
            return true;
        }

        if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            Set<StageBlockCoordinate> affected = player.isSneaking()
                ? collectConnectedSameMaterialBlocks(event.getClickedBlock())
                : Set.of(StageBlockCoordinate.fromLocation(event.getClickedBlock().getLocation()));
            boolean removed = session.workingBlocks().removeAll(affected);
            // Blocks are recorded as manually removed even when they were not in the working set.
            // Only an actual removal triggers an autosave.
            session.manuallyRemovedBlocks().addAll(affected);
            if (removed) {
                scheduleGateAutosave(session);
                plugin.debug("Gate stick removed block for stage " + session.stageId() + " (" + session.workingBlocks().size() + ").");
            }
            event.setCancelled(true);
            return true;
        }
        // Other actions, such as physical ones, are not handled and the event is not cancelled.
        return false;
    }

    public boolean isGateStick(ItemStack item) {
        if (item == null || item.getType() != Material.STICK || !item.hasItemMeta()) {
            return false;
        }
        return item.getItemMeta().getPersistentDataContainer().has(gateStickKey, PersistentDataType.STRING);
    }

    private Set<StageBlockCoordinate> collectConnectedSameMaterialBlocks(Block start) {
        // A sneak-click on air affects no blocks.
        if (start == null || start.getType().isAir()) {
            return Collections.emptySet();
        }
        Material material = start.getType();
        Set<StageBlockCoordinate> found = new LinkedHashSet<>();
        Set<StageBlockCoordinate> visited = new LinkedHashSet<>();
        Deque<Block> queue = new ArrayDeque<>();
        queue.add(start);

        // The flood fill stops once 2048 blocks are found. It only spreads through the six face
        // neighbours, never diagonally. A block may be queued more than once; the visited check
        // skips repeats.
        while (!queue.isEmpty() && found.size() < 2048) {
            Block block = queue.removeFirst();
            StageBlockCoordinate coordinate = StageBlockCoordinate.fromLocation(block.getLocation());
            if (!visited.add(coordinate)) {
                continue;
            }
            if (block.getType() != material) {
                continue;
            }
            found.add(coordinate);
            for (BlockFace face : GATE_STICK_FACES) {
                Block relative = block.getRelative(face);
                StageBlockCoordinate relativeCoordinate = StageBlockCoordinate.fromLocation(relative.getLocation());
                if (!visited.contains(relativeCoordinate) && relative.getType() == material) {
                    queue.add(relative);
                }
            }
        }
        return found;
    }

    public boolean saveGateSession(Player player) {
        if (player == null) {
            return false;
        }
        GateEditSession session = gateEditSessions.get(player.getUniqueId());
        if (session == null) {
            return false;
        }

        DungeonStage stage = getStage(session.dungeonId(), session.stageId());
        if (stage == null) {
            // If the stage was deleted meanwhile, the session is dropped and nothing is saved.
            clearGateSessions(session);
            return false;
        }

        // World changes are merged before saving so they end up in the stage. The autosave is
        // cancelled after the save and before the session is cleared, so no pending autosave
        // writes afterwards.
        mergeChangedBlocksFromWorld(session, player.getLocation());
        saveGateSessionBlocks(session, stage);
        cancelGateAutosave(session);
        clearGateSessions(session);
        player.sendMessage(ChatColor.GREEN + "Saved gate for stage " + stage.getId() + " (" + stage.getGateBlocks().size() + " blocks).");
        plugin.publishEditorUpdate(session.dungeonId(), player, "gate for stage " + stage.getId());
        return true;
    }

    public boolean deleteGate(String dungeonId, DungeonStage stage) {
        if (dungeonId == null || stage == null) {
            return false;
        }
        Dungeon dungeon = plugin.getDungeonManager().getDungeon(dungeonId);
        if (dungeon == null) {
            return false;
        }
        World templateWorld = plugin.getServer().getWorld(dungeon.getTemplateWorldName());
        if (templateWorld != null) {
            for (StageBlockCoordinate coordinate : stage.getGateBlocks()) {
                Block block = templateWorld.getBlockAt(coordinate.getX(), coordinate.getY(), coordinate.getZ());
                // The physics flag is false, so neighbouring blocks get no update when a gate
                // block becomes air. If the template world is not loaded, the blocks stay in the
                // world but the gate list below is still cleared and saved.
                block.setType(Material.AIR, false);
            }
        }
        // This clears the stage's own gate set before saving, so the stage keeps no gate blocks
        // even when the world was not loaded.
        stage.getGateBlocks().clear();
        saveStage(dungeonId, stage);
        clearGateSessions(dungeonId, stage.getId());
        return true;
    }

    public void setStageHologram(Player player, String dungeonId, DungeonStage stage, Location location) {
        Dungeon dungeon = plugin.getDungeonManager().getDungeon(dungeonId);
        if (dungeon == null) {
            player.sendMessage(ChatColor.RED + "Dungeon not found: " + dungeonId);
            return;
        }

        World templateWorld = plugin.getServer().getWorld(dungeon.getTemplateWorldName());
        if (templateWorld == null) {
            player.sendMessage(ChatColor.RED + "Template world is not loaded: " + dungeon.getTemplateWorldName());
            return;
        }

        // Holograms may only be placed while standing in the dungeon's template world.
        if (location == null || location.getWorld() == null || !location.getWorld().equals(templateWorld)) {
            player.sendMessage(ChatColor.RED + "Stage holograms must be created inside the template world: " + dungeon.getTemplateWorldName() + ".");
            player.sendMessage(ChatColor.GRAY + "You are currently in: " + (location == null || location.getWorld() == null ? "unknown" : location.getWorld().getName()) + ".");
            return;
        }

        // The hologram goes 0.60 above the player's eye, not at the given location, which is used
        // only for the world check. For example, an eye at y 65.62 places it at y 66.22.
        Location hologramLocation = player.getEyeLocation().add(0, 0.60, 0);
        stage.addHologramLocation(DungeonStage.StageHologramLocation.fromLocation(hologramLocation));
        saveStage(dungeonId, stage);
        forceRefreshEditorHolograms(dungeonId);
        player.sendMessage(ChatColor.GREEN + "Stage hologram added for " + stage.getId() +
            " (" + stage.getHologramLocations().size() + " total).");
        plugin.publishEditorUpdate(dungeonId, player, "hologram for stage " + stage.getId());
    }

    public void clearStageHologram(Player player, String dungeonId, DungeonStage stage) {
        // Only a hologram within 3 blocks of the player can be removed.
        DungeonStage.StageHologramLocation nearest = findNearestHologram(stage, player.getLocation(), 3.0D);

        if (nearest == null) {
            player.sendMessage(ChatColor.RED + "No stage hologram found within 3 blocks.");
            return;
        }

        stage.removeHologramLocation(nearest);
        saveStage(dungeonId, stage);
        forceRefreshEditorHolograms(dungeonId);
        player.sendMessage(ChatColor.YELLOW + "Nearest stage hologram removed for " + stage.getId() + ".");
        plugin.publishEditorUpdate(dungeonId, player, "hologram for stage " + stage.getId());
    }

}
