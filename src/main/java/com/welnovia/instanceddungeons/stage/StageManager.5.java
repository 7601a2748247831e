package com.welnovia.instanceddungeons.stage;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.dungeon.DungeonCost;
import com.welnovia.instanceddungeons.dungeon.DungeonInstance;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.data.AnaloguePowerable;
import org.bukkit.block.data.Powerable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Drives stage missions for dungeon instances: stage holograms, the mission GUI, and stage key
 * items that are bound to one stage and one instance by persistent data tags.
 */
public class StageManager {

    private final InstancedDungeonsPlugin plugin;
    private final NamespacedKey missionPlacementTypeKey;
    private final NamespacedKey missionKeyItemKey;
    private final NamespacedKey missionKeyStageKey;
    private final NamespacedKey missionKeyInstanceKey;
    private final NamespacedKey stageHologramKey;
    private final NamespacedKey stageHologramDungeonKey;
    private final NamespacedKey stageHologramStageKey;
    /**
     * Keyed by player UUID; holds the instance and stage whose mission GUI that player last
     * opened, so GUI clicks can be resolved back to them.
     */
    private final Map<UUID, MissionGuiContext> openMissionGui;
    private final Map<String, StageRuntimeState> runtimeStates;
    /**
     * Instance id to pending key drops, keyed by chest position plus lower-cased stage id; an
     * entry is removed once its chest hands the keys out.
     */
    private final Map<String, Map<String, Integer>> missionKeyDropsByInstance;
    /**
     * Instance id to lower-cased stage ids that already have a key drop assigned, so a stage gets
     * no second fallback drop.
     */
    private final Map<String, Set<String>> missionKeyAssignedStagesByInstance;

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
        if (hologramDungeonId == null || hologramStageId == null || !instance.getDungeon().getId().equalsIgnoreCase(hologramDungeonId)) {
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
            plugin.getMessageManager().sendMessage(player, "stage-locked-previous");
            return true;
        }

        List<StageMission> clickable = collectPendingClickableMissions(clickedStage, progress);
        // The leader-only message appears only when every pending clickable mission is
        // leader-only; with a mix, anyone may open the GUI.
        if (!clickable.isEmpty() && clickable.stream().allMatch(this::isLeaderOnlyMission)
                && !instance.getPartyLeader().equals(player.getUniqueId())) {
            plugin.getMessageManager().sendMessage(player, "stage-leader-only-action");
            return true;
        }

        ItemStack mainHand = player.getInventory().getItemInMainHand();
        // A matching key in the main hand wins over the GUI, but only while the key mission is
        // still pending; otherwise the GUI opens as usual.
        if (mainHand != null && isMissionKeyItem(mainHand, clickedStage.getId(), instance.getInstanceId())) {
            StageMission keyMission = clickedStage.getSingleMission(StageMissionType.REQUIRED_KEY);
            if (keyMission != null && !progress.isMissionCompleted(StageMissionType.REQUIRED_KEY)) {
                acceptMissionKey(player, instance, state, progress, keyMission, mainHand);
                return true;
            }
        }
        openMissionGui(player, instance, clickedStage, progress);
        return true;
    }

    public boolean isStageHologram(ArmorStand stand) {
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

    public ItemStack createMissionKeyItem(String stageId, String instanceId, int amount, List<String> customLore) {
        // Amounts of zero or less still produce one key.
        ItemStack key = new ItemStack(Material.TRIPWIRE_HOOK, Math.max(1, amount));
        ItemMeta meta = key.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(String.valueOf(ChatColor.GOLD) + "Dungeon Stage Key");
            List<String> lore = new ArrayList<>();
            lore.add(String.valueOf(ChatColor.GRAY) + "Used to unlock stage missions.");
            lore.add(String.valueOf(ChatColor.DARK_GRAY) + "Stage: " + stageId);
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
    public int reserveMissionKeyDropAmount(DungeonInstance instance, Location chestLocation, String chestId,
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
        plugin.getMessageManager().sendMessage(player, "stage-key-accepted",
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
        Inventory inv = Bukkit.createInventory(null, 27, String.valueOf(ChatColor.DARK_PURPLE) + "Stage Missions: " + stage.getId());
        fillGuiBackground(inv);
        int[] slots = centeredSlots(clickable.size());
        // Only the first five missions get a slot; any beyond that are not shown.
        for (int i = 0; i < clickable.size() && i < slots.length; i++) {
            StageMission mission = clickable.get(i);
            inv.setItem(slots[i], buildMissionIcon(mission, progress, instance));
        }
        player.openInventory(inv);
        // Recorded after opening, so clicks can be traced to the instance and stage.
        openMissionGui.put(player.getUniqueId(), new MissionGuiContext(instance.getInstanceId(), stage.getId()));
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
            meta.setDisplayName(String.valueOf(ChatColor.BLACK) + " ");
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
        meta.setDisplayName(String.valueOf(ChatColor.LIGHT_PURPLE) + toDisplayMissionName(mission.getType()));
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
        lore.add(String.valueOf(ChatColor.GRAY) + "Progress: " + progress.getCounter(mission.getType()) + "/" + missionTarget(mission));
        lore.add(String.valueOf(ChatColor.DARK_GRAY) + "Click to interact.");
        if (mission.getType() == StageMissionType.MONEY_PAYMENT) {
            lore.add(String.valueOf(ChatColor.GOLD) + "Cost: " + mission.getMoneyAmount());
        }
        if (mission.getType() == StageMissionType.ITEM_PAYMENT) {
            for (DungeonCost cost : mission.getItemCosts()) {
                lore.add(String.valueOf(ChatColor.AQUA) + "- " + cost.getType().name() + ": " + cost.getItemId() + " x" + cost.getAmount());
            }
        }
        if (mission.getType() == StageMissionType.SACRIFICE) {
            lore.add(String.valueOf(ChatColor.RED) + "Mode: " + mission.getSacrificeMode().name());
            lore.add(String.valueOf(ChatColor.GRAY) + "Outcome: " + mission.getSacrificeOutcome().name());
            lore.add(String.valueOf(ChatColor.GRAY) + "Drop Items: " + mission.isSacrificeDropItems());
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
        for (DungeonCost cost : mission.getItemCosts()) {
            parts.add(cost.getType().name() + ":" + cost.getItemId() + " x" + cost.getAmount());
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
        MissionGuiContext context = openMissionGui.get(player.getUniqueId());
        if (context == null || clicked == null || clicked.getType() == Material.BLACK_STAINED_GLASS_PANE) {
            return;
        }
        DungeonInstance instance = plugin.getInstanceManager().getInstance(context.instanceId());
        if (instance == null || !instance.isActive()) {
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
                openMissionGui.remove(player.getUniqueId());
            }
            case ITEM_PAYMENT -> {
                tryPayItemMission(player, instance, state, progress, mission);
                player.closeInventory();
                openMissionGui.remove(player.getUniqueId());
            }
            default -> {
            }
        }
    }

    private record MissionGuiContext(String instanceId, String stageId) {}
}
