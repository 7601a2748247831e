// Stand-in of the Oraxen API (not the real one): a plain working replacement for tests and the host example.
package io.th0rgal.oraxen.api;

import java.util.Set;
import org.bukkit.inventory.ItemStack;
import standin.StandInItemPlugin;

/** The items of the "Oraxen" plug-in ({@link StandInItemPlugin}). */
public final class OraxenItems {
    private OraxenItems() { }

    private static StandInItemPlugin items() { return StandInItemPlugin.get("Oraxen"); }

    /** The id of the item the stack is, or null for any other stack. */
    public static String getIdByItem(ItemStack stack) { return items() == null ? null : items().idOf(stack); }

    /** A builder of the item of that id, or null. */
    public static StandInItemPlugin.Builder getItemById(String id) {
        ItemStack item = items() == null ? null : items().create(id);
        return item == null ? null : new StandInItemPlugin.Builder(item);
    }

    public static Set<String> getItemNames() { return items() == null ? Set.of() : items().ids(); }
}
