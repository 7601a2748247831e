// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
