/*
 * Protects armor stands in worlds that belong to a dungeon instance, where a world counts as a
 * dungeon world whenever the instance manager maps it to an instance. Damage to a stand there is
 * always cancelled, and manipulation is cancelled unless the stage manager marks that stand as
 * interactable. Right-clicks on stands go to the stage manager, which may open a mission menu or
 * take a stage key and so consume the click. Players who are refused get the shared cannot-modify
 * message.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonInstance;

import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;

public class ArmorStandListener implements Listener {

    /**
     * Message key used by both the damage handler and the manipulation handler.
     */
    private static final String CANNOT_MODIFY_KEY = "cannot-modify-armor-stands";

    private final InstancedDungeonsPlugin plugin;

    public ArmorStandListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * This handler has no ignoreCancelled, so it also runs for damage another listener already
     * cancelled and still sends the message.
     */
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof ArmorStand stand)) {
            return;
        }

        if (!isInDungeonWorld(stand.getWorld())) {
            return;
        }

        // Block armor stand damage in dungeon worlds — no cause is exempt
        event.setCancelled(true);

        // Only a player source gets the message; damage from mobs, fire or explosions is cancelled
        // without one.
        Player player = getAttackingPlayer(event);
        if (player != null) {
            plugin.getMessageManager().send(player, CANNOT_MODIFY_KEY);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        if (!isInDungeonWorld(event.getRightClicked().getWorld())) {
            return;
        }

        // Stands that the stage manager marks as interactable keep vanilla behaviour, so players
        // can still use them.
        if (plugin.getStageManager().isInteractableArmorStand(event.getRightClicked())) {
            return;
        }

        event.setCancelled(true);
        plugin.getMessageManager().send(event.getPlayer(), CANNOT_MODIFY_KEY);
    }

    /**
     * A right-click on a stage hologram opens its mission menu or hands in a stage key.
     */
    @EventHandler(ignoreCancelled = true)
    public void onArmorStandInteract(PlayerInteractAtEntityEvent event) {
        if (!(event.getRightClicked() instanceof ArmorStand stand)) {
            return;
        }
        DungeonInstance instance = plugin.getInstanceManager().getInstanceByWorld(stand.getWorld());
        // The click is cancelled only when handleHologramClick reports that it handled it; clicks
        // on other stands are left alone here.
        if (instance != null && plugin.getStageManager().handleHologramClick(event.getPlayer(), instance, stand)) {
            event.setCancelled(true);
        }
    }

    private boolean isInDungeonWorld(World world) {
        return plugin.getInstanceManager().getInstanceByWorld(world) != null;
    }

    /**
     * Finds the player behind the damage: either the damager itself or the player who shot a
     * projectile such as an arrow. Returns null for any other damager and for damage that has no
     * entity source.
     */
    private Player getAttackingPlayer(EntityDamageEvent event) {
        if (!(event instanceof EntityDamageByEntityEvent damageByEntity)) {
            return null;
        }

        Entity damager = damageByEntity.getDamager();
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }
}
