/*
 * Mutable dungeon definition holding a name, level, cooldown, a set of block positions, ordered
 * requirements, spawn points and an optional completion type. Setters clamp numbers, and
 * collection setters replace contents in place, so the final collection fields keep their
 * identity. getBlocks and getRequirements return the live collections, while getSpawnPoints
 * returns a read-only view. Requirement lookups by RequirementType scan the list in insertion
 * order.
 */
package com.welnovia.instanceddungeons.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;

public class DungeonTemplate {

    private final String name;
    private int level;
    private int cooldownMinutes;
    /**
     * LinkedHashSet keeps insertion order and uses BlockPos equality to drop repeated positions.
     */
    private final Set<BlockPos> blocks;

    private final List<Requirement> requirements;
    private final List<SpawnPoint> spawnPoints;
    /**
     * Null means no completion type has been chosen; the constructor leaves it null.
     */
    private RequirementType completionType;

    public DungeonTemplate(String name) {
        this.name = name;
        // Defaults are level 1 and a cooldown of 6 minutes.
        this.level = 1;
        this.cooldownMinutes = 6;
        this.blocks = new LinkedHashSet<>();
        this.requirements = new ArrayList<>();
        this.spawnPoints = new ArrayList<>();
        this.completionType = null;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        // Level never drops below 1, so setLevel(0) or setLevel(-3) stores 1.
        this.level = Math.max(1, level);
    }

    public int getCooldownMinutes() {
        return cooldownMinutes;
    }

    public void setCooldownMinutes(int cooldownMinutes) {
        // A cooldown of 0 is allowed; negative values become 0.
        this.cooldownMinutes = Math.max(0, cooldownMinutes);
    }

    public Set<BlockPos> getBlocks() {
        return blocks;
    }

    /**
     * Clears and refills instead of reassigning, because the field is final and anyone holding the
     * getBlocks result sees the new contents. Passing null just empties the set.
     */
    public void setBlocks(Set<BlockPos> blocks) {
        this.blocks.clear();
        if (blocks != null) {
            this.blocks.addAll(blocks);
        }
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements.clear();
        if (requirements != null) {
            this.requirements.addAll(requirements);
        }
    }

    /**
     * The first spawn point in the list acts as the primary one; returns null when the list is
     * empty.
     */
    public SpawnPoint getSpawnPoint() {
        return spawnPoints.isEmpty() ? null : spawnPoints.get(0);
    }

    /**
     * Replaces every spawn point with this single one; passing null leaves the list empty.
     */
    public void setSpawnPoint(SpawnPoint spawnPoint) {
        spawnPoints.clear();
        if (spawnPoint != null) {
            spawnPoints.add(spawnPoint);
        }
    }

    public List<SpawnPoint> getSpawnPoints() {
        // Read-only view of the live list; changes must go through the add, remove and set
        // methods.
        return Collections.unmodifiableList(spawnPoints);
    }

    public void setSpawnPoints(List<SpawnPoint> spawnPoints) {
        this.spawnPoints.clear();
        if (spawnPoints != null) {
            this.spawnPoints.addAll(spawnPoints);
        }
    }

    public void addSpawnPoint(SpawnPoint spawnPoint) {
        if (spawnPoint != null) {
            spawnPoints.add(spawnPoint);
        }
    }

    public boolean removeSpawnPoint(SpawnPoint spawnPoint) {
        // Removes the first equal point. Record equality compares all five components, so a point
        // that differs only in yaw is not removed.
        return spawnPoints.remove(spawnPoint);
    }

    public RequirementType getCompletionType() {
        return completionType;
    }

    public void setCompletionType(RequirementType completionType) {
        this.completionType = completionType;
    }

    /**
     * Builds a new list on each call, so changing the result does not touch the template. A null
     * type gets the immutable empty list.
     */
    public List<Requirement> getRequirementsOfType(RequirementType type) {
        if (type == null) {
            return Collections.emptyList();
        }

        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : requirements) {
            if (requirement.getType() == type) {
                result.add(requirement);
            }
        }

        return result;
    }

    /**
     * Returns the first match in list order, or null when no requirement has this type.
     */
    public Requirement findRequirement(RequirementType type) {
        for (Requirement requirement : requirements) {
            if (requirement.getType() == type) {
                return requirement;
            }
        }

        return null;
    }

    /**
     * Full-precision spawn position with facing. Unlike BlockPos, it keeps fractional coordinates,
     * yaw and pitch.
     */
    public record SpawnPoint(double spawnX, double spawnY, double spawnZ, float spawnYaw, float spawnPitch) {

        public static SpawnPoint fromLocation(Location location) {
            return new SpawnPoint(
                    location.getX(),
                    location.getY(),
                    location.getZ(),
                    location.getYaw(),
                    location.getPitch()
            );
        }

        public Location toLocation(World world) {
            // Restores both position and facing in the given world.
            return new Location(world, spawnX, spawnY, spawnZ, spawnYaw, spawnPitch);
        }

        public double getSpawnZ() {
            return spawnZ;
        }

        public float getSpawnYaw() {
            return spawnYaw;
        }

        public float getSpawnPitch() {
            return spawnPitch;
        }
    }
}
