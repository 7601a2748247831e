package com.welnovia.instanceddungeons.stage;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Immutable block coordinate without a world, used as a set or map key for gate and mission
 * blocks. Equality and hashing use all three axes.
 */
public final class StageBlockCoordinate {

    private final int x;
    private final int y;
    private final int z;

    public StageBlockCoordinate(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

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

    @Override
    public boolean equals(Object other) {
        return other instanceof StageBlockCoordinate c && c.x == x && c.y == y && c.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }
}
