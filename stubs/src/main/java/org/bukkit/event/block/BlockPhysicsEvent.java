// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A block is updated by a change beside it. */
public class BlockPhysicsEvent extends BlockEvent implements Cancellable {
    public BlockPhysicsEvent(Block block) { super(block); }
}
