// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.permissions.Permission;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** An entity in a {@link StandInWorld}; it also holds the operator flag and permissions of a command sender. */
public class StandInEntity implements Entity {
    private final UUID id;
    private final EntityType type;
    private final StandInDataContainer data = new StandInDataContainer();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private Location location;
    private String customName;
    private boolean invulnerable;
    private boolean removed;
    private boolean op;

    public StandInEntity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    protected StandInEntity(UUID id, EntityType type, Location location) {
        this.id = id;
        this.type = type;
        this.location = location.clone();
    }

    /** Hands the event to the plug-ins when a server is installed. */
    static void callEvent(Event event) {
        if (Bukkit.getServer() != null) {
            Bukkit.getServer().getPluginManager().callEvent(event);
        }
    }

    public UUID getUniqueId() { return id; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public StandInDataContainer getPersistentDataContainer() { return data; }

    /** The custom name, else the type in words ("Cave spider"). */
    public String getName() {
        if (customName != null) {
            return customName;
        }
        String words = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    public boolean teleport(Location location) {
        return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        moveTo(location);
        return true;
    }

    /** Puts the entity at the location, moving it between worlds' entity lists. */
    protected void moveTo(Location to) {
        if (getWorld() != to.getWorld() && getWorld() instanceof StandInWorld from) {
            from.removeEntity(this);
        }
        location = to.clone();
        if (to.getWorld() instanceof StandInWorld world) {
            world.addEntity(this);
        }
    }

    public boolean isValid() { return !removed; }
    public boolean isDead() { return removed; }

    public void remove() {
        removed = true;
        if (getWorld() instanceof StandInWorld world) {
            world.removeEntity(this);
        }
    }

    public String getCustomName() { return customName; }
    // Name visibility, gravity and persistence only matter to a game client or a saved world: accepted, ignored.
    public void setCustomName(String name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { }
    public void setGravity(boolean gravity) { }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setPersistent(boolean persistent) { }

    /** Messages to entities other than players go nowhere. */
    public void sendMessage(String message) { }

    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    /** Stand-in: sets (true/false) or, with null, unsets a permission of this sender. */
    public void setPermission(String name, Boolean value) {
        if (value == null) {
            permissions.remove(name.toLowerCase(Locale.ROOT));
        } else {
            permissions.put(name.toLowerCase(Locale.ROOT), value);
        }
    }

    /** The sender's own setting; else the registered permission's default; else operators only. */
    public boolean hasPermission(String name) {
        Boolean set = permissions.get(name.toLowerCase(Locale.ROOT));
        if (set != null) {
            return set;
        }
        Permission permission = Bukkit.getServer() == null ? null : Bukkit.getServer().getPluginManager().getPermission(name);
        if (permission == null) {
            return isOp();
        }
        return switch (permission.getDefault()) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> isOp();
            case NOT_OP -> !isOp();
        };
    }

    public void recalculatePermissions() { }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + getName() + ", " + id + "}"; }
}
