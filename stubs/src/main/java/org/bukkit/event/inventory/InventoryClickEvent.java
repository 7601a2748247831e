// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player clicks a raw slot of an open screen: top-inventory slots first, then the player's own; negative is outside. */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() { return getView().getPlayer(); }

    /** The inventory the clicked slot belongs to, or null outside both. */
    public Inventory getClickedInventory() { return getView().getInventory(rawSlot); }

    /** The slot index within the clicked inventory. */
    public int getSlot() { return rawSlot < 0 ? rawSlot : getView().convertSlot(rawSlot); }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }

    public boolean isShiftClick() { return click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT; }
}
