// Stand-in of the Nexo API (not the real one): a plain working replacement for tests and the host example.
package com.nexomc.nexo.api;

import java.util.Set;
import org.bukkit.inventory.ItemStack;
import standin.StandInItemPlugin;

/** The items of the "Nexo" plug-in ({@link StandInItemPlugin}). */
public final class NexoItems {
    private NexoItems() { }

    private static StandInItemPlugin items() { return StandInItemPlugin.get("Nexo"); }

    /** The id of the item the stack is, or null for any other stack. */
    public static String idFromItem(ItemStack stack) { return items() == null ? null : items().idOf(stack); }

    /** A builder of the item of that id, or null. */
    public static StandInItemPlugin.Builder itemFromId(String id) {
        ItemStack item = items() == null ? null : items().create(id);
        return item == null ? null : new StandInItemPlugin.Builder(item);
    }

    public static Set<String> itemNames() { return items() == null ? Set.of() : items().ids(); }
}
