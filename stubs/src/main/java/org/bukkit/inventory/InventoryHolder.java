// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.inventory;

/** What an inventory belongs to. */
public interface InventoryHolder {
}
