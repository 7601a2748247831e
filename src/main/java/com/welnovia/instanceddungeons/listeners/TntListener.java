/*
 * Applies a dungeon's TNT mode to primed TNT in its instance world. In DISABLED mode the TNT is
 * removed when it primes and any explosion is cancelled. In ONLY_DMG mode the explosion still
 * happens but breaks and drops no blocks. Other modes leave explosions unchanged.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonInstance;
import com.welnovia.instanceddungeons.config.ItemDropMode;

import org.bukkit.World;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;

public class TntListener implements Listener {

    private final InstancedDungeonsPlugin plugin;

    public TntListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onExplosionPrime(ExplosionPrimeEvent event) {
        if (!(event.getEntity() instanceof TNTPrimed tnt)) {
            return;
        }

        DungeonInstance instance = getInstanceAt(tnt.getWorld());
        if (instance == null) {
            return;
        }

        if (instance.getConfig().getTntMode() == ItemDropMode.DISABLED) {
            event.setCancelled(true);
            // Removing the entity as well as cancelling the event means the TNT neither explodes
            // later nor stays in the world.
            tnt.remove();
        }
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!(event.getEntity() instanceof TNTPrimed)) {
            return;
        }

        DungeonInstance instance = getInstanceAt(event.getLocation().getWorld());
        if (instance == null) {
            return;
        }

        ItemDropMode ruleset = instance.getConfig().getTntMode();
        if (ruleset == ItemDropMode.DISABLED) {
            event.blockList().clear();
            event.setCancelled(true);
            return;
        }

        // Worked case: the explosion still happens and can hurt entities, but with an empty block
        // list and a yield of 0 no blocks are destroyed or dropped.
        if (ruleset == ItemDropMode.ONLY_DMG) {
            event.blockList().clear();
            event.setYield(0.0F);
        }
    }

    /**
     * Returns null for a null world or for a world without an instance, and either handler then
     * ignores the event.
     */
    private DungeonInstance getInstanceAt(World world) {
        if (world == null) {
            return null;
        }
        return plugin.getInstanceManager().getInstanceByWorld(world);
    }
}
