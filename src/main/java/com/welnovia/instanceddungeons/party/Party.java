/*
 * Models one party: a code, a dungeon id, a leader, a concurrent member set, a creation time with
 * a timeout, a state and the id of the instance it runs in. The leader becomes the first member,
 * and a new party starts OPEN with no instance id. State and instance id are read and written
 * under the party's own lock, while members live in a concurrent set. setState reports whether the
 * state actually changed, which DungeonStarter relies on to refuse a second start.
 */
package com.welnovia.instanceddungeons.party;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Party {

    private final String code;
    private final String dungeonId;
    private UUID leader;
    private final Set<UUID> members;
    private final long createdAt;
    private final int timeoutSeconds;
    private PartyState state;
    private String instanceId;

    public Party(String code, String dungeonId, UUID leader, int timeoutSeconds) {
        this.code = code;
        this.dungeonId = dungeonId;
        this.leader = leader;
        // A concurrent key set lets members be added, removed and iterated from different callers
        // without external locking.
        this.members = ConcurrentHashMap.newKeySet();
        this.members.add(leader);
        this.createdAt = System.currentTimeMillis();
        this.timeoutSeconds = timeoutSeconds;
        this.state = PartyState.OPEN;
        this.instanceId = null;
    }

    public String getCode() {
        return code;
    }

    public String getDungeonId() {
        return dungeonId;
    }

    public UUID getLeader() {
        return leader;
    }

    public void setLeader(UUID leader) {
        // A null UUID or one that isn't a member is ignored without any signal.
        if (leader != null && members.contains(leader)) {
            this.leader = leader;
        }
    }

    /**
     * Returns the live set; DungeonStarter copies it before use.
     */
    public Set<UUID> getMembers() {
        return members;
    }

    public void addMember(UUID uuid) {
        members.add(uuid);
    }

    public void removeMember(UUID uuid) {
        members.remove(uuid);
    }

    public boolean hasMember(UUID uuid) {
        return members.contains(uuid);
    }

    public int getMemberCount() {
        return members.size();
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public synchronized PartyState getState() {
        return state;
    }

    public synchronized boolean setState(PartyState state) {
        // Returns false for null or for no change, e.g. OPEN to OPEN; any other transition is
        // accepted in any order.
        if (state == null || this.state == state) {
            return false;
        }
        this.state = state;
        return true;
    }

    public synchronized boolean isOpen() {
        return state == PartyState.OPEN;
    }

    public synchronized boolean isPreparingStart() {
        return state == PartyState.PREPARING_START;
    }

    public synchronized boolean isInDungeon() {
        return state == PartyState.IN_DUNGEON;
    }

    public synchronized String getInstanceId() {
        return instanceId;
    }

    public synchronized void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Checks if the party has expired.
     */
    public boolean isExpired() {
        // Integer division truncates to whole seconds: with a 60-second timeout, 59,999 ms elapsed
        // counts as 59 seconds and is not expired, while 60,000 ms is.
        return (System.currentTimeMillis() - createdAt) / 1000 >= timeoutSeconds;
    }

    /**
     * Gets seconds remaining before expiration.
     */
    public long getRemainingSeconds() {
        long elapsed = (System.currentTimeMillis() - createdAt) / 1000;
        // Never below zero; e.g. a 30-second timeout with 12 elapsed seconds gives 18.
        return Math.max(0, timeoutSeconds - elapsed);
    }
}
