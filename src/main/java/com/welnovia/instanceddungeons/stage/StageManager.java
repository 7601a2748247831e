package com.welnovia.instanceddungeons.stage;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

public class StageManager {

    private record GateEditSession(String dungeonId,
                                   String stageId,
                                   boolean editMode,
                                   java.util.Set<StageBlockCoordinate> workingBlocks,
                                   java.util.Set<UUID> editors,
                                   java.util.Set<StageBlockCoordinate> manuallyRemovedBlocks,
                                   Map<StageBlockCoordinate, Material> baselineMaterials,
                                   java.util.List<StageBlockCoordinate> scannedCenters,
                                   String worldName) {
    }

    private record MissionPlacementSession(String dungeonId, String stageId, StageMissionType missionType, Material material) {
    }

    private record MissionGuiContext(String instanceId, String stageId) {
    }

    private record ItemPaymentEditorContext(String dungeonId, String stageId) {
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
         * The built-in style uses '&' colour codes. lineFormat combines the prefix, colour,
         * mission name and current/required placeholders. refreshTicks 20 is one second at normal
         * tick rate.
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
     * FREE_MAX_STAGES is checked by createStage and printed in the stage file header.
     * FREE_MAX_MISSIONS_PER_STAGE is also printed there.
     */
    public static final int FREE_MAX_STAGES = 2;
    public static final int FREE_MAX_MISSIONS_PER_STAGE = 2;
    public static final int FREE_MAX_LEVERS = 3;
    public static final int FREE_MAX_BUTTONS = 3;
    public static final int FREE_MAX_PRESSURE_PLATES = 2;
    public static final int FREE_MAX_KEYS_PER_STAGE = 1;
    public static final int FREE_MAX_ITEM_PAYMENT_TYPES = 3;
    public static final int FREE_MAX_SACRIFICE_MISSIONS_PER_DUNGEON = 1;
    public static final int FREE_MAX_MONEY_MISSIONS_PER_DUNGEON = 1;
    public static final int FREE_MAX_ITEM_PAYMENT_MISSIONS_PER_DUNGEON = 1;

    private static final int GATE_WORLD_SCAN_RADIUS = 16;
    private static final int GATE_STICK_CONNECTED_BLOCK_LIMIT = 2048;
    private static final int GATE_EXTERNAL_SELECTION_BLOCK_LIMIT = 65536;
    /**
     * Bukkit ticks run 20 per second at normal speed, so 20L is about one second.
     */
    private static final long GATE_AUTOSAVE_DELAY_TICKS = 20L;
    /**
     * Only the six face-adjacent directions are listed; diagonal and edge neighbours are not
     * included.
     */
    private static final BlockFace[] GATE_STICK_FACES = new BlockFace[]{
            BlockFace.UP,
            BlockFace.DOWN,
            BlockFace.NORTH,
            BlockFace.SOUTH,
            BlockFace.EAST,
            BlockFace.WEST
    };
    private static final String PRO_UPGRADE_URL = "https://shop.example/resources/upgrade/";

    private static final String PREFIX = ChatColor.DARK_PURPLE + "[Stages] " + ChatColor.RESET;
    private static final double HOLOGRAM_LINE_SPACING = 0.27;

    private final InstancedDungeonsPlugin plugin;

    private final NamespacedKey missionPlacementKey;
    private final NamespacedKey missionPlacementStageKey;
    private final NamespacedKey missionPlacementTypeKey;
    private final NamespacedKey missionKeyItemKey;
    private final NamespacedKey missionKeyStageKey;
    private final NamespacedKey missionKeyInstanceKey;
    private final NamespacedKey lootChestKey;
    private final NamespacedKey stageHologramKey;
    private final NamespacedKey stageHologramDungeonKey;
    private final NamespacedKey stageHologramStageKey;
    private final NamespacedKey gateStickKey;
    private final NamespacedKey gateStickDungeonKey;
    private final NamespacedKey gateStickStageKey;

    private final Map<String, List<DungeonStage>> dungeonStages;
    private final Map<UUID, GateEditSession> gateEditSessions;
    /**
     * Sessions are indexed both by player UUID and by stage key, so both maps must be updated
     * together when a session starts or ends.
     */
    private final Map<String, GateEditSession> gateEditSessionsByStage;
    private final Map<String, BukkitTask> gateAutosaveTasks;
    private final Map<UUID, MissionPlacementSession> missionPlacementSessions;
    private final Map<UUID, MissionGuiContext> openMissionGui;
    private final Map<UUID, ItemPaymentEditorContext> openItemPaymentEditors;
    private final Map<String, StageRuntimeState> runtimeStates;
    private final Map<String, List<UUID>> runtimeHolograms;
    private final Map<String, List<UUID>> editorHolograms;
    private final Map<String, String> editorHologramFingerprints;
    private final Map<String, BukkitTask> runtimeHologramRefreshTasks;
    private final Map<String, Map<String, Integer>> missionKeyDropsByInstance;
    private final Map<String, Set<String>> missionKeyAssignedStagesByInstance;
    private final Map<String, Map<String, StageHologramStyle>> hologramStylesByDungeon;

    public StageManager(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;

        this.missionPlacementKey = new NamespacedKey(plugin, "stage_mission_placement");
        this.missionPlacementStageKey = new NamespacedKey(plugin, "stage_mission_stage");
        this.missionPlacementTypeKey = new NamespacedKey(plugin, "stage_mission_type");
        this.missionKeyItemKey = new NamespacedKey(plugin, "stage_mission_key");
        this.missionKeyStageKey = new NamespacedKey(plugin, "stage_mission_key_stage");
        this.missionKeyInstanceKey = new NamespacedKey(plugin, "stage_mission_key_instance");
        this.lootChestKey = new NamespacedKey(plugin, "loot_chest_id");
        this.stageHologramKey = new NamespacedKey(plugin, "stage_hologram");
        this.stageHologramDungeonKey = new NamespacedKey(plugin, "stage_hologram_dungeon");
        this.stageHologramStageKey = new NamespacedKey(plugin, "stage_hologram_stage");
        this.gateStickKey = new NamespacedKey(plugin, "stage_gate_stick");
        this.gateStickDungeonKey = new NamespacedKey(plugin, "stage_gate_stick_dungeon");
        this.gateStickStageKey = new NamespacedKey(plugin, "stage_gate_stick_stage");

        this.dungeonStages = new ConcurrentHashMap<>();
        this.gateEditSessions = new ConcurrentHashMap<>();
        this.gateEditSessionsByStage = new ConcurrentHashMap<>();
        this.gateAutosaveTasks = new ConcurrentHashMap<>();
        this.missionPlacementSessions = new ConcurrentHashMap<>();
        this.openMissionGui = new ConcurrentHashMap<>();
        this.openItemPaymentEditors = new ConcurrentHashMap<>();
        this.runtimeStates = new ConcurrentHashMap<>();
        this.runtimeHolograms = new ConcurrentHashMap<>();
        this.editorHolograms = new ConcurrentHashMap<>();
        this.editorHologramFingerprints = new ConcurrentHashMap<>();
        this.runtimeHologramRefreshTasks = new ConcurrentHashMap<>();
        this.missionKeyDropsByInstance = new ConcurrentHashMap<>();
        this.missionKeyAssignedStagesByInstance = new ConcurrentHashMap<>();
        this.hologramStylesByDungeon = new ConcurrentHashMap<>();
    }

    public void loadStagesForDungeon(String dungeonId, File dungeonFolder) {
        if (dungeonId == null || dungeonId.isBlank() || dungeonFolder == null) {
            return;
        }

        // A fresh style map replaces the old one before any early return. A reload therefore drops
        // styles of stages whose files were deleted, even when the folder is now empty or missing.
        Map<String, StageHologramStyle> styleMap = new ConcurrentHashMap<>();
        hologramStylesByDungeon.put(dungeonId, styleMap);

        File stagesFolder = new File(dungeonFolder, "stages");
        // A missing folder is created and the dungeon gets an empty, mutable stage list, so
        // createStage can add to it.
        if (!stagesFolder.exists()) {
            stagesFolder.mkdirs();
            dungeonStages.put(dungeonId, new ArrayList<>());
            return;
        }

        // Hologram style files live in the same folder as the stage files. Without this filter,
        // "<id>-hologram.yml" would be parsed as a stage of its own. The check is
        // case-insensitive, so "Gate.YML" also counts as a stage file.
        File[] files = stagesFolder.listFiles((dir, name) ->
                name.toLowerCase(Locale.ROOT).endsWith(".yml")
                        && !name.toLowerCase(Locale.ROOT).endsWith("-hologram.yml"));
        if (files == null || files.length == 0) {
            dungeonStages.put(dungeonId, new ArrayList<>());
            return;
        }

        List<DungeonStage> stages = new ArrayList<>();
        for (File file : files) {
            try {
                DungeonStage stage = loadStageFile(file);
                if (stage != null) {
                    stages.add(stage);
                    File hologramFile = new File(stagesFolder, stage.getId() + "-hologram.yml");
                    if (!hologramFile.exists()) {
                        createDefaultHologramConfig(hologramFile);
                    }
                    // Style keys are lower-cased here and in saveStage, so lookups must lower-case
                    // the stage id too.
                    styleMap.put(stage.getId().toLowerCase(Locale.ROOT), loadHologramStyle(hologramFile));
                }
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to load stage file " + file.getName()
                        + " for dungeon " + dungeonId + ": " + ex.getMessage());
            }
        }

        // List.sort is stable, so stages that share an order keep the sequence in which listFiles
        // returned them. Shared orders are allowed and mean those stages progress in parallel.
        stages.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
        dungeonStages.put(dungeonId, stages);
    }

    private DungeonStage loadStageFile(File file) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // The id falls back to the file name. String.replace removes every ".yml", so "a.yml.yml"
        // becomes "a" and "Gate.YML" keeps its upper-case extension.
        String stageId = config.getString("stage-id", file.getName().replace(".yml", ""));
        DungeonStage stage = new DungeonStage(stageId);

        stage.setOrder(config.getInt("stage-order", 1));
        stage.setGateDisappearSeconds(config.getInt("gate.disappear-seconds", 6));

        // A LinkedHashSet drops repeated coordinates but keeps file order, so a save writes the
        // blocks back in the same sequence.
        Set<StageBlockCoordinate> gateBlocks = new LinkedHashSet<>();
        List<Map<?, ?>> gateBlockMaps = config.getMapList("gate-blocks");
        // Older files keep gate blocks under "gate.blocks". The newer "gate-blocks" list wins
        // whenever it has any entry, and saveStage only ever writes "gate-blocks".
        if (gateBlockMaps.isEmpty()) {
            gateBlockMaps = config.getMapList("gate.blocks");
        }
        for (Map<?, ?> blockMap : gateBlockMaps) {
            int x = asInt(blockMap.get("x"));
            int y = asInt(blockMap.get("y"));
            int z = asInt(blockMap.get("z"));
            gateBlocks.add(new StageBlockCoordinate(x, y, z));
        }
        stage.setGateBlocks(gateBlocks);

        List<DungeonStage.StageHologramLocation> holograms = new ArrayList<>();
        List<Map<?, ?>> hologramMaps = config.getMapList("hologram.locations");
        for (Map<?, ?> holoMap : hologramMaps) {
            holograms.add(new DungeonStage.StageHologramLocation(
                    asDouble(holoMap.get("x")),
                    asDouble(holoMap.get("y")),
                    asDouble(holoMap.get("z")),
                    (float) asDouble(holoMap.get("yaw")),
                    (float) asDouble(holoMap.get("pitch"))
            ));
        }
        // A non-empty "hologram.locations" list takes precedence. The single "hologram.location"
        // section is only a fallback for files without the list.
        if (!holograms.isEmpty()) {
            stage.setHologramLocations(holograms);
        } else if (config.contains("hologram.location")) {
            ConfigurationSection holo = config.getConfigurationSection("hologram.location");
            if (holo != null) {
                stage.setHologramLocation(new DungeonStage.StageHologramLocation(
                        holo.getDouble("x"),
                        holo.getDouble("y"),
                        holo.getDouble("z"),
                        (float) holo.getDouble("yaw"),
                        (float) holo.getDouble("pitch")
                ));
            }
        }

        List<StageMission> missions = new ArrayList<>();
        List<Map<?, ?>> missionMaps = config.getMapList("missions");
        for (Map<?, ?> missionMap : missionMaps) {
            org.bukkit.configuration.ConfigurationSection sec = mapToSection(missionMap);
            StageMission mission = StageMission.fromConfig(sec);
            // Missions that StageMission.fromConfig rejects are dropped silently. The next save
            // therefore removes them from the file.
            if (mission != null) {
                missions.add(mission);
            }
        }
        stage.setMissions(missions);

        return stage;
    }

    public boolean createStage(String dungeonId, String stageId) {
        if (dungeonId == null || stageId == null || stageId.isBlank()) {
            return false;
        }

        // computeIfAbsent registers an empty list for the dungeon even when creation is then
        // refused.
        List<DungeonStage> stages = dungeonStages.computeIfAbsent(dungeonId, ignored -> new ArrayList<>());
        // Duplicate ids are compared case-insensitively, matching the lower-cased style keys. The
        // duplicate check runs before the limit check, but both return false, so callers cannot
        // tell the two causes apart.
        for (DungeonStage existing : stages) {
            if (existing.getId().equalsIgnoreCase(stageId)) {
                return false;
            }
        }
        // Creation stops at FREE_MAX_STAGES. Stages loaded from disk are not counted against this
        // here, so a folder may already hold more.
        if (stages.size() >= FREE_MAX_STAGES) {
            return false;
        }

        DungeonStage stage = new DungeonStage(stageId);
        // Order is the current count plus one, not the highest existing order. With stages at
        // orders 1 and 3 loaded, a new stage would get order 3 and share it.
        stage.setOrder(stages.size() + 1);
        stages.add(stage);
        stages.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));

        saveStage(dungeonId, stage);
        return true;
    }

    public void saveStage(String dungeonId, DungeonStage stage) {
        if (dungeonId == null || stage == null) {
            return;
        }

        // This path must match the dungeonFolder given to loadStagesForDungeon, or saved stages
        // will not be found on the next load.
        File stagesFolder = new File(plugin.getDataFolder(), "dungeons/" + dungeonId + "/stages");
        stagesFolder.mkdirs();
        File stageFile = new File(stagesFolder, stage.getId() + ".yml");

        YamlConfiguration config = new YamlConfiguration();
        config.set("stage-id", stage.getId());
        config.set("stage-order", stage.getOrder());
        config.set("gate.disappear-seconds", stage.getGateDisappearSeconds());

        List<Map<String, Object>> hologramLocations = new ArrayList<>();
        for (DungeonStage.StageHologramLocation holo : stage.getHologramLocations()) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("x", holo.x());
            map.put("y", holo.y());
            map.put("z", holo.z());
            map.put("yaw", holo.yaw());
            map.put("pitch", holo.pitch());
            hologramLocations.add(map);
        }
        config.set("hologram.locations", hologramLocations);

        List<Map<String, Object>> missionMaps = new ArrayList<>();
        for (StageMission mission : stage.getMissions()) {
            // Each mission writes into its own throwaway section, so keys set by one mission
            // cannot carry over into the next. getValues(false) takes only top-level keys.
            org.bukkit.configuration.ConfigurationSection missionSection = new YamlConfiguration().createSection("mission");
            mission.writeTo(missionSection);
            missionMaps.add(new LinkedHashMap<>(missionSection.getValues(false)));
        }
        config.set("missions", missionMaps);

        List<Map<String, Object>> gateBlocks = new ArrayList<>();
        for (StageBlockCoordinate block : stage.getGateBlocks()) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("x", block.getX());
            map.put("y", block.getY());
            map.put("z", block.getZ());
            gateBlocks.add(map);
        }
        // Gate blocks are set last so they appear at the bottom of the file, after the shorter
        // hand-edited settings.
        config.set("gate-blocks", gateBlocks);

        try {
            config.save(stageFile);
            // The file is written from a new YamlConfiguration holding only the values set above,
            // so the explanatory header is added after each save.
            ensureStageCommentary(stageFile);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to save stage " + stage.getId() + " for dungeon " + dungeonId + ": " + ex.getMessage());
        }

        // The style file is created once and never overwritten, so hand edits to it survive every
        // stage save.
        File hologramFile = new File(stagesFolder, stage.getId() + "-hologram.yml");
        if (!hologramFile.exists()) {
            createDefaultHologramConfig(hologramFile);
        }
        hologramStylesByDungeon.computeIfAbsent(dungeonId, ignored -> new ConcurrentHashMap<>())
                .put(stage.getId().toLowerCase(Locale.ROOT), loadHologramStyle(hologramFile));
    }

    // Prepends the explanatory header to a stage file, or updates an older header in place.
    private void ensureStageCommentary(File stageFile) {
        // Any read or write error is swallowed. A missing header never turns a successful save
        // into a failure.
        try {
            String raw = java.nio.file.Files.readString(stageFile.toPath(), StandardCharsets.UTF_8);
            // This branch upgrades a header from an earlier layout. The second branch below
            // appends a new header to a file that has none.
            if (raw.startsWith("# Stage configuration")) {
                if (!raw.contains("# Mission fields:")) {
                    String newline = System.lineSeparator();
                    // \R matches any line break, so files with CRLF or LF endings both match. The
                    // inserted lines use the platform separator. The mission-field block goes
                    // right after the "supports" line.
                    raw = raw.replaceFirst(
                            "# missions list supports: KILL_MOBS, LEVER, BUTTON, PRESSURE_PLATE, REQUIRED_KEY, TIME, SACRIFICE, MONEY_PAYMENT, ITEM_PAYMENT\\R",
                            "# missions list supports: KILL_MOBS, LEVER, BUTTON, PRESSURE_PLATE, REQUIRED_KEY, TIME, SACRIFICE, MONEY_PAYMENT, ITEM_PAYMENT"
                                    + newline
                                    + "# Mission fields:" + newline
                                    + "# - type: mission type from the list above." + newline
                                    + "# - required: target count for count-based missions. For REQUIRED_KEY, this is the number of keys needed to unlock this stage gate." + newline
                                    + "# - duration-seconds: wait time used by TIME missions." + newline
                                    + "# - payment-mode: ANY_PLAYER or LEADER_ONLY for payment missions." + newline
                                    + "# - money-amount: Vault amount used by MONEY_PAYMENT missions." + newline
                                    + "# - lore: optional GUI icon lore lines." + newline
                                    + "# - sacrifice-mode: LEADER_SELECTS, PARTY_VOTE, or FIRST_PLAYER_DECISION." + newline
                                    + "# - sacrifice-outcome: SPECTATOR or KICK. Controls what happens to the sacrificed player independent of dungeon death behavior." + newline
                                    + "# - sacrifice-drop-items: false keeps the sacrificed player's inventory; true drops storage, armor, and offhand items on the ground." + newline
                                    + "# - items: required item list used by ITEM_PAYMENT missions. Use /dungeon stage <stage_id> mission item_payment to edit this through a chest GUI." + newline
                                    + "# - blocks: coordinates used by LEVER, BUTTON, and PRESSURE_PLATE missions." + newline
                                    + "# Stage commands can create/delete every mission type; edit advanced values here when a command does not cover your exact setup." + newline
                    );
                    // raw now holds the upgraded text, so the comparison below only reacts to the
                    // further wording changes.
                    java.nio.file.Files.writeString(stageFile.toPath(), raw, StandardCharsets.UTF_8);
                }
                String updated = raw;
                String newline = System.lineSeparator();
                // The sacrifice-outcome line is inserted only when it is missing, placed directly
                // before the old one-line drop-items wording.
                if (!updated.contains("# - sacrifice-outcome:")) {
                    updated = updated.replace(
                            "# - sacrifice-drop-items: whether sacrificed players drop inventory items.",
                            "# - sacrifice-outcome: SPECTATOR or KICK. Controls what happens to the sacrificed player independent of dungeon death behavior." + newline
                                    + "# - sacrifice-drop-items: false keeps the sacrificed player's inventory; true drops storage, armor, and offhand items on the ground."
                    );
                }
                // This runs whether or not the line above matched, turning the old drop-items
                // wording into the current one.
                updated = updated.replace(
                        "# - sacrifice-drop-items: whether sacrificed players drop inventory items.",
                        "# - sacrifice-drop-items: false keeps the sacrificed player's inventory; true drops storage, armor, and offhand items on the ground."
                );
                updated = updated.replace(
                        "# - items: required item list used by ITEM_PAYMENT missions.",
                        "# - items: required item list used by ITEM_PAYMENT missions. Use /dungeon stage <stage_id> mission item_payment to edit this through a chest GUI."
                );
                // The file is only rewritten when one of the replacements changed something.
                if (!updated.equals(raw)) {
                    java.nio.file.Files.writeString(stageFile.toPath(), updated, StandardCharsets.UTF_8);
                }
                return;
            }

            String newline = System.lineSeparator();
            StringBuilder head = new StringBuilder();
            head.append("# Stage configuration").append(newline);
            head.append("# stage-order controls progression priority. Multiple stages may share the same order and run in parallel.").append(newline);
            head.append("# Higher orders unlock only after all lower-order stages are opened.").append(newline);
            head.append("# gate-blocks are saved at the bottom because large gates can contain many coordinates.").append(newline);
            head.append("# hologram.locations may contain multiple holograms. Delete removes the nearest hologram within 3 blocks.").append(newline);
            head.append("# missions list supports: KILL_MOBS, LEVER, BUTTON, PRESSURE_PLATE, REQUIRED_KEY, TIME, SACRIFICE, MONEY_PAYMENT, ITEM_PAYMENT").append(newline);
            head.append("# Mission fields:").append(newline);
            head.append("# - type: mission type from the list above.").append(newline);
            head.append("# - required: target count for count-based missions. For REQUIRED_KEY, this is the number of keys needed to unlock this stage gate.").append(newline);
            head.append("# - duration-seconds: wait time used by TIME missions.").append(newline);
            head.append("# - payment-mode: ANY_PLAYER or LEADER_ONLY for payment missions.").append(newline);
            head.append("# - money-amount: Vault amount used by MONEY_PAYMENT missions.").append(newline);
            head.append("# - lore: optional GUI icon lore lines.").append(newline);
            head.append("# - sacrifice-mode: LEADER_SELECTS, PARTY_VOTE, or FIRST_PLAYER_DECISION.").append(newline);
            head.append("# - sacrifice-outcome: SPECTATOR or KICK. Controls what happens to the sacrificed player independent of dungeon death behavior.").append(newline);
            head.append("# - sacrifice-drop-items: false keeps the sacrificed player's inventory; true drops storage, armor, and offhand items on the ground.").append(newline);
            head.append("# - items: required item list used by ITEM_PAYMENT missions. Use /dungeon stage <stage_id> mission item_payment to edit this through a chest GUI.").append(newline);
            head.append("# - blocks: coordinates used by LEVER, BUTTON, and PRESSURE_PLATE missions.").append(newline);
            head.append("# Stage commands can create/delete every mission type; edit advanced values here when a command does not cover your exact setup.").append(newline);
            // The free-limit line is only written in a fresh header, never added to an upgraded
            // one. Its numbers follow the constants at the time of writing.
            head.append("# Free limits: max " + FREE_MAX_STAGES + " stages and max " + FREE_MAX_MISSIONS_PER_STAGE + " missions per stage in this free build").append(newline);
            head.append(newline);
            // The header is written in front of the saved YAML. Lines starting with "#" are
            // comments to YAML, so a later load reads the same values.
            java.nio.file.Files.writeString(stageFile.toPath(), head + raw, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

}
