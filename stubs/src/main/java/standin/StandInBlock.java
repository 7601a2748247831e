// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** The block at a position of a {@link StandInWorld}; it reads and writes the world. */
public record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public StandInWorld getWorld() { return world; }
    public Location getLocation() { return new Location(world, x, y, z); }

    StandInWorld.Entry entry() { return world.entry(x, y, z); }

    public Material getType() {
        return entry() == null ? Material.AIR : entry().data.getMaterial();
    }

    public void setType(Material type) { setType(type, true); }

    public void setType(Material type, boolean applyPhysics) {
        if (getType() != type) {
            world.put(x, y, z, StandInBlockData.of(type));
        }
    }

    public StandInBlockData getBlockData() {
        return entry() == null ? StandInBlockData.of(Material.AIR) : entry().data.clone();
    }

    /** Keeps a chest's contents when only the data of the same type changes. */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        if (entry() != null && getType() == data.getMaterial()) {
            entry().data = ((StandInBlockData) data).clone();
            world.changed();
        } else {
            world.put(x, y, z, ((StandInBlockData) data).clone());
        }
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public BlockState getState() {
        return entry() != null && entry().inventory != null ? new StandInChest(this) : new StandInBlockState(this);
    }

    @Override
    public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}"; }
}
