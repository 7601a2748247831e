package com.welnovia.instanceddungeons.reward;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonInstance;
import com.welnovia.instanceddungeons.loot.LootEntry.LootSource;
import com.welnovia.instanceddungeons.registry.CustomItemResolver;
import com.welnovia.instanceddungeons.registry.SpecialItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Rolls loot tables and hands results out on the ground or into inventories, following a
 * RewardLogic.
 */
public class LootDistributor {

    private final InstancedDungeonsPlugin plugin;
    /**
     * One shared Random. Each entry's chance is rolled again for every recipient and every ground
     * drop.
     */
    private final Random random;

    public LootDistributor(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.random = new Random();
    }

    /** Inventory delivery to every alive player (each player rolls the table separately). */
    public void rewardInstance(DungeonInstance instance, List<LootEntry> lootTable, boolean success) {
        distribute(instance, lootTable, success, RewardLogic.inventoryEveryone(), null, null);
    }

    /** Convenience overload: drop as items at the instance spawn for the given dungeon. */
    public int rewardAtInstanceSpawn(DungeonInstance instance, List<LootEntry> lootTable, boolean success) {
        // Any missing link (instance, config or spawn point) gives a null spawn, so distribute
        // drops nothing and returns 0.
        Location spawn = instance != null && instance.getConfig() != null
                ? instance.getConfig().getStartLocation() : null;
        return distribute(instance, lootTable, success, RewardLogic.groundShared(), null, spawn);
    }

    /**
     * Distributes the loot table according to the reward logic, either dropping it at the given
     * location or adding it to the recipients' inventories.
     *
     * @param triggerPlayer for KILLER/ACTIVATOR recipients (nullable otherwise)
     * @param spawn         active-space spawn for ground delivery (nullable for inventory)
     * @return number of item stacks delivered/dropped (for diagnostics)
     */
    public int distribute(DungeonInstance instance, List<LootEntry> lootTable, boolean success,
                          RewardLogic logic, Player triggerPlayer, Location spawn) {
        // Failed runs, empty tables and invalid delivery/recipient pairs grant nothing and return
        // 0.
        if (!success || instance == null || lootTable == null || lootTable.isEmpty()) return 0;
        if (logic == null || !logic.isValidCombination()) return 0;

        if (logic.getDelivery() == RewardDelivery.GROUND) {
            // Without an instance world there is nowhere to drop, so nothing is granted.
            Location drop = locationInWorld(instance, spawn);
            if (drop == null) return 0;
            // Every-alive on the ground drops one random roll per living player (each "their own").
            int recipients = logic.getRecipients() == RewardRecipients.EVERY_ALIVE
                    ? livingPlayers(instance).size() : 1;
            // EVERY_ALIVE with no living players loops zero times and drops nothing; any other
            // recipient kind rolls exactly once.
            int stacks = 0;
            for (int i = 0; i < recipients; i++) stacks += dropAt(drop, lootTable);
            return stacks;
        }

        int delivered = 0;
        // Each resolved recipient rolls the whole table separately, so two players can get
        // different loot.
        for (Player receiver : resolveRecipients(instance, logic.getRecipients(), triggerPlayer)) {
            delivered += awardPlayer(receiver, lootTable);
        }
        return delivered;
    }

    private List<Player> resolveRecipients(DungeonInstance instance, RewardRecipients target,
                                           Player triggerPlayer) {
        UUID targetId;
        switch (target) {
            case EVERY_ALIVE:
                return livingPlayers(instance);
            case LEADER:
                // LEADER means the instance owner.
                targetId = instance.getOwnerId();
                break;
            case KILLER:
            case ACTIVATOR:
                targetId = triggerPlayer != null ? triggerPlayer.getUniqueId() : null;
                break;
            case PARTY_SHARED:
            default:
                return List.of(); // ground path handles these before we get here
        }

        // Explicit recipients must still be in the instance (and online).
        if (targetId == null || !instance.getMembers().contains(targetId)) return List.of();
        Player player = plugin.getServer().getPlayer(targetId);
        return (player != null && player.isOnline()) ? List.of(player) : List.of();
    }

    /** Online players from getAlivePlayers in the instance world, excluding those in getSpectators. */
    private List<Player> livingPlayers(DungeonInstance instance) {
        List<Player> living = new ArrayList<>();
        for (UUID playerId : instance.getAlivePlayers()) {
            if (instance.getSpectators().contains(playerId)) continue;
            Player player = plugin.getServer().getPlayer(playerId);
            if (player == null || !player.isOnline()) continue;
            // Only players standing in the instance world count; with no world loaded nobody does.
            if (instance.getWorld() == null || !player.getWorld().equals(instance.getWorld())) continue;
            living.add(player);
        }
        return living;
    }

    /** Clone the location into the instance world so ground drops match real spawns. */
    private Location locationInWorld(DungeonInstance instance, Location spawn) {
        if (spawn == null || instance.getWorld() == null) return null;
        // Cloned so setWorld does not change the caller's Location.
        Location fixed = spawn.clone();
        fixed.setWorld(instance.getWorld());
        return fixed;
    }

    /** Roll the loot table once at the given spot and drop whatever passes. */
    private int dropAt(Location dropAt, List<LootEntry> lootTable) {
        int stacks = 0;
        for (LootEntry entry : lootTable) {
            // The roll is in [0,100) and passes when roll <= chance. Chance 100 always passes,
            // chance 25 passes about one time in four, and chance 0 passes only on an exact 0.0
            // roll.
            if (entry == null || random.nextDouble() * 100.0 > entry.getChance()) continue;
            for (ItemStack stack : createItems(entry)) {
                if (stack == null) continue;
                // dropItemNaturally scatters the item slightly around the spot.
                dropAt.getWorld().dropItemNaturally(dropAt, stack);
                stacks++;
            }
        }
        return stacks;
    }

    /** Award one player, rolling each entry's chance independently. */
    public void award(Player player, List<LootEntry> lootTable) {
        awardPlayer(player, lootTable);
    }

    /** Roll the loot table for one player, granting every entry that passes its chance. */
    private int awardPlayer(Player player, List<LootEntry> lootTable) {
        if (player == null || lootTable == null || lootTable.isEmpty()) return 0;
        int granted = 0;

        for (LootEntry entry : lootTable) {
            if (entry == null) continue;
            double roll = random.nextDouble() * 100.0;
            if (roll > entry.getChance()) continue;

            for (ItemStack stack : createItems(entry)) {
                if (stack == null) continue;
                // addItem returns what did not fit, and that remainder is dropped at the player's
                // feet. The stack still counts once in granted.
                player.getInventory().addItem(stack).values()
                        .forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
                granted++;
            }
        }

        return granted;
    }

    /** Resolves an entry to item stacks, vanilla items directly and others through the custom item resolver. */
    private List<ItemStack> createItems(LootEntry entry) {
        // VANILLA ids go through SpecialItems, which can return several stacks. Other sources give
        // at most one stack, or none when the id does not resolve.
        if (entry.getType() == LootSource.VANILLA) {
            return SpecialItems.createItems(entry.getItem(), entry.getAmount());
        }
        ItemStack item = CustomItemResolver.createItem(plugin, entry.getType(), entry.getItem(), entry.getAmount());
        return item != null ? List.of(item) : List.of();
    }
}
