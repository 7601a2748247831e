// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/** A player opens an inventory screen. */
public class InventoryOpenEvent extends InventoryEvent implements Cancellable {
    public InventoryOpenEvent(InventoryView view) { super(view); }
}
