// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity takes damage. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public EntityDamageEvent(Entity entity) { super(entity); }
}
