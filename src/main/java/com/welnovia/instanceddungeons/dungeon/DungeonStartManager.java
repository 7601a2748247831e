/*
 * Runs the gap between a party paying its start costs and the dungeon instance actually starting.
 * beginPreparation records a PendingStart per party code and schedules prepareInstance, which asks
 * the instance manager to build an instance asynchronously; its callback stores the instance and
 * starts a five-second countdown, after which finalizeStart hands the instance over to the
 * instance manager. At every step the start is rechecked, and if a member is offline, the party
 * changes, or preparation fails, abortStart cancels the countdown and prepared instance, refunds
 * items and money, tells the members and disbands the party. The two maps are shared state that
 * finalizeStart and abortStart both consume, and whichever removes the entry first wins.
 */
package com.welnovia.instanceddungeons.dungeon;

import com.welnovia.instanceddungeons.InstancedDungeonsPlugin;
import com.welnovia.instanceddungeons.party.Party;
import com.welnovia.instanceddungeons.party.PartyState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class DungeonStartManager {

    private final InstancedDungeonsPlugin plugin;
    /**
     * Keyed by party code, so a party can have at most one start in progress at a time.
     */
    private final Map<String, PendingStart> pendingStarts;
    /**
     * Reverse index from each expected member to their party code, used to find a player's pending
     * start on quit or lookup.
     */
    private final Map<UUID, String> playerPendingStarts;

    public DungeonStartManager(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
        this.pendingStarts = new ConcurrentHashMap<>();
        this.playerPendingStarts = new ConcurrentHashMap<>();
    }

    /**
     * Returns false without side effects on null input or when the party refuses the
     * PREPARING_START state; the caller keeps ownership of chargedCosts in that case and is
     * expected to refund them itself.
     */
    public boolean beginPreparation(Party party, Dungeon dungeon, ChargedStartCosts chargedCosts) {
        if (party == null || dungeon == null || chargedCosts == null) {
            return false;
        }

        if (!party.setState(PartyState.PREPARING_START)) {
            return false;
        }

        Set<UUID> expectedMembers = new LinkedHashSet<>(party.getMembers());
        PendingStart pendingStart = new PendingStart(party.getCode(), dungeon, party.getLeader(), expectedMembers, chargedCosts);

        // putIfAbsent makes the registration atomic; if another start already exists for this
        // code, the party is put back to OPEN and this attempt is rejected.
        PendingStart existing = pendingStarts.putIfAbsent(party.getCode(), pendingStart);
        if (existing != null) {
            party.setState(PartyState.OPEN);
            return false;
        }

        for (UUID memberId : expectedMembers) {
            playerPendingStarts.put(memberId, party.getCode());
        }

        broadcastToMembers(expectedMembers, "dungeon-starting-shortly", Map.of());

        // Preparation runs on a later main-thread tick rather than inline, so this method returns
        // before any instance work begins.
        Bukkit.getScheduler().runTask(plugin, () -> prepareInstance(pendingStart));
        return true;
    }

    public boolean handlePlayerQuit(Player player) {
        if (player == null) {
            return false;
        }

        PendingStart pendingStart = getPendingStart(player.getUniqueId());
        if (pendingStart == null) {
            return false;
        }

        // The quitting Player object is passed on so their refund is applied to it directly
        // instead of through a server lookup by UUID.
        abortStart(
                pendingStart,
                "dungeon-start-cancelled-player-left",
                Map.of("%player%", player.getName()),
                player
        );
        return true;
    }

    public void refundCharges(ChargedStartCosts chargedCosts) {
        refundCharges(chargedCosts, null);
    }

    public void shutdown() {
        // Iterates a copy because abortStart removes entries from pendingStarts while the loop
        // runs; no message key is given, so members get no broadcast on shutdown.
        for (PendingStart pendingStart : new ArrayList<>(pendingStarts.values())) {
            abortStart(pendingStart, null, Map.of(), null);
        }
    }

    public boolean hasPendingStart(UUID playerId) {
        return getPendingStart(playerId) != null;
    }

    private PendingStart getPendingStart(UUID playerId) {
        String partyCode = playerPendingStarts.get(playerId);
        if (partyCode == null) {
            return null;
        }
        return pendingStarts.get(partyCode);
    }

    /**
     * Checks that every expected member is still online before asking for an instance, since a
     * missing member aborts the start and triggers a full refund.
     */
    private void prepareInstance(PendingStart pendingStart) {
        if (!isStillPending(pendingStart)) {
            return;
        }

        String missingMember = findMissingMemberName(pendingStart.getExpectedMembers());
        if (missingMember != null) {
            abortStart(pendingStart, "dungeon-start-cancelled-player-left", Map.of("%player%", missingMember), null);
            return;
        }

        try {
            plugin.getInstanceManager().createInstance(
                    pendingStart.getDungeon(),
                    pendingStart.getPartyCode(),
                    pendingStart.getPartyLeader(),
                    pendingStart.getExpectedMembers(),
                    instance -> {
                        // The callback may fire after the start was aborted or replaced; a freshly
                        // built instance is then cancelled here so it is not left behind.
                        if (!isStillPending(pendingStart)) {
                            if (instance != null) {
                                plugin.getInstanceManager().cancelPendingInstance(instance);
                            }
                            return;
                        }

                        if (instance == null) {
                            abortStart(pendingStart, "dungeon-start-cancelled-failed", Map.of(), null);
                            return;
                        }

                        pendingStart.setPreparedInstance(instance);
                        startCountdown(pendingStart);
                    });
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to prepare dungeon start for party " + pendingStart.getPartyCode() + ": " + e.getMessage());
            abortStart(pendingStart, "dungeon-start-cancelled-failed", Map.of(), null);
        }
    }

    private void startCountdown(PendingStart pendingStart) {
        // With period 20 ticks and first run at tick 0, the task broadcasts 5, 4, 3, 2, 1 at ticks
        // 0 to 80, then at tick 100 sees secondsRemaining 0 and finalizes, so the start happens
        // about five seconds after the instance is ready.
        BukkitTask countdownTask = new BukkitRunnable() {
            private int secondsRemaining = 5;

            @Override
            public void run() {
                // Each tick revalidates, so an abort from elsewhere (quit, shutdown) simply stops
                // this task.
                if (!isStillPending(pendingStart)) {
                    cancel();
                    return;
                }

                String missingMember = findMissingMemberName(pendingStart.getExpectedMembers());
                if (missingMember != null) {
                    cancel();
                    abortStart(pendingStart, "dungeon-start-cancelled-player-left", Map.of("%player%", missingMember), null);
                    return;
                }

                if (secondsRemaining <= 0) {
                    cancel();
                    finalizeStart(pendingStart);
                    return;
                }

                broadcastToMembers(
                        pendingStart.getExpectedMembers(),
                        "dungeon-start-countdown",
                        Map.of("%seconds%", String.valueOf(secondsRemaining))
                );
                secondsRemaining--;
            }
        }.runTaskTimer(plugin, 0L, 20L);

        pendingStart.setCountdownTask(countdownTask);
    }

    private void finalizeStart(PendingStart pendingStart) {
        // Removing the entry first means a concurrent abortStart will find nothing and do nothing,
        // and vice versa.
        PendingStart removed = removePendingStart(pendingStart.getPartyCode());
        if (removed == null) {
            return;
        }

        DungeonInstance instance = removed.getPreparedInstance();
        // Without a prepared instance the start cannot proceed, so charges are refunded and the
        // party disbanded as for a cancellation.
        if (instance == null) {
            refundCharges(removed.getChargedCosts(), null);
            plugin.getPartyManager().disbandParty(removed.getPartyCode(), "start-cancelled");
            return;
        }

        plugin.getPartyManager().markPartyInDungeon(removed.getPartyCode(), instance.getInstanceId());
        plugin.getInstanceManager().startInstance(instance);
    }

    private void abortStart(PendingStart pendingStart,
                            String messageKey,
                            Map<String, String> placeholders,
                            Player directRefundPlayer) {
        // Only the caller that actually removes the entry performs the cleanup, so repeated aborts
        // for the same party are harmless no-ops.
        PendingStart removed = removePendingStart(pendingStart.getPartyCode());
        if (removed == null) {
            return;
        }

        BukkitTask countdownTask = removed.getCountdownTask();
        if (countdownTask != null) {
            countdownTask.cancel();
        }

        if (removed.getPreparedInstance() != null) {
            plugin.getInstanceManager().cancelPendingInstance(removed.getPreparedInstance());
        }

        refundCharges(removed.getChargedCosts(), directRefundPlayer);

        if (messageKey != null && !messageKey.isBlank()) {
            broadcastToMembers(removed.getExpectedMembers(), messageKey, placeholders);
        }

        plugin.getPartyManager().disbandParty(removed.getPartyCode(), "start-cancelled");
    }

    /**
     * Items go back first; money is then refunded only when Vault is enabled and an economy is
     * available.
     */
    private void refundCharges(ChargedStartCosts chargedCosts, Player directRefundPlayer) {
        if (chargedCosts == null) {
            return;
        }

        for (Map.Entry<UUID, List<ItemStack>> entry : chargedCosts.getRemovedItems().entrySet()) {
            Player player = directRefundPlayer != null && directRefundPlayer.getUniqueId().equals(entry.getKey())
                    ? directRefundPlayer
                    : plugin.getServer().getPlayer(entry.getKey());
            // Members who cannot be found online get no item refund here.
            if (player == null) {
                continue;
            }

            // addItem returns the stacks that did not fit, keyed by argument index; those are
            // dropped at the player's location so nothing is lost.
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(entry.getValue().toArray(new ItemStack[0]));
            for (ItemStack leftover : leftovers.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }

        if (!plugin.isVaultEnabled() || plugin.getEconomy() == null) {
            return;
        }

        for (Map.Entry<UUID, Double> entry : chargedCosts.getWithdrawnMoney().entrySet()) {
            double amount = entry.getValue();
            // Non-positive amounts are skipped, matching the rule addWithdrawnMoney uses when
            // recording.
            if (amount <= 0) {
                continue;
            }

            Player player = directRefundPlayer != null && directRefundPlayer.getUniqueId().equals(entry.getKey())
                    ? directRefundPlayer
                    : plugin.getServer().getPlayer(entry.getKey());
            try {
                if (player != null) {
                    plugin.getEconomy().depositPlayer(player, amount);
                } else {
                    // Money can still be returned to a member who is not online, through their
                    // offline player record.
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(entry.getKey());
                    plugin.getEconomy().depositPlayer(offlinePlayer, amount);
                }
            } catch (Exception e) {
                // A failed deposit is only logged, and the loop continues with the remaining
                // members.
                plugin.getLogger().warning("Failed to refund money to " + entry.getKey() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Returns the display name of the first expected member who is not online, "Unknown" when no
     * name is known, or null when all are online.
     */
    private String findMissingMemberName(Set<UUID> expectedMembers) {
        for (UUID memberId : expectedMembers) {
            Player player = plugin.getServer().getPlayer(memberId);
            if (player == null || !player.isOnline()) {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(memberId);
                return offlinePlayer.getName() != null ? offlinePlayer.getName() : "Unknown";
            }
        }
        return null;
    }

    private boolean isStillPending(PendingStart pendingStart) {
        PendingStart current = pendingStarts.get(pendingStart.getPartyCode());
        // Reference equality, so a newer PendingStart registered under the same party code does
        // not count as this one still pending.
        return current == pendingStart;
    }

    private PendingStart removePendingStart(String partyCode) {
        PendingStart removed = pendingStarts.remove(partyCode);
        if (removed == null) {
            return null;
        }

        for (UUID memberId : removed.getExpectedMembers()) {
            // The two-argument remove only drops the mapping if it still points at this party
            // code, leaving any newer mapping for the member intact.
            playerPendingStarts.remove(memberId, partyCode);
        }
        return removed;
    }

    private void broadcastToMembers(Set<UUID> members, String messageKey, Map<String, String> placeholders) {
        for (UUID memberId : members) {
            Player player = plugin.getServer().getPlayer(memberId);
            if (player != null) {
                plugin.getMessageManager().send(player, messageKey, placeholders);
            }
        }
    }

    /**
     * Accumulates what was taken from each player to start the run, so that exactly those items
     * and amounts can be given back on cancellation.
     */
    public static class ChargedStartCosts {

        private final Map<UUID, List<ItemStack>> removedItems = new HashMap<>();
        private final Map<UUID, Double> withdrawnMoney = new HashMap<>();

        public void addRemovedItems(UUID playerId, List<ItemStack> items) {
            if (playerId == null || items == null || items.isEmpty()) {
                return;
            }

            // Repeated calls for one player append to that player's list rather than replacing it.
            removedItems.computeIfAbsent(playerId, ignored -> new ArrayList<>()).addAll(items);
        }

        public void addWithdrawnMoney(UUID playerId, double amount) {
            if (playerId == null || amount <= 0) {
                return;
            }

            // Amounts for the same player add up, for example 10.0 then 5.0 records 15.0.
            withdrawnMoney.merge(playerId, amount, Double::sum);
        }

        public Map<UUID, List<ItemStack>> getRemovedItems() {
            return removedItems;
        }

        public Map<UUID, Double> getWithdrawnMoney() {
            return withdrawnMoney;
        }
    }

    /**
     * Snapshot of a start attempt: the member set is fixed when preparation begins, so later party
     * changes are not reflected in it.
     */
    private static class PendingStart {

        private final String partyCode;
        private final Dungeon dungeon;
        private final UUID partyLeader;
        private final Set<UUID> expectedMembers;
        private final ChargedStartCosts chargedCosts;

        /**
         * Filled in later by the instance callback and the countdown; both stay null if the start
         * is aborted before those steps.
         */
        private DungeonInstance preparedInstance;
        private BukkitTask countdownTask;

        private PendingStart(String partyCode, Dungeon dungeon, UUID partyLeader, Set<UUID> expectedMembers, ChargedStartCosts chargedCosts) {
            this.partyCode = partyCode;
            this.dungeon = dungeon;
            this.partyLeader = partyLeader;
            this.expectedMembers = expectedMembers;
            this.chargedCosts = chargedCosts;
        }

        public String getPartyCode() {
            return partyCode;
        }

        public Dungeon getDungeon() {
            return dungeon;
        }

        public UUID getPartyLeader() {
            return partyLeader;
        }

        public Set<UUID> getExpectedMembers() {
            return expectedMembers;
        }

        public ChargedStartCosts getChargedCosts() {
            return chargedCosts;
        }

        public DungeonInstance getPreparedInstance() {
            return preparedInstance;
        }

        public void setPreparedInstance(DungeonInstance preparedInstance) {
            this.preparedInstance = preparedInstance;
        }

        public BukkitTask getCountdownTask() {
            return countdownTask;
        }

        public void setCountdownTask(BukkitTask countdownTask) {
            this.countdownTask = countdownTask;
        }
    }
}
