package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonInstance;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Shields stage blocks in instance worlds from players, physics, fire and explosions. Player
 * breaking also follows the dungeon config and the admin bypass.
 */
public class BlockProtectionListener implements Listener {

    private final InstancedDungeonsPlugin plugin;

    public BlockProtectionListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // Stage mission blocks and gate blocks broken by an editor
        if (plugin.getStageManager().handleEditorMissionBlockBreak(player, event.getBlock())
                || plugin.getStageManager().handleEditorGateBlockBreak(player, event.getBlock())) {
            return;
        }
        // Instances are found by the player here. Players in no instance may break any block but
        // the stage blocks of an instance world.
        DungeonInstance instance = plugin.getInstanceManager().getPlayerInstance(player.getUniqueId());
        if (instance == null) {
            if (isProtected(event.getBlock())) event.setCancelled(true);
            return;
        }
        
        // Stage blocks are always protected from breaking
        if (plugin.getStageManager().isStageBlock(instance, event.getBlock())) {
            // This check runs before the bypass, so even bypassing admins cannot break stage
            // blocks.
            event.setCancelled(true);
            // Only send message if the player is not a spectator of the instance
            if (!instance.getSpectators().contains(player.getUniqueId())) {
                plugin.getMessageManager().send(player, "cannot-break-blocks");
            }
            return;
        }
        
        // Check bypass permission for breaking blocks
        if (player.hasPermission("instanceddungeons.admin") && plugin.getDungeonManager().isEditing(player.getUniqueId().toString())) {
            return;
        }
        
        // Non-stage blocks may be broken when the dungeon config allows it. Otherwise the break is
        // cancelled below.
        if (instance.getConfig().isAllowBlockBreak()) {
            return;
        }
        
        event.setCancelled(true);
        // Only send message if the player is not a spectator of the instance
        if (!instance.getSpectators().contains(player.getUniqueId())) {
            plugin.getMessageManager().send(player, "cannot-break-blocks");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPhysics(BlockPhysicsEvent event) {
        if (isProtected(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    /**
     * Power changes of stage mission blocks (buttons, plates, used levers) update their missions.
     */
    @EventHandler
    public void onBlockRedstone(BlockRedstoneEvent event) {
        plugin.getStageManager().handleMissionPowerChange(event.getBlock());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event) {
        if (isProtected(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Only stage blocks are taken out of the blast list. The explosion still destroys the
        // other blocks instead of being cancelled as a whole.
        event.blockList().removeIf(this::isProtected);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        event.blockList().removeIf(this::isProtected);
    }

    /**
     * Looks up the instance by world, since these events carry no player. Blocks in worlds without
     * an instance are never protected.
     */
    private boolean isProtected(Block block) {
        DungeonInstance instance = plugin.getInstanceManager().getInstanceByWorld(block.getWorld());
        return instance != null && plugin.getStageManager().isStageBlock(instance, block);
    }
}
