// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity is damaged by another (the damager). */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity entity) {
        super(entity);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
