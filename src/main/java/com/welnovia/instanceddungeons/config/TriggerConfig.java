/*
 * Holds mutable settings for a trigger block: its material, location, whether rewards are on, the
 * reward entries and the reward logic. A new instance starts as a STONE_BUTTON with rewards off,
 * an empty reward list and RewardLogic.inventoryEveryone(). Getters return current values, and the
 * reward list stays owned by this object.
 */
package com.welnovia.instanceddungeons.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;

import com.welnovia.instanceddungeons.reward.LootEntry;
import com.welnovia.instanceddungeons.reward.RewardLogic;

/**
 * Settings for a trigger block. The setters replace null with defaults, so material and rewardLogic
 * are never null.
 */
public class TriggerConfig {

    private Material material = Material.STONE_BUTTON;
    /**
     * Has no default and stays null until setLocation is called.
     */
    private Location location;
    private boolean rewardsEnabled = false;
    /**
     * setRewards copies entries in and getRewards returns a read-only view, so callers can't
     * change the list directly.
     */
    private final List<LootEntry> rewards = new ArrayList<>();
    private RewardLogic rewardLogic = RewardLogic.inventoryEveryone();

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material != null ? material : Material.STONE_BUTTON;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isRewardsEnabled() {
        return rewardsEnabled;
    }

    public void setRewardsEnabled(boolean rewardsEnabled) {
        this.rewardsEnabled = rewardsEnabled;
    }

    public List<LootEntry> getRewards() {
        return Collections.unmodifiableList(rewards);
    }

    public void setRewards(List<LootEntry> rewards) {
        // Replaces rather than appends; a null argument leaves the list empty.
        this.rewards.clear();
        if (rewards != null) {
            this.rewards.addAll(rewards);
        }
    }

    public RewardLogic getRewardLogic() {
        return rewardLogic;
    }

    public void setRewardLogic(RewardLogic rewardLogic) {
        this.rewardLogic = rewardLogic != null ? rewardLogic : RewardLogic.inventoryEveryone();
    }
}
