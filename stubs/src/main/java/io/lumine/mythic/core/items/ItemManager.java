// Stand-in of the MythicMobs API (not the real one): a plain working replacement for tests and the host example.
package io.lumine.mythic.core.items;

import java.util.Optional;
import java.util.Set;
import org.bukkit.inventory.ItemStack;
import standin.StandInItemPlugin;

/** The mob plug-in's items, kept by the "MythicMobs" plug-in when it is a {@link StandInItemPlugin}. */
public class ItemManager {
    /** An item type; it generates the plug-in's own stacks, which BukkitAdapter.adapt turns into server ones. */
    public record MythicItem(ItemStack item) {
        public GeneratedStack generateItemStack(int amount) {
            ItemStack stack = item.clone();
            stack.setAmount(amount);
            return new GeneratedStack(stack);
        }
    }

    /** A stack as the mob plug-in holds it. */
    public record GeneratedStack(ItemStack item) { }

    private static StandInItemPlugin items() { return StandInItemPlugin.get("MythicMobs"); }

    public boolean isMythicItem(ItemStack stack) { return getMythicTypeFromItem(stack) != null; }

    /** The item type the stack is, or null. */
    public String getMythicTypeFromItem(ItemStack stack) { return items() == null ? null : items().idOf(stack); }

    public Optional<MythicItem> getItem(String id) {
        return Optional.ofNullable(items() == null ? null : items().create(id)).map(MythicItem::new);
    }

    public Set<String> getItemNames() { return items() == null ? Set.of() : items().ids(); }
}
