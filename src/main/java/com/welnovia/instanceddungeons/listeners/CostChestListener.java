/*
 * Saves dungeon item costs edited in a chest and routes clicks in the stage menus. openCostEditor
 * fills a 27-slot chest from the dungeon's item requirements and tags the player with an editing
 * flag and the dungeon id in their persistent data. When the player then closes an inventory,
 * onInventoryClose reads its contents through toCostEntry, merges equal items, stores them on the
 * DungeonConfig and removes both tags. Every close first goes to the stage manager, which may
 * claim it as an item-payment editor close. Clicks in menus titled "Choose Sacrifice" or starting
 * with "Stage Missions: " are cancelled and forwarded to the stage manager.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonConfig;
import com.welnovia.instanceddungeons.config.ItemSource;
import com.welnovia.instanceddungeons.registry.CustomItemResolver;
import com.welnovia.instanceddungeons.registry.SpecialItems;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles the chest GUI used to configure dungeon costs.
 * When a player closes an inventory with the cost marker, save its contents as costs.
 * Also routes the stage menus: the item-payment editor, the mission menu and the sacrifice menu.
 */
public class CostChestListener implements Listener {

    private final InstancedDungeonsPlugin plugin;
    /**
     * Both keys are in the minecraft namespace on the player's persistent data; openCostEditor
     * writes them and onInventoryClose removes them after saving.
     */
    private static final String CHEST_EDITING_KEY = "cost_chest_editing";
    private static final String DUNGEON_ID_KEY = "cost_dungeon_id";

    public CostChestListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();

        // Stage menus: the item-payment editor saves its items, a closed mission menu is forgotten.
        if (plugin.getStageManager().handleItemPaymentEditorClose(player, event.getInventory())) {
            // When the stage manager has consumed the close, the GUI context is not cleared and
            // the cost flag is not checked.
            return;
        }
        // Any other close drops the player's mission-menu context before the cost check runs.
        plugin.getStageManager().clearPlayerGuiContext(player.getUniqueId());

        // Check if player was editing a cost chest
        PersistentDataContainer dataContainer = player.getPersistentDataContainer();
        // The flag sits on the player, not on the closed inventory, so the close that follows
        // openCostEditor is read as the cost chest. Without the flag, the method stops here.
        if (!dataContainer.has(NamespacedKey.minecraft(CHEST_EDITING_KEY), PersistentDataType.STRING)) {
            return;
        }

        // Get the dungeon ID
        String dungeonId = dataContainer.get(NamespacedKey.minecraft(DUNGEON_ID_KEY), PersistentDataType.STRING);
        if (dungeonId == null) {
            return;
        }

        DungeonConfig config = plugin.getDungeonManager().getDungeon(dungeonId);
        if (config == null) {
            return;
        }

        Inventory inventory = event.getInventory();
        List<ItemSource> costs = new ArrayList<>();
        // The money cost is read before setItemRequirements and written back after, so replacing the
        // cost list leaves it unchanged.
        double preservedMoneyCost = config.getMoneyCost();

        // Slots are scanned in order, and empty slots and air are skipped.
        for (ItemStack item : inventory.getContents()) {
            if (item != null && !item.getType().isAir()) {
                if (SpecialItems.isMultiEnchantedBook(item)) {
                    player.sendMessage(ChatColor.GOLD + "Enchanted equipment/item support is available in InstancedDungeons Pro. "
                            + ChatColor.YELLOW + "This entry was saved as the base vanilla item.");
                    plugin.sendProUpgradeMessage(player, "More info:");
                }
                ItemSource cost = toCostEntry(item);
                if (cost != null) {
                    // The stacks of one item are saved as one entry, so a cost above one stack
                    // keeps its amount.
                    ItemSource same = costs.stream().filter(c -> c.getProvider() == cost.getProvider()
                            && c.getName().equals(cost.getName())).findFirst().orElse(null);
                    if (same != null) {
                        costs.set(costs.indexOf(same), new ItemSource(cost.getProvider(), cost.getName(), same.getAmount() + cost.getAmount()));
                    } else {
                        costs.add(cost);
                    }
                }
            }
        }

        // The merged list replaces every earlier item requirement, so an empty chest leaves the
        // dungeon with no item cost.
        config.setItemRequirements(costs);
        config.setMoneyCost(preservedMoneyCost);
        plugin.getDungeonManager().saveDungeon(dungeonId);

        // Clear the editing flag
        dataContainer.remove(NamespacedKey.minecraft(CHEST_EDITING_KEY));
        dataContainer.remove(NamespacedKey.minecraft(DUNGEON_ID_KEY));

        player.sendMessage(ChatColor.GREEN + "Costs updated for dungeon: " + dungeonId);
    }

    /**
     * Clicks in the stage mission and sacrifice menus pick an entry; their items cannot be taken.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Colour codes are stripped so the title matches whatever colours the menu uses.
        String title = ChatColor.stripColor(event.getView().getTitle());
        boolean sacrifice = "Choose Sacrifice".equals(title);
        if (!(event.getWhoClicked() instanceof Player player) || !(sacrifice || title.startsWith("Stage Missions: "))) {
            return;
        }
        // Every click made while one of these menus is open is cancelled, including clicks in the
        // player's own inventory, so no item moves into or out of the menu.
        event.setCancelled(true);
        // Only clicks in the top menu are routed. A click outside any window has a null clicked
        // inventory and also stops here.
        if (!event.getView().getTopInventory().equals(event.getClickedInventory())) {
            return;
        }
        if (sacrifice) {
            plugin.getStageManager().handleSacrificeSelectionClick(player, event.getCurrentItem());
        } else {
            plugin.getStageManager().handleMissionGuiClick(player, event.getClickedInventory(), event.getCurrentItem());
        }
    }

    /**
     * Turns one stack into a cost entry and keeps its amount. The custom providers are asked in
     * the order ITEMSADDER, ORAXEN, NEXO, MYTHIC_ITEM, and the first non-blank id wins. Otherwise
     * the stack is vanilla and is named by its SpecialItems key or, failing that, its material
     * name: for example, a plain DIAMOND stack of 5 becomes VANILLA, DIAMOND, 5.
     */
    private ItemSource toCostEntry(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }

        ItemSource.ItemProvider provider = ItemSource.ItemProvider.VANILLA;
        String identifier = item.getType().name();
        int amount = item.getAmount();

        for (ItemSource.ItemProvider candidate : List.of(
                ItemSource.ItemProvider.ITEMSADDER,
                ItemSource.ItemProvider.ORAXEN,
                ItemSource.ItemProvider.NEXO,
                ItemSource.ItemProvider.MYTHIC_ITEM
        )) {
            String id = CustomItemResolver.getItemId(plugin, item, candidate);
            if (id != null && !id.isBlank()) {
                provider = candidate;
                identifier = id;
                break;
            }
        }

        if (provider == ItemSource.ItemProvider.VANILLA) {
            identifier = SpecialItems.lookupKey(item).orElse(item.getType().name());
        }
        return new ItemSource(provider, identifier, amount);
    }

    /**
     * Opens the cost chest editor for a dungeon.
     */
    public static void openCostEditor(Player player, String dungeonId, DungeonConfig config) {
        // The chest has no holder and 27 slots; on close it is recognised by the player flag, not
        // by this title.
        Inventory inventory = Bukkit.createInventory(null, 27, "Dungeon Costs");

        // Load existing costs
        for (ItemSource cost : config.getItemRequirements()) {
            ItemStack item = toItemStack(cost);
            if (item != null) {
                // addItem fills free slots, so an amount above one stack spreads over several
                // slots and is merged back into one entry on close.
                inventory.addItem(item);
            }
        }

        // Mark the inventory as a cost editor
        PersistentDataContainer dataContainer = player.getPersistentDataContainer();
        // Both tags are set before the inventory opens, so they are in place when the close event
        // arrives.
        dataContainer.set(NamespacedKey.minecraft(CHEST_EDITING_KEY), PersistentDataType.STRING, "true");
        dataContainer.set(NamespacedKey.minecraft(DUNGEON_ID_KEY), PersistentDataType.STRING, dungeonId);

        player.openInventory(inventory);
    }

    /**
     * Rebuilds a stack from a saved entry for the editor. A null result makes openCostEditor skip
     * that entry.
     */
    private static ItemStack toItemStack(ItemSource cost) {
        if (cost.getProvider() == ItemSource.ItemProvider.VANILLA) {
            ItemStack item = SpecialItems.createItem(cost.getName());
            if (item != null) {
                item.setAmount(cost.getAmount());
                return item;
            }
            // When createItem gives null, this falls back to createItems and uses only the first
            // stack it returns.
            List<ItemStack> items = SpecialItems.createItems(cost.getName(), cost.getAmount());
            return items.isEmpty() ? null : items.get(0);
        }
        return CustomItemResolver.createItem(InstancedDungeonsPlugin.getInstance(), cost.getProvider(), cost.getName(), cost.getAmount());
    }
}
