/*
 * Holds the editable definition of one dungeon stage: its place in the stage sequence, gate block
 * coordinates and disappear delay, its missions, and its hologram placements. Setters clamp
 * numbers, and collection setters refill the existing collections instead of swapping them, so
 * collections already obtained from the getters stay the stage's own. StageRuntimeState reads the
 * order value to decide which stages unlock together.
 */
package com.welnovia.instanceddungeons.stage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;

public class DungeonStage {

    private final String id;
    private int order;
    private int gateDisappearSeconds;
    private final Set<StageBlockCoordinate> gateBlocks;
    private final List<StageMission> missions;
    private final List<StageHologramLocation> hologramLocations;
    private StageMissionType lastEditorMissionType;

    public DungeonStage(String id) {
        this.id = id;
        this.order = 1;
        this.gateDisappearSeconds = 6;
        this.gateBlocks = new LinkedHashSet<>();
        this.missions = new ArrayList<>();
        this.hologramLocations = new ArrayList<>();
        this.lastEditorMissionType = null;
    }

    public String getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Clamps to 1, so 0 or -5 becomes 1; StageRuntimeState counts orders upward from 1 when
     * checking earlier stages.
     */
    public void setOrder(int order) {
        this.order = Math.max(1, order);
    }

    public int getGateDisappearSeconds() {
        return gateDisappearSeconds;
    }

    /**
     * Negative delays are stored as 0.
     */
    public void setGateDisappearSeconds(int gateDisappearSeconds) {
        this.gateDisappearSeconds = Math.max(0, gateDisappearSeconds);
    }

    /**
     * Returns the live set, so edits made through it change this stage directly.
     */
    public Set<StageBlockCoordinate> getGateBlocks() {
        return gateBlocks;
    }

    /**
     * Copies into the existing set so references held from getGateBlocks stay valid; null just
     * empties it.
     */
    public void setGateBlocks(Set<StageBlockCoordinate> blocks) {
        gateBlocks.clear();
        if (blocks != null) {
            gateBlocks.addAll(blocks);
        }
    }

    public List<StageMission> getMissions() {
        return missions;
    }

    public void setMissions(List<StageMission> missions) {
        this.missions.clear();
        if (missions != null) {
            this.missions.addAll(missions);
        }
    }

    /**
     * Single-location view over the list: the first entry, or null when none is set.
     */
    public StageHologramLocation getHologramLocation() {
        return hologramLocations.isEmpty() ? null : hologramLocations.get(0);
    }

    /**
     * Replaces every location with at most one; null clears the list.
     */
    public void setHologramLocation(StageHologramLocation hologramLocation) {
        this.hologramLocations.clear();
        if (hologramLocation != null) {
            this.hologramLocations.add(hologramLocation);
        }
    }

    /**
     * Read-only view; changes go through the set, add and remove methods.
     */
    public List<StageHologramLocation> getHologramLocations() {
        return Collections.unmodifiableList(hologramLocations);
    }

    public void setHologramLocations(List<StageHologramLocation> locations) {
        this.hologramLocations.clear();
        if (locations != null) {
            this.hologramLocations.addAll(locations);
        }
    }

    /**
     * Null locations are ignored.
     */
    public void addHologramLocation(StageHologramLocation location) {
        if (location != null) {
            this.hologramLocations.add(location);
        }
    }

    /**
     * Removes the first equal entry; as a record, StageHologramLocation compares all five fields.
     */
    public boolean removeHologramLocation(StageHologramLocation location) {
        return this.hologramLocations.remove(location);
    }

    public StageMissionType getLastEditorMissionType() {
        return lastEditorMissionType;
    }

    public void setLastEditorMissionType(StageMissionType lastEditorMissionType) {
        this.lastEditorMissionType = lastEditorMissionType;
    }

    /**
     * Builds a fresh list in mission order; a null type gives an immutable empty list.
     */
    public List<StageMission> getMissionsByType(StageMissionType type) {
        if (type == null) {
            return Collections.emptyList();
        }
        List<StageMission> result = new ArrayList<>();
        for (StageMission mission : missions) {
            if (mission.getType() == type) {
                result.add(mission);
            }
        }
        return result;
    }

    /**
     * Returns the first mission of the type in list order, or null when none matches; later
     * missions of the same type are not reached.
     */
    public StageMission getSingleMission(StageMissionType type) {
        for (StageMission mission : missions) {
            if (mission.getType() == type) {
                return mission;
            }
        }
        return null;
    }

    /**
     * Keeps a position and facing with no world reference; toLocation attaches a world when one is
     * needed.
     */
    public record StageHologramLocation(double x, double y, double z, float yaw, float pitch) {
        public static StageHologramLocation fromLocation(Location location) {
            return new StageHologramLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        }

        public Location toLocation(World world) {
            return new Location(world, x, y, z, yaw, pitch);
        }
    }
}
