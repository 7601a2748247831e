/*
 * Runs the start of a dungeon run for a party in stages. startDungeon moves the party to
 * PREPARING_START, records a PendingStart under the party code, maps every member to that code,
 * and on a later main-thread tick asks the instance manager to build an instance. Once the
 * instance arrives, a once-per-second countdown messages the members and then hands the party and
 * instance to the party and instance managers. A stage aborts through cancelStart when a member is
 * offline, preparation fails or the start was superseded. Cancelling removes any built instance,
 * gives back the Refund's items and money, and disbands the party.
 */
package com.welnovia.instanceddungeons.config;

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

public class DungeonStarter {

    private final InstancedDungeonsPlugin plugin;
    /**
     * Holds one PendingStart per party code, and an entry's presence here is what makes a start
     * live; every stage checks it by identity through isCurrent.
     */
    private final Map<String, PendingStart> pending = new ConcurrentHashMap<>();
    /**
     * Reverse index from member UUID to party code, used for lookups by player; entries are
     * dropped only while they still point at the same code.
     */
    private final Map<UUID, String> playerToParty = new ConcurrentHashMap<>();

    public DungeonStarter(InstancedDungeonsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Prepares an instance first, then counts down before launching the party.
     */
    public boolean startDungeon(Party party, DungeonConfig template, Refund refund) {
        // All three arguments are required; a null one rejects the start without touching the
        // party.
        if (party == null || template == null || refund == null) {
            return false;
        }
        // setState returns false when the party is already PREPARING_START, so a second start for
        // the same party is refused here.
        if (!party.setState(PartyState.PREPARING_START)) {
            return false;
        }
        // Snapshot of the members taken now: later joins or leaves in the Party don't change who
        // is checked for being online or who is messaged.
        Set<UUID> members = new LinkedHashSet<>(party.getMembers());
        PendingStart start = new PendingStart(party.getCode(), template, party.getLeader(), members, refund);
        // If an entry already exists for this code, the party is set back to OPEN and nothing is
        // scheduled.
        if (pending.putIfAbsent(party.getCode(), start) != null) {
            party.setState(PartyState.OPEN);
            return false;
        }

        for (UUID uuid : members) {
            playerToParty.put(uuid, party.getCode());
        }

        broadcast(members, "dungeon-starting-shortly", Map.of());
        // runTask runs preparation on the main server thread on a later tick, so this method
        // returns true before the instance manager is called.
        Bukkit.getScheduler().runTask(plugin, () -> prepareInstance(start));
        return true;
    }

    /**
     * Cancels the pending start of the leaving player's party and refunds its resources.
     */
    public boolean cancelOnPlayerLeft(Player leavingPlayer) {
        if (leavingPlayer == null) {
            return false;
        }
        // Only a player still mapped to a live pending start has any effect; otherwise false is
        // returned.
        PendingStart start = findPending(leavingPlayer.getUniqueId());
        if (start == null) {
            return false;
        }
        // The leaving Player is passed on so giveRefund uses that object directly for its UUID
        // instead of a server lookup.
        cancelStart(start, "dungeon-start-cancelled-player-left", Map.of("%player%", leavingPlayer.getName()),
                leavingPlayer);
        return true;
    }

    /**
     * Gives back a refund with no pending start involved: items go only to players found online,
     * while money can also reach offline accounts.
     */
    public void rollback(Refund refund) {
        giveRefund(refund, null);
    }

    public void cancelAll() {
        // Copies the values first because cancelStart removes entries from pending during the
        // loop; a null key means no cancellation message is broadcast.
        for (PendingStart start : new ArrayList<>(pending.values())) {
            cancelStart(start, null, Map.of(), null);
        }
    }

    public boolean isPending(UUID uuid) {
        return findPending(uuid) != null;
    }

    private PendingStart findPending(UUID uuid) {
        String partyCode = playerToParty.get(uuid);
        return partyCode != null ? pending.get(partyCode) : null;
    }

    private void prepareInstance(PendingStart start) {
        // A start cancelled between scheduling and this tick is no longer the mapped value, so
        // this stale task stops here.
        if (!isCurrent(start)) {
            return;
        }
        // Every member in the snapshot must be online before an instance is built; the first
        // offline member found is named in the cancellation message.
        String missing = findDisconnectedPlayer(start.getMembers());
        if (missing != null) {
            cancelStart(start, "dungeon-start-cancelled-player-left", Map.of("%player%", missing), null);
            return;
        }

        try {
            plugin.getInstanceManager().prepareInstance(start.getTemplate(), start.getPartyCode(),
                    start.getLeaderId(), start.getMembers(), instance -> {
                        // The callback may arrive after the start was cancelled or replaced; the
                        // freshly built instance is then removed, since no pending entry owns it.
                        if (!isCurrent(start)) {
                            if (instance != null) {
                                plugin.getInstanceManager().removeInstance(instance);
                            }
                            return;
                        }
                        // A null instance is how the instance manager reports a failed
                        // preparation.
                        if (instance == null) {
                            cancelStart(start, "dungeon-start-cancelled-failed", Map.of(), null);
                            return;
                        }
                        // Storing the instance lets cancelStart remove it if the countdown is
                        // aborted.
                        start.setInstance(instance);
                        startCountdown(start);
                    });
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to prepare dungeon start for party " + start.getPartyCode()
                    + ": " + e.getMessage());
            cancelStart(start, "dungeon-start-cancelled-failed", Map.of(), null);
        }
    }

    private void startCountdown(PendingStart start) {
        BukkitTask task = new BukkitRunnable() {
            // With no initial delay and a 20-tick period, members see 5, 4, 3, 2, 1 on successive
            // runs, and the sixth run, about five seconds after the first, launches.
            private int remaining = 5;

            @Override
            public void run() {
                if (!isCurrent(start)) {
                    cancel();
                    return;
                }

                // Members are rechecked on every run, so a disconnect during the countdown cancels
                // the start and triggers the refund.
                String missing = findDisconnectedPlayer(start.getMembers());
                if (missing != null) {
                    cancel();
                    cancelStart(start, "dungeon-start-cancelled-player-left",
                            Map.of("%player%", missing), null);
                    return;
                }

                if (remaining <= 0) {
                    cancel();
                    launchDungeon(start);
                    return;
                }
                broadcast(start.getMembers(), "dungeon-start-countdown",
                        Map.of("%seconds%", String.valueOf(remaining)));
                remaining--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
        // The task is stored so cancelStart can stop the timer; a removed start also stops the
        // timer on its next run through isCurrent.
        start.setTask(task);
    }

    private void launchDungeon(PendingStart start) {
        // Removing the entry first lets only one path act on a start: whichever of launch or
        // cancel removes it proceeds, and the other sees null and returns.
        PendingStart current = removePending(start.getPartyCode());
        if (current == null) {
            return;
        }

        DungeonInstance instance = current.getInstance();
        // A launch without an instance refunds and disbands the party, but sends no cancellation
        // message.
        if (instance == null) {
            giveRefund(current.getRefund(), null);
            plugin.getPartyManager().disbandParty(current.getPartyCode(), "start-cancelled");
            return;
        }

        // The party is marked IN_DUNGEON with the instance id before the instance manager starts
        // the instance.
        plugin.getPartyManager().enterDungeon(current.getPartyCode(), instance.getInstanceId());
        plugin.getInstanceManager().startInstance(instance);
    }

    private void cancelStart(PendingStart start, String messageKey, Map<String, String> placeholders,
                             Player knownPlayer) {
        PendingStart current = removePending(start.getPartyCode());
        if (current == null) {
            return;
        }
        // Stops the countdown if one is running, so no further ticks message or launch after
        // cancellation.
        BukkitTask task = current.getTask();
        if (task != null) {
            task.cancel();
        }
        if (current.getInstance() != null) {
            plugin.getInstanceManager().removeInstance(current.getInstance());
        }
        // The refund is given before the message is sent and the party is disbanded.
        giveRefund(current.getRefund(), knownPlayer);
        // A null or blank key skips this broadcast, but disbandParty still notifies members with
        // the reason start-cancelled.
        if (messageKey != null && !messageKey.isBlank()) {
            broadcast(current.getMembers(), messageKey, placeholders);
        }
        plugin.getPartyManager().disbandParty(current.getPartyCode(), "start-cancelled");
    }

    private void giveRefund(Refund refund, Player knownPlayer) {
        if (refund == null) {
            return;
        }
        for (Map.Entry<UUID, List<ItemStack>> entry : refund.getItems().entrySet()) {
            // Uses the supplied player when its UUID matches this entry, otherwise the online
            // player; item refunds for anyone not found are skipped.
            Player player = knownPlayer != null && knownPlayer.getUniqueId().equals(entry.getKey())
                    ? knownPlayer
                    : plugin.getServer().getPlayer(entry.getKey());
            if (player == null) {
                continue;
            }

            // addItem returns the stacks that didn't fit, and those are dropped at the player's
            // location.
            var leftovers = player.getInventory().addItem(entry.getValue().toArray(new ItemStack[0]));
            for (ItemStack leftover : leftovers.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }

        // Money is refunded only when Vault is enabled and an economy exists; item refunds above
        // happen regardless.
        if (!plugin.isVaultEnabled() || plugin.getEconomy() == null) {
            return;
        }
        for (Map.Entry<UUID, Double> entry : refund.getMoney().entrySet()) {
            double amount = entry.getValue();
            if (amount <= 0.0) {
                continue;
            }
            Player player = knownPlayer != null && knownPlayer.getUniqueId().equals(entry.getKey())
                    ? knownPlayer
                    : plugin.getServer().getPlayer(entry.getKey());
            // Players not online are credited through their OfflinePlayer; a failing deposit is
            // logged and the remaining entries are still processed.
            try {
                if (player != null) {
                    plugin.getEconomy().depositPlayer(player, amount);
                } else {
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(entry.getKey());
                    plugin.getEconomy().depositPlayer(offlinePlayer, amount);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to refund money to " + entry.getKey() + ": " + e.getMessage());
            }
        }
    }

    private String findDisconnectedPlayer(Set<UUID> members) {
        for (UUID uuid : members) {
            Player player = plugin.getServer().getPlayer(uuid);
            // Returns the first missing member's name, or "Unknown" when the server has no name
            // recorded for that UUID; null means all are online.
            if (player == null || !player.isOnline()) {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                return offlinePlayer.getName() != null ? offlinePlayer.getName() : "Unknown";
            }
        }
        return null;
    }

    private boolean isCurrent(PendingStart start) {
        // Compares by identity, not equals: a newer start for the same code is a different object,
        // so callbacks from an older start see false.
        return pending.get(start.getPartyCode()) == start;
    }

    private PendingStart removePending(String partyCode) {
        PendingStart start = pending.remove(partyCode);
        if (start == null) {
            return null;
        }
        for (UUID uuid : start.getMembers()) {
            // The two-argument remove drops a mapping only if it still points at this code,
            // leaving a newer party mapping for the same player intact.
            playerToParty.remove(uuid, partyCode);
        }
        return start;
    }

    private void broadcast(Set<UUID> members, String messageKey, Map<String, String> placeholders) {
        for (UUID uuid : members) {
            Player player = plugin.getServer().getPlayer(uuid);
            if (player != null) {
                plugin.getMessageManager().send(player, messageKey, placeholders);
            }
        }
    }

    /**
     * Collects per-player items and money to give back if a start is cancelled; amounts for one
     * player add up, e.g. addMoney(id, 50) then addMoney(id, 25.5) stores 75.5.
     */
    public static class Refund {

        private final Map<UUID, List<ItemStack>> items = new HashMap<>();
        private final Map<UUID, Double> money = new HashMap<>();

        public void addItems(UUID playerId, List<ItemStack> refundItems) {
            if (playerId == null || refundItems == null || refundItems.isEmpty()) {
                return;
            }
            // Items for the same player are appended to one list; null or empty lists are ignored.
            items.computeIfAbsent(playerId, ignored -> new ArrayList<>()).addAll(refundItems);
        }

        public void addMoney(UUID playerId, double amount) {
            if (playerId == null || amount <= 0.0) {
                return;
            }
            money.merge(playerId, amount, Double::sum);
        }

        public Map<UUID, List<ItemStack>> getItems() {
            return items;
        }

        public Map<UUID, Double> getMoney() {
            return money;
        }
    }

    /**
     * State of one start attempt: instance is set when preparation succeeds and task when the
     * countdown begins, and cancelStart reads both to clean up.
     */
    private static class PendingStart {

        private final String partyCode;
        private final DungeonConfig template;
        private final UUID leaderId;
        private final Set<UUID> members;
        private final Refund refund;
        private DungeonInstance instance;
        private BukkitTask task;

        private PendingStart(String partyCode, DungeonConfig template, UUID leaderId, Set<UUID> members,
                             Refund refund) {
            this.partyCode = partyCode;
            this.template = template;
            this.leaderId = leaderId;
            this.members = members;
            this.refund = refund;
        }

        public String getPartyCode() {
            return partyCode;
        }

        public DungeonConfig getTemplate() {
            return template;
        }

        public UUID getLeaderId() {
            return leaderId;
        }

        public Set<UUID> getMembers() {
            return members;
        }

        public Refund getRefund() {
            return refund;
        }

        public DungeonInstance getInstance() {
            return instance;
        }

        public void setInstance(DungeonInstance instance) {
            this.instance = instance;
        }

        public BukkitTask getTask() {
            return task;
        }

        public void setTask(BukkitTask task) {
            this.task = task;
        }
    }
}
