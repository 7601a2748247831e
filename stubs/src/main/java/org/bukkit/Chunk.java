// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit;

import org.bukkit.block.BlockState;

public interface Chunk {
    /** The states of the chests in this chunk. */
    BlockState[] getTileEntities();
}
