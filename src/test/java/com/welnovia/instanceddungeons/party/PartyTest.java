/*
 * Drives the party commands through the fixture's server. Each test builds dungeon "d", joins
 * players and sends "/dungeon" commands as them, then checks party state through the party manager
 * and the chat each player received. Costs are only checked at open and are taken at start, and
 * the tests trace the refunds and disbanding when a start fails or a member leaves. Some tests
 * re-enable the plugin, or rewrite config.yml and reload, before players join so that the change
 * applies.
 */
package com.welnovia.instanceddungeons.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

import com.welnovia.instanceddungeons.DungeonFixture;

import net.milkbowl.vault.economy.Economy;
import standin.StandInEconomy;
import standin.StandInPlayer;
import standin.StandInPlugin;

class PartyTest extends DungeonFixture {

    /**
     * One cost entry in the list-of-maps shape that costs.items takes: a vanilla item and its
     * amount. List.of and Map.of make it immutable, so all tests can share it.
     */
    private static final List<Map<String, Object>> TWO_DIAMONDS =
            List.of(Map.of("type", "VANILLA", "item", "DIAMOND", "amount", 2));

    /**
     * Reads the join code of the player's party by UUID, so only call it for a player known to be
     * in a party.
     */
    private String code(StandInPlayer player) {
        return plugin.getPartyManager().getParty(player.getUniqueId()).getCode();
    }

    @Test
    void openChecksPermissionAndCostsWithoutTakingThem() throws Exception {
        dungeon("trigger", "costs.items", TWO_DIAMONDS);
        StandInPlayer ann = join("Ann", false);

        // Ann holds no diamonds yet, so open is refused and names the shortfall: 2 required minus
        // 0 held gives "missing 2".
        server.playerCommand(ann, "/dungeon open d");
        assertFalse(plugin.getPartyManager().isInParty(ann.getUniqueId()));
        assertTrue(chat(ann).contains("DIAMOND (missing 2)"), chat(ann));

        ann.getInventory().addItem(new ItemStack(Material.DIAMOND, 2));
        // The per-dungeon open node is denied after the costs are met, so the refusal has to come
        // from the permission check.
        ann.setPermission("instanceddungeons.open.d", false);
        server.playerCommand(ann, "/dungeon open d");
        assertTrue(chat(ann).contains("permission to open"), chat(ann));
        // Passing null drops the explicit denial, and the next open succeeds.
        ann.setPermission("instanceddungeons.open.d", null);
        server.playerCommand(ann, "/dungeon open d");
        assertTrue(plugin.getPartyManager().isLeader(ann.getUniqueId()));
        assertTrue(chat(ann).contains("/dungeon join " + code(ann)), chat(ann));
        // Opening only checks the costs: Ann still holds both diamonds.
        assertEquals(2, count(ann, Material.DIAMOND));

        // A second open by someone already in a party is refused.
        server.playerCommand(ann, "/dungeon open d");
        assertTrue(chat(ann).contains("already in a party"), chat(ann));
    }

    @Test
    void joinFailsForUnknownCodesWithoutPermissionAndForFullParties() throws Exception {
        // max-players 2 caps the party at the leader plus one member, so Carl's join below is
        // refused.
        dungeon("trigger", "max-players", 2);
        StandInPlayer ann = join("Ann", false);
        StandInPlayer bob = join("Bob", false);
        StandInPlayer carl = join("Carl", false);
        server.playerCommand(ann, "/dungeon open d");

        // An unknown code is refused. The chat check below expects this refusal directly followed
        // by the permission refusal of the next attempt.
        server.playerCommand(bob, "/dungeon join 99999");
        bob.setPermission("instanceddungeons.join.d", false);
        server.playerCommand(bob, "/dungeon join " + code(ann));
        assertFalse(plugin.getPartyManager().isInParty(bob.getUniqueId()));
        assertTrue(chat(bob).contains("Could not join that party.\n[Dungeons] You do not have permission"), chat(bob));
        bob.setPermission("instanceddungeons.join.d", null);
        server.playerCommand(bob, "/dungeon join " + code(ann));
        assertEquals(code(ann), code(bob));
        assertTrue(chat(ann).contains("Bob joined"), chat(ann));

        // The party already holds 2 of 2, so Carl stays out and the count is unchanged.
        server.playerCommand(carl, "/dungeon join " + code(ann));
        assertFalse(plugin.getPartyManager().isInParty(carl.getUniqueId()));
        assertEquals(2, plugin.getPartyManager().getParty(code(ann)).getMemberCount());
    }

    @Test
    void aMemberLeavesAloneAndALeavingLeaderDisbands() throws Exception {
        dungeon("trigger");
        StandInPlayer ann = join("Ann", false);
        StandInPlayer bob = join("Bob", false);
        server.playerCommand(ann, "/dungeon open d");
        server.playerCommand(bob, "/dungeon join " + code(ann));

        // A leaving member is removed alone, and the leader is told.
        server.playerCommand(bob, "/dungeon leave");
        assertFalse(plugin.getPartyManager().isInParty(bob.getUniqueId()));
        assertTrue(chat(ann).contains("Bob left"), chat(ann));
        // Leaving a second time gives the not-in-party message.
        server.playerCommand(bob, "/dungeon leave");
        assertTrue(chat(bob).contains("not in a party"), chat(bob));

        server.playerCommand(bob, "/dungeon join " + code(ann));
        // A leaving leader disbands the whole party, so no parties remain, and the member is told
        // why.
        server.playerCommand(ann, "/dungeon leave");
        assertTrue(plugin.getPartyManager().getParties().isEmpty());
        assertTrue(chat(bob).contains("the leader left"), chat(bob));
    }

    @Test
    void startTakesTheCostsAndRefundsThemWhenAMemberLeavesDuringTheCountdown() throws Exception {
        // A plugin named "Vault" is enabled and an Economy service is registered under it. The
        // dungeon plugin is then disabled and enabled so that it finds the economy, which
        // costs.money needs.
        StandInPlugin vault = new StandInPlugin("Vault", "1.7.3");
        server.getPluginManager().addPlugin(vault);
        server.getPluginManager().enablePlugin(vault);
        StandInEconomy economy = new StandInEconomy();
        server.getServicesManager().register(Economy.class, economy, vault, ServicePriority.Normal);
        server.getPluginManager().disablePlugin(plugin);
        server.getPluginManager().enablePlugin(plugin);
        // Ann has 2 diamonds and 50 money. Start takes both diamonds and 30, leaving 0 diamonds
        // and 50 - 30 = 20.0.
        dungeon("trigger", "costs.items", TWO_DIAMONDS, "costs.money", 30.0);
        StandInPlayer ann = join("Ann", false);
        StandInPlayer bob = join("Bob", false);
        ann.getInventory().addItem(new ItemStack(Material.DIAMOND, 2));
        economy.depositPlayer(ann, 50);
        server.playerCommand(ann, "/dungeon open d");
        server.playerCommand(bob, "/dungeon join " + code(ann));

        // Only the leader may start.
        server.playerCommand(bob, "/dungeon start");
        assertTrue(chat(bob).contains("Only the party leader"), chat(bob));
        server.playerCommand(ann, "/dungeon start");
        assertEquals(0, count(ann, Material.DIAMOND));
        assertEquals(20.0, economy.getBalance(ann));
        // While the countdown runs, the leave command is refused and new joins are turned away.
        server.playerCommand(bob, "/dungeon leave");
        assertTrue(chat(bob).contains("cannot leave while"), chat(bob));
        StandInPlayer carl = join("Carl", false);
        server.playerCommand(carl, "/dungeon join " + code(ann));
        assertTrue(chat(carl).contains("already starting"), chat(carl));
        // Waits for "Starting in 4" so that the quit below happens mid-countdown.
        tickUntil(() -> chat(ann).contains("Starting in 4"));

        // A quit is not refused the way the leave command was. Within 20 ticks the start is
        // cancelled, the costs are refunded (0 back to 2 diamonds, 20.0 back to 50.0) and the
        // party is disbanded.
        server.quit(bob);
        server.getScheduler().runTicks(20);
        assertEquals(2, count(ann, Material.DIAMOND));
        assertEquals(50.0, economy.getBalance(ann));
        assertFalse(plugin.getPartyManager().isInParty(ann.getUniqueId()));
        assertTrue(chat(ann).contains("Bob left"), chat(ann));
        // Any prepared instance is removed, and even after 200 more ticks Ann is in no instance.
        tickUntil(() -> plugin.getInstanceManager().getInstances().isEmpty());
        server.getScheduler().runTicks(200);
        assertNull(instanceOf(ann));
    }

    @Test
    void startNeedsEnoughOnlinePlayers() throws Exception {
        // min-players 2, so a lone leader cannot start.
        dungeon("trigger", "min-players", 2);
        StandInPlayer ann = join("Ann", false);
        StandInPlayer bob = join("Bob", false);
        server.playerCommand(ann, "/dungeon open d");
        server.playerCommand(ann, "/dungeon start");
        assertTrue(chat(ann).contains("Not enough players"), chat(ann));

        server.playerCommand(bob, "/dungeon join " + code(ann));
        // Bob is in the party but offline, so start is refused and the message names him.
        server.quit(bob);
        server.playerCommand(ann, "/dungeon start");
        assertTrue(chat(ann).contains("offline: Bob"), chat(ann));
        // No instance is made, even after 200 ticks.
        server.getScheduler().runTicks(200);
        assertTrue(plugin.getInstanceManager().getInstances().isEmpty());
    }

    @Test
    void anOpenPartyTimesOut() throws Exception {
        dungeon("trigger");
        // The timeout comes from the global config.yml in the data folder. It is rewritten on disk
        // and applied with the console reload before the party opens.
        File global = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(global);
        // A timeout of 0 seconds lets the party expire within the 20 ticks run below.
        config.set("party.timeout-seconds", 0);
        config.save(global);
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");
        StandInPlayer ann = join("Ann", false);
        server.playerCommand(ann, "/dungeon open d");

        server.getScheduler().runTicks(20);
        assertFalse(plugin.getPartyManager().isInParty(ann.getUniqueId()));
        assertTrue(chat(ann).contains("did not start in time"), chat(ann));
    }

    @Test
    void everyMemberPaysWhenAllMustPay() throws Exception {
        // With require-all-players-pay, start checks the costs for every member, not just the
        // leader.
        dungeon("trigger", "costs.items", TWO_DIAMONDS, "require-all-players-pay", true);
        StandInPlayer ann = join("Ann", false);
        StandInPlayer bob = join("Bob", false);
        ann.getInventory().addItem(new ItemStack(Material.DIAMOND, 2));
        server.playerCommand(ann, "/dungeon open d");
        server.playerCommand(bob, "/dungeon join " + code(ann));

        server.playerCommand(ann, "/dungeon start");
        // Bob has no diamonds, so start is refused and names him, and nothing is taken from Ann.
        assertTrue(chat(ann).contains("missing required costs:\n  - Bob"), chat(ann));
        assertEquals(2, count(ann, Material.DIAMOND));
        // Each member pays 2, so Ann goes from 2 to 0 and Bob from 3 to 1.
        bob.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
        server.playerCommand(ann, "/dungeon start");
        assertEquals(0, count(ann, Material.DIAMOND));
        assertEquals(1, count(bob, Material.DIAMOND));
    }

    @Test
    void aFailedPreparationRefundsAndDisbands() throws Exception {
        dungeon("trigger", "costs.items", TWO_DIAMONDS);
        StandInPlayer ann = join("Ann", false);
        ann.getInventory().addItem(new ItemStack(Material.DIAMOND, 2));
        server.playerCommand(ann, "/dungeon open d");
        // The template world's files are gone, so it cannot be copied.
        for (File file : new File(server.getWorldContainer(), "world").listFiles()) {
            file.delete();
        }
        // File.delete removes a directory only once it is empty, hence the loop over its files
        // first.
        new File(server.getWorldContainer(), "world").delete();

        // Start takes the diamonds before preparation fails, so the test ticks until the party is
        // gone and then checks that the 2 diamonds came back.
        server.playerCommand(ann, "/dungeon start");
        tickUntil(() -> !plugin.getPartyManager().isInParty(ann.getUniqueId()));
        assertTrue(chat(ann).contains("could not be prepared"), chat(ann));
        assertEquals(2, count(ann, Material.DIAMOND));
        assertTrue(plugin.getInstanceManager().getInstances().isEmpty());
    }

    @Test
    void aBrokenDungeonCannotBeOpened() throws Exception {
        // A boss dungeon whose boss.yml is removed and reloaded is invalid, so open is refused
        // before any party exists.
        dungeon("boss");
        new File(plugin.getDataFolder(), "dungeons/d/boss.yml").delete();
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");
        StandInPlayer ann = join("Ann", false);

        server.playerCommand(ann, "/dungeon open d");
        assertFalse(plugin.getPartyManager().isInParty(ann.getUniqueId()));
        assertTrue(chat(ann).contains("not configured correctly"), chat(ann));
    }

    @Test
    void aFullDungeonCannotBeOpened() throws Exception {
        // max-instances 1, and Ann's run takes the only slot, so Bob's open is refused.
        dungeon("trigger", "max-instances", 1);
        StandInPlayer ann = join("Ann", false);
        StandInPlayer bob = join("Bob", false);
        run(ann);

        server.playerCommand(bob, "/dungeon open d");
        assertFalse(plugin.getPartyManager().isInParty(bob.getUniqueId()));
        assertTrue(chat(bob).contains("instance limit"), chat(bob));
    }
}
