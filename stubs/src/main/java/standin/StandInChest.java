// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.block.Chest;
import org.bukkit.inventory.Inventory;

/** A chest snapshot: its inventory is the chest's own; its persistent data is written back by update(). */
public class StandInChest extends StandInBlockState implements Chest {
    private final StandInDataContainer data;
    private final Inventory inventory;

    public StandInChest(StandInBlock block) {
        super(block);
        data = block.entry().tileData.copy();
        inventory = block.entry().inventory;
    }

    public Inventory getInventory() { return inventory; }
    public StandInDataContainer getPersistentDataContainer() { return data; }

    @Override
    public boolean update() {
        if (!super.update()) {
            return false;
        }
        block.entry().tileData = data.copy();
        block.world().changed();
        return true;
    }
}
