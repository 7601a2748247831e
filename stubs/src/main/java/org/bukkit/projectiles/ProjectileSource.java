// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.projectiles;

/** What can shoot a projectile (living entities). */
public interface ProjectileSource {
}
