// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** Liquid flows (or a dragon egg teleports) from a block to another. */
public class BlockFromToEvent extends BlockEvent implements Cancellable {
    private final Block toBlock;

    public BlockFromToEvent(Block block, Block toBlock) {
        super(block);
        this.toBlock = toBlock;
    }

    public Block getToBlock() { return toBlock; }
}
