// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

/** A thrown or shot entity (arrow, pearl, trident, wind charge ...) and who shot it (the host sets it). */
public class StandInProjectile extends StandInEntity implements Projectile {
    public StandInProjectile(EntityType type, Location location) {
        super(type, location);
    }

    private ProjectileSource shooter;

    public ProjectileSource getShooter() { return shooter; }
    public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }
}
