/*
 * Protects players inside dungeon instances and feeds entity deaths into the instance logic. Any
 * damage to a spectator is cancelled outright. A player hitting another player is handled only
 * when both belong to the same instance; the hit is cancelled if either side is a spectator or the
 * config disallows party PvP. Every death in an instance world is reported to the stage manager,
 * and the death of the instance's tracked boss is also passed to handleBossDeath.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonInstance;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;

public class CombatListener implements Listener {

    private final InstancedDungeonsPlugin plugin;

    public CombatListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        DungeonInstance instance = plugin.getInstanceManager().getPlayerInstance(player.getUniqueId());
        if (instance == null) {
            return;
        }
        // Every kind of damage to a player in the instance's spectator set is cancelled.
        if (instance.getSpectators().contains(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player target)) {
            return;
        }
        // Projectile hits count as coming from the player who fired them, so arrows follow the
        // same PvP rules as melee; mobs and non-player shooters return null and their damage is
        // left alone.
        Player attacker = getAttackingPlayer(event.getDamager());
        if (attacker == null) {
            return;
        }
        DungeonInstance targetInstance = plugin.getInstanceManager().getPlayerInstance(target.getUniqueId());
        if (targetInstance == null) {
            return;
        }
        DungeonInstance attackerInstance = plugin.getInstanceManager().getPlayerInstance(attacker.getUniqueId());
        // This is an identity comparison: both lookups must return the very same instance object,
        // so players in different instances are not handled here.
        if (attackerInstance == null || attackerInstance != targetInstance) {
            return;
        }
        if (targetInstance.getSpectators().contains(target.getUniqueId())
            || targetInstance.getSpectators().contains(attacker.getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        // Remaining same-instance player hits are cancelled unless the config reports
        // isAllowPartyPvp().
        if (!targetInstance.getConfig().isAllowPartyPvp()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        DungeonInstance instance = plugin.getInstanceManager().getInstanceByWorld(event.getEntity().getWorld());
        // Player kills count toward the stage kill mission; the boss is skipped there.
        if (instance != null) {
            // This runs before the boss check, so every death in the instance world reaches
            // onEntityKilled; getKiller is null when no player made the kill.
            plugin.getStageManager().onEntityKilled(instance, event.getEntity().getKiller(), event.getEntity());
        }
        if (instance == null || instance.getBossEntity() == null) {
            return;
        }
        if (!instance.getBossEntity().equals(event.getEntity())) {
            return;
        }
        plugin.getInstanceManager().handleBossDeath(instance, event.getEntity().getKiller());
    }

    /**
     * Returns the damager itself if it is a player, or the shooter if it is a projectile fired by
     * a player, and otherwise null.
     */
    private Player getAttackingPlayer(Entity attacker) {
        if (attacker instanceof Player player) {
            return player;
        }
        if (attacker instanceof Projectile projectile) {
            if (projectile.getShooter() instanceof Player shooter) {
                return shooter;
            }
        }
        return null;
    }
}
