// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/** An inventory of a fixed size, with a holder and a title. */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] items;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public String getTitle() { return title; }

    @Override
    public int getSize() { return items.length; }

    /** The number of leading slots that items are added to. */
    protected int storageSize() { return items.length; }

    @Override
    public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.isEmpty() ? null : item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = toAdd[i];
            int remaining = item.getAmount();
            // Bukkit caps stacks at the inventory's own maximum stack size, 64 unless changed;
            // this stub always uses 64.
            int max = Math.min(item.getMaxStackSize(), 64);
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack present = items[slot];
                if (present != null && present.isSimilar(item) && present.getAmount() < max) {
                    int moved = Math.min(remaining, max - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (items[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    items[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() { return items.clone(); }

    @Override
    public ItemStack[] getStorageContents() { return Arrays.copyOf(items, storageSize()); }

    @Override
    public void clear() { Arrays.fill(items, null); }

    /**
     * This iterates a copy taken at the call, so later slot changes are not seen, unlike Bukkit,
     * whose inventory iterator reads each slot as it goes.
     */
    @Override
    public Iterator<ItemStack> iterator() { return Arrays.asList(items.clone()).iterator(); }

    @Override
    public String toString() {
        return "Inventory{" + title + ", " + Arrays.toString(items) + "}";
    }
}
