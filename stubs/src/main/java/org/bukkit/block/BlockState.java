// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.block;

import org.bukkit.Location;

/** A snapshot of a block; {@link #update()} writes it back. */
public interface BlockState {
    Location getLocation();
    /** False when the block's type changed since the snapshot. */
    boolean update();
}
