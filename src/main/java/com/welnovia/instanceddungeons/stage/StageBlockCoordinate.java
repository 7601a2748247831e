package com.welnovia.instanceddungeons.stage;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Immutable block coordinate without a world, used as a set or map key for gate and mission
 * blocks. Equality and hashing use all three axes.
 */
public record StageBlockCoordinate(int x, int y, int z) {

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /**
     * Block coordinates are floored; the fractional position and rotation are dropped.
     */
    public static StageBlockCoordinate fromLocation(Location location) {
        return new StageBlockCoordinate(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * The result is the block's minimum corner, not its centre.
     */
    public Location toBlockLocation(World world) {
        return new Location(world, x, y, z);
    }
}
