package com.welnovia.instanceddungeons.stage;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonConfig;
import com.welnovia.instanceddungeons.config.DungeonInstance;
import com.welnovia.instanceddungeons.config.ItemSource;
import com.welnovia.instanceddungeons.loot.LootChest;
import com.welnovia.instanceddungeons.loot.LootEntry;
import com.welnovia.instanceddungeons.registry.CustomItemResolver;
import com.welnovia.instanceddungeons.registry.ItemRequirements;
import com.welnovia.instanceddungeons.registry.SpecialItems;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.data.AnaloguePowerable;
import org.bukkit.block.data.Powerable;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Handles editor actions on stage missions and gates, and drives stage missions for dungeon
 * instances: it tracks their stage-based mission runtime, handles stage progression, and runs the
 * stage holograms, the mission GUI and stage key items that are bound to one stage and one
 * instance by persistent data tags. Sessions are keyed by player UUID, and runtime maps by
 * instance id.
 */
public class StageManager {

    private record GateEditSession(String dungeonId,
                                   String stageId,
                                   boolean editMode,
                                   Set<StageBlockCoordinate> workingBlocks,
                                   Set<UUID> editors,
                                   Set<StageBlockCoordinate> manuallyRemovedBlocks,
                                   Map<StageBlockCoordinate, Material> baselineMaterials,
                                   List<StageBlockCoordinate> scannedCenters,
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
    private final Map<UUID, MissionGuiContext> openMissionGuis;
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
        this.openMissionGuis = new ConcurrentHashMap<>();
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

    public void loadStages(String dungeonId, File dungeonFolder) {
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
            StageMission mission = StageMission.fromConfig(mapToSection(missionMap));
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

    /**
     * Returns false when the stage file could not be written.
     */
    public boolean saveStage(String dungeonId, DungeonStage stage) {
        if (dungeonId == null || stage == null) {
            return false;
        }

        // This path must match the dungeonFolder given to loadStages, or saved stages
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
            ConfigurationSection missionSection = new YamlConfiguration().createSection("mission");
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

        boolean saved = true;
        try {
            config.save(stageFile);
            // The file is written from a new YamlConfiguration holding only the values set above,
            // so the explanatory header is added after each save.
            ensureStageFileHeader(stageFile);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to save stage " + stage.getId() + " for dungeon " + dungeonId + ": " + ex.getMessage());
            saved = false;
        }

        // The style file is created once and never overwritten, so hand edits to it survive every
        // stage save.
        File hologramFile = new File(stagesFolder, stage.getId() + "-hologram.yml");
        if (!hologramFile.exists()) {
            createDefaultHologramConfig(hologramFile);
        }
        hologramStylesByDungeon.computeIfAbsent(dungeonId, ignored -> new ConcurrentHashMap<>())
                .put(stage.getId().toLowerCase(Locale.ROOT), loadHologramStyle(hologramFile));
        return saved;
    }

    // Prepends the explanatory header to a stage file, or updates an older header in place.
    private void ensureStageFileHeader(File stageFile) {
        // Any read or write error is swallowed. A missing header never turns a successful save
        // into a failure.
        try {
            String raw = Files.readString(stageFile.toPath(), StandardCharsets.UTF_8);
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
                    Files.writeString(stageFile.toPath(), raw, StandardCharsets.UTF_8);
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
                    Files.writeString(stageFile.toPath(), updated, StandardCharsets.UTF_8);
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
            Files.writeString(stageFile.toPath(), head + raw, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    public record StageOrderChangeResult(
        boolean changed,
        String stageId,
        int oldOrder,
        int newOrder,
        String swappedStageId
    ) {}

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

    public StageOrderChangeResult changeOrder(String dungeonId, DungeonStage stage, int targetOrder) {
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
        // A stage that holds the target order takes the old one. Both are saved, and the stored
        // list is then re-sorted so getStages follows the new order.
        DungeonStage swapped = stages.stream().filter(other -> other != stage && other.getOrder() == targetOrder)
                .findFirst().orElse(null);
        stage.setOrder(targetOrder);
        saveStage(dungeonId, stage);
        if (swapped != null) {
            swapped.setOrder(oldOrder);
            saveStage(dungeonId, swapped);
        }
        stages.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
        return new StageOrderChangeResult(true, stage.getId(), oldOrder, targetOrder, swapped != null ? swapped.getId() : null);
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
    public void openGateEditor(Player player, String dungeonId, DungeonStage stage, boolean editMode) {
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
        plugin.getMessageManager().send(player, "stage-gate-stick-editor-reminder");
        plugin.publishEditorUpdate(dungeonId, player, "gate " + (editMode ? "edit" : "create") + " session for stage " + stage.getId());
    }

    public boolean isInGateMode(Player player) {
        return player != null && gateEditSessions.containsKey(player.getUniqueId());
    }

    public String getEditingGateName(Player player) {
        GateEditSession session = player == null ? null : gateEditSessions.get(player.getUniqueId());
        return session == null ? null : session.stageId();
    }

    public Set<StageBlockCoordinate> getSelectedBlocks(Player player) {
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
            plugin.getMessageManager().send(player, "stage-gate-stick-requires-session");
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
        plugin.getMessageManager().send(player, "stage-gate-stick-given");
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
            plugin.getMessageManager().send(player, "stage-gate-stick-no-session");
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
            plugin.getMessageManager().send(player, "stage-gate-stick-wrong-session");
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
        while (!queue.isEmpty() && found.size() < GATE_STICK_CONNECTED_BLOCK_LIMIT) {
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
        DungeonConfig dungeon = plugin.getDungeonManager().getDungeon(dungeonId);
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

    public void createHologram(Player player, String dungeonId, DungeonStage stage, Location location) {
        DungeonConfig dungeon = plugin.getDungeonManager().getDungeon(dungeonId);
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

    public void deleteHologram(Player player, String dungeonId, DungeonStage stage) {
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
                plugin.getMessageManager().send(admin, "stage-economy-unavailable");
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

    public boolean removeMission(Player admin, String dungeonId, DungeonStage stage, StageMissionType type) {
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

    public void giveMissionPlacementItem(Player admin,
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

        ItemStack placementItem = new ItemStack(blockMaterial);
        ItemMeta meta = placementItem.getItemMeta();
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
            placementItem.setItemMeta(meta);
        }
        admin.getInventory().addItem(placementItem).values()
                .forEach(leftover -> admin.getWorld().dropItemNaturally(admin.getLocation(), leftover));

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
            // Upper-casing matches enum constant names. giveMissionPlacementItem writes name(), so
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
        DungeonConfig dungeon = plugin.getDungeonManager().getDungeon(dungeonId);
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
            if (volume > GATE_EXTERNAL_SELECTION_BLOCK_LIMIT) {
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
        if (instance == null || instance.getConfig() == null) {
            return;
        }

        List<DungeonStage> stages = getOrderedStages(instance.getConfig().getName());
        if (stages.isEmpty()) {
            return;
        }

        List<String> warnings = collectFreeTierWarnings(instance.getConfig().getName());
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
            if (instance.isRunning() && runtimeStates.containsKey(instance.getInstanceId())) {
                assignMissionKeyDrops(instance);
            }
        }, 20L);
        instance.trackTask(initialRefreshTask);

        spawnOrRefreshHolograms(instance);
        startHologramRefreshTask(instance);

        if (!warnings.isEmpty()) {
            // These strings use '&' colour codes, unlike the ChatColor messages elsewhere.
            plugin.notifyAdminsHardcoded("&cFree edition limits apply to stages in dungeon &f"
                    + instance.getConfig().getName() + "&c.");
            for (String warning : warnings) {
                plugin.notifyAdminsHardcoded("&c - " + warning);
            }
            plugin.notifyAdminsProUpgrade("&eInstancedDungeons Pro removes these stage limits.");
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
        if (instance.getWorld() == null) {
            return;
        }
        if (ids != null) {
            for (UUID id : ids) {
                Entity entity = instance.getWorld().getEntity(id);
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
            List<ItemSource> costs = new ArrayList<>();
            for (ItemSource cost : source.getItemCosts()) {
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
        if (instance == null || instance.getConfig() == null || instance.getWorld() == null) {
            return;
        }

        // These maps survive repeated calls for the same instance. A stage recorded in
        // `assignedStages` never gets a second key, even if this method runs again.
        Map<String, Integer> instanceDrops = missionKeyDropsByInstance.computeIfAbsent(instance.getInstanceId(), ignored -> new ConcurrentHashMap<>());
        Set<String> assignedStages = missionKeyAssignedStagesByInstance.computeIfAbsent(instance.getInstanceId(), ignored -> ConcurrentHashMap.newKeySet());

        Map<String, List<String>> chestLocationsById = findLootChestLocationsById(instance);
        Map<String, Integer> assignedByStage = new HashMap<>();

        for (Map.Entry<String, LootChest> chestEntry : instance.getConfig().getLootChests().entrySet()) {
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

            for (LootEntry lootItem : lootChest.getLootTable()) {
                if (lootItem == null || lootItem.getSource() != LootEntry.LootSource.MISSION) {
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
        World world = instance.getWorld();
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
                if (!instance.isRunning()) {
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
        if (instance == null || instance.getConfig() == null) {
            return 20L;
        }
        String dungeonId = instance.getConfig().getName();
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
                plugin.getMessageManager().send(event.getPlayer(), "stage-locked-previous");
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
            if (instance.getWorld() == null) {
                return;
            }
            int powered = 0;
            for (StageBlockCoordinate coordinate : mission.getBlocks()) {
                Block blockAt = instance.getWorld().getBlockAt(coordinate.getX(), coordinate.getY(), coordinate.getZ());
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
                Block blockAt = instance.getWorld().getBlockAt(coordinate.getX(), coordinate.getY(), coordinate.getZ());
                lockPowerableBlock(blockAt);
            }
        }, 1L);
    }

    public boolean handleMissionPowerChange(Block block) {
        if (block == null) {
            return false;
        }
        DungeonInstance instance = plugin.getInstanceManager().getInstanceByWorld(block.getWorld());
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

    private void lockPowerableBlock(Block block) {
        if (block == null) {
            return;
        }
        if (!(block.getBlockData() instanceof Powerable powerable)) {
            return;
        }
        // Powered is forced on whatever its current state; block data without a powered state is
        // left untouched.
        powerable.setPowered(true);
        // Passing false skips physics updates, so neighbouring blocks are not updated by this
        // change.
        block.setBlockData(powerable, false);
    }

    private boolean isPowered(Block block) {
        if (block == null) {
            return false;
        }
        if (block.getBlockData() instanceof Powerable powerable) {
            return powerable.isPowered();
        }
        if (block.getBlockData() instanceof AnaloguePowerable analogue) {
            // Analogue blocks such as pressure plates with weights count as powered at any level
            // above zero.
            return analogue.getPower() > 0;
        }
        return false;
    }

    private boolean isBlockInGate(DungeonStage stage, Block block) {
        return stage.getGateBlocks().contains(StageBlockCoordinate.fromLocation(block.getLocation()));
    }

    /**
     * True for a gate block of a stage whose gate has not opened yet, and for a block of any
     * mission. False when the instance has no stage runtime.
     */
    public boolean isStageBlock(DungeonInstance instance, Block block) {
        StageRuntimeState state = instance == null || block == null ? null : runtimeStates.get(instance.getInstanceId());
        if (state == null) {
            return false;
        }
        StageBlockCoordinate coordinate = StageBlockCoordinate.fromLocation(block.getLocation());
        for (DungeonStage stage : state.getOrderedStages()) {
            StageRuntimeState.StageRuntimeProgress progress = state.getProgress(stage.getId());
            if (isBlockInGate(stage, block) && (progress == null || !progress.isOpened())) {
                return true;
            }
            for (StageMission mission : stage.getMissions()) {
                if (mission.getBlocks().contains(coordinate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the click was handled as a stage hologram click, even if nothing happened,
     * and false when the stand is not a hologram for this instance's dungeon.
     */
    public boolean handleHologramClick(Player player, DungeonInstance instance, ArmorStand stand) {
        if (player == null || instance == null || stand == null) {
            return false;
        }
        if (instance.isExternalSpectator(player.getUniqueId())) {
            // External spectators have the click taken but get no action.
            return true;
        }
        String hologramType = stand.getPersistentDataContainer().get(stageHologramKey, PersistentDataType.STRING);
        if (hologramType == null) {
            return false;
        }
        String hologramDungeonId = stand.getPersistentDataContainer().get(stageHologramDungeonKey, PersistentDataType.STRING);
        String hologramStageId = stand.getPersistentDataContainer().get(stageHologramStageKey, PersistentDataType.STRING);
        if (hologramDungeonId == null || hologramStageId == null || !instance.getConfig().getName().equalsIgnoreCase(hologramDungeonId)) {
            return false;
        }

        StageRuntimeState state = runtimeStates.get(instance.getInstanceId());
        if (state == null) {
            // No runtime state or unknown stage: the click is still taken, so nothing else acts on
            // this hologram.
            return true;
        }

        StageRuntimeState.StageRuntimeProgress progress = state.getProgress(hologramStageId);
        if (progress == null) {
            return true;
        }

        DungeonStage clickedStage = progress.getStage();
        if (!state.isStageUnlocked(clickedStage)) {
            plugin.getMessageManager().send(player, "stage-locked-previous");
            return true;
        }

        ItemStack mainHand = player.getInventory().getItemInMainHand();
        // A matching key in the main hand wins over the GUI, but only while the key mission is
        // still pending; otherwise the GUI opens as usual. Any member may hand in the key.
        if (mainHand != null && isMissionKeyItem(mainHand, clickedStage.getId(), instance.getInstanceId())) {
            StageMission keyMission = clickedStage.getSingleMission(StageMissionType.REQUIRED_KEY);
            if (keyMission != null && !progress.isMissionCompleted(StageMissionType.REQUIRED_KEY)) {
                acceptMissionKey(player, instance, state, progress, keyMission, mainHand);
                return true;
            }
        }

        List<StageMission> clickable = collectPendingClickableMissions(clickedStage, progress);
        // The leader-only message appears only when every pending clickable mission is
        // leader-only; with a mix, anyone may open the GUI.
        if (!clickable.isEmpty() && clickable.stream().allMatch(this::isLeaderOnlyMission)
                && !instance.getOwnerId().equals(player.getUniqueId())) {
            plugin.getMessageManager().send(player, "stage-leader-only-action");
            return true;
        }
        openMissionGui(player, instance, clickedStage, progress);
        return true;
    }

    public boolean isInteractableArmorStand(ArmorStand stand) {
        return stand != null
                && stand.getPersistentDataContainer().get(stageHologramKey, PersistentDataType.STRING) != null;
    }

    private boolean isLeaderOnlyMission(StageMission mission) {
        if (mission == null) {
            return false;
        }
        if (mission.getType() == StageMissionType.SACRIFICE
                && mission.getSacrificeMode() == StageSacrificeMode.LEADER_SELECTS) {
            return true;
        }
        return mission.getPaymentMode() == StagePaymentMode.LEADER_ONLY;
    }

    /**
     * The stage id is matched ignoring case and the instance id exactly, so a key from another run
     * of the same dungeon is refused.
     */
    public boolean isMissionKeyItem(ItemStack itemStack, String stageId, String instanceId) {
        if (itemStack == null || !itemStack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return false;
        }
        String missionType = meta.getPersistentDataContainer().get(missionKeyItemKey, PersistentDataType.STRING);
        String keyStage = meta.getPersistentDataContainer().get(missionKeyStageKey, PersistentDataType.STRING);
        String keyInstance = meta.getPersistentDataContainer().get(missionKeyInstanceKey, PersistentDataType.STRING);
        return "KEY".equalsIgnoreCase(missionType)
                && keyStage != null
                && keyStage.equalsIgnoreCase(stageId)
                && keyInstance != null
                && keyInstance.equals(instanceId);
    }

    public ItemStack createKeyItem(String stageId, String instanceId, int amount, List<String> customLore) {
        // Amounts of zero or less still produce one key.
        ItemStack key = new ItemStack(Material.TRIPWIRE_HOOK, Math.max(1, amount));
        ItemMeta meta = key.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + "Dungeon Stage Key");
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Used to unlock stage missions.");
            lore.add(ChatColor.DARK_GRAY + "Stage: " + stageId);
            if (customLore != null && !customLore.isEmpty()) {
                lore.addAll(customLore);
            }
            meta.setLore(lore);
            meta.getPersistentDataContainer().set(missionKeyItemKey, PersistentDataType.STRING, "KEY");
            meta.getPersistentDataContainer().set(missionKeyStageKey, PersistentDataType.STRING, stageId);
            meta.getPersistentDataContainer().set(missionKeyInstanceKey, PersistentDataType.STRING, instanceId != null ? instanceId : "");
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            key.setItemMeta(meta);
        }
        return key;
    }

    /**
     * Returns how many keys this chest should drop for the stage, or 0. Drops are assigned lazily
     * for the whole instance the first time they are asked for, and the entry is removed on
     * return, so each chest and stage pair pays out at most once.
     */
    public int claimKeyDrop(DungeonInstance instance, Location chestLocation, String chestId,
                                           String stageId, int configuredQuantity) {
        if (instance == null || chestLocation == null || stageId == null) {
            return 0;
        }
        Map<String, Integer> instanceDrops = missionKeyDropsByInstance.computeIfAbsent(instance.getInstanceId(), ignored -> new ConcurrentHashMap<>());
        Set<String> assignedStages = missionKeyAssignedStagesByInstance.computeIfAbsent(instance.getInstanceId(), ignored -> ConcurrentHashMap.newKeySet());
        String normalizedStage = stageId.toLowerCase(Locale.ROOT);
        String key = missionKeyAssignmentKey(chestBlockKey(chestLocation), normalizedStage);
        int assigned = instanceDrops.getOrDefault(key, 0);
        if (assigned <= 0 && !assignedStages.contains(normalizedStage)) {
            assignMissionKeyDrops(instance);
            assigned = instanceDrops.getOrDefault(key, 0);
        }
        // Fallback when assignment gave this stage nothing anywhere: the first opened chest that
        // asks gets the key instead.
        if (assigned <= 0 && !assignedStages.contains(normalizedStage) && configuredQuantity > 0) {
            // Always 1 for any positive quantity; a configured 5 still gives one key.
            int keyAmount = Math.min(Math.max(1, configuredQuantity), 1);
            instanceDrops.put(key, keyAmount);
            assignedStages.add(normalizedStage);
            assigned = keyAmount;
            plugin.debug("Mission key fallback assigned " + keyAmount + " key(s) for stage '" + stageId + "' to opened loot chest '"
                    + (chestId != null ? chestId : "unknown") + "' in instance " + instance.getInstanceId() + ".");
        }
        if (assigned <= 0) {
            return 0;
        }
        // Removed so reopening the same chest returns 0.
        instanceDrops.remove(key);
        return assigned;
    }

    private void acceptMissionKey(Player player,
                                  DungeonInstance instance,
                                  StageRuntimeState state,
                                  StageRuntimeState.StageRuntimeProgress progress,
                                  StageMission keyMission,
                                  ItemStack keyStack) {
        // Takes the key from the main hand; the caller has already checked that this stack is the
        // held item.
        consumeOne(keyStack, player);
        int current = progress.incrementCounter(StageMissionType.REQUIRED_KEY, 1);
        plugin.getMessageManager().send(player, "stage-key-accepted",
                Map.of("%current%", String.valueOf(current), "%required%", String.valueOf(missionTarget(keyMission))));
        // The key target is always 1, so one accepted key completes the mission.
        if (current >= missionTarget(keyMission)) {
            markMissionComplete(instance, state, progress, keyMission);
        }
    }

    public void removeMissionKeys(Player player, String instanceId) {
        if (player == null || instanceId == null) {
            return;
        }
        removeMissionKeysFromInventory(player.getInventory(), instanceId);
    }

    private void removeMissionKeysFromInventory(Inventory inventory, String instanceId) {
        if (inventory == null) {
            return;
        }
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (isMissionKeyForInstance(item, instanceId)) {
                // Every matching slot is cleared, whatever stage the key was for.
                inventory.setItem(i, null);
            }
        }
        // The offhand is checked separately as well.
        if (inventory instanceof PlayerInventory playerInventory
                && isMissionKeyForInstance(playerInventory.getItemInOffHand(), instanceId)) {
            playerInventory.setItemInOffHand(new ItemStack(Material.AIR));
        }
    }

    private boolean isMissionKeyForInstance(ItemStack itemStack, String instanceId) {
        if (itemStack == null || !itemStack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return false;
        }
        String missionType = meta.getPersistentDataContainer().get(missionKeyItemKey, PersistentDataType.STRING);
        String keyInstance = meta.getPersistentDataContainer().get(missionKeyInstanceKey, PersistentDataType.STRING);
        // The instance id must not be null here; the public entry point returns early on null.
        return "KEY".equalsIgnoreCase(missionType) && instanceId.equals(keyInstance);
    }

    /**
     * Writes back to the main hand, so the stack must be the item the player is holding.
     */
    private void consumeOne(ItemStack stack, Player player) {
        if (stack.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            return;
        }
        stack.setAmount(stack.getAmount() - 1);
        player.getInventory().setItemInMainHand(stack);
    }

    private void openMissionGui(Player player, DungeonInstance instance, DungeonStage stage, StageRuntimeState.StageRuntimeProgress progress) {
        List<StageMission> clickable = collectPendingClickableMissions(stage, progress);
        if (clickable.isEmpty()) {
            return;
        }
        // 27 slots are three rows; mission icons go in the middle row, slots 9 to 17.
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.DARK_PURPLE + "Stage Missions: " + stage.getId());
        fillGuiBackground(inv);
        int[] slots = centeredSlots(clickable.size());
        // Only the first five missions get a slot; any beyond that are not shown.
        for (int i = 0; i < clickable.size() && i < slots.length; i++) {
            StageMission mission = clickable.get(i);
            inv.setItem(slots[i], buildMissionIcon(mission, progress, instance));
        }
        player.openInventory(inv);
        // Recorded after opening, so clicks can be traced to the instance and stage.
        openMissionGuis.put(player.getUniqueId(), new MissionGuiContext(instance.getInstanceId(), stage.getId()));
    }

    private List<StageMission> collectPendingClickableMissions(DungeonStage stage, StageRuntimeState.StageRuntimeProgress progress) {
        List<StageMission> result = new ArrayList<>();
        for (StageMission mission : collectClickableMissions(stage)) {
            if (mission == null) {
                continue;
            }
            if (progress != null && progress.isMissionCompleted(mission.getType())) {
                continue;
            }
            result.add(mission);
        }
        return result;
    }

    /**
     * Only sacrifice, money and item payment missions are reached through the GUI; the key mission
     * is done with the held key.
     */
    private List<StageMission> collectClickableMissions(DungeonStage stage) {
        List<StageMission> result = new ArrayList<>();
        for (StageMission mission : stage.getMissions()) {
            if (EnumSet.of(StageMissionType.SACRIFICE, StageMissionType.MONEY_PAYMENT, StageMissionType.ITEM_PAYMENT).contains(mission.getType())) {
                result.add(mission);
            }
        }
        return result;
    }

    private void fillGuiBackground(Inventory inv) {
        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.BLACK + " ");
            pane.setItemMeta(meta);
        }
        for (int i = 0; i < inv.getSize(); i++) {
            // The same pane stack fills every slot; clicks on that material are ignored.
            inv.setItem(i, pane);
        }
    }

    private int[] centeredSlots(int count) {
        // Zero or a negative count is treated as one, though the GUI is never opened with no
        // missions.
        switch (Math.max(1, count)) {
            case 1: return new int[] {13};
            case 2: return new int[] {12, 14};
            case 3: return new int[] {11, 13, 15};
            case 4: return new int[] {10, 12, 14, 16};
            default: return new int[] {9, 11, 13, 15, 17};
        }
    }

    private ItemStack buildMissionIcon(StageMission mission, StageRuntimeState.StageRuntimeProgress progress, DungeonInstance instance) {
        Material icon = switch (mission.getType()) {
            case SACRIFICE -> Material.SKELETON_SKULL;
            case MONEY_PAYMENT -> Material.GOLD_INGOT;
            case ITEM_PAYMENT -> Material.DIAMOND;
            default -> Material.PAPER;
        };
        ItemStack item = new ItemStack(icon);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(ChatColor.LIGHT_PURPLE + toDisplayMissionName(mission.getType()));
        meta.setLore(buildMissionIconLore(mission, progress));
        // The mission type name is stored on the icon so the click handler can tell which mission
        // was picked.
        meta.getPersistentDataContainer().set(missionPlacementTypeKey, PersistentDataType.STRING, mission.getType().name());
        item.setItemMeta(meta);
        return item;
    }

    private List<String> buildMissionIconLore(StageMission mission, StageRuntimeState.StageRuntimeProgress progress) {
        // Custom lore replaces the default lines completely; placeholders are filled and '&'
        // colour codes are translated.
        if (!mission.getLore().isEmpty()) {
            List<String> customLore = new ArrayList<>();
            for (String line : mission.getLore()) {
                customLore.add(ChatColor.translateAlternateColorCodes('&', applyMissionLorePlaceholders(line, mission, progress)));
            }
            return customLore;
        }
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Progress: " + progress.getCounter(mission.getType()) + "/" + missionTarget(mission));
        lore.add(ChatColor.DARK_GRAY + "Click to interact.");
        if (mission.getType() == StageMissionType.MONEY_PAYMENT) {
            lore.add(ChatColor.GOLD + "Cost: " + mission.getMoneyAmount());
        }
        if (mission.getType() == StageMissionType.ITEM_PAYMENT) {
            for (ItemSource cost : mission.getItemCosts()) {
                lore.add(ChatColor.AQUA + "- " + cost.getProvider().name() + ": " + cost.getName() + " x" + cost.getAmount());
            }
        }
        if (mission.getType() == StageMissionType.SACRIFICE) {
            lore.add(ChatColor.RED + "Mode: " + mission.getSacrificeMode().name());
            lore.add(ChatColor.GRAY + "Outcome: " + mission.getSacrificeOutcome().name());
            lore.add(ChatColor.GRAY + "Drop Items: " + mission.isSacrificeDropItems());
        }
        return lore;
    }

    private String applyMissionLorePlaceholders(String line, StageMission mission, StageRuntimeState.StageRuntimeProgress progress) {
        return line
                .replace("%mission%", toDisplayMissionName(mission.getType()))
                .replace("%current%", String.valueOf(progress.getCounter(mission.getType())))
                .replace("%required%", String.valueOf(missionTarget(mission)))
                .replace("%money%", String.valueOf(mission.getMoneyAmount()))
                .replace("%items%", formatMissionItems(mission));
    }

    private String formatMissionItems(StageMission mission) {
        if (mission.getItemCosts().isEmpty()) {
            // Without item costs the %items% placeholder becomes empty.
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (ItemSource cost : mission.getItemCosts()) {
            parts.add(cost.getProvider().name() + ":" + cost.getName() + " x" + cost.getAmount());
        }
        return String.join(", ", parts);
    }

    private int missionTarget(StageMission mission) {
        return switch (mission.getType()) {
            case LEVER, BUTTON, PRESSURE_PLATE -> Math.max(1, mission.getBlocks().size());
            case TIME -> Math.max(1, mission.getDurationSeconds());
            // Money is rounded up, so a cost of 2.5 gives a target of 3.
            case MONEY_PAYMENT -> Math.max(1, (int) Math.ceil(mission.getMoneyAmount()));
            case ITEM_PAYMENT, SACRIFICE -> 1;
            // Always 1, whatever the configured required count.
            case REQUIRED_KEY -> Math.min(Math.max(1, mission.getRequired()), 1);
            default -> Math.max(1, mission.getRequired());
        };
    }

    /**
     * Everything is checked again on click, because the instance, stage unlock or mission state
     * may have changed since the GUI was opened.
     */
    public void handleMissionGuiClick(Player player, Inventory inventory, ItemStack clicked) {
        MissionGuiContext context = openMissionGuis.get(player.getUniqueId());
        if (context == null || clicked == null || clicked.getType() == Material.BLACK_STAINED_GLASS_PANE) {
            return;
        }
        DungeonInstance instance = plugin.getInstanceManager().getInstance(context.instanceId());
        if (instance == null || !instance.isRunning()) {
            return;
        }
        StageRuntimeState state = runtimeStates.get(instance.getInstanceId());
        if (state == null) {
            return;
        }
        StageRuntimeState.StageRuntimeProgress progress = state.getProgress(context.stageId());
        DungeonStage stage = progress != null ? progress.getStage() : null;
        if (stage == null || progress == null || !state.isStageUnlocked(stage)) {
            return;
        }
        ItemMeta meta = clicked.getItemMeta();
        if (meta == null) {
            return;
        }
        String missionTypeName = meta.getPersistentDataContainer().get(missionPlacementTypeKey, PersistentDataType.STRING);
        // Fallback for icons without the type tag: the stripped display name is upper-cased with
        // spaces turned into underscores, so "Item Payment" becomes ITEM_PAYMENT.
        if (missionTypeName == null || missionTypeName.isBlank()) {
            if (!meta.hasDisplayName()) {
                return;
            }
            String raw = ChatColor.stripColor(meta.getDisplayName());
            if (raw == null || raw.isBlank()) {
                return;
            }
            missionTypeName = raw.toUpperCase(Locale.ROOT).replace(' ', '_');
        }
        StageMissionType type;
        try {
            type = StageMissionType.valueOf(missionTypeName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            // A name that matches no mission type ends the click quietly.
            return;
        }
        StageMission mission = stage.getSingleMission(type);
        if (mission == null || progress.isMissionCompleted(type)) {
            return;
        }

        switch (type) {
            // Sacrifice opens a further GUI, so the mission context is kept; the payment branches
            // close the inventory and drop the context.
            case SACRIFICE -> openSacrificeGui(player, instance, state, progress, mission);
            case MONEY_PAYMENT -> {
                tryPayMoneyMission(player, instance, state, progress, mission);
                player.closeInventory();
                openMissionGuis.remove(player.getUniqueId());
            }
            case ITEM_PAYMENT -> {
                tryPayItemMission(player, instance, state, progress, mission);
                player.closeInventory();
                openMissionGuis.remove(player.getUniqueId());
            }
            default -> {
            }
        }
    }

    private static final class ItemCostAccumulator {
        private final ItemSource.ItemProvider type;
        private final String itemId;
        private int amount;

        private ItemCostAccumulator(ItemSource.ItemProvider type, String itemId) {
            this.type = type;
            this.itemId = itemId;
            this.amount = 0;
        }

        private void add(int extraAmount) {
            this.amount += Math.max(1, extraAmount);
        }

        private ItemSource toCost() {
            return new ItemSource(type, itemId, Math.max(1, amount));
        }
    }

    private void tryPayMoneyMission(Player player, DungeonInstance instance, StageRuntimeState state, StageRuntimeState.StageRuntimeProgress progress, StageMission mission) {
        if (!canPlayerPay(player, instance, mission.getPaymentMode())) {
            plugin.getMessageManager().send(player, "stage-leader-only-action");
            return;
        }
        if (!plugin.isVaultEnabled() || plugin.getEconomy() == null) {
            plugin.getMessageManager().send(player, "stage-economy-unavailable");
            return;
        }

        double amount = Math.max(0.0, mission.getMoneyAmount());
        if (amount <= 0.0) {
            amount = 1.0;
        }

        if (!plugin.getEconomy().has(player, amount)) {
            plugin.getMessageManager().send(player, "stage-not-enough-money");
            return;
        }

        EconomyResponse response = plugin.getEconomy().withdrawPlayer(player, amount);
        if (response == null || !response.transactionSuccess()) {
            plugin.getMessageManager().send(player, "stage-not-enough-money");
            return;
        }

        progress.setCounter(StageMissionType.MONEY_PAYMENT, missionTarget(mission));
        markMissionComplete(instance, state, progress, mission);
    }

    private void tryPayItemMission(Player player, DungeonInstance instance, StageRuntimeState state, StageRuntimeState.StageRuntimeProgress progress, StageMission mission) {
        if (!canPlayerPay(player, instance, mission.getPaymentMode())) {
            plugin.getMessageManager().send(player, "stage-leader-only-action");
            return;
        }
        if (mission.getItemCosts().isEmpty()) {
            player.sendMessage(ChatColor.RED + "This mission has no item requirements configured.");
            return;
        }

        List<ItemSource> applicableCosts = mission.getItemCosts();
        if (applicableCosts.size() > 3) {
            applicableCosts = new ArrayList<>(applicableCosts.subList(0, 3));
        }

        if (!ItemRequirements.hasAllRequirements(player, applicableCosts)) {
            plugin.getMessageManager().send(player, "stage-missing-items");
            return;
        }

        ItemRequirements.removeAll(player, applicableCosts);
        progress.setCounter(StageMissionType.ITEM_PAYMENT, 1);
        markMissionComplete(instance, state, progress, mission);
    }

    private void openSacrificeGui(Player player, DungeonInstance instance, StageRuntimeState state, StageRuntimeState.StageRuntimeProgress progress, StageMission mission) {
        if (!canPlayerPay(player, instance, mission.getPaymentMode())) {
            plugin.getMessageManager().send(player, "stage-leader-only-action");
            return;
        }
        if (mission.getSacrificeMode() == StageSacrificeMode.LEADER_SELECTS && !instance.getOwnerId().equals(player.getUniqueId())) {
            plugin.getMessageManager().send(player, "stage-leader-only-action");
            return;
        }

        List<Player> candidates = new ArrayList<>();
        for (UUID uuid : instance.getAlivePlayers()) {
            Player online = plugin.getServer().getPlayer(uuid);
            if (online == null) {
                continue;
            }
            if (mission.getSacrificeMode() == StageSacrificeMode.LEADER_SELECTS && online.getUniqueId().equals(player.getUniqueId())) {
                continue;
            }
            candidates.add(online);
        }

        if ((mission.getSacrificeMode() == StageSacrificeMode.LEADER_SELECTS && candidates.isEmpty())
            || (mission.getSacrificeMode() != StageSacrificeMode.LEADER_SELECTS && candidates.size() < 2)) {
            player.sendMessage(ChatColor.RED + "Not enough players to sacrifice.");
            return;
        }

        Inventory gui = Bukkit.createInventory(null, 27, ChatColor.DARK_RED + "Choose Sacrifice");
        fillGuiBackground(gui);
        int[] slots = centeredSlots(candidates.size());
        for (int i = 0; i < candidates.size() && i < slots.length; i++) {
            Player target = candidates.get(i);
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta meta = head.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.RED + target.getName());
                meta.setLore(List.of(ChatColor.GRAY + "Click to select this player."));
                // The candidate's UUID is stored on the head so the click handler can resolve it
                meta.getPersistentDataContainer().set(stageHologramStageKey, PersistentDataType.STRING, target.getUniqueId().toString());
                head.setItemMeta(meta);
            }
            gui.setItem(slots[i], head);
        }

        player.openInventory(gui);
        openMissionGuis.put(player.getUniqueId(), new MissionGuiContext(instance.getInstanceId(), progress.getStage().getId()));
    }

    public void handleSacrificeSelectionClick(Player clicker, ItemStack clicked) {
        MissionGuiContext context = openMissionGuis.get(clicker.getUniqueId());
        if (context == null || clicked == null || !clicked.hasItemMeta()) {
            return;
        }

        ItemMeta meta = clicked.getItemMeta();
        if (meta == null) {
            return;
        }

        String targetUuidRaw = meta.getPersistentDataContainer().get(stageHologramStageKey, PersistentDataType.STRING);
        if (targetUuidRaw == null) {
            return;
        }

        UUID targetUuid;
        try {
            targetUuid = UUID.fromString(targetUuidRaw);
        } catch (IllegalArgumentException ex) {
            return;
        }

        DungeonInstance instance = plugin.getInstanceManager().getInstance(context.instanceId());
        StageRuntimeState state = instance != null ? runtimeStates.get(instance.getInstanceId()) : null;
        StageRuntimeState.StageRuntimeProgress progress = state != null ? state.getProgress(context.stageId()) : null;
        DungeonStage stage = progress != null ? progress.getStage() : null;
        if (instance == null || state == null || progress == null || stage == null) {
            return;
        }

        StageMission mission = stage.getSingleMission(StageMissionType.SACRIFICE);
        if (mission == null || progress.isMissionCompleted(StageMissionType.SACRIFICE)) {
            return;
        }

        if (!instance.getAlivePlayers().contains(targetUuid)) {
            clicker.sendMessage(ChatColor.RED + "That player is no longer available.");
            return;
        }

        if (mission.getSacrificeMode() == StageSacrificeMode.PARTY_VOTE) {
            if (!progress.getSacrificeVotes().containsKey(clicker.getUniqueId())) {
                progress.getSacrificeVotes().put(clicker.getUniqueId(), targetUuid);
                progress.getVoteCounts().merge(targetUuid, 1, Integer::sum);
            }
            int needed = Math.max(1, (int) Math.ceil(instance.getAlivePlayers().size() / 2.0));
            int got = progress.getVoteCounts().getOrDefault(targetUuid, 0);
            plugin.getMessageManager().send(clicker, "stage-sacrifice-vote-update", Map.of(
                "%current%", String.valueOf(got),
                "%required%", String.valueOf(needed)
            ));

            if (got < needed) {
                if (progress.getSacrificeVotes().size() < instance.getAlivePlayers().size()) {
                    return;
                }
                // Everyone has voted without a majority: take the most-voted player
                targetUuid = progress.getVoteCounts().entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(targetUuid);
            }
        } else if (mission.getSacrificeMode() == StageSacrificeMode.FIRST_PLAYER_DECISION) {
            if (progress.getFirstDecisionPlayer() != null && !progress.getFirstDecisionPlayer().equals(clicker.getUniqueId())) {
                clicker.sendMessage(ChatColor.RED + "Another player already made the first decision.");
                return;
            }
            progress.setFirstDecisionPlayer(clicker.getUniqueId());
        } else {
            if (!instance.getOwnerId().equals(clicker.getUniqueId())) {
                plugin.getMessageManager().send(clicker, "stage-leader-only-action");
                return;
            }
        }

        Player target = plugin.getServer().getPlayer(targetUuid);
        if (target == null) {
            return;
        }

        announceSacrificeSelected(instance, target);
        executeSacrifice(target, instance, mission);
        clicker.closeInventory();
        openMissionGuis.remove(clicker.getUniqueId());
        if (failIfNoContinuingPlayersAfterSacrifice(instance)) {
            return;
        }

        progress.setCounter(StageMissionType.SACRIFICE, 1);
        markMissionComplete(instance, state, progress, mission);
    }

    private void announceSacrificeSelected(DungeonInstance instance, Player target) {
        for (UUID participantId : instance.getAllParticipants()) {
            Player participant = plugin.getServer().getPlayer(participantId);
            if (participant != null) {
                plugin.getMessageManager().send(participant, "stage-sacrifice-selected", Map.of("%player%", target.getName()));
            }
        }
    }

    private void executeSacrifice(Player target, DungeonInstance instance, StageMission mission) {
        if (mission.isSacrificeDropItems()) {
            dropAndClearSacrificeInventory(target);
        }

        if (mission.getSacrificeOutcome() == StageSacrificeOutcome.KICK) {
            plugin.getInstanceManager().removeSacrificedPlayer(instance, target);
            Location exit = instance.getConfig().getExitLocation();
            target.teleport(exit != null ? exit : plugin.getServer().getWorlds().getFirst().getSpawnLocation());
            return;
        }

        instance.removePlayer(target.getUniqueId());
        instance.addSpectator(target.getUniqueId());
        plugin.getInstanceManager().removeFromTimerBossBar(instance, target);
        plugin.getInstanceManager().reassignLeaderIfNeeded(instance, target.getUniqueId());
        target.setGameMode(GameMode.SPECTATOR);
        plugin.getMessageManager().send(target, "became-spectator");
    }

    private boolean failIfNoContinuingPlayersAfterSacrifice(DungeonInstance instance) {
        if (instance == null || !instance.isRunning() || instance.hasContinuingPlayers()) {
            return false;
        }

        plugin.getInstanceManager().endInstance(instance, "all-players-dead");
        return true;
    }

    private void dropAndClearSacrificeInventory(Player target) {
        Location dropLocation = target.getLocation();
        if (dropLocation.getWorld() == null) {
            return;
        }

        for (ItemStack item : target.getInventory().getStorageContents()) {
            dropSacrificeItem(dropLocation, item);
        }
        for (ItemStack item : target.getInventory().getArmorContents()) {
            dropSacrificeItem(dropLocation, item);
        }
        dropSacrificeItem(dropLocation, target.getInventory().getItemInOffHand());

        target.getInventory().clear();
        target.getInventory().setArmorContents(null);
        target.getInventory().setItemInOffHand(null);
    }

    private void dropSacrificeItem(Location location, ItemStack item) {
        if (item == null || item.getType().isAir() || location.getWorld() == null) {
            return;
        }
        location.getWorld().dropItemNaturally(location, item.clone());
    }

    public void openItemPaymentEditor(Player player, String dungeonId, DungeonStage stage) {
        if (player == null || dungeonId == null || stage == null) {
            return;
        }

        StageMission mission = stage.getSingleMission(StageMissionType.ITEM_PAYMENT);
        if (mission == null) {
            mission = new StageMission(StageMissionType.ITEM_PAYMENT);
            mission.setRequired(1);
            if (!createOrUpdateMission(player, dungeonId, stage, mission)) {
                return;
            }
        }

        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.DARK_AQUA + "Item Payment: " + stage.getId());
        for (ItemSource cost : mission.getItemCosts()) {
            for (ItemStack item : createItemsFromCost(cost)) {
                inv.addItem(item);
            }
        }

        openItemPaymentEditors.put(player.getUniqueId(), new ItemPaymentEditorContext(dungeonId, stage.getId()));
        player.openInventory(inv);
        player.sendMessage(ChatColor.YELLOW + "Put required payment items in this GUI. Closing it saves ITEM_PAYMENT.");
    }

    public boolean handleItemPaymentEditorClose(Player player, Inventory inventory) {
        if (player == null || inventory == null) {
            return false;
        }

        ItemPaymentEditorContext context = openItemPaymentEditors.remove(player.getUniqueId());
        if (context == null) {
            return false;
        }

        DungeonStage stage = getStage(context.dungeonId(), context.stageId());
        if (stage == null) {
            player.sendMessage(ChatColor.RED + "Stage no longer exists. ITEM_PAYMENT was not saved.");
            return true;
        }

        StageMission mission = stage.getSingleMission(StageMissionType.ITEM_PAYMENT);
        if (mission == null) {
            mission = new StageMission(StageMissionType.ITEM_PAYMENT);
            mission.setRequired(1);
        }

        List<ItemSource> costs = parseEditorCosts(player, inventory);
        if (costs.size() > 3) {
            costs = new ArrayList<>(costs.subList(0, 3));
            player.sendMessage(ChatColor.RED + "Free version supports up to 3 item types in ITEM_PAYMENT missions.");
            plugin.sendProUpgradeMessage(player, "InstancedDungeons Pro removes this limit.");
        }
        mission.setItemCosts(costs);

        if (stage.getSingleMission(StageMissionType.ITEM_PAYMENT) == null
            && !createOrUpdateMission(player, context.dungeonId(), stage, mission)) {
            player.sendMessage(ChatColor.RED + "ITEM_PAYMENT could not be saved because the free-tier mission limit was reached.");
            return true;
        }

        saveStage(context.dungeonId(), stage);
        forceRefreshEditorHolograms(context.dungeonId());
        plugin.publishEditorUpdate(context.dungeonId(), player, "item payment mission for stage " + stage.getId());
        player.sendMessage(ChatColor.GREEN + "ITEM_PAYMENT saved for stage " + stage.getId() + " with " + costs.size() + " item type(s).");
        return true;
    }

    private List<ItemSource> parseEditorCosts(Player player, Inventory inventory) {
        Map<String, ItemCostAccumulator> byKey = new LinkedHashMap<>();
        for (ItemStack item : inventory.getContents()) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            if (SpecialItems.isMultiEnchantedBook(item)) {
                player.sendMessage(ChatColor.GOLD + "Enchanted equipment/item support is available in InstancedDungeons Pro. "
                    + ChatColor.YELLOW + "This entry was saved as the base vanilla item.");
                plugin.sendProUpgradeMessage(player, "More info:");
            }
            ItemSource cost = parseItemAsCost(item);
            if (cost == null) {
                continue;
            }
            // Merge stacks of the same item type and id into one cost entry
            String key = cost.getProvider().name() + "\u0000" + cost.getName().toLowerCase(Locale.ROOT);
            byKey.computeIfAbsent(key, ignored -> new ItemCostAccumulator(cost.getProvider(), cost.getName()))
                .add(cost.getAmount());
        }

        List<ItemSource> costs = new ArrayList<>();
        for (ItemCostAccumulator accumulator : byKey.values()) {
            costs.add(accumulator.toCost());
        }
        return costs;
    }

    private ItemSource parseItemAsCost(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }

        ItemSource.ItemProvider type = ItemSource.ItemProvider.VANILLA;
        String itemId = item.getType().name();
        int amount = Math.max(1, item.getAmount());

        for (ItemSource.ItemProvider candidateType : List.of(ItemSource.ItemProvider.ITEMSADDER, ItemSource.ItemProvider.ORAXEN,
            ItemSource.ItemProvider.NEXO, ItemSource.ItemProvider.MYTHIC_ITEM)) {
            String customId = CustomItemResolver.getItemId(plugin, item, candidateType);
            if (customId != null && !customId.isBlank()) {
                type = candidateType;
                itemId = customId;
                break;
            }
        }
        if (type == ItemSource.ItemProvider.VANILLA) {
            itemId = SpecialItems.lookupKey(item).orElse(item.getType().name());
        }
        return new ItemSource(type, itemId, amount);
    }

    private List<ItemStack> createItemsFromCost(ItemSource cost) {
        if (cost == null) {
            return List.of();
        }
        if (cost.getProvider() == ItemSource.ItemProvider.VANILLA) {
            ItemStack special = SpecialItems.createItem(cost.getName());
            if (special != null) {
                return SpecialItems.createItems(cost.getName(), Math.max(1, cost.getAmount()));
            }
            List<ItemStack> items = SpecialItems.createItems(cost.getName(), Math.max(1, cost.getAmount()));
            return items.isEmpty() ? List.of() : items;
        }

        ItemStack item = CustomItemResolver.createItem(plugin, cost.getProvider(), cost.getName(), Math.max(1, cost.getAmount()));
        return item == null ? List.of() : List.of(item);
    }

    private boolean canPlayerPay(Player player, DungeonInstance instance, StagePaymentMode mode) {
        return mode != StagePaymentMode.LEADER_ONLY || instance.getOwnerId().equals(player.getUniqueId());
    }

    private void markMissionComplete(DungeonInstance instance, StageRuntimeState state, StageRuntimeState.StageRuntimeProgress progress, StageMission mission) {
        if (progress.isMissionCompleted(mission.getType())) {
            return;
        }

        progress.markMissionCompleted(mission.getType());
        for (UUID playerId : instance.getAllParticipants()) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null) {
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.2f);
                plugin.getMessageManager().send(player, "stage-mission-completed", Map.of("%mission%", toDisplayMissionName(mission.getType())));
            }
        }

        tryOpenActiveGate(instance, state, progress);
    }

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
        plugin.getEventCommandManager().fireInstanceLeaderEventWith(instance, "on-party-open-gate-command",
                placeholders);
        plugin.getEventCommandManager().fireInstanceLeaderEventWith(instance, "on-party-complete-stage-command",
                placeholders);
        plugin.getEventCommandManager().fireInstanceMembersEventWith(instance, "on-player-open-gate-command",
                placeholders);
        plugin.getEventCommandManager().fireInstanceMembersEventWith(instance, "on-player-complete-stage-command",
                placeholders);

        for (UUID playerId : instance.getAllParticipants()) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null) {
                plugin.getMessageManager().send(player, "stage-gate-opened",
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
                    plugin.getMessageManager().send(player, "stage-all-cleared");
                }
            }
        } else if (!newlyUnlocked.isEmpty()) {
            String unlocked = formatStageList(newlyUnlocked);
            for (UUID playerId : instance.getAllParticipants()) {
                Player player = plugin.getServer().getPlayer(playerId);
                if (player != null) {
                    plugin.getMessageManager().send(player, "stage-progress-next",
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
        if (instance.getWorld() == null || stage.getGateBlocks().isEmpty()) {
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
                instance.getWorld().getBlockAt(coordinate.getX(), coordinate.getY(), coordinate.getZ())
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
                if (instance.getWorld() != null) {
                    instance.getWorld().getBlockAt(coordinate.getX(), coordinate.getY(), coordinate.getZ())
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
        if (instance.getWorld() == null) {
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

            List<String> lines = buildStyledHologramLines(instance.getConfig().getName(), state, stage);
            for (DungeonStage.StageHologramLocation hologramLocation : stage.getHologramLocations()) {
                addHologramLineSpecs(lineSpecs,
                    hologramLocation.toLocation(instance.getWorld()),
                        lines,
                        instance.getConfig().getName(),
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
        spawnHologramLineSpecs(instance.getWorld(), lineSpecs, standIds);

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
        if (existing == null || existing.size() != lineSpecs.size() || instance.getWorld() == null) {
            return false;
        }

        List<ArmorStand> stands = new ArrayList<>();
        for (UUID id : existing) {
            Entity entity = instance.getWorld().getEntity(id);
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
        if (instance.getWorld() == null) {
            return;
        }

        if (existing != null) {
            for (UUID id : existing) {
                Entity entity = instance.getWorld().getEntity(id);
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
        if (instance == null || instance.getWorld() == null) {
            return;
        }

        Set<UUID> safeKeepIds = keepIds != null ? keepIds : Collections.emptySet();
        String dungeonId = instance.getConfig() != null ? instance.getConfig().getName() : null;

        // The entity list is copied because entities are removed while looping.
        for (Entity entity : new ArrayList<>(instance.getWorld().getEntities())) {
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
    public void updateEditorDungeons(Collection<String> activeDungeonIds) {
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
        DungeonConfig dungeon = plugin.getDungeonManager().getDungeon(dungeonId);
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
     * @param stageId        stage id
     * @param mode           hologram mode tag (runtime/editor)
     * @param outputIds      output collection where spawned ids are added
     */
    private void spawnArmorStandHologram(World world, Location anchor, List<String> lines, String dungeonId,
            String stageId,
            String mode, List<UUID> outputIds) {
        if (world == null || anchor == null || lines == null || lines.isEmpty()) {
            return;
        }

        List<HologramLineSpec> lineSpecs = new ArrayList<>();
        addHologramLineSpecs(lineSpecs, anchor, lines, dungeonId, stageId, mode);
        spawnHologramLineSpecs(world, lineSpecs, outputIds);
    }

    private void addHologramLineSpecs(List<HologramLineSpec> lineSpecs, Location anchor, List<String> lines,
            String dungeonId, String stageId, String mode) {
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
            Location lineLocation = anchor.clone().add(0.0, -HOLOGRAM_LINE_SPACING * i, 0.0);
            lineSpecs.add(new HologramLineSpec(lineLocation, rawLine, dungeonId, stageId, mode));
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
                    .append(style.lineFormat()).append('|').append(style.pendingPrefix()).append('|')
                    .append(style.pendingColor()).append('|');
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

    private List<String> buildClickableInstructionLines(DungeonStage stage, StageRuntimeState.StageRuntimeProgress progress) {
        if (stage == null) {
            return List.of();
        }
        List<StageMission> pendingClickable = collectPendingClickableMissions(stage, progress);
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
        }, GATE_AUTOSAVE_DELAY_TICKS);
        gateAutosaveTasks.put(key, task);
    }

    private boolean saveGateSessionBlocks(GateEditSession session, DungeonStage stage) {
        if (session == null || stage == null) {
            return false;
        }
        // The stage gets its own copy of the working set, in insertion order. Further edits to the
        // session do not change the stage until the next save.
        stage.setGateBlocks(new LinkedHashSet<>(session.workingBlocks()));
        return saveStage(session.dungeonId(), stage);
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

    /**
     * Cancels the pending autosave of a session and writes it at once. True when nothing was
     * pending or the stage file was written.
     */
    private boolean flushGateAutosave(GateEditSession session) {
        BukkitTask task = gateAutosaveTasks.remove(gateSessionKey(session.dungeonId(), session.stageId()));
        if (task == null) {
            return true;
        }
        task.cancel();
        DungeonStage stage = getStage(session.dungeonId(), session.stageId());
        return stage == null || saveGateSessionBlocks(session, stage);
    }

    /**
     * Writes every pending gate autosave now, before a reload or on disable. Other stage edits are
     * saved when they are made. False when a stage file could not be written.
     */
    public boolean flushAll() {
        boolean saved = true;
        for (GateEditSession session : new ArrayList<>(gateEditSessionsByStage.values())) {
            saved &= flushGateAutosave(session);
        }
        return saved;
    }

    /**
     * Writes the pending gate autosaves of one dungeon and ends its gate sessions, so no autosave
     * runs after the dungeon is deleted.
     */
    public boolean flushPending(String dungeonId) {
        boolean saved = true;
        for (GateEditSession session : new ArrayList<>(gateEditSessionsByStage.values())) {
            if (session.dungeonId().equalsIgnoreCase(dungeonId)) {
                saved &= flushGateAutosave(session);
                clearGateSessions(session);
            }
        }
        return saved;
    }

    /**
     * Cancels the stage tasks, removes the editor holograms from the template worlds and drops
     * every editor session. Runs on disable before the instance manager ends the instance runtime.
     */
    public void close() {
        gateAutosaveTasks.values().forEach(BukkitTask::cancel);
        gateAutosaveTasks.clear();
        runtimeHologramRefreshTasks.values().forEach(BukkitTask::cancel);
        runtimeHologramRefreshTasks.clear();
        for (String dungeonId : new ArrayList<>(editorHolograms.keySet())) {
            removeEditorHolograms(dungeonId);
        }
        gateEditSessions.clear();
        gateEditSessionsByStage.clear();
        missionPlacementSessions.clear();
        openItemPaymentEditors.clear();
        openMissionGuis.clear();
    }

    /**
     * Drops the player's editor state: mission placement, item-payment editor and gate session.
     * A gate session left without editors writes its pending autosave and ends.
     */
    public void clearEditSession(Player player) {
        if (player == null) {
            return;
        }
        UUID playerId = player.getUniqueId();
        missionPlacementSessions.remove(playerId);
        openItemPaymentEditors.remove(playerId);
        GateEditSession session = gateEditSessions.remove(playerId);
        if (session != null) {
            session.editors().remove(playerId);
            if (session.editors().isEmpty()) {
                flushGateAutosave(session);
                clearGateSessions(session);
            }
        }
    }

    /**
     * Clears every stage state of a player who leaves the server.
     */
    public void cleanupPlayer(Player player) {
        clearEditSession(player);
        if (player != null) {
            clearPlayerGuiContext(player.getUniqueId());
        }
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
        int minY = Math.max(world.getMinHeight(), centerY - GATE_WORLD_SCAN_RADIUS);
        int maxY = Math.min(world.getMaxHeight() - 1, centerY + GATE_WORLD_SCAN_RADIUS);

        for (int x = centerX - GATE_WORLD_SCAN_RADIUS; x <= centerX + GATE_WORLD_SCAN_RADIUS; x++) {
            for (int z = centerZ - GATE_WORLD_SCAN_RADIUS; z <= centerZ + GATE_WORLD_SCAN_RADIUS; z++) {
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
                    // A gate block that turned to air leaves the gate and is remembered as removed,
                    // so a later world change at that spot will not bring it back.
                    if (current == Material.AIR && session.workingBlocks().remove(coordinate)) {
                        changed = true;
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
            openMissionGuis.remove(playerId);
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

    public void beginEditing(Player player, String dungeonId) {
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

    public void logFreeTierWarnings(String dungeonId) {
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
}
