/*
 * Rolls each reward's chance and turns the rewards that pass into item stacks. It either gives
 * them to every online player of a dungeon instance or scatters them on the ground around the
 * boss. Both paths share one Random and createItems, which chooses vanilla or custom item creation
 * from the reward's source. A roll passes unless random.nextDouble() * 100 exceeds the chance, so
 * a chance of 100 always passes.
 */
package com.welnovia.instanceddungeons.reward;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.dungeon.DungeonInstance;
import com.welnovia.instanceddungeons.loot.LootEntry.LootSource;
import com.welnovia.instanceddungeons.util.CustomItemBridge;
import com.welnovia.instanceddungeons.util.SpecialVanillaItem;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class RewardService {

    private final InstancedDungeonsPlugin plugin;
    private final Random random;

    public RewardService(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.random = new Random();
    }

    public void giveRewards(DungeonInstance instance, List<RewardItem> rewards, boolean enabled) {
        if (!enabled || instance == null || rewards == null || rewards.isEmpty()) {
            return;
        }

        // Each online player gets an independent set of rolls through the per-player overload, so
        // two players can receive different items; UUIDs with no online player are skipped.
        for (UUID playerId : instance.getPlayers()) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null && player.isOnline()) {
                giveRewards(player, rewards);
            }
        }
    }

    /**
     * Returns the number of item stacks actually dropped, or 0 when rewards are disabled, empty,
     * or no drop location can be found.
     */
    public int dropBossRewards(DungeonInstance instance, List<RewardItem> rewards, boolean enabled) {
        if (!enabled || instance == null || rewards == null || rewards.isEmpty() || instance.getDungeon() == null) {
            return 0;
        }

        World world = instance.getInstanceWorld();
        if (world == null) {
            return 0;
        }

        Location base = null;
        // The spawner location is cloned before setWorld, so the dungeon's stored location is left
        // unchanged while the copy points into this instance's world; the live boss entity's
        // position is used only when there is no spawner location.
        if (instance.getDungeon().getBossSpawner() != null && instance.getDungeon().getBossSpawner().getLocation() != null) {
            base = instance.getDungeon().getBossSpawner().getLocation().clone();
            base.setWorld(world);
        } else if (instance.getBossEntity() != null) {
            base = instance.getBossEntity().getLocation().clone();
        }

        if (base == null || base.getWorld() == null) {
            return 0;
        }

        int dropped = 0;
        for (RewardItem reward : rewards) {
            // The roll lies in [0, 100); with a chance of 25, a roll of 30 skips the reward and a
            // roll of 20 drops it.
            if (reward == null || random.nextDouble() * 100.0D > reward.getChance()) {
                continue;
            }

            // One reward can yield several stacks; each gets its own scattered position and counts
            // separately toward the returned total.
            for (ItemStack item : createItems(reward)) {
                if (item == null) {
                    continue;
                }

                Location dropLocation = randomBossRewardLocation(base);
                world.dropItem(dropLocation, item);
                dropped++;
            }
        }

        return dropped;
    }

    public void giveRewards(Player player, List<RewardItem> rewards) {
        if (player == null || rewards == null || rewards.isEmpty()) {
            return;
        }

        for (RewardItem reward : rewards) {
            if (reward == null || random.nextDouble() * 100.0D > reward.getChance()) {
                continue;
            }

            for (ItemStack item : createItems(reward)) {
                if (item == null) {
                    continue;
                }

                // addItem returns the stacks that did not fit; these are dropped at the player's
                // feet, so a full inventory loses nothing.
                player.getInventory().addItem(item).values()
                        .forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
            }
        }
    }

    private List<ItemStack> createItems(RewardItem reward) {
        if (reward.getType() == LootSource.VANILLA) {
            return SpecialVanillaItem.createItemStacks(reward.getItemId(), reward.getAmount());
        }

        ItemStack item = CustomItemBridge.createItem(plugin, reward.getType(), reward.getItemId(), reward.getAmount());
        // A custom item that cannot be created becomes an empty list, so that reward silently
        // gives nothing.
        return item != null ? List.of(item) : List.of();
    }

    /**
     * Offsets are uniform in [-2, 2) around the block centre, one block up; for base block (10,
     * 64, -3) with offsets 1.5 and -0.5, the drop lands at (12.0, 65.0, -3.0).
     */
    private Location randomBossRewardLocation(Location base) {
        double offsetX = random.nextDouble() * 4.0D - 2.0D;
        double offsetZ = random.nextDouble() * 4.0D - 2.0D;

        return new Location(
                base.getWorld(),
                base.getBlockX() + 0.5D + offsetX,
                base.getBlockY() + 1.0D,
                base.getBlockZ() + 0.5D + offsetZ,
                base.getYaw(),
                base.getPitch()
        );
    }
}
