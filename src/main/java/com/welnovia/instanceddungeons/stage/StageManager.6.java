package com.welnovia.instanceddungeons.stage;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.dungeon.DungeonCost;
import com.welnovia.instanceddungeons.dungeon.DungeonInstance;
import com.welnovia.instanceddungeons.util.CustomItemBridge;
import com.welnovia.instanceddungeons.util.ItemUtils;
import com.welnovia.instanceddungeons.util.SpecialVanillaItem;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class StageManager {

    private record MissionGuiContext(String instanceId, String stageId) {}

    private record ItemPaymentEditorContext(String dungeonId, String stageId) {}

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
            this.amount += Math.max(1, extraAmount);
        }

        private DungeonCost toCost() {
            return new DungeonCost(type, itemId, Math.max(1, amount));
        }
    }

    private final InstancedDungeonsPlugin plugin;
    private final NamespacedKey stageHologramStageKey;
    private final Map<UUID, MissionGuiContext> openMissionGui;
    private final Map<UUID, ItemPaymentEditorContext> openItemPaymentEditors;
    private final Map<String, StageRuntimeState> runtimeStates;

    private void tryPayMoneyMission(Player player, DungeonInstance instance, StageRuntimeState state, StageRuntimeState.StageRuntimeProgress progress, StageMission mission) {
        if (!canPlayerPay(player, instance, mission.getPaymentMode())) {
            plugin.getMessageManager().sendMessage(player, "stage-leader-only-action");
            return;
        }
        if (!plugin.isVaultEnabled() || plugin.getEconomy() == null) {
            plugin.getMessageManager().sendMessage(player, "stage-economy-unavailable");
            return;
        }

        double amount = Math.max(0.0, mission.getMoneyAmount());
        if (amount <= 0.0) {
            amount = 1.0;
        }

        if (!plugin.getEconomy().has(player, amount)) {
            plugin.getMessageManager().sendMessage(player, "stage-not-enough-money");
            return;
        }

        EconomyResponse response = plugin.getEconomy().withdrawPlayer(player, amount);
        if (response == null || !response.transactionSuccess()) {
            plugin.getMessageManager().sendMessage(player, "stage-not-enough-money");
            return;
        }

        progress.setCounter(StageMissionType.MONEY_PAYMENT, missionTarget(mission));
        markMissionComplete(instance, state, progress, mission);
    }

    private void tryPayItemMission(Player player, DungeonInstance instance, StageRuntimeState state, StageRuntimeState.StageRuntimeProgress progress, StageMission mission) {
        if (!canPlayerPay(player, instance, mission.getPaymentMode())) {
            plugin.getMessageManager().sendMessage(player, "stage-leader-only-action");
            return;
        }
        if (mission.getItemCosts().isEmpty()) {
            player.sendMessage(ChatColor.RED + "This mission has no item requirements configured.");
            return;
        }

        List<DungeonCost> applicableCosts = mission.getItemCosts();
        if (applicableCosts.size() > 3) {
            applicableCosts = new ArrayList<>(applicableCosts.subList(0, 3));
        }

        if (!ItemUtils.hasRequiredItems(player, applicableCosts)) {
            plugin.getMessageManager().sendMessage(player, "stage-missing-items");
            return;
        }

        ItemUtils.removeItems(player, applicableCosts);
        progress.setCounter(StageMissionType.ITEM_PAYMENT, 1);
        markMissionComplete(instance, state, progress, mission);
    }

    private void openSacrificeGui(Player player, DungeonInstance instance, StageRuntimeState state, StageRuntimeState.StageRuntimeProgress progress, StageMission mission) {
        if (!canPlayerPay(player, instance, mission.getPaymentMode())) {
            plugin.getMessageManager().sendMessage(player, "stage-leader-only-action");
            return;
        }
        if (mission.getSacrificeMode() == StageSacrificeMode.LEADER_SELECTS && !instance.getPartyLeader().equals(player.getUniqueId())) {
            plugin.getMessageManager().sendMessage(player, "stage-leader-only-action");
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
        openMissionGui.put(player.getUniqueId(), new MissionGuiContext(instance.getInstanceId(), progress.getStage().getId()));
    }

    public void handleSacrificeSelectionClick(Player clicker, ItemStack clicked) {
        MissionGuiContext context = openMissionGui.get(clicker.getUniqueId());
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
            plugin.getMessageManager().sendMessage(clicker, "stage-sacrifice-vote-update", Map.of(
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
            if (!instance.getPartyLeader().equals(clicker.getUniqueId())) {
                plugin.getMessageManager().sendMessage(clicker, "stage-leader-only-action");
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
        openMissionGui.remove(clicker.getUniqueId());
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
                plugin.getMessageManager().sendMessage(participant, "stage-sacrifice-selected", Map.of("%player%", target.getName()));
            }
        }
    }

    private void executeSacrifice(Player target, DungeonInstance instance, StageMission mission) {
        if (mission.isSacrificeDropItems()) {
            dropAndClearSacrificeInventory(target);
        }

        if (mission.getSacrificeOutcome() == StageSacrificeOutcome.KICK) {
            Location exit = instance.getDungeon().getExitLocation();
            target.teleport(exit != null ? exit : plugin.getServer().getWorlds().getFirst().getSpawnLocation());
            plugin.getInstanceManager().removeSacrificedPlayer(instance, target);
            return;
        }

        instance.removePlayer(target.getUniqueId());
        instance.addSpectator(target.getUniqueId());
        plugin.getInstanceManager().removeFromTimerBossBar(instance, target);
        plugin.getInstanceManager().reassignLeaderIfNeeded(instance, target.getUniqueId());
        target.setGameMode(GameMode.SPECTATOR);
        plugin.getMessageManager().sendMessage(target, "became-spectator");
    }

    private boolean failIfNoContinuingPlayersAfterSacrifice(DungeonInstance instance) {
        if (instance == null || !instance.isActive() || instance.hasContinuingPlayers()) {
            return false;
        }

        plugin.getInstanceManager().failInstance(instance, "all-players-dead");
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
        for (DungeonCost cost : mission.getItemCosts()) {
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

        List<DungeonCost> costs = parseEditorCosts(player, inventory);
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

    private List<DungeonCost> parseEditorCosts(Player player, Inventory inventory) {
        Map<String, DungeonCostAccumulator> byKey = new LinkedHashMap<>();
        for (ItemStack item : inventory.getContents()) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            if (SpecialVanillaItem.hasUnsupportedEnchantments(item)) {
                player.sendMessage(ChatColor.GOLD + "Enchanted equipment/item support is available in InstancedDungeons Pro. "
                    + ChatColor.YELLOW + "This entry was saved as the base vanilla item.");
                plugin.sendProUpgradeMessage(player, "More info:");
            }
            DungeonCost cost = parseItemAsCost(item);
            if (cost == null) {
                continue;
            }
            // Merge stacks of the same item type and id into one cost entry
            String key = cost.getType().name() + "\u0000" + cost.getItemId().toLowerCase(Locale.ROOT);
            byKey.computeIfAbsent(key, ignored -> new DungeonCostAccumulator(cost.getType(), cost.getItemId()))
                .add(cost.getAmount());
        }

        List<DungeonCost> costs = new ArrayList<>();
        for (DungeonCostAccumulator accumulator : byKey.values()) {
            costs.add(accumulator.toCost());
        }
        return costs;
    }

    private DungeonCost parseItemAsCost(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }

        DungeonCost.CostType type = DungeonCost.CostType.VANILLA;
        String itemId = item.getType().name();
        int amount = Math.max(1, item.getAmount());

        for (DungeonCost.CostType candidateType : List.of(DungeonCost.CostType.ITEMSADDER, DungeonCost.CostType.ORAXEN,
            DungeonCost.CostType.NEXO, DungeonCost.CostType.MYTHIC_ITEM)) {
            String customId = CustomItemBridge.getCustomIdFromItem(plugin, item, candidateType);
            if (customId != null && !customId.isBlank()) {
                type = candidateType;
                itemId = customId;
                break;
            }
        }
        if (type == DungeonCost.CostType.VANILLA) {
            itemId = SpecialVanillaItem.toConfigId(item).orElse(item.getType().name());
        }
        return new DungeonCost(type, itemId, amount);
    }

    private List<ItemStack> createItemsFromCost(DungeonCost cost) {
        if (cost == null) {
            return List.of();
        }
        if (cost.getType() == DungeonCost.CostType.VANILLA) {
            ItemStack special = SpecialVanillaItem.createItem(cost.getItemId());
            if (special != null) {
                return SpecialVanillaItem.createItemStacks(cost.getItemId(), Math.max(1, cost.getAmount()));
            }
            List<ItemStack> items = SpecialVanillaItem.createItemStacks(cost.getItemId(), Math.max(1, cost.getAmount()));
            return items.isEmpty() ? List.of() : items;
        }

        ItemStack item = CustomItemBridge.createItem(plugin, cost.getType(), cost.getItemId(), Math.max(1, cost.getAmount()));
        return item == null ? List.of() : List.of(item);
    }

    private boolean canPlayerPay(Player player, DungeonInstance instance, StagePaymentMode mode) {
        return mode != StagePaymentMode.LEADER_ONLY || instance.getPartyLeader().equals(player.getUniqueId());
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
                plugin.getMessageManager().sendMessage(player, "stage-mission-completed", Map.of("%mission%", toDisplayMissionName(mission.getType())));
            }
        }

        tryOpenActiveGate(instance, state, progress);
    }

}
