// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A mob (or a player) with health, equipment and a killer. When its health reaches 0 it dies: an
 * EntityDeathEvent goes to the plug-ins, the event's drops fall, and a mob leaves the world.
 */
public class StandInLivingEntity extends StandInEntity implements LivingEntity {
    protected StandInPlayerInventory equipment = new StandInPlayerInventory(null);
    private double health;
    private double maxHealth = 20;
    private Player killer;
    private boolean gliding;

    public StandInLivingEntity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    protected StandInLivingEntity(UUID id, EntityType type, Location location) {
        super(id, type, location);
        health = maxHealth;
    }

    public double getHealth() { return health; }
    public double getMaxHealth() { return maxHealth; }

    public void setHealth(double health) {
        if (health < 0 || health > maxHealth) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + ": " + health);
        }
        boolean dies = health == 0 && this.health > 0;
        this.health = health;
        if (dies) {
            die();
        }
    }

    /** Stand-in for the host: the player (or null) kills this entity; killer set, health 0, death handled. */
    public void kill(Player by) {
        killer = by;
        setHealth(0);
    }

    /** Fires the death event and drops its drops; a mob is then removed. */
    protected void die() {
        EntityDeathEvent event = new EntityDeathEvent(this, new ArrayList<>());
        callEvent(event);
        dropAll(event.getDrops());
        remove();
    }

    protected void dropAll(List<ItemStack> drops) {
        for (ItemStack drop : drops) {
            if (drop != null && !drop.isEmpty() && getWorld() != null) {
                getWorld().dropItemNaturally(getLocation(), drop);
            }
        }
    }

    @Override
    public boolean isDead() { return health <= 0 || super.isDead(); }

    @Override
    public boolean isValid() { return !isDead(); }

    public Player getKiller() { return killer; }
    /** Stand-in (as on Paper): sets the killer reported after death. */
    public void setKiller(Player killer) { this.killer = killer; }
    public StandInPlayerInventory getEquipment() { return equipment; }
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    public boolean isGliding() { return gliding; }
    public void setGliding(boolean gliding) { this.gliding = gliding; }
    public void setCollidable(boolean collidable) { }
    public void setRemoveWhenFarAway(boolean remove) { }
}
