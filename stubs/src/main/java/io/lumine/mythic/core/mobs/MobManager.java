// Stand-in of the MythicMobs API (not the real one): a plain working replacement for tests and the host example.
package io.lumine.mythic.core.mobs;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.entity.EntityType;

/** The mob types that exist, each spawned as an entity of a vanilla type; the host defines them at run time. */
public class MobManager {
    private final Map<String, EntityType> mobs = new LinkedHashMap<>();

    public Collection<String> getMobNames() { return List.copyOf(mobs.keySet()); }

    /** Stand-in: defines (or redefines) a mob type. */
    public void registerMob(String name, EntityType type) { mobs.put(name, type); }

    /** The entity type of a mob type, or null when it is not defined. */
    public EntityType getMobType(String name) { return mobs.get(name); }
}
