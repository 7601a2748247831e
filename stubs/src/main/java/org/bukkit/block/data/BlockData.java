// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();
}
