/*
 * Exercises the admin subcommands that act on dungeon folders and server state. Each test starts
 * from a trigger-objective dungeon built by the fixture and an op player named Editor. Commands go
 * through cmd, which clears the admin's chat first, so each returned string holds only that
 * command's reply. Tests check replies by substring and, where a command writes, also check the
 * files on disk and the dungeon manager's view.
 */
package com.welnovia.instanceddungeons.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.welnovia.instanceddungeons.DungeonFixture;

import standin.StandInPlayer;

/** The admin jobs around the dungeon folders and the server: reload, validate, delete, list, instances, status, RAM. */
class AdminCommandsTest extends DungeonFixture {

    private StandInPlayer admin;

    @BeforeEach
    void buildDungeon() throws Exception {
        dungeon("trigger");
        admin = join("Editor", true);
    }

    @Test
    void validateReportsEachDungeonOnceAndTotalsAll() throws Exception {
        // The untouched fixture dungeon validates with no issues, which makes the single error
        // below attributable to the changed key.
        String clean = cmd("validate d");
        assertTrue(clean.contains("no validation issues"), clean);

        set("config.yml", "min-players", 0);
        String broken = cmd("validate d");
        assertTrue(broken.contains("Errors: 1"), broken);
        // Equal first and last index means the per-dungeon heading appears exactly once, so the
        // report is not printed twice.
        assertEquals(broken.indexOf("Validation for 'd'"), broken.lastIndexOf("Validation for 'd'"), broken);
        assertTrue(cmd("validate all").contains("Validated 1 dungeon(s)"));
        assertTrue(cmd("validate nope").contains("not found"));
    }

    @Test
    void reloadReadsChangedFilesAndListShowsOnlyEntryDungeons() throws Exception {
        set("config.yml", "display-name", "The Crypt", "max-instances", 4);
        // The reload re-reads the edited config.yml, so both the display name and the instance cap
        // of 4 show up without a restart.
        cmd("reload");
        assertEquals("The Crypt", plugin.getDungeonManager().getDungeon(D).getDisplayName());
        assertTrue(cmd("list").contains("The Crypt (ID: d, Active: 0/4)"));

        set("config.yml", "dungeon-type", "tower", "tower-stage-type", "last");
        cmd("reload");
        assertFalse(cmd("list").contains("ID: d"));
    }

    @Test
    void deleteNeedsASecondCallToRemoveTheDungeon() {
        File folder = new File(plugin.getDataFolder(), "dungeons/d");
        // The first delete only warns; the folder and the loaded dungeon both stay in place.
        assertTrue(cmd("delete d").contains("about to delete"));
        assertTrue(folder.exists());
        assertNotNull(plugin.getDungeonManager().getDungeon(D));

        assertTrue(cmd("delete d").contains("has been deleted"));
        assertFalse(folder.exists());
        assertNull(plugin.getDungeonManager().getDungeon(D));
        // The button at 5, 64, 5 in the template world is still there after deletion, so removing
        // the dungeon leaves the world's blocks alone.
        assertTrue(world.getBlockAt(5, 64, 5).getType().name().endsWith("BUTTON"));
    }

    @Test
    void instancesAndListShowPartiesAndRunsAndARunBlocksDelete() {
        assertTrue(cmd("instances").contains("No active parties"));
        StandInPlayer leader = join("Leader", false);
        server.playerCommand(leader, "/dungeon open d");
        // Opening a dungeon gives the leader a party with a code, which instances is expected to
        // list before any run exists.
        String code = plugin.getPartyManager().getParty(leader.getUniqueId()).getCode();
        String text = cmd("instances");
        assertTrue(text.contains("Code: " + code) && text.contains("Leader: Leader"), text);
        assertTrue(text.contains("No active instances"));

        // One runner in a run gives one active instance, which list counts against the cap of 3
        // expected here.
        String instance = run(join("Runner", false)).getInstanceId();
        assertTrue(cmd("instances").contains("Instance: " + instance + " | Players: 1"));
        assertTrue(cmd("list").contains("Active: 1/3"));
        // The first call arms the deletion; the second is refused while an instance is running,
        // and the dungeon stays loaded.
        cmd("delete d");
        assertTrue(cmd("delete d").contains("active instances"));
        assertNotNull(plugin.getDungeonManager().getDungeon(D));
    }

    @Test
    void statusShowsIntegrationsAndProviderCommandsNeedTheProvider() {
        String status = cmd("status");
        // The harness enables Multiverse-Core reporting version 5.5.2 and provides no Vault unless
        // an economy is set, so status shows one OK and one MISS.
        assertTrue(status.contains("[OK] Multiverse-Core | detected: 5.5.2"), status);
        assertTrue(status.contains("[MISS] Vault"));
        assertTrue(cmd("itemsadder").contains("ItemsAdder is not installed"));
        assertTrue(cmd("mythicmob").contains("MythicMobs is not installed"));
    }

    @Test
    void ramAnalysisTogglesItsReportFile() {
        File report = new File(plugin.getDataFolder(), "ram-analysis.yml");
        // Sent from the console so the toggle needs no player; the file's enabled flag turns true,
        // and the admin's next call turns it back to false.
        server.dispatchCommand(server.getConsoleSender(), "dungeon ram analysis");
        assertTrue(YamlConfiguration.loadConfiguration(report).getBoolean("enabled"));
        assertTrue(cmd("ram analysis").contains("disabled"));
        assertFalse(YamlConfiguration.loadConfiguration(report).getBoolean("enabled"));
        // Only analysis is a ram subcommand here, so report falls through to the unknown-command
        // reply.
        assertTrue(cmd("ram report").contains("Unknown command"));
    }

    /**
     * Clears the chat before sending, so the returned text holds only this command's replies.
     */
    private String cmd(String line) {
        admin.getReceivedMessages().clear();
        server.playerCommand(admin, "/dungeon " + line);
        return chat(admin);
    }
}
