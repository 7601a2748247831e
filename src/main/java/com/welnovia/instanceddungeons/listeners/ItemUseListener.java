/*
 * Enforces each dungeon's bans on mobility and combat items for players inside their own instance
 * world. Every handler asks findDungeon for the config, which it returns only while the player
 * stands in the world of the instance they belong to. The handler then checks the matching
 * DungeonConfig flag and cancels the action with an item-use-blocked message naming the item.
 * Items are caught at several points (right-click, eating, projectile launch, melee hit, bow shot,
 * gliding and teleport cause), so a ban holds whichever route the item takes. All handlers run at
 * HIGHEST priority and skip events that are already cancelled.
 */
package com.welnovia.instanceddungeons.listeners;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonConfig;
import com.welnovia.instanceddungeons.config.DungeonInstance;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class ItemUseListener implements Listener {

    private final InstancedDungeonsPlugin plugin;

    public ItemUseListener(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks are checked; left-clicks and physical actions such as stepping on
        // pressure plates pass.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        DungeonConfig config = findDungeon(event.getPlayer());
        // The item in hand decides the outcome; for example, right-clicking with a banned elytra
        // stops it from being equipped.
        String blockedItem = config == null ? null : blockedMaterialName(config, event.getMaterial());
        if (blockedItem == null) return;
        // Denying the item use and cancelling the event together stop both the item action and any
        // block interaction.
        event.setUseItemInHand(Event.Result.DENY);
        event.setCancelled(true);
        notifyBlocked(event.getPlayer(), blockedItem);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemConsume(PlayerItemConsumeEvent event) {
        DungeonConfig config = findDungeon(event.getPlayer());
        // The item is checked again at the moment it finishes being eaten, which covers chorus
        // fruit and enchanted golden apples.
        String blockedItem = config == null ? null : blockedMaterialName(config, event.getItem().getType());
        if (blockedItem == null) return;
        event.setCancelled(true);
        notifyBlocked(event.getPlayer(), blockedItem);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onToggleGlide(EntityToggleGlideEvent event) {
        // Only the start of a glide is cancelled; ending a glide is never blocked.
        if (!event.isGliding() || !(event.getEntity() instanceof Player player)) return;
        DungeonConfig config = findDungeon(player);
        if (config != null && config.isBlockElytra()) {
            event.setCancelled(true);
            notifyBlocked(player, "Elytra");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // This catches a glide already in progress that onToggleGlide did not stop, for example
        // one that began before findDungeon returned a config for the player.
        if (!player.isGliding()) return;
        DungeonConfig config = findDungeon(player);
        if (config != null && config.isBlockElytra()) {
            player.setGliding(false);
            notifyBlocked(player, "Elytra");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        Projectile projectile = event.getEntity();
        if (!(projectile.getShooter() instanceof Player shooter)) return;
        DungeonConfig config = findDungeon(shooter);
        // The launched entity type is checked, so a pearl, wind charge, rocket or trident is
        // stopped at launch even if the right-click check let it through.
        String blockedItem = config == null ? null : blockedEntityName(config, projectile.getType());
        if (blockedItem == null) return;
        event.setCancelled(true);
        notifyBlocked(shooter, blockedItem);
    }

    /**
     * Mace and trident are checked on a melee hit with the main hand only. The mace is gated by
     * isBlockMace and appears only here, not in blockedMaterialName.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only direct hits by a player reach the check; a thrown trident has the projectile as
        // damager and is handled on launch instead.
        if (!(event.getDamager() instanceof Player player)) return;
        DungeonConfig config = findDungeon(player);
        if (config == null) return;

        Material mainHand = player.getInventory().getItemInMainHand().getType();
        String blockedItem = null;
        if (mainHand == Material.MACE && config.isBlockMace()) blockedItem = "Mace";
        else if (mainHand == Material.TRIDENT && config.isBlockTrident()) blockedItem = "Trident";
        if (blockedItem == null) return;

        event.setCancelled(true);
        notifyBlocked(player, blockedItem);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onShootBow(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Rockets fired from a crossbow arrive here as the bow's projectile; all other projectiles
        // are left to onProjectileLaunch.
        if (event.getProjectile().getType() != EntityType.FIREWORK_ROCKET) return;
        DungeonConfig config = findDungeon(player);
        if (config != null && config.isBlockFireworkRockets()) {
            event.setCancelled(true);
            notifyBlocked(player, "Firework rockets");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        DungeonConfig config = findDungeon(event.getPlayer());
        if (config == null) return;

        // Causes are compared by name, so a cause that is absent from the running server's enum
        // simply never matches. CHORUS_FRUIT and CONSUMABLE_EFFECT both fall under the chorus
        // fruit flag.
        String cause = event.getCause().name();
        String blockedItem = null;
        if ("ENDER_PEARL".equals(cause) && config.isBlockEnderPearls()) blockedItem = "Ender pearls";
        else if (("CHORUS_FRUIT".equals(cause) || "CONSUMABLE_EFFECT".equals(cause)) && config.isBlockChorusFruit()) blockedItem = "Chorus fruit";
        if (blockedItem == null) return;

        event.setCancelled(true);
        notifyBlocked(event.getPlayer(), blockedItem);
    }

    private DungeonConfig findDungeon(Player player) {
        // Belonging to an instance is not enough. The result is null when the player has no
        // instance, when the instance has no config or world, or when the player is in another
        // world, so bans never apply outside the dungeon.
        DungeonInstance instance = plugin.getInstanceManager().getPlayerInstance(player.getUniqueId());
        if (instance == null || instance.getConfig() == null || instance.getWorld() == null) return null;
        return player.getWorld().equals(instance.getWorld()) ? instance.getConfig() : null;
    }

    /**
     * The first match wins. The method returns the display name used in the message, or null when
     * the material is not banned.
     */
    private String blockedMaterialName(DungeonConfig config, Material material) {
        if (material == Material.ELYTRA && config.isBlockElytra()) return "Elytra";
        if (material == Material.ENDER_PEARL && config.isBlockEnderPearls()) return "Ender pearls";
        if (material == Material.CHORUS_FRUIT && config.isBlockChorusFruit()) return "Chorus fruit";
        if (material == Material.ENCHANTED_GOLDEN_APPLE && config.isBlockEnchantedGoldenApples()) return "Enchanted golden apples";
        if (material == Material.WIND_CHARGE && config.isBlockWindCharges()) return "Wind charges";
        if (material == Material.FIREWORK_ROCKET && config.isBlockFireworkRockets()) return "Firework rockets";
        if (material == Material.TRIDENT && config.isBlockTrident()) return "Trident";
        return null;
    }

    /**
     * Uses the same flag per item as blockedMaterialName, so an item blocked on use is also
     * blocked on launch.
     */
    private String blockedEntityName(DungeonConfig config, EntityType type) {
        if (type == EntityType.ENDER_PEARL && config.isBlockEnderPearls()) return "Ender pearls";
        if (type == EntityType.WIND_CHARGE && config.isBlockWindCharges()) return "Wind charges";
        if (type == EntityType.FIREWORK_ROCKET && config.isBlockFireworkRockets()) return "Firework rockets";
        if (type == EntityType.TRIDENT && config.isBlockTrident()) return "Trident";
        return null;
    }

    /**
     * The %item% placeholder receives the display name, for example "Ender pearls".
     */
    private void notifyBlocked(Player player, String itemName) {
        plugin.getMessageManager().send(player, "item-use-blocked-in-dungeon", Map.of("%item%", itemName));
    }
}
