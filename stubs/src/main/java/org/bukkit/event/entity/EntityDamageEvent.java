// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity takes damage. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private double damage;

    public EntityDamageEvent(Entity entity, double damage) {
        super(entity);
        this.damage = damage;
    }

    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
}
