// Stand-in of the MythicMobs API (not the real one): a plain working replacement for tests and the host example.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.core.mobs.MobManager;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/** Spawns mobs by type name. */
public class BukkitAPIHelper {
    private final MobManager mobs;

    BukkitAPIHelper(MobManager mobs) { this.mobs = mobs; }

    /** Spawns the mob type at the location; null when the type is not defined. */
    public Entity spawnMythicMob(String mobType, Location location) {
        EntityType type = mobs.getMobType(mobType);
        if (type == null) {
            return null;
        }
        return location.getWorld().spawnEntity(location, type);
    }
}
