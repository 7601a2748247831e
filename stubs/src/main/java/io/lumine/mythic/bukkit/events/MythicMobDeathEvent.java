// Stand-in of the MythicMobs API (not the real one): a plain working replacement for tests and the host example.
package io.lumine.mythic.bukkit.events;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** A mob spawned as a mythic mob dies. */
public class MythicMobDeathEvent extends Event {
    private final Entity entity;

    public MythicMobDeathEvent(Entity entity) { this.entity = entity; }
    public Entity getEntity() { return entity; }
}
