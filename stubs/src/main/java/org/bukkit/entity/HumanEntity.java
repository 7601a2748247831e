// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    PlayerInventory getInventory();
    /** Opens the inventory (closing any open one); null when a listener cancels the opening. */
    InventoryView openInventory(Inventory inventory);
    /** The open screen; the player's own crafting screen when none is open. */
    InventoryView getOpenInventory();
    void closeInventory();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
}
