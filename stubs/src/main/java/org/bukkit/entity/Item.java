// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item. */
public interface Item extends Entity {
    ItemStack getItemStack();
}
