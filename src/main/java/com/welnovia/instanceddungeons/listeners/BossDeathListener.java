/*
 * Passes the death of an instance's tracked boss, when that boss dies as a MythicMobs mob, to the
 * instance manager's handleBossDeath together with the killing player. Deaths in worlds without an
 * instance, in instances without a recorded boss, or of any other mob are ignored.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonInstance;

import io.lumine.mythic.bukkit.events.MythicMobDeathEvent;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class BossDeathListener implements Listener {

    private final InstancedDungeonsPlugin plugin;

    public BossDeathListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMythicMobDeath(MythicMobDeathEvent event) {
        DungeonInstance instance = plugin.getInstanceManager().getInstanceByWorld(event.getEntity().getWorld());
        if (instance == null || instance.getBossEntity() == null) {
            return;
        }

        if (!instance.getBossEntity().equals(event.getEntity())) {
            return;
        }

        // getKiller exists only on LivingEntity, so any other entity yields a null killer, which
        // is still passed on.
        Player killer = event.getEntity() instanceof LivingEntity living ? living.getKiller() : null;
        plugin.getInstanceManager().handleBossDeath(instance, killer);
    }
}
