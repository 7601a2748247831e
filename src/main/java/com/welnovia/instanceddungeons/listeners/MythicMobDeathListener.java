/*
 * Detects boss defeat from MythicMobs death events by scanning every instance for one whose
 * tracked boss entity equals the dying entity. A match is passed, together with the killer, to
 * handleBossDeath. The same scan is done from vanilla death events in EntityDamageListener.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonInstance;

import io.lumine.mythic.bukkit.events.MythicMobDeathEvent;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Listens for MythicMobs death events (alternative boss defeat detection).
 */
public class MythicMobDeathListener implements Listener {

    private final InstancedDungeonsPlugin plugin;

    public MythicMobDeathListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMythicMobDeath(MythicMobDeathEvent event) {
        // Check if this is a tracked boss
        for (DungeonInstance instance : plugin.getInstanceManager().getInstances()) {
            if (instance.getBossEntity() != null && instance.getBossEntity().equals(event.getEntity())) {
                plugin.getInstanceManager().handleBossDeath(instance,
                        event.getEntity() instanceof LivingEntity living ? living.getKiller() : null);
                break;
            }
        }
    }
}
