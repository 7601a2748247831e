// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.core.mobs.MobManager;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/** Spawns mobs by type name and tells which entities are such mobs. */
public class BukkitAPIHelper {
    private final MobManager mobs;
    private final Map<UUID, String> spawned = new ConcurrentHashMap<>();

    BukkitAPIHelper(MobManager mobs) { this.mobs = mobs; }

    /** Spawns the mob type at the location; null when the type is not defined. */
    public Entity spawnMythicMob(String mobType, Location location) {
        EntityType type = mobs.getMobType(mobType);
        if (type == null) {
            return null;
        }
        Entity entity = location.getWorld().spawnEntity(location, type);
        spawned.put(entity.getUniqueId(), mobType);
        return entity;
    }

    public boolean isMythicMob(Entity entity) { return spawned.containsKey(entity.getUniqueId()); }

    /** Stand-in: the mob type an entity was spawned as, or null. */
    public String getMythicMobType(Entity entity) { return spawned.get(entity.getUniqueId()); }
}
