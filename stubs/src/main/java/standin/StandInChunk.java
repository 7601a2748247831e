// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.Chunk;
import org.bukkit.block.BlockState;

/** A chunk of a {@link StandInWorld}; every chunk counts as loaded. */
public record StandInChunk(StandInWorld world, int x, int z) implements Chunk {
    public BlockState[] getTileEntities() { return world.tileEntities(x, z); }
}
