// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    /** At 0 the entity dies. */
    void setHealth(double health);
    double getMaxHealth();
    /** The player who killed this entity, or null. */
    Player getKiller();
    EntityEquipment getEquipment();
    Location getEyeLocation();
    boolean isGliding();
    void setGliding(boolean gliding);
    void setCollidable(boolean collidable);
    void setRemoveWhenFarAway(boolean remove);
}
