// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An event about a block. */
public abstract class BlockEvent extends Event {
    private final Block block;

    public BlockEvent(Block block) { this.block = block; }
    public Block getBlock() { return block; }
}
