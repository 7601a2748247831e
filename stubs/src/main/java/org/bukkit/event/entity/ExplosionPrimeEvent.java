// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity (such as primed TNT) is about to explode. */
public class ExplosionPrimeEvent extends EntityEvent implements Cancellable {
    public ExplosionPrimeEvent(Entity entity) { super(entity); }
}
