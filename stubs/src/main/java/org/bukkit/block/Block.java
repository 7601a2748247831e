// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** The block at one position of a world (a view: it always shows what the world holds now). */
public interface Block {
    int getX();
    int getY();
    int getZ();
    World getWorld();
    Location getLocation();
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    /** A copy of the block's data; changes take effect through {@link #setBlockData}. */
    BlockData getBlockData();
    void setBlockData(BlockData data, boolean applyPhysics);
    Block getRelative(BlockFace face);
    /** A snapshot of the block; a chest's snapshot is a {@link Chest}. */
    BlockState getState();
}
