// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

/** A living entity shoots a projectile from a bow. */
public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    private final Entity projectile;

    public EntityShootBowEvent(LivingEntity entity, Entity projectile) {
        super(entity);
        this.projectile = projectile;
    }

    public Entity getProjectile() { return projectile; }
    public LivingEntity getEntity() { return (LivingEntity) super.getEntity(); }
}
