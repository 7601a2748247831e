// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.block.data;

/** A block that is on or off (buttons, levers, doors, plates, repeaters ...). */
public interface Powerable extends BlockData {
    boolean isPowered();
    void setPowered(boolean powered);
}
