// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

public class StandInArmorStand extends StandInLivingEntity implements ArmorStand {
    private boolean marker;
    private boolean small;
    private boolean visible = true;

    public StandInArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, location);
    }

    public void setMarker(boolean marker) { this.marker = marker; }
    public void setSmall(boolean small) { this.small = small; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
