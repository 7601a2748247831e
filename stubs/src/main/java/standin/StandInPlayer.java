// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A connected player. It is online while the installed server knows it (StandInServer.addPlayer), keeps every
 * chat line it receives and the last action bar, and fires the teleport, game-mode, inventory and death events a
 * server fires for these actions.
 */
public class StandInPlayer extends StandInLivingEntity implements Player {
    private final String name;
    private final List<String> receivedMessages = new ArrayList<>();
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventoryView craftingView;
    private String lastActionBar;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;
    private StandInInventoryView openView;

    /** A player standing at the location (and so in its world). */
    public StandInPlayer(String name, UUID id, Location location) {
        super(id, EntityType.PLAYER, location);
        this.name = name;
        equipment = inventory;
        craftingView = new StandInInventoryView(new StandInInventory(this, 5, "Crafting"), this, "Crafting");
        moveTo(location);
    }

    public String getName() { return name; }

    /** Online while the installed server lists this player. */
    public boolean isOnline() {
        return Bukkit.getServer() != null && Bukkit.getServer().getPlayer(getUniqueId()) == this;
    }

    @Override
    public boolean isValid() { return isOnline() && !isDead(); }

    /** A player cannot be removed; it leaves by quitting. */
    @Override
    public void remove() { }

    // Chat.

    /** Every chat line received, oldest first (a message with line breaks counts as several lines). */
    public List<String> getReceivedMessages() { return receivedMessages; }
    public String getLastActionBar() { return lastActionBar; }

    @Override
    public void sendMessage(String message) { receivedMessages.addAll(List.of(String.valueOf(message).split("\n", -1))); }

    @Override
    public void sendMessage(Component message) { sendMessage(plainText(message)); }

    @Override
    public void sendActionBar(Component message) { lastActionBar = plainText(message); }

    /** The text of a component and its children, without styles. */
    public static String plainText(Component component) {
        StringBuilder text = new StringBuilder();
        if (component instanceof TextComponent textComponent) {
            text.append(textComponent.content());
        }
        for (Component child : component.children()) {
            text.append(plainText(child));
        }
        return text.toString();
    }

    // Movement and modes.

    /** Fires a cancellable PlayerTeleportEvent; moves to the event's destination and closes an open inventory. */
    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), location.clone(), cause);
        callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        closeInventory();
        moveTo(event.getTo());
        return true;
    }

    /** Stand-in: a move by the player itself, without events (the host fires PlayerMoveEvent). */
    public void setLocation(Location location) { moveTo(location); }

    public boolean isSneaking() { return sneaking; }
    /** Stand-in for the host. */
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public GameMode getGameMode() { return gameMode; }

    /** Fires a cancellable PlayerGameModeChangeEvent. Creative and spectator allow flight; the others end it. */
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) {
            return;
        }
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        gameMode = mode;
        boolean flies = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        setAllowFlight(flies);
        flying = mode == GameMode.SPECTATOR;
    }

    public boolean getAllowFlight() { return allowFlight; }

    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        if (!allow) {
            flying = false;
        }
    }

    public boolean isFlying() { return flying; }

    public void setFlying(boolean flying) {
        if (flying && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = flying;
    }

    // Inventory.

    public StandInPlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return openView != null ? openView : craftingView; }

    /** Closes an open inventory first; fires a cancellable InventoryOpenEvent. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        StandInInventoryView view = new StandInInventoryView(top, this,
                top instanceof StandInInventory titled ? titled.getTitle() : "");
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        return view;
    }

    /** Fires an InventoryCloseEvent when an inventory is open. */
    public void closeInventory() {
        StandInInventoryView view = openView;
        if (view != null) {
            openView = null;
            callEvent(new InventoryCloseEvent(view));
        }
    }

    // Death.

    /** Fires a PlayerDeathEvent: without keep-inventory the inventory empties; the event's drops fall. */
    @Override
    protected void die() {
        closeInventory();
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null) {
                drops.add(item.clone());
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops);
        callEvent(event);
        if (!event.getKeepInventory()) {
            inventory.clear();
        }
        dropAll(event.getDrops());
    }

    /** A dead player returns at full health to the spawn of the first world. */
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void respawn() {
                if (isDead()) {
                    List<World> worlds = Bukkit.getServer() == null ? List.of() : Bukkit.getWorlds();
                    setHealth(getMaxHealth());
                    setKiller(null);
                    moveTo(worlds.isEmpty() ? getWorld().getSpawnLocation() : worlds.get(0).getSpawnLocation());
                }
            }
        };
    }

    // Sounds and particles are visuals: accepted and ignored.

    public void playSound(Location location, Sound sound, float volume, float pitch) { }
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) { }
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) { }
}
