// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

/** A player closes an inventory screen. */
public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(InventoryView view) { super(view); }
    public HumanEntity getPlayer() { return getView().getPlayer(); }
}
