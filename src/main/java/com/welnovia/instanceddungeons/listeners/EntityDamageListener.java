/*
 * Handles combat inside dungeon instances. Players who are spectators in an instance take no
 * damage. Player-versus-player hits between members of the same instance are cancelled when either
 * side is a spectator or the dungeon config disallows party PvP. Boss deaths are detected by
 * matching the dying entity against each instance's tracked boss. The attacker is resolved through
 * getAttackingPlayer, which covers both melee hits and projectiles shot by a player.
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
import org.bukkit.projectiles.ProjectileSource;

/**
 * Listens for entity damage and death events (spectator protection, party PvP and boss defeat detection).
 */
public class EntityDamageListener implements Listener {

    private final InstancedDungeonsPlugin plugin;

    public EntityDamageListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        // Non-player victims, including the boss and other mobs, are ignored, so spectator
        // protection never shields instance mobs.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        DungeonInstance instance = plugin.getInstanceManager().getPlayerInstance(player.getUniqueId());
        if (instance == null) {
            return;
        }

        // Every damage cause, such as falls, fire or mob hits, is cancelled for spectators, while
        // players in no instance pass through untouched.
        if (instance.getSpectators().contains(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player target)) {
            return;
        }

        // The attacker is null for mob attacks or projectiles not shot by a player, so only
        // player-versus-player hits reach the checks below.
        Player attacker = getAttackingPlayer(event.getDamager());
        if (attacker == null) {
            return;
        }

        DungeonInstance targetInstance = plugin.getInstanceManager().getPlayerInstance(target.getUniqueId());
        if (targetInstance == null) {
            return;
        }

        DungeonInstance attackerInstance = plugin.getInstanceManager().getPlayerInstance(attacker.getUniqueId());
        // The instances are compared by reference, so players in different instances, or an
        // attacker outside any instance, are left to other rules.
        if (attackerInstance == null || attackerInstance != targetInstance) {
            return;
        }

        // A spectator on either side cancels the hit, so spectators can neither be hurt nor hurt
        // others even when party PvP is enabled.
        if (targetInstance.getSpectators().contains(target.getUniqueId()) ||
            targetInstance.getSpectators().contains(attacker.getUniqueId())) {
            event.setCancelled(true);
            return;
        }

        if (!targetInstance.getConfig().isAllowPartyPvp()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // Check if this is a boss
        for (DungeonInstance instance : plugin.getInstanceManager().getInstances()) {
            // The break stops at the first matching instance, so handleBossDeath runs at most once
            // per death; getKiller is null when no player landed the kill.
            if (instance.getBossEntity() != null && instance.getBossEntity().equals(event.getEntity())) {
                plugin.getInstanceManager().handleBossDeath(instance, event.getEntity().getKiller());
                break;
            }
        }
    }

    /**
     * A melee player is returned as is, and for a projectile such as an arrow the shooter is
     * returned. Projectiles from dispensers or mobs resolve to null.
     */
    private Player getAttackingPlayer(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            return shooter instanceof Player player ? player : null;
        }
        return null;
    }
}
