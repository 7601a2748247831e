/*
 * Immutable integer block coordinate that can serve as a hash-set key. It converts to and from
 * Bukkit Locations, and any fractional part is lost when it is built from a Location.
 */
package com.welnovia.instanceddungeons.cache;

import org.bukkit.Location;
import org.bukkit.World;

public class BlockPos {

    private final int blockX;
    private final int blockY;
    private final int blockZ;

    public BlockPos(int blockX, int blockY, int blockZ) {
        this.blockX = blockX;
        this.blockY = blockY;
        this.blockZ = blockZ;
    }

    public int getBlockX() {
        return blockX;
    }

    public int getBlockY() {
        return blockY;
    }

    public int getBlockZ() {
        return blockZ;
    }

    public Location toLocation(World world) {
        return new Location(world, blockX, blockY, blockZ);
    }

    /**
     * Location.getBlockX floors rather than truncates, so x = -0.5 becomes -1, not 0.
     */
    public static BlockPos fromLocation(Location location) {
        return new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BlockPos other)) {
            return false;
        }

        return this.blockX == other.blockX
                && this.blockY == other.blockY
                && this.blockZ == other.blockZ;
    }

    @Override
    public int hashCode() {
        // Mixes all three coordinates with multiplier 31, matching equals, which compares all
        // three. For example, (1, 2, 3) gives 31 * (31 * 1 + 2) + 3 = 1026.
        return 31 * (31 * Integer.hashCode(blockX) + Integer.hashCode(blockY)) + Integer.hashCode(blockZ);
    }
}
