// Stand-in of the WorldEdit API (not the real one): a plain working replacement for tests and the host example.
package com.sk89q.worldedit.bukkit;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** Hands server players and worlds to the world-editing plug-in, which takes them as they are. */
public final class BukkitAdapter {
    private BukkitAdapter() { }

    public static Player adapt(Player player) { return player; }
    public static World adapt(World world) { return world; }
}
