package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.CompletionType;
import com.welnovia.instanceddungeons.config.DungeonInstance;
import com.welnovia.instanceddungeons.config.TriggerConfig;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Applies per-dungeon interaction rules to players in an instance: trigger completion, bucket use
 * near stage blocks, and blocking interactable blocks.
 */
public class BlockInteractionListener implements Listener {

    private final InstancedDungeonsPlugin plugin;

    public BlockInteractionListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // The stage gate stick is used by editors outside instances.
        if (plugin.getStageManager().handleGateStickInteract(event)) return;
        DungeonInstance instance = plugin.getInstanceManager().getPlayerInstance(player.getUniqueId());
        
        if (instance == null) return;
        
        // PHYSICAL covers stepping on blocks such as pressure plates, so those can act as triggers
        // too.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.PHYSICAL) {
            Block clickedBlock = event.getClickedBlock();
            if (clickedBlock != null) {
                // When the trigger logic reports the event as handled, none of the bucket or
                // interactable checks run.
                if (handleTrigger(event, instance, clickedBlock)) return;
                
                // Water/lava bucket placement: blocked at stage blocks or when the dungeon config disallows it
                org.bukkit.inventory.ItemStack item = event.getItem();
                if (item != null && (item.getType() == org.bukkit.Material.WATER_BUCKET || item.getType() == org.bukkit.Material.LAVA_BUCKET)) {
                    // Check the clicked block and the block on the clicked face
                    Block adjacentBlock = clickedBlock.getRelative(event.getBlockFace());
                    if (plugin.getStageManager().isStageBlock(instance, clickedBlock) || plugin.getStageManager().isStageBlock(instance, adjacentBlock)) {
                        event.setCancelled(true);
                        return;
                    }
                    if (!instance.getConfig().isAllowFluidPlace()) {
                        event.setCancelled(true);
                        return;
                    }
                }
                
                // Prevent filling empty buckets from water/lava stage blocks
                if (item != null && item.getType() == org.bukkit.Material.BUCKET) {
                    org.bukkit.Material blockType = clickedBlock.getType();
                    if (blockType == org.bukkit.Material.WATER || blockType == org.bukkit.Material.LAVA) {
                        if (plugin.getStageManager().isStageBlock(instance, clickedBlock)) {
                            event.setCancelled(true);
                            return;
                        }
                        // Check whether the dungeon allows filling buckets
                        if (!instance.getConfig().isAllowFluidTake()) {
                            event.setCancelled(true);
                            return;
                        }
                    }
                }
                
                // Stage gates and mission blocks (levers, buttons, plates, keys) act even when
                // interactables are disallowed.
                if (plugin.getStageManager().handleMissionBlockInteract(event, instance, clickedBlock)) return;

                // When interactables are disallowed, block all interactables except chests
                if (!instance.getConfig().isAllowInteractions()) {
                    org.bukkit.Material blockType = clickedBlock.getType();
                    // Allow chests even when allowInteractions is false
                    if (blockType == org.bukkit.Material.CHEST) {
                        // Allow chest interaction
                        return;
                    }
                    if (isInteractable(blockType)) {
                        event.setCancelled(true);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the caller must stop processing the event. Players for whom isExternalSpectator is
     * true always get true, so every other check is skipped for them.
     */
    private boolean handleTrigger(PlayerInteractEvent event, DungeonInstance instance, Block block) {
        if (instance.isExternalSpectator(event.getPlayer().getUniqueId())) return true;
        if (instance.getConfig().getCompletionType() != CompletionType.TRIGGER) return false;
        
        TriggerConfig triggerConfig = instance.getConfig().getTriggerObjective();
        if (triggerConfig == null || triggerConfig.getLocation() == null) return false;
        
        // Check if the clicked block is the trigger location
        if (!isTriggerBlock(instance, triggerConfig, block)) return false;
        // Clears any cancel set by earlier listeners, so the trigger block's own interaction goes
        // ahead.
        event.setCancelled(false);
        
        // When the lock cannot be taken, the click is swallowed with no rewards and no finish.
        // This keeps one instance from completing twice.
        if (!instance.tryLock()) return true;
        activateRedstone(block);
        
        // Give rewards before finishing the instance
        if (triggerConfig.isRewardsEnabled()) {
            // Reward location: center of the block, one block above
            Location spawnLoc = triggerConfig.getLocation().clone().add(0.5, 1, 0.5);
            plugin.getRewardService().distribute(instance, triggerConfig.getRewards(), true,
                    triggerConfig.getRewardLogic(), event.getPlayer(), spawnLoc);
        }
        
        // Send completion message
        plugin.getMessageManager().send(event.getPlayer(), "trigger-objective-completed");
        
        // Complete the instance
        plugin.getInstanceManager().finishInstance(instance);
        
        return true;
    }

    /**
     * Only Powerable blocks are changed, and the modified data must be written back. Physics
     * updates let connected redstone receive the signal.
     */
    private void activateRedstone(Block block) {
        // Check if it's a Powerable block (button, lever, etc.)
        if (block.getBlockData() instanceof org.bukkit.block.data.Powerable powerable) {
            powerable.setPowered(true);
            block.setBlockData(powerable, true);
        }
    }

    private boolean isTriggerBlock(DungeonInstance inst, TriggerConfig trigger, Block block) {
        Location triggerLoc = trigger.getLocation();
        // This is an exact block match: any point inside the trigger block counts. The block must
        // also be in the instance's own world.
        if (triggerLoc == null || block == null || inst.getWorld() == null) return false;
        // Check world and block coordinates (exact block match)
        return block.getWorld().equals(inst.getWorld()) &&
               triggerLoc.getBlockX() == block.getX() &&
               triggerLoc.getBlockY() == block.getY() &&
               triggerLoc.getBlockZ() == block.getZ();
    }

    /**
     * Prevent water/lava from flowing into stage blocks.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockFromTo(org.bukkit.event.block.BlockFromToEvent event) {
        // Only flow into a stage block is cancelled. Liquid may still flow out of one, and worlds
        // without an instance are ignored.
        org.bukkit.World world = event.getBlock().getWorld();
        DungeonInstance instance = plugin.getInstanceManager().getInstanceByWorld(world);
        if (instance == null) {
            return;
        }
        Block toBlock = event.getToBlock();
        if (plugin.getStageManager().isStageBlock(instance, toBlock)) {
            event.setCancelled(true);
        }
    }

    /**
     * Checks if a material is an interactable block.
     */
    private boolean isInteractable(org.bukkit.Material material) {
        // Materials treated as interactable when the dungeon disallows interactables. Anything not
        // listed is always allowed.
        return switch (material) {
            case LEVER, 
                 STONE_BUTTON, OAK_BUTTON, SPRUCE_BUTTON, BIRCH_BUTTON, JUNGLE_BUTTON, 
                 ACACIA_BUTTON, DARK_OAK_BUTTON, CRIMSON_BUTTON, WARPED_BUTTON, 
                 POLISHED_BLACKSTONE_BUTTON, MANGROVE_BUTTON, CHERRY_BUTTON, BAMBOO_BUTTON,
                 
                 OAK_DOOR, SPRUCE_DOOR, BIRCH_DOOR, JUNGLE_DOOR, ACACIA_DOOR, DARK_OAK_DOOR,
                 CRIMSON_DOOR, WARPED_DOOR, MANGROVE_DOOR, CHERRY_DOOR, BAMBOO_DOOR, IRON_DOOR,
                 
                 OAK_TRAPDOOR, SPRUCE_TRAPDOOR, BIRCH_TRAPDOOR, JUNGLE_TRAPDOOR, 
                 ACACIA_TRAPDOOR, DARK_OAK_TRAPDOOR, CRIMSON_TRAPDOOR, WARPED_TRAPDOOR, 
                 IRON_TRAPDOOR, MANGROVE_TRAPDOOR, CHERRY_TRAPDOOR, BAMBOO_TRAPDOOR,
                 
                 OAK_FENCE_GATE, SPRUCE_FENCE_GATE, BIRCH_FENCE_GATE, JUNGLE_FENCE_GATE,
                 ACACIA_FENCE_GATE, DARK_OAK_FENCE_GATE, CRIMSON_FENCE_GATE, WARPED_FENCE_GATE,
                 MANGROVE_FENCE_GATE, CHERRY_FENCE_GATE, BAMBOO_FENCE_GATE,
                 
                 CHEST, TRAPPED_CHEST, ENDER_CHEST,
                 FURNACE, BLAST_FURNACE, SMOKER,
                 HOPPER, DISPENSER, DROPPER,
                 BREWING_STAND,
                 CRAFTING_TABLE, ENCHANTING_TABLE, ANVIL, CHIPPED_ANVIL, DAMAGED_ANVIL,
                 BEACON, DAYLIGHT_DETECTOR,
                 COMPARATOR, REPEATER,
                 NOTE_BLOCK, JUKEBOX, LECTERN, RESPAWN_ANCHOR -> true;
            default -> false;
        };
    }
}
