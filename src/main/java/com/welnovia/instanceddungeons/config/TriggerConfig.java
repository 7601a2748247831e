package com.welnovia.instanceddungeons.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;

import com.welnovia.instanceddungeons.reward.LootEntry;
import com.welnovia.instanceddungeons.reward.RewardLogic;

/**
 * Settings for a trigger block. The setters replace null with defaults, so material and condition
 * are never null.
 */
public class TriggerConfig {

    private Material material = Material.STONE_BUTTON;
    private Location location;
    private boolean enabled = false;
    private final List<LootEntry> rewards = new ArrayList<>();
    private RewardLogic condition = RewardLogic.inventoryEveryone();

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

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<LootEntry> getRewards() {
        // A read-only view. Use setRewards to change the list.
        return Collections.unmodifiableList(rewards);
    }

    public void setRewards(List<LootEntry> rewards) {
        // The given list is copied, and null leaves the rewards empty.
        this.rewards.clear();
        if (rewards != null) {
            this.rewards.addAll(rewards);
        }
    }

    public RewardLogic getCondition() {
        return condition;
    }

    public void setCondition(RewardLogic condition) {
        this.condition = condition != null ? condition : RewardLogic.inventoryEveryone();
    }
}
