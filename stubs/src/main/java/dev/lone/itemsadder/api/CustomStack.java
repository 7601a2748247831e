// Stand-in of the ItemsAdder API (not the real one): a plain working replacement for tests and the host example.
package dev.lone.itemsadder.api;

import java.util.Set;
import org.bukkit.inventory.ItemStack;
import standin.StandInItemPlugin;

/** An item of the "ItemsAdder" plug-in ({@link StandInItemPlugin}): its id and its stack. */
public class CustomStack {
    private final String id;
    private final ItemStack item;

    private CustomStack(String id, ItemStack item) {
        this.id = id;
        this.item = item;
    }

    private static StandInItemPlugin items() { return StandInItemPlugin.get("ItemsAdder"); }

    /** The item the stack is, or null for any other stack. */
    public static CustomStack byItemStack(ItemStack stack) {
        String id = items() == null ? null : items().idOf(stack);
        return id == null ? null : new CustomStack(id, stack.clone());
    }

    /** The item of that id, or null. */
    public static CustomStack getInstance(String id) {
        ItemStack item = items() == null ? null : items().create(id);
        return item == null ? null : new CustomStack(id, item);
    }

    public static Set<String> getNamespacedIdsInRegistry() { return items() == null ? Set.of() : items().ids(); }
    public String getId() { return id; }
    public ItemStack getItemStack() { return item.clone(); }
}
