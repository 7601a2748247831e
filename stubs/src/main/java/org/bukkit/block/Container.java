// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataHolder;

/** A block with an inventory. Its inventory is the block's own (live); its persistent data is written by update(). */
public interface Container extends BlockState, PersistentDataHolder {
    Inventory getInventory();
}
