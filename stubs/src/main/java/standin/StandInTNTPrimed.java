// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TNTPrimed;

/** Lit TNT; it never goes off by itself in the stand-in. */
public class StandInTNTPrimed extends StandInEntity implements TNTPrimed {
    public StandInTNTPrimed(Location location) {
        super(EntityType.TNT, location);
    }
}
