/*
 * Writes six dungeon folders by hand, one valid and five broken or outdated, reloads them from the
 * console, and checks the sources of each folder's ERROR issues. A joined player is then refused
 * /dungeon open on four of the failing folders and stays out of any party, while the valid folder
 * puts her in one. The dungeon helper writes the files every folder shares, and errorSources
 * reduces a folder's issues to its ERROR sources in reported order.
 */
package com.welnovia.instanceddungeons.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.welnovia.instanceddungeons.PluginHarness;
import com.welnovia.instanceddungeons.config.DungeonLoader;

import standin.StandInPlayer;

/** /dungeon reload validates each folder; errors keep a dungeon from opening, an old version keeps it unloaded. */
class DungeonValidatorTest extends PluginHarness {

    private static final String SPAWN = "spawn-location: {world: world, x: 10.5, y: 64, z: 10.5}\n";

    @Test
    void brokenFoldersAreReportedAndRefusedWhileAGoodOneOpens() throws Exception {
        dungeon("good", "2.0", SPAWN);
        // An empty extra leaves out spawn-location, so the only expected error is sourced at
        // spawn-location.
        dungeon("nospawn", "2.0", "");
        dungeon("old", "1.0", SPAWN);
        dungeon("staged", "2.0", SPAWN);
        // Three stage files all claim stage-order 1, and the test expects one error sourced at
        // stages whose message mentions up to 2 stages.
        for (String stage : List.of("a", "b", "c")) {
            write("staged/stages/" + stage + ".yml", "stage-id: " + stage + "\nstage-order: 1\nmissions: []\n");
        }
        // Free towers run FIRST -> LAST only, with costs on the FIRST stage alone.
        dungeon("t1", "2.0", SPAWN + "dungeon-type: tower\ntower-stage-type: first\nnext-dungeon: t2\n");
        // t2 is a middle stage with costs and no next-dungeon. It must report tower-stage-type,
        // next-dungeon and costs in exactly that order, because the lists are compared whole.
        dungeon("t2", "2.0", SPAWN + "dungeon-type: tower\ntower-stage-type: middle\ncosts: {money: 5}\n");
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");
        DungeonLoader loader = plugin.getDungeonManager();

        assertEquals(0, loader.getDungeonInfo("good").getErrorCount());
        assertEquals(List.of("spawn-location"), errorSources("nospawn"));
        assertEquals(List.of("stages"), errorSources("staged"));
        assertTrue(loader.getDungeonInfo("staged").getIssues().get(0).getMessage().contains("up to 2 stages"));
        assertEquals(List.of("config.yml:next-dungeon"), errorSources("t1"));
        assertEquals(List.of("config.yml:tower-stage-type", "config.yml:next-dungeon", "config.yml:costs"), errorSources("t2"));
        // An old v gives a single error at config.yml:v, and the dungeon is then not loaded but is
        // marked legacy.
        assertEquals(List.of("config.yml:v"), errorSources("old"));
        assertNull(loader.getDungeon("old"));
        assertTrue(loader.isLegacy("old"));

        StandInPlayer ann = join("Ann", false);
        for (String id : List.of("nospawn", "staged", "t1", "old")) {
            server.playerCommand(ann, "/dungeon open " + id);
            assertFalse(plugin.getPartyManager().isInParty(ann.getUniqueId()), id);
        }
        // Chat collects the replies to all four attempts, so both the misconfigured reply and the
        // older-version reply must appear.
        assertTrue(chat(ann).contains("not configured correctly"), chat(ann));
        assertTrue(chat(ann).contains("OLDER VERSION"), chat(ann));
        server.playerCommand(ann, "/dungeon open good");
        assertTrue(plugin.getPartyManager().isInParty(ann.getUniqueId()));
    }

    /** A TRIGGER dungeon written by hand on "world", with the given version and extra config lines. */
    private void dungeon(String id, String version, String extra) throws Exception {
        write(id + "/config.yml", "v: " + version + "\ncompletion-objective: TRIGGER\ndisplay-name: " + id
                + "\ntemplate-world: world\nexit-location: {world: world, x: 0.5, y: 64, z: 0.5}\n" + extra);
        write(id + "/trigger.yml", "material: STONE_BUTTON\nlocation: {world: world, x: 5, y: 64, z: 5}\n");
        write(id + "/commands.yml", "enabled: false\n");
    }

    /**
     * Only ERROR issues count here, so any warnings a folder also carries do not change the
     * expected lists.
     */
    private List<String> errorSources(String id) {
        return plugin.getDungeonManager().getDungeonInfo(id).getIssues().stream()
                .filter(issue -> issue.getSeverity() == IssueSeverity.ERROR).map(ValidationIssue::getSource).toList();
    }
}
