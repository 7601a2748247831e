// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open inventory screen: the top inventory above the player's own. */
public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
    /** The inventory a raw slot of this screen belongs to (top slots first), or null outside both. */
    Inventory getInventory(int rawSlot);
    /** The slot index within {@link #getInventory(int)}. */
    int convertSlot(int rawSlot);
}
