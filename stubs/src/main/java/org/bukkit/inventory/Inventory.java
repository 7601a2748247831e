// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.inventory;

import java.util.HashMap;

/** Numbered slots holding item stacks; an empty slot holds null. */
public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    ItemStack[] getContents();
    /** The slots items are added to (all of them, except armour and off hand in a player's inventory). */
    ItemStack[] getStorageContents();
    void clear();
}
