package com.welnovia.instanceddungeons.party;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.config.DungeonConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Keeps parties by four-digit code and each player's current party code. Both maps change
 * together, so a player belongs to at most one party.
 */
public class PartyManager {

    private final InstancedDungeonsPlugin plugin;
    private final Map<String, Party> parties;
    private final Map<UUID, String> playerParties; // playerUUID -> partyCode
    private final Random random;

    public PartyManager(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.parties = new ConcurrentHashMap<>();
        this.playerParties = new ConcurrentHashMap<>();
        this.random = new Random();
        // The timeout sweep is scheduled as soon as the manager is built.
        startTimeoutTask();
    }

    /**
     * Creates a new party for a player.
     * 
     * @param leader    The player creating the party
     * @param dungeonId The dungeon selected
     * @return The new party, or null if creation failed
     */
    public Party createParty(UUID leader, String dungeonId) {
        // Check if already in a party
        if (isInParty(leader)) {
            // A player already in a party cannot create a new one. This keeps the
            // one-party-per-player rule.
            return null;
        }

        // Validate dungeon exists
        DungeonConfig config = plugin.getDungeonManager().getDungeon(dungeonId);
        if (config == null) {
            return null;
        }

        // Generate unique party code
        int timeout = plugin.getConfigManager().getPartyTimeout();
        String code = generateCode();
        // The Party constructor adds the leader as a member, so only the reverse mapping is stored
        // here.
        Party party = new Party(code, dungeonId, leader, timeout);

        parties.put(code, party);
        playerParties.put(leader, code);

        plugin.debug("Created party " + code + " for dungeon " + dungeonId);
        return party;
    }

    /**
     * Joins a player to an existing party.
     */
    public boolean joinParty(UUID player, String code) {
        Party party = parties.get(code);
        if (party == null) {
            return false; // Party doesn't exist
        }

        // A party that is preparing, running or finished accepts no joins, even when it has room.
        if (!party.isOpen()) {
            return false; // Dungeon already preparing, starting, or running.
        }

        if (isInParty(player)) {
            return false; // Already in a party
        }

        // Check max players
        DungeonConfig config = plugin.getDungeonManager().getDungeon(party.getDungeonId());
        if (config == null) {
            return false;
        }

        // The count includes the leader, so a max of 4 players allows three joins.
        if (party.getMemberCount() >= config.getMaxPlayers()) {
            return false; // Party full
        }

        // The joiner is added before the broadcast, so they get both party-joined and
        // party-member-joined.
        party.addMember(player);
        playerParties.put(player, code);

        // Notify all party members
        Player joiningPlayer = plugin.getServer().getPlayer(player);
        if (joiningPlayer != null) {
            plugin.getMessageManager().send(joiningPlayer, "party-joined",
                    Map.of("%code%", code, "%dungeon%", config.getDisplayName()));
        }

        // The name falls back to "Unknown" when the joining player is not online.
        broadcastMessage(party, "party-member-joined",
                Map.of("%player%", joiningPlayer != null ? joiningPlayer.getName() : "Unknown"));

        return true;
    }

    /**
     * Removes a player from their party.
     */
    public boolean leaveParty(UUID player) {
        String code = playerParties.get(player);
        if (code == null) {
            return false; // Not in party
        }

        Party party = parties.get(code);
        // The code points to a party that no longer exists. The stale mapping is dropped, but the
        // call still reports failure.
        if (party == null) {
            playerParties.remove(player);
            return false;
        }

        // Once a start is under way, members cannot leave through this path.
        if (!party.isOpen()) {
            return false; // Dungeon already preparing, starting, or running.
        }

        // If the leader leaves, the whole party is disbanded. Nobody is promoted.
        if (party.getLeader().equals(player)) {
            // Leader left - disband party
            disbandParty(code, "leader-left");
        } else {
            // The member is removed before the broadcast. They get party-left but not
            // party-member-left.
            party.removeMember(player);
            playerParties.remove(player);

            Player leavingPlayer = plugin.getServer().getPlayer(player);
            if (leavingPlayer != null) {
                plugin.getMessageManager().sendPlainMessage(leavingPlayer, "party-left");
            }

            broadcastMessage(party, "party-member-left",
                    Map.of("%player%", leavingPlayer != null ? leavingPlayer.getName() : "Unknown"));
        }
        return true;
    }

    /**
     * Marks a party as entering or running in an instance.
     * 
     * @param code       Party code
     * @param instanceId The instance ID
     */
    public boolean enterDungeon(String code, String instanceId) {
        Party party = parties.get(code);
        if (party == null) {
            return false;
        }

        // The party's current state is not checked. Any state becomes IN_DUNGEON.
        party.setInstanceId(instanceId);
        party.setState(PartyState.IN_DUNGEON);
        plugin.debug("Party " + code + " entered dungeon instance " + instanceId);
        return true;
    }

    /**
     * Moves leadership to an existing member.
     */
    public boolean transferLeadership(String code, UUID newLeader) {
        Party party = parties.get(code);
        // The new leader must already be a member. Party.setLeader repeats this check.
        if (party == null || newLeader == null || !party.hasMember(newLeader)) {
            return false;
        }
        party.setLeader(newLeader);
        return true;
    }

    /**
     * Completes a party and disbands it (dungeon finished).
     */
    public void completeParty(String code) {
        finishParty(code, PartyState.COMPLETED, "completed");
    }

    /**
     * Abandons a party and disbands it.
     */
    public void abandonParty(String code) {
        finishParty(code, PartyState.ABANDONED, "abandoned");
    }

    /**
     * State and instance id are set before disbanding. Code still holding the Party object sees
     * the final state after it leaves the map.
     */
    private void finishParty(String code, PartyState state, String reason) {
        Party party = parties.get(code);
        if (party == null) {
            return;
        }
        party.setState(state);
        party.setInstanceId(null);
        disbandParty(code, reason);
    }

    /**
     * Disbands a party and notifies all members.
     */
    public void disbandParty(String code, String reason) {
        Party party = parties.get(code);
        // An unknown code does nothing, so disbanding twice is harmless.
        if (party == null) {
            return;
        }

        // Notify members
        notifyParty(party, "party-disbanded-" + reason);

        // Remove all members
        for (UUID member : party.getMembers()) {
            playerParties.remove(member);
        }

        parties.remove(code);
        plugin.debug("Disbanded party " + code + " - " + reason);
    }

    /**
     * Gets a party by code.
     */
    public Party getParty(String code) {
        return parties.get(code);
    }

    /**
     * Gets the party a player belongs to.
     */
    public Party getParty(UUID player) {
        String code = playerParties.get(player);
        return code != null ? parties.get(code) : null;
    }

    /**
     * Checks if a player is in any party.
     */
    public boolean isInParty(UUID player) {
        return playerParties.containsKey(player);
    }

    /**
     * Checks if a player is the leader of their party.
     */
    public boolean isLeader(UUID player) {
        Party party = getParty(player);
        return party != null && party.getLeader().equals(player);
    }

    /**
     * Gets all active parties.
     */
    public Collection<Party> getParties() {
        // This is a live view of the map, not a copy. Later creates and disbands show through.
        return parties.values();
    }

    /**
     * Sends a message to all party members.
     */
    private void notifyParty(Party party, String messageKey) {
        broadcastMessage(party, messageKey, Collections.emptyMap());
    }

    private void broadcastMessage(Party party, String messageKey, Map<String, String> placeholders) {
        for (UUID member : party.getMembers()) {
            Player p = plugin.getServer().getPlayer(member);
            if (p != null) {
                plugin.getMessageManager().send(p, messageKey, placeholders);
            }
        }
    }

    /**
     * Generates a unique 4-digit party code.
     */
    private String generateCode() {
        String code;
        do {
            // Zero-padded to four digits, so 7 becomes "0007". The loop retries until the code is
            // unused.
            code = String.format("%04d", random.nextInt(10000));
        } while (parties.containsKey(code));
        return code;
    }

    /**
     * Periodic task to expire old parties.
     */
    private void startTimeoutTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Codes are collected first and disbanded after the scan, so the map is not
                // changed while its values are being walked.
                List<String> expired = new ArrayList<>();
                for (Party party : parties.values()) {
                    // Only OPEN parties expire. A party that is preparing or in a dungeon is never
                    // timed out here.
                    if (party.isOpen() && party.isExpired()) {
                        expired.add(party.getCode());
                    }
                }
                for (String code : expired) {
                    disbandParty(code, "timeout");
                }
            }
        }.runTaskTimer(plugin, 20L, 20L); // Check every second
    }

    /**
     * Clears all parties (for shutdown).
     */
    public void disbandAll() {
        // Keys are copied because disbandParty removes entries from parties.
        List<String> codes = new ArrayList<>(parties.keySet());
        for (String code : codes) {
            disbandParty(code, "shutdown");
        }
    }
}
