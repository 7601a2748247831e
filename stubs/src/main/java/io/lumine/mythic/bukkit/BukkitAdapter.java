// Stand-in of the MythicMobs API (not the real one): a plain working replacement for tests and the host example.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.core.items.ItemManager;
import org.bukkit.inventory.ItemStack;

/** Turns the mob plug-in's stacks into server ones. */
public final class BukkitAdapter {
    private BukkitAdapter() { }

    public static ItemStack adapt(ItemManager.GeneratedStack stack) { return stack.item().clone(); }
}
