package com.welnovia.instanceddungeons.stage;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.dungeon.DungeonCost;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public class StageManager {
    private final InstancedDungeonsPlugin plugin;
    private final NamespacedKey missionPlacementKey;
    private final Map<UUID, GateEditSession> gateEditSessions;
    private final Map<String, GateEditSession> gateEditSessionsByStage;
    private final Map<String, BukkitTask> gateAutosaveTasks;
    private final Map<UUID, MissionGuiContext> openMissionGui;

    private List<String> buildClickableInstructionLines(DungeonStage stage, StageRuntimeState.StageRuntimeProgress progress) {
        if (stage == null) {
            return List.of();
        }
        List<StageMission> pendingClickable = new ArrayList<>();
        pendingClickable.addAll(collectPendingClickableMissions(stage, progress));
        if (pendingClickable.isEmpty()) {
            return List.of();
        }

        List<String> lines = new ArrayList<>();
        // A single pending mission gets one full sentence. Several missions get a header plus one
        // bullet each.
        if (pendingClickable.size() == 1) {
            StageMission mission = pendingClickable.get(0);
            lines.add(clickableInstructionSentence(mission));
            return lines;
        }

        lines.add("&7Right-click gate block actions:");
        for (StageMission mission : pendingClickable) {
            lines.add("&8- &e" + toDisplayMissionName(mission.getType()) + "&7: " + clickableActorLabel(mission));
        }
        return lines;
    }

    private String clickableInstructionSentence(StageMission mission) {
        String missionName = toDisplayMissionName(mission.getType());
        // Party-vote sacrifices are checked before requiresLeaderClick, which would otherwise
        // label them "Any player".
        if (mission.getType() == StageMissionType.SACRIFICE && mission.getSacrificeMode() == StageSacrificeMode.PARTY_VOTE) {
            return "&eParty members &7must right-click a gate block to vote for &e" + missionName + "&7.";
        }
        if (requiresLeaderClick(mission)) {
            return "&eLeader &7must right-click a gate block for &e" + missionName + "&7.";
        }
        return "&eAny player &7can right-click a gate block for &e" + missionName + "&7.";
    }

    private String clickableActorLabel(StageMission mission) {
        if (mission.getType() == StageMissionType.SACRIFICE && mission.getSacrificeMode() == StageSacrificeMode.PARTY_VOTE) {
            return "&eParty vote";
        }
        return requiresLeaderClick(mission)
            ? "&eLeader"
            : "&eAny player";
    }

    /**
     * Sacrifice missions decide leader-only clicks by their sacrifice mode. Every other type
     * decides by its payment mode. A null mission never requires the leader.
     */
    private boolean requiresLeaderClick(StageMission mission) {
        if (mission == null) {
            return false;
        }
        if (mission.getType() == StageMissionType.SACRIFICE) {
            return mission.getSacrificeMode() == StageSacrificeMode.LEADER_SELECTS;
        }
        return mission.getPaymentMode() == StagePaymentMode.LEADER_ONLY;
    }

    private String applyLockedLinePlaceholders(String line, StageRuntimeState state, DungeonStage stage) {
        String requiredStages = formatMissingStageList(state, stage);
        String requiredStage = firstMissingStageName(state, stage);
        // A null line falls back to the default locked text. Every occurrence of each placeholder
        // is replaced.
        return (line != null ? line : "&cComplete %required_stages% first.")
            .replace("%required_order%", String.valueOf(state.getLowestMissingOrderBefore(stage)))
            .replace("%required_stage%", requiredStage)
            .replace("%required_stages%", requiredStages);
    }

    private String firstMissingStageName(StageRuntimeState state, DungeonStage stage) {
        List<DungeonStage> missing = state.getMissingStagesBefore(stage);
        if (missing.isEmpty()) {
            return "the previous stage";
        }
        return displayStageName(missing.get(0));
    }

    private String formatMissingStageList(StageRuntimeState state, DungeonStage stage) {
        List<DungeonStage> missing = state.getMissingStagesBefore(stage);
        if (missing.isEmpty()) {
            return "the previous stage";
        }
        List<String> names = new ArrayList<>();
        for (DungeonStage missingStage : missing) {
            names.add(displayStageName(missingStage));
        }
        if (names.size() == 1) {
            return names.get(0);
        }
        if (names.size() == 2) {
            return names.get(0) + " and " + names.get(1);
        }
        // Three or more names use a serial comma. For example, [A, B, C] gives "A, B, and C".
        String last = names.remove(names.size() - 1);
        return String.join(", ", names) + ", and " + last;
    }

    private String displayStageName(DungeonStage stage) {
        if (stage == null || stage.getId() == null || stage.getId().isBlank()) {
            return "the previous stage";
        }
        // Hyphens and underscores become word breaks, and each word is capitalised. For example,
        // "north-gate_2" gives "North Gate 2".
        String[] parts = stage.getId().replace('-', ' ').replace('_', ' ').trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
            if (part.length() > 1) {
                out.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        // An id made only of separators, such as "--", leaves nothing to display, so the raw id is
        // returned.
        return out.length() > 0 ? out.toString() : stage.getId();
    }

    private StageHologramStyle resolveStyleForStage(String dungeonId, DungeonStage stage) {
        // A missing stage or blank dungeon id uses the built-in style instead of a lookup.
        if (stage == null || dungeonId == null || dungeonId.isBlank()) {
            return StageHologramStyle.defaults();
        }
        return getHologramStyle(dungeonId, stage.getId());
    }

    private void scheduleGateAutosave(GateEditSession session) {
        if (session == null) {
            return;
        }
        String key = gateSessionKey(session.dungeonId(), session.stageId());
        BukkitTask existing = gateAutosaveTasks.remove(key);
        if (existing != null) {
            existing.cancel();
        }
        // Debounced save: only the latest scheduled task for a still-active session writes the blocks.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            gateAutosaveTasks.remove(key);
            GateEditSession current = gateEditSessionsByStage.get(key);
            // The task runs only if the session it was scheduled for is still the one registered
            // for this stage. A session that was cleared or replaced in the meantime writes
            // nothing.
            if (current != session) {
                return;
            }
            DungeonStage stage = getStage(session.dungeonId(), session.stageId());
            if (stage == null) {
                return;
            }
            saveGateSessionBlocks(session, stage);
            plugin.debug("Autosaved gate for stage " + stage.getId() + " (" + stage.getGateBlocks().size() + " blocks).");
        }, 20L);
        gateAutosaveTasks.put(key, task);
    }

    private void saveGateSessionBlocks(GateEditSession session, DungeonStage stage) {
        if (session == null || stage == null) {
            return;
        }
        // The stage gets its own copy of the working set, in insertion order. Further edits to the
        // session do not change the stage until the next save.
        stage.setGateBlocks(new LinkedHashSet<>(session.workingBlocks()));
        saveStage(session.dungeonId(), stage);
    }

    private void cancelGateAutosave(GateEditSession session) {
        if (session == null) {
            return;
        }
        BukkitTask task = gateAutosaveTasks.remove(gateSessionKey(session.dungeonId(), session.stageId()));
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * The session is removed by key first. The overload below then cancels its autosave and
     * detaches every editor.
     */
    private void clearGateSessions(String dungeonId, String stageId) {
        GateEditSession session = gateEditSessionsByStage.remove(gateSessionKey(dungeonId, stageId));
        if (session != null) {
            clearGateSessions(session);
        }
    }

    private void clearGateSessions(GateEditSession session) {
        if (session == null) {
            return;
        }
        // The pending autosave is cancelled first, so it cannot write blocks after the session is
        // gone.
        cancelGateAutosave(session);
        gateEditSessionsByStage.remove(gateSessionKey(session.dungeonId(), session.stageId()));
        // Every editor's entry is dropped, so no player still points at the cleared session.
        for (UUID editorId : new ArrayList<>(session.editors())) {
            gateEditSessions.remove(editorId);
        }
        session.editors().clear();
    }

    private void captureGateSessionBaseline(GateEditSession session, Location center) {
        // Locations in a world other than the session's world are ignored.
        if (session == null || center == null || center.getWorld() == null || !center.getWorld().getName().equals(session.worldName())) {
            return;
        }
        StageBlockCoordinate centerCoordinate = StageBlockCoordinate.fromLocation(center);
        // Each center records its baseline only once, so repeated calls from the same spot do
        // nothing.
        if (session.scannedCenters().contains(centerCoordinate)) {
            return;
        }
        session.scannedCenters().add(centerCoordinate);
        scanGateSessionArea(session, center, false);
    }

    private boolean mergeChangedBlocksFromWorld(GateEditSession session, Location center) {
        if (session == null || center == null || center.getWorld() == null || !center.getWorld().getName().equals(session.worldName())) {
            return false;
        }
        // The current center is rescanned, and so is every center captured earlier. The current
        // center is not added to scannedCenters here, so a center that was never captured only
        // gets its baseline on this pass.
        boolean changed = scanGateSessionArea(session, center, true);
        for (StageBlockCoordinate scannedCenter : new ArrayList<>(session.scannedCenters())) {
            Location scannedLocation = scannedCenter.toBlockLocation(center.getWorld());
            changed |= scanGateSessionArea(session, scannedLocation, true);
        }
        return changed;
    }

    // Records baseline materials in a 16-block radius; when merging, placed blocks join and air blocks leave the gate.
    private boolean scanGateSessionArea(GateEditSession session, Location center, boolean mergeChanges) {
        World world = center.getWorld();
        if (world == null) {
            return false;
        }
        boolean changed = false;
        int centerX = center.getBlockX();
        int centerY = center.getBlockY();
        int centerZ = center.getBlockZ();
        // The vertical range is clamped to the world's build limits, so a center near the floor or
        // ceiling scans fewer than 33 layers.
        int minY = Math.max(world.getMinHeight(), centerY - 16);
        int maxY = Math.min(world.getMaxHeight() - 1, centerY + 16);

        for (int x = centerX - 16; x <= centerX + 16; x++) {
            for (int z = centerZ - 16; z <= centerZ + 16; z++) {
                // Coordinates in unloaded chunks are skipped rather than loaded. They get no
                // baseline until a later scan finds their chunk loaded.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                    continue;
                }
                for (int y = minY; y <= maxY; y++) {
                    StageBlockCoordinate coordinate = new StageBlockCoordinate(x, y, z);
                    Material current = world.getBlockAt(x, y, z).getType();
                    // putIfAbsent keeps the first material ever seen at a coordinate as its
                    // baseline and returns null on that first sight. A block first scanned during
                    // a merge therefore sets its baseline and cannot join the gate in the same
                    // pass.
                    Material baseline = session.baselineMaterials().putIfAbsent(coordinate, current);
                    if (!mergeChanges) {
                        continue;
                    }
                    // A block joins the working set only if it differs from its recorded baseline,
                    // is not air, and was never cleared to air during this session.
                    if (baseline != null && baseline != current && current != Material.AIR && !session.manuallyRemovedBlocks().contains(coordinate)) {
                        changed |= session.workingBlocks().add(coordinate);
                    }
                    // Any air block leaves the gate and is remembered as removed. Later placing a
                    // block at that spot will not bring it back into the working set.
                    if (current == Material.AIR) {
                        changed |= session.workingBlocks().remove(coordinate);
                        session.manuallyRemovedBlocks().add(coordinate);
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Both gate blocks and mission blocks count, but only unlocked stages are searched. The first
     * matching stage in iteration order wins.
     */
    private DungeonStage findUnlockedStageForBlock(StageRuntimeState state, Block block) {
        if (state == null || block == null) {
            return null;
        }
        StageBlockCoordinate coordinate = StageBlockCoordinate.fromLocation(block.getLocation());
        for (DungeonStage stage : state.getUnlockedStages()) {
            if (stage.getGateBlocks().contains(coordinate)) {
                return stage;
            }
            for (StageMission mission : stage.getMissions()) {
                if (mission.getBlocks().contains(coordinate)) {
                    return stage;
                }
            }
        }
        return null;
    }

    /**
     * All ordered stages are searched, locked or not, but only gate blocks are matched.
     */
    private DungeonStage findStageForGateBlock(StageRuntimeState state, Block block) {
        if (state == null || block == null) {
            return null;
        }
        StageBlockCoordinate coordinate = StageBlockCoordinate.fromLocation(block.getLocation());
        for (DungeonStage stage : state.getOrderedStages()) {
            if (stage.getGateBlocks().contains(coordinate)) {
                return stage;
            }
        }
        return null;
    }

    private DungeonStage.StageHologramLocation findNearestHologram(DungeonStage stage, Location origin, double maxDistance) {
        if (stage == null || origin == null || origin.getWorld() == null) {
            return null;
        }
        DungeonStage.StageHologramLocation nearest = null;
        // Distances are compared squared, which avoids taking a square root. A maxDistance of 3
        // means candidates within 9 squared units qualify. Because the test is <=, a candidate
        // exactly at the limit counts, and on a tie the later candidate wins.
        double best = maxDistance * maxDistance;
        for (DungeonStage.StageHologramLocation candidate : stage.getHologramLocations()) {
            Location candidateLocation = candidate.toLocation(origin.getWorld());
            double distance = candidateLocation.distanceSquared(origin);
            if (distance <= best) {
                best = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Raw stage ids are joined, unformatted. A null or empty list gives an empty string.
     */
    private String formatStageList(List<DungeonStage> stages) {
        if (stages == null || stages.isEmpty()) {
            return "";
        }
        List<String> ids = new ArrayList<>();
        for (DungeonStage stage : stages) {
            ids.add(stage.getId());
        }
        return String.join(", ", ids);
    }

    /**
     * Keys are case-insensitive, and null parts become empty. For example, ("Crypt", "Gate_1")
     * gives "crypt::gate_1".
     */
    private String gateSessionKey(String dungeonId, String stageId) {
        return (dungeonId == null ? "" : dungeonId.toLowerCase(Locale.ROOT)) + "::" + (stageId == null ? "" : stageId.toLowerCase(Locale.ROOT));
    }

    /**
     * A null type is shown as "Mission" rather than looked up.
     */
    private String toDisplayMissionName(StageMissionType type) {
        if (type == null) {
            return "Mission";
        }
        return plugin.getMessageManager().getMissionName(type.name());
    }

    public void clearPlayerGuiContext(UUID playerId) {
        if (playerId != null) {
            openMissionGui.remove(playerId);
        }
    }

    /**
     * Only items tagged with a string value under the mission placement key count as placement
     * items.
     */
    public boolean hasMissionPlacementItem(ItemStack stack) {
        return stack != null && stack.hasItemMeta() && stack.getItemMeta() != null
            && stack.getItemMeta().getPersistentDataContainer().has(missionPlacementKey, PersistentDataType.STRING);
    }

    public boolean hasStages(String dungeonId) {
        return !getStages(dungeonId).isEmpty();
    }

    /**
     * Per-stage limits are checked stage by stage. The sacrifice, money and item-payment limits
     * count missions across the whole dungeon. A dungeon with no stages yields no warnings.
     */
    public List<String> collectFreeTierWarnings(String dungeonId) {
        List<String> warnings = new ArrayList<>();
        List<DungeonStage> stages = getStages(dungeonId);
        if (stages.isEmpty()) {
            return warnings;
        }
        if (stages.size() > 2) {
            warnings.add("Free version supports up to 2 stages per dungeon.");
        }

        int sacrificeMissions = 0;
        int moneyMissions = 0;
        int itemPaymentMissions = 0;
        for (DungeonStage stage : stages) {
            if (stage.getMissions().size() > 2) {
                warnings.add("Stage '" + stage.getId() + "' has " + stage.getMissions().size() + " missions (free max: 2).");
            }
            for (StageMission mission : stage.getMissions()) {
                if (mission.getType() == StageMissionType.SACRIFICE) {
                    sacrificeMissions++;
                } else if (mission.getType() == StageMissionType.MONEY_PAYMENT) {
                    moneyMissions++;
                } else if (mission.getType() == StageMissionType.ITEM_PAYMENT) {
                    itemPaymentMissions++;
                    if (mission.getItemCosts().size() > 3) {
                        warnings.add("Stage '" + stage.getId() + "' ITEM_PAYMENT mission defines " + mission.getItemCosts().size() + " item types (free max: 3).");
                    }
                } else if (mission.getType() == StageMissionType.REQUIRED_KEY && mission.getRequired() > 1) {
                    warnings.add("Stage '" + stage.getId() + "' REQUIRED_KEY mission requires " + mission.getRequired() + " keys (free max: 1).");
                }
                if (mission.getType() == StageMissionType.LEVER && mission.getBlocks().size() > 3) {
                    warnings.add("Stage '" + stage.getId() + "' LEVER mission has " + mission.getBlocks().size() + " blocks (free max: 3).");
                }
                if (mission.getType() == StageMissionType.BUTTON && mission.getBlocks().size() > 3) {
                    warnings.add("Stage '" + stage.getId() + "' BUTTON mission has " + mission.getBlocks().size() + " blocks (free max: 3).");
                }
                if (mission.getType() == StageMissionType.PRESSURE_PLATE && mission.getBlocks().size() > 2) {
                    warnings.add("Stage '" + stage.getId() + "' PRESSURE_PLATE mission has " + mission.getBlocks().size() + " blocks (free max: 2).");
                }
            }
        }
        if (sacrificeMissions > 1) {
            warnings.add("Dungeon has " + sacrificeMissions + " SACRIFICE missions (free max: 1).");
        }
        if (moneyMissions > 1) {
            warnings.add("Dungeon has " + moneyMissions + " MONEY_PAYMENT missions (free max: 1).");
        }
        if (itemPaymentMissions > 1) {
            warnings.add("Dungeon has " + itemPaymentMissions + " ITEM_PAYMENT missions (free max: 1).");
        }
        return warnings;
    }

    public void sendEditorFreeTierWarnings(Player player, String dungeonId) {
        if (player == null || dungeonId == null || dungeonId.isBlank()) {
            return;
        }
        List<String> warnings = collectFreeTierWarnings(dungeonId);
        if (warnings.isEmpty()) {
            return;
        }
        player.sendMessage(ChatColor.RED + "Free-tier stage warnings detected:");
        for (String warning : warnings) {
            player.sendMessage(ChatColor.RED + " - " + warning);
        }
        plugin.sendProUpgradeMessage(player, "InstancedDungeons Pro removes these limits.");
    }

    public void enforceFreeStageWarnings(String dungeonId) {
        List<String> warnings = collectFreeTierWarnings(dungeonId);
        if (warnings.isEmpty()) {
            return;
        }
        // Each warning is logged and sent to admins as a separate message.
        for (String warning : warnings) {
            String message = "Free edition limit in dungeon '" + dungeonId + "': " + warning + " InstancedDungeons Pro removes this limit.";
            plugin.getLogger().warning(message);
            plugin.notifyAdminsProUpgrade(message);
        }
    }

    private static final class DungeonCostAccumulator {
        private final DungeonCost.CostType type;
        private final String itemId;
        private int amount;

        private DungeonCostAccumulator(DungeonCost.CostType type, String itemId) {
            this.type = type;
            this.itemId = itemId;
            this.amount = 0;
        }

        private void add(int extraAmount) {
            // Each add counts as at least 1, so zero or negative amounts still add one. For
            // example, add(0) then add(5) totals 6.
            this.amount += Math.max(1, extraAmount);
        }

        private DungeonCost toCost() {
            // A cost is never built with an amount below 1, even if add was never called.
            return new DungeonCost(type, itemId, Math.max(1, amount));
        }
    }

    private ConfigurationSection mapToSection(Map<?, ?> map) {
        YamlConfiguration yaml = new YamlConfiguration();
        ConfigurationSection section = yaml.createSection("node");
        // Null keys are dropped and other keys are stringified. The section treats a key
        // containing '.' as a nested path.
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            section.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        return section;
    }

    /**
     * Numbers are truncated, so 2.9 gives 2. A null value, or text that does not parse as an
     * integer such as "2.5", gives 0.
     */
    private int asInt(Object value) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * A null value or unparseable text gives 0.0.
     */
    private double asDouble(Object value) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception ignored) {
            return 0.0D;
        }
    }

    public record StageOrderChangeResult(boolean changed, String stageId, int oldOrder, int newOrder, String swappedStageId) {
    }

    /**
     * The collections are shared and mutated in place by the scan and save methods. Equality of
     * two sessions is never used; autosave compares them by identity.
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

    private record MissionPlacementSession(
        String dungeonId,
        String stageId,
        StageMissionType missionType,
        Material material
    ) {
    }

    private record MissionGuiContext(
        String instanceId,
        String stageId
    ) {
    }

    private record ItemPaymentEditorContext(
        String dungeonId,
        String stageId
    ) {
    }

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
         * Refresh interval is 20 ticks. The locked line uses the same default text as
         * applyLockedLinePlaceholders.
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

    private record HologramLineSpec(
        Location location,
        String rawLine,
        String dungeonId,
        String stageId,
        String mode
    ) {
    }
}
