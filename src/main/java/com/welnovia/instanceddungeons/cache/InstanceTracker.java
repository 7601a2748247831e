package com.welnovia.instanceddungeons.cache;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lightweight tracking for all dungeon instances in a dungeon set.
 * Tracks started and completed status for each dungeon by level.
 *
 * Example: If you have levels 1, 2, 2, 2, 2, 3:
 * - Level 3 will not start until all level 2s are complete
 * - Dungeons with the same level number (e.g., multiple level 2s) activate together
 */
public class InstanceTracker {

    private final List<DungeonTemplate> dungeons;
    /**
     * Keyed by dungeon name, so templates sharing a name share one state. At construction the
     * later template in the list replaces the earlier one's state.
     */
    private final Map<String, InstanceState> states;

    /**
     * Tracked state for a single dungeon instance.
     */
    public static class InstanceState {
        private final DungeonTemplate dungeon;
        private boolean completed;
        private boolean started;
        private long startTime;
        private final Map<RequirementType, Integer> counters;
        private final Map<RequirementType, Boolean> flags;
        private final Map<RequirementType, java.util.Set<BlockPos>> records;
        private final Map<java.util.UUID, java.util.UUID> linkedIds;
        private final Map<java.util.UUID, Integer> intValues;
        private java.util.UUID ownerId;

        public InstanceState(DungeonTemplate dungeon) {
            this.dungeon = dungeon;
            this.completed = false;
            this.started = false;
            // Start time defaults to construction time, so it has a value before setStarted(true,
            // ...) is called.
            this.startTime = System.currentTimeMillis();
            this.counters = new EnumMap<>(RequirementType.class);
            this.flags = new EnumMap<>(RequirementType.class);
            this.records = new EnumMap<>(RequirementType.class);
            this.linkedIds = new ConcurrentHashMap<>();
            this.intValues = new ConcurrentHashMap<>();
            this.ownerId = null;
        }

        public DungeonTemplate getDungeon() {
            return dungeon;
        }

        public boolean isCompleted() {
            return completed;
        }

        public void setCompleted(boolean completed) {
            this.completed = completed;
        }

        public boolean isStarted() {
            return started;
        }

        /**
         * Passing false keeps the previous start time.
         */
        public void setStarted(boolean started, long startTime) {
            this.started = started;
            if (started) {
                this.startTime = startTime;
            }
        }

        public long getStartTime() {
            return startTime;
        }

        public int getCounter(RequirementType type) {
            return counters.getOrDefault(type, 0);
        }

        public void setCounter(RequirementType type, int value) {
            // Negative values are stored as 0.
            counters.put(type, Math.max(0, value));
        }

        public int addCounter(RequirementType type, int amount) {
            int current = counters.getOrDefault(type, 0);
            // Negative amounts count as 0, so a counter never goes down here. If the sum overflows
            // int, it wraps negative and is stored as 0. For example, Integer.MAX_VALUE + 1 gives
            // 0.
            int next = Math.max(0, current + Math.max(0, amount));
            counters.put(type, next);
            return next;
        }

        public boolean hasFlag(RequirementType type) {
            return flags.getOrDefault(type, false);
        }

        public void setFlag(RequirementType type) {
            flags.put(type, true);
        }

        /**
         * Returns false for null arguments or for a position already recorded for this type.
         * Records keep insertion order.
         */
        public boolean addRecord(RequirementType type, BlockPos record) {
            if (type == null || record == null) {
                return false;
            }
            records.computeIfAbsent(type, k -> new java.util.LinkedHashSet<>());
            return records.get(type).add(record);
        }

        public int countRecords(RequirementType type) {
            if (type == null) {
                return 0;
            }
            var coords = records.get(type);
            return coords == null ? 0 : coords.size();
        }

        /**
         * The live concurrent map is returned, so writes by callers change this state directly.
         */
        public java.util.Map<java.util.UUID, java.util.UUID> getLinkedIds() {
            return linkedIds;
        }

        /**
         * Live map, as with getLinkedIds.
         */
        public java.util.Map<java.util.UUID, Integer> getIntValues() {
            return intValues;
        }

        public java.util.UUID getOwnerId() {
            return ownerId;
        }

        public void setOwnerId(java.util.UUID ownerId) {
            this.ownerId = ownerId;
        }
    }

    /**
     * Creates an instance tracker for the given list of dungeon templates.
     * Activates all dungeons of the minimum level.
     */
    public InstanceTracker(List<DungeonTemplate> dungeons) {
        // Copied, so later changes to the caller's list don't alter this set's order or contents.
        this.dungeons = new ArrayList<>(dungeons);
        this.states = new HashMap<>();

        // Initialize states for all dungeons
        for (DungeonTemplate dungeon : dungeons) {
            states.put(dungeon.getName(), new InstanceState(dungeon));
        }

        // Activate the lowest level dungeons initially
        activateFirstLevel();
    }

    /**
     * Gets all dungeons in this set.
     */
    public List<DungeonTemplate> getDungeons() {
        return dungeons;
    }

    /**
     * Gets the currently active dungeon (the first one in the set that is started but not yet completed).
     * Returns null if no such dungeon exists.
     */
    public DungeonTemplate findActiveDungeon() {
        // When several dungeons are active at once, list order decides which one is returned.
        for (DungeonTemplate dungeon : dungeons) {
            InstanceState state = states.get(dungeon.getName());
            if (state != null && state.isStarted() && !state.isCompleted()) {
                return dungeon;
            }
        }
        return null;
    }

    /**
     * Gets the state of the currently active dungeon.
     */
    public InstanceState getActiveState() {
        DungeonTemplate active = findActiveDungeon();
        return active != null ? states.get(active.getName()) : null;
    }

    /**
     * Gets the tracked state for a dungeon template.
     */
    public InstanceState getState(String dungeonName) {
        return states.get(dungeonName);
    }

    /**
     * Gets the start time of the active dungeon, or the current time if none is active.
     */
    public long getActiveStartTime() {
        InstanceState active = getActiveState();
        return active != null ? active.getStartTime() : System.currentTimeMillis();
    }

    /**
     * Activates any dungeons that are ready and reports whether any were activated.
     */
    public boolean hasReadyDungeons() {
        // Side effect: starts every ready dungeon. A second call returns false unless more
        // dungeons became ready in between.
        return !activateReadyDungeons().isEmpty();
    }

    /**
     * Gets all currently active dungeons (started but not completed).
     * Multiple dungeons at the same level can be active simultaneously.
     */
    public List<DungeonTemplate> getActiveDungeons() {
        List<DungeonTemplate> active = new ArrayList<>();
        for (DungeonTemplate dungeon : dungeons) {
            InstanceState state = states.get(dungeon.getName());
            if (state != null && state.isStarted() && !state.isCompleted()) {
                active.add(dungeon);
            }
        }
        return active;
    }

    public boolean isStarted(DungeonTemplate dungeon) {
        InstanceState state = dungeon == null ? null : states.get(dungeon.getName());
        return state != null && state.isStarted();
    }

    /**
     * Finds a lower level that is not fully completed yet.
     *
     * @return level number to wait on, or -1 when no lower level blocks this dungeon
     */
    public int findIncompleteLevel(DungeonTemplate dungeon) {
        if (dungeon == null) {
            return -1;
        }

        int targetLevel = dungeon.getLevel();
        // Only levels 1 through targetLevel - 1 are checked, lowest first, so levels below 1 never
        // block. For example, with levels 1, 2, 2, 3, a level 3 dungeon waits on 2 while either
        // level 2 is incomplete.
        for (int level = 1; level < targetLevel; level++) {
            int levelTotal = 0;
            int completed = 0;
            for (DungeonTemplate candidate : dungeons) {
                if (candidate.getLevel() != level) {
                    continue;
                }
                levelTotal++;
                InstanceState state = states.get(candidate.getName());
                if (state != null && state.isCompleted()) {
                    completed++;
                }
            }
            // A level with no dungeons, such as the gap in 1 then 3, is skipped rather than
            // blocking.
            if (levelTotal > 0 && completed < levelTotal) {
                return level;
            }
        }
        return -1;
    }

    public List<DungeonTemplate> getUnfinishedPrior(DungeonTemplate dungeon) {
        List<DungeonTemplate> blocking = new ArrayList<>();
        if (dungeon == null) {
            return blocking;
        }

        int targetLevel = dungeon.getLevel();
        for (DungeonTemplate candidate : dungeons) {
            // Unlike findIncompleteLevel, every lower level counts here, including levels below 1.
            if (candidate.getLevel() >= targetLevel) {
                continue;
            }
            InstanceState state = states.get(candidate.getName());
            if (state == null || !state.isCompleted()) {
                blocking.add(candidate);
            }
        }
        return blocking;
    }

    /**
     * Activates all dungeons that are ready (no lower level is left incomplete).
     * Returns the list of dungeons that were just activated.
     */
    public List<DungeonTemplate> activateReadyDungeons() {
        List<DungeonTemplate> activated = new ArrayList<>();
        // All dungeons activated in one pass share this start time.
        long now = System.currentTimeMillis();

        for (DungeonTemplate dungeon : dungeons) {
            InstanceState state = states.get(dungeon.getName());
            // Started dungeons are skipped. Completion doesn't clear started, so a completed
            // dungeon is never restarted here.
            if (state == null || state.isStarted() || findIncompleteLevel(dungeon) != -1) {
                continue;
            }

            state.setStarted(true, now);
            activated.add(dungeon);
        }

        return activated;
    }

    /**
     * Checks if all dungeons are completed.
     */
    public boolean isAllCompleted() {
        // An empty set counts as completed.
        if (dungeons.isEmpty()) {
            return true;
        }
        for (DungeonTemplate dungeon : dungeons) {
            InstanceState state = states.get(dungeon.getName());
            if (state == null || !state.isCompleted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Activates the first (lowest level) dungeons initially.
     */
    private void activateFirstLevel() {
        if (dungeons.isEmpty()) {
            return;
        }

        // Find minimum level
        int minLevel = dungeons.stream()
            .map(DungeonTemplate::getLevel)
            .min(Integer::compareTo)
            .orElse(1);

        long now = System.currentTimeMillis();

        // Activate all dungeons at minimum level
        for (DungeonTemplate dungeon : dungeons) {
            // The minimum level may be below 1. Dungeons at that level are started here without
            // any prior-level check.
            if (dungeon.getLevel() == minLevel) {
                InstanceState state = states.get(dungeon.getName());
                if (state != null) {
                    state.setStarted(true, now);
                }
            }
        }
    }
}
