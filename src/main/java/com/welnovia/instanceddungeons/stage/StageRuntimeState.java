/*
 * Tracks a dungeon run through its stages: each stage gets a StageRuntimeProgress keyed by stage
 * id, holding unlocked and opened flags, a start time, mission counters and sacrifice votes.
 * Stages unlock by order value: the constructor unlocks every stage with the lowest order, and
 * unlockEligibleStages unlocks a later stage once all stages of every lower order, counting from
 * 1, are opened. The active stage is the first unlocked, unopened stage in list order. Callers
 * mark stages opened on the progress objects and then call moveToNextStage or
 * unlockEligibleStages.
 */
package com.welnovia.instanceddungeons.stage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StageRuntimeState {

    private final List<DungeonStage> orderedStages;
    private final Map<String, StageRuntimeProgress> stageProgressById;

    public StageRuntimeState(List<DungeonStage> orderedStages) {
        // Copies the list so changes to the caller's list do not alter the sequence; stages
        // sharing an id share one progress entry, the one created last.
        this.orderedStages = new ArrayList<>(orderedStages);
        this.stageProgressById = new HashMap<>();
        for (DungeonStage stage : orderedStages) {
            stageProgressById.put(stage.getId(), new StageRuntimeProgress(stage));
        }
        unlockInitialOrder();
    }

    public List<DungeonStage> getOrderedStages() {
        return orderedStages;
    }

    /**
     * Returns the first unlocked, unopened stage in list order, or null when none is left, for
     * example once every stage is opened.
     */
    public DungeonStage getActiveStage() {
        for (DungeonStage stage : orderedStages) {
            StageRuntimeProgress progress = stageProgressById.get(stage.getId());
            if (progress != null && progress.isUnlocked() && !progress.isOpened()) {
                return stage;
            }
        }
        return null;
    }

    public StageRuntimeProgress getActiveProgress() {
        DungeonStage active = getActiveStage();
        if (active == null) {
            return null;
        }
        return stageProgressById.get(active.getId());
    }

    public StageRuntimeProgress getProgress(String stageId) {
        return stageProgressById.get(stageId);
    }

    /**
     * With no active stage this returns the current time, so an elapsed time computed from it is
     * about zero.
     */
    public long getActiveStageStartedAt() {
        StageRuntimeProgress progress = getActiveProgress();
        return progress != null ? progress.getStartedAt() : System.currentTimeMillis();
    }

    /**
     * True when this call unlocked at least one stage; it does not mark any stage opened itself.
     */
    public boolean moveToNextStage() {
        return !unlockEligibleStages().isEmpty();
    }

    /**
     * Same filter as getActiveStage, but every match is returned, so several stages of one order
     * can be in progress together.
     */
    public List<DungeonStage> getUnlockedStages() {
        List<DungeonStage> result = new ArrayList<>();
        for (DungeonStage stage : orderedStages) {
            StageRuntimeProgress progress = stageProgressById.get(stage.getId());
            if (progress != null && progress.isUnlocked() && !progress.isOpened()) {
                result.add(stage);
            }
        }
        return result;
    }

    public boolean isStageUnlocked(DungeonStage stage) {
        StageRuntimeProgress progress = stage != null ? stageProgressById.get(stage.getId()) : null;
        return progress != null && progress.isUnlocked();
    }

    /**
     * Returns the smallest lower order that has stages and at least one unopened one, or -1.
     * Orders with no stages are skipped: with stages at orders 1, 3 and 5, order 1 opened and one
     * order-3 stage unopened, a stage of order 5 gets 3.
     */
    public int getLowestMissingOrderBefore(DungeonStage stage) {
        if (stage == null) {
            return -1;
        }
        int stageOrder = stage.getOrder();
        for (int order = 1; order < stageOrder; order++) {
            boolean hasOrder = false;
            boolean allOpened = true;
            for (DungeonStage candidate : orderedStages) {
                if (candidate.getOrder() != order) {
                    continue;
                }
                hasOrder = true;
                StageRuntimeProgress progress = stageProgressById.get(candidate.getId());
                if (progress == null || !progress.isOpened()) {
                    allOpened = false;
                    break;
                }
            }
            if (hasOrder && !allOpened) {
                return order;
            }
        }
        return -1;
    }

    /**
     * Unlike getLowestMissingOrderBefore, this lists every unopened stage of any lower order, in
     * list order.
     */
    public List<DungeonStage> getMissingStagesBefore(DungeonStage stage) {
        List<DungeonStage> missing = new ArrayList<>();
        if (stage == null) {
            return missing;
        }
        int stageOrder = stage.getOrder();
        for (DungeonStage candidate : orderedStages) {
            if (candidate.getOrder() >= stageOrder) {
                continue;
            }
            StageRuntimeProgress progress = stageProgressById.get(candidate.getId());
            if (progress == null || !progress.isOpened()) {
                missing.add(candidate);
            }
        }
        return missing;
    }

    /**
     * Unlocks each locked stage with no unopened stage at a lower order; all stages unlocked in
     * one call share the same start time. Unlocking a stage here does not help a later stage in
     * the same pass, because the check looks at opened flags only.
     */
    public List<DungeonStage> unlockEligibleStages() {
        List<DungeonStage> newlyUnlocked = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (DungeonStage stage : orderedStages) {
            StageRuntimeProgress progress = stageProgressById.get(stage.getId());
            if (progress == null || progress.isUnlocked()) {
                continue;
            }
            if (getLowestMissingOrderBefore(stage) != -1) {
                continue;
            }
            progress.setUnlocked(true, now);
            newlyUnlocked.add(stage);
        }
        return newlyUnlocked;
    }

    /**
     * An empty stage list counts as fully opened.
     */
    public boolean areAllStagesOpened() {
        if (orderedStages.isEmpty()) {
            return true;
        }
        for (DungeonStage stage : orderedStages) {
            StageRuntimeProgress progress = stageProgressById.get(stage.getId());
            if (progress == null || !progress.isOpened()) {
                return false;
            }
        }
        return true;
    }

    private void unlockInitialOrder() {
        if (orderedStages.isEmpty()) {
            return;
        }
        // Uses the smallest order present rather than 1, so with orders 2 and 4 only the order-2
        // stages start unlocked.
        int firstOrder = orderedStages.stream().map(DungeonStage::getOrder).min(Integer::compareTo).orElse(1);
        long now = System.currentTimeMillis();
        for (DungeonStage stage : orderedStages) {
            if (stage.getOrder() != firstOrder) {
                continue;
            }
            StageRuntimeProgress progress = stageProgressById.get(stage.getId());
            if (progress != null) {
                progress.setUnlocked(true, now);
            }
        }
    }

    /**
     * Per-stage run data; counters, completion flags and activated blocks are keyed by mission
     * type, so two missions of the same type in one stage share them.
     */
    public static class StageRuntimeProgress {
        private final DungeonStage stage;
        private boolean opened;
        private boolean unlocked;
        private long startedAt;
        private final Map<StageMissionType, Integer> counters;
        private final Map<StageMissionType, Boolean> missionCompleted;
        private final Map<StageMissionType, Set<StageBlockCoordinate>> activatedMissionBlocks;
        /**
         * The two vote maps are ConcurrentHashMaps handed out live by their getters, so they
         * reject null keys and values.
         */
        private final Map<UUID, UUID> sacrificeVotes;
        private final Map<UUID, Integer> voteCounts;
        private UUID firstDecisionPlayer;

        public StageRuntimeProgress(DungeonStage stage) {
            this.stage = stage;
            this.opened = false;
            this.unlocked = false;
            // Holds the creation time until setUnlocked(true, ...) replaces it.
            this.startedAt = System.currentTimeMillis();
            this.counters = new EnumMap<>(StageMissionType.class);
            this.missionCompleted = new EnumMap<>(StageMissionType.class);
            this.activatedMissionBlocks = new EnumMap<>(StageMissionType.class);
            this.sacrificeVotes = new ConcurrentHashMap<>();
            this.voteCounts = new ConcurrentHashMap<>();
            this.firstDecisionPlayer = null;
        }

        public DungeonStage getStage() {
            return stage;
        }

        public boolean isOpened() {
            return opened;
        }

        public void setOpened(boolean opened) {
            this.opened = opened;
        }

        public boolean isUnlocked() {
            return unlocked;
        }

        /**
         * Locking keeps the old start time; only unlocking stamps the given time.
         */
        public void setUnlocked(boolean unlocked, long startedAt) {
            this.unlocked = unlocked;
            if (unlocked) {
                this.startedAt = startedAt;
            }
        }

        public long getStartedAt() {
            return startedAt;
        }

        public int getCounter(StageMissionType type) {
            return counters.getOrDefault(type, 0);
        }

        public void setCounter(StageMissionType type, int value) {
            counters.put(type, Math.max(0, value));
        }

        /**
         * Negative amounts count as 0, so this never lowers a counter; a sum that overflows int
         * wraps negative and is then clamped to 0.
         */
        public int incrementCounter(StageMissionType type, int amount) {
            int current = counters.getOrDefault(type, 0);
            int updated = Math.max(0, current + Math.max(0, amount));
            counters.put(type, updated);
            return updated;
        }

        public boolean isMissionCompleted(StageMissionType type) {
            return missionCompleted.getOrDefault(type, false);
        }

        public void markMissionCompleted(StageMissionType type) {
            missionCompleted.put(type, true);
        }

        /**
         * Returns true only when the coordinate was not yet recorded for that type, so repeated
         * activations of one block add nothing; equality comes from StageBlockCoordinate.
         */
        public boolean markMissionBlockActivated(StageMissionType type, StageBlockCoordinate coordinate) {
            if (type == null || coordinate == null) {
                return false;
            }
            Set<StageBlockCoordinate> activated = activatedMissionBlocks.computeIfAbsent(type, ignored -> new LinkedHashSet<>());
            return activated.add(coordinate);
        }

        /**
         * A type with no recorded blocks, or a null type, gives 0.
         */
        public int getActivatedMissionBlockCount(StageMissionType type) {
            if (type == null) {
                return 0;
            }
            Set<StageBlockCoordinate> activated = activatedMissionBlocks.get(type);
            return activated != null ? activated.size() : 0;
        }

        public Map<UUID, UUID> getSacrificeVotes() {
            return sacrificeVotes;
        }

        public Map<UUID, Integer> getVoteCounts() {
            return voteCounts;
        }

        public UUID getFirstDecisionPlayer() {
            return firstDecisionPlayer;
        }

        public void setFirstDecisionPlayer(UUID firstDecisionPlayer) {
            this.firstDecisionPlayer = firstDecisionPlayer;
        }
    }
}
