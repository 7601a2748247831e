// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.Location;
import org.bukkit.block.BlockState;

/** A snapshot of a block's type and data. */
public class StandInBlockState implements BlockState {
    protected final StandInBlock block;
    private final StandInBlockData data;

    public StandInBlockState(StandInBlock block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    public Location getLocation() { return block.getLocation(); }

    public boolean update() {
        if (block.getType() != data.getMaterial()) {
            return false;
        }
        block.setBlockData(data, false);
        return true;
    }
}
