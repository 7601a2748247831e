// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.block.data;

/** A block with a power level from 0 to 15 (weighted plates, daylight detectors ...). */
public interface AnaloguePowerable extends BlockData {
    int getPower();
    void setPower(int power);
}
