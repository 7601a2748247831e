// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

/** A thrown or shot entity (arrow, pearl, trident, wind charge ...); nothing in the stand-in shoots one, so it has no shooter. */
public class StandInProjectile extends StandInEntity implements Projectile {
    public StandInProjectile(EntityType type, Location location) {
        super(type, location);
    }

    public ProjectileSource getShooter() { return null; }
}
