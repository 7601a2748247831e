/*
 * Drives the stage editor through "/dungeon" commands and through Bukkit events fired by hand,
 * then reloads the YAML files it writes under the dungeon's stages folder to check the result.
 * enterEditor runs before each test: it builds trigger dungeon "d", joins an admin and enters edit
 * mode, so admin is set before any helper runs. Blocks are set in the fixture's template world and
 * the matching place, break or interact event is called, so the editor treats them as player
 * actions. The tests also pin the free limits: 2 stages, 2 missions per stage and 1 required key.
 */
package com.welnovia.instanceddungeons.stage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.welnovia.instanceddungeons.DungeonFixture;

import standin.StandInPlayer;

/** The stage editor jobs: stages, gates, holograms and missions written to dungeons/d/stages/. */
class StageEditorTest extends DungeonFixture {

    private StandInPlayer admin;

    @BeforeEach
    void enterEditor() throws Exception {
        dungeon("trigger");
        admin = join("Editor", true);
        cmd("edit d");
    }

    @Test
    void stagesAreCreatedListedReorderedAndDeletedUpToTheFreeLimit() throws Exception {
        // "First!" is stored as id "first_": lower case, with '!' replaced by an underscore.
        // Orders follow creation: 1, then 2.
        cmd("stage create First!");
        cmd("stage create two");
        assertEquals(1, stage("first_").getInt("stage-order"));
        assertEquals(2, stage("two").getInt("stage-order"));
        // Each stage gets its own hologram file beside it.
        assertTrue(file("stages/two-hologram.yml").isFile());

        // A third stage would pass the limit of 2, so no file is written.
        cmd("stage create three");
        assertFalse(file("stages/three.yml").exists());
        assertTrue(chat(admin).contains("up to 2 stages"));

        cmd("stage list");
        assertTrue(chat(admin).contains("1. first_") && chat(admin).contains("2. two"), chat(admin));
        // Moving two to order 1 swaps orders with first_. Order 3 lies outside 1..2 and is
        // refused.
        cmd("stage two order 1");
        assertEquals(1, stage("two").getInt("stage-order"));
        assertEquals(2, stage("first_").getInt("stage-order"));
        assertTrue(chat(admin).contains("swapped with first_"), chat(admin));
        cmd("stage two order 3");
        assertTrue(chat(admin).contains("not between 1 and 2"));

        // A stone block is written into the stage file by hand and reloaded, so the delete has a
        // gate to clear.
        world.getBlockAt(20, 64, 0).setType(Material.STONE);
        set("stages/two.yml", "gate-blocks", List.of(Map.of("x", 20, "y", 64, "z", 0)));
        cmd("reload");
        // The first delete leaves the file in place. Only the repeated command removes the stage
        // and hologram files and turns the gate block to air.
        cmd("stage two delete");
        assertTrue(file("stages/two.yml").exists());
        cmd("stage two delete");
        assertFalse(file("stages/two.yml").exists() || file("stages/two-hologram.yml").exists());
        assertEquals(Material.AIR, world.getBlockAt(20, 64, 0).getType());
    }

    @Test
    void gateIsBuiltByPlacingBreakingAndTheStickThenSavedAndDeleted() {
        cmd("stage create s");
        // The stick is refused while no gate edit is running.
        cmd("stage s gate stick");
        assertTrue(chat(admin).contains("Start a gate edit first"));
        cmd("stage s gate create");
        // Placed blocks join the gate, and the break event takes 21,64,0 back out.
        place(20, 64, 0, new ItemStack(Material.STONE));
        place(21, 64, 0, new ItemStack(Material.STONE));
        server.getPluginManager().callEvent(new BlockBreakEvent(world.getBlockAt(21, 64, 0), admin));
        // The planks are set without events, so they join only through the stick.
        for (int x = 20; x <= 22; x++) {
            world.getBlockAt(x, 64, 5).setType(Material.OAK_PLANKS);
        }
        cmd("stage s gate stick");
        ItemStack stick = given(Material.STICK);
        admin.setSneaking(true);
        stick(Action.LEFT_CLICK_BLOCK, stick, 20, 64, 5);
        admin.setSneaking(false);
        // The right click comes back cancelled, so the block's own interaction does not happen. Of
        // the planks, only 20 and 21 end up in the saved gate.
        assertTrue(stick(Action.RIGHT_CLICK_BLOCK, stick, 22, 64, 5).isCancelled());
        // The host's /fill sets blocks into air without place events: they join through the world diff.
        server.playerCommand(admin, "/fill 10 64 10 11 64 10 stone");
        world.getBlockAt(10, 64, 10).setType(Material.STONE);
        world.getBlockAt(11, 64, 10).setType(Material.STONE);
        // Three ticks give the world diff time to pick up the two stone blocks.
        server.getScheduler().runTicks(3);

        cmd("gate save");
        // 5 blocks, kept in the order they joined: 20,64,0, then the planks at 20 and 21, then the
        // two /fill blocks.
        assertTrue(chat(admin).contains("Saved gate for stage s (5 blocks)"), chat(admin));
        assertEquals(List.of(Map.of("x", 20, "y", 64, "z", 0), Map.of("x", 20, "y", 64, "z", 5),
                Map.of("x", 21, "y", 64, "z", 5), Map.of("x", 10, "y", 64, "z", 10), Map.of("x", 11, "y", 64, "z", 10)),
                stage("s").getMapList("gate-blocks"));
        // Save ends the edit, so a later stick click only reports that none is running.
        stick(Action.LEFT_CLICK_BLOCK, stick, 22, 64, 5);
        assertTrue(chat(admin).contains("no gate edit running"));

        // As with stages, delete is sent twice. The gate list ends up empty and its blocks turn to
        // air, while the plank at 22, which never joined, stays.
        cmd("stage s gate delete");
        cmd("stage s gate delete");
        assertTrue(stage("s").getMapList("gate-blocks").isEmpty());
        assertEquals(Material.AIR, world.getBlockAt(20, 64, 5).getType());
        assertEquals(Material.OAK_PLANKS, world.getBlockAt(22, 64, 5).getType());
    }

    @Test
    void hologramIsAddedAboveTheEyesAndDeletedNearby() {
        cmd("stage create s");
        cmd("stage s gate hologram create");
        List<Map<?, ?>> holograms = stage("s").getMapList("hologram.locations");
        assertEquals(1, holograms.size());
        // The admin stands at y 64: eye height 1.62 plus 0.6 above the eyes gives 66.22.
        assertEquals(64 + 1.62 + 0.6, ((Number) holograms.get(0).get("y")).doubleValue(), 1e-6);
        // String.valueOf turns a missing custom name into "null", so unnamed entities need no null
        // check.
        assertTrue(world.getEntities().stream().anyMatch(e -> String.valueOf(e.getCustomName()).contains("GATE MISSIONS")));
        cmd("stage s gate hologram delete");
        assertTrue(stage("s").getMapList("hologram.locations").isEmpty());
    }

    @Test
    void blockMissionsArePlacedWithinTheFreeLimitsAndDeleted() {
        cmd("stage create s");
        cmd("stage s mission lever");
        ItemStack lever = given(Material.LEVER);
        // The fourth lever is refused and reverts to air. Breaking the third removes it from the
        // mission, which leaves levers 1 and 2 with required 2.
        for (int x = 1; x <= 4; x++) {
            place(x, 64, 20, lever);
        }
        assertEquals(Material.AIR, world.getBlockAt(4, 64, 20).getType());
        server.getPluginManager().callEvent(new BlockBreakEvent(world.getBlockAt(3, 64, 20), admin));
        Map<?, ?> mission = stage("s").getMapList("missions").get(0);
        assertEquals("LEVER", mission.get("type"));
        assertEquals(2, mission.get("required"));
        assertEquals(List.of(Map.of("x", 1, "y", 64, "z", 20), Map.of("x", 2, "y", 64, "z", 20)), mission.get("blocks"));

        // kill_mobs is the second mission and reaches the limit of 2. The button's placed block is
        // reverted and time is refused with the limit message.
        cmd("stage s mission kill_mobs 5");
        cmd("stage s mission button STONE_BUTTON");
        place(5, 64, 20, given(Material.STONE_BUTTON));
        assertEquals(Material.AIR, world.getBlockAt(5, 64, 20).getType());
        cmd("stage s mission time 30");
        assertEquals(2, stage("s").getMapList("missions").size());
        assertTrue(chat(admin).contains("up to 2 missions per stage"));

        // Deleting the lever mission removes its entry and turns its lever blocks back to air.
        cmd("stage s mission lever delete");
        assertEquals(List.of("KILL_MOBS"), stage("s").getMapList("missions").stream().map(m -> m.get("type")).toList());
        assertEquals(Material.AIR, world.getBlockAt(1, 64, 20).getType());
    }

    @Test
    void otherMissionsAreSavedReplacedOrRefused() {
        cmd("stage create s");
        // A second kill_mobs replaces the first, so required goes from 5 to 7. required_key 2
        // passes the limit of 1 and money_payment needs an economy. The later required_key 1 is
        // accepted.
        cmd("stage s mission kill_mobs 5");
        cmd("stage s mission kill_mobs 7");
        cmd("stage s mission required_key 2");
        cmd("stage s mission money_payment 10");
        assertTrue(chat(admin).contains("up to 1 required key") && chat(admin).contains("need Vault"), chat(admin));
        cmd("stage s mission required_key 1");
        cmd("stage create t");
        cmd("stage t mission time 30");
        // The sacrifice mode and the drop-items flag are stored as given.
        cmd("stage t mission sacrifice PARTY_VOTE true");
        List<Map<?, ?>> s = stage("s").getMapList("missions");
        List<Map<?, ?>> t = stage("t").getMapList("missions");
        assertEquals(List.of(Map.of("type", "KILL_MOBS", "required", 7), Map.of("type", "REQUIRED_KEY", "required", 1)), s);
        assertEquals(Map.of("type", "TIME", "duration-seconds", 30), t.get(0));
        assertEquals("PARTY_VOTE", t.get(1).get("sacrifice-mode"));
        assertEquals(true, t.get(1).get("sacrifice-drop-items"));

        // Once time is deleted, the sacrifice mission sits at index 0, so item_payment lands at
        // index 1.
        cmd("stage t mission time delete");
        cmd("stage t mission item_payment");
        // item_payment opens a menu whose contents are saved when it closes. Five stacks go in and
        // three entries come out: the diamonds merge, 2 + 1 = 3, and the iron ingot does not
        // appear.
        admin.getOpenInventory().getTopInventory().addItem(new ItemStack(Material.DIAMOND, 2), new ItemStack(Material.DIAMOND, 1),
                new ItemStack(Material.EMERALD), new ItemStack(Material.GOLD_INGOT), new ItemStack(Material.IRON_INGOT));
        admin.closeInventory();
        Map<?, ?> payment = stage("t").getMapList("missions").get(1);
        assertEquals("ITEM_PAYMENT", payment.get("type"));
        assertEquals(List.of(Map.of("type", "VANILLA", "item", "DIAMOND", "amount", 3), Map.of("type", "VANILLA", "item", "EMERALD", "amount", 1),
                Map.of("type", "VANILLA", "item", "GOLD_INGOT", "amount", 1)), payment.get("items"));
    }

    private void cmd(String command) {
        server.playerCommand(admin, "/dungeon " + command);
    }

    private File file(String path) {
        return new File(plugin.getDataFolder(), "dungeons/d/" + path);
    }

    /**
     * Loads the file again on each call, so it sees what the editor last wrote to disk.
     */
    private YamlConfiguration stage(String id) {
        return YamlConfiguration.loadConfiguration(file("stages/" + id + ".yml"));
    }

    /**
     * Finds the first stack of that type in the admin's inventory and throws if there is none,
     * which shows the editor handed the tool out.
     */
    private ItemStack given(Material type) {
        return Arrays.stream(admin.getInventory().getContents()).filter(i -> i != null && i.getType() == type)
                .findFirst().orElseThrow();
    }

    /** The editor places the item as a block at x/y/z of the template world. */
    private void place(int x, int y, int z, ItemStack item) {
        Block block = world.getBlockAt(x, y, z);
        // As on a live server, the block is already set when the place event is called.
        block.setType(item.getType());
        server.getPluginManager().callEvent(new BlockPlaceEvent(block, admin, item));
    }

    /**
     * Returns the event, so callers can check whether a handler cancelled it.
     */
    private PlayerInteractEvent stick(Action action, ItemStack stick, int x, int y, int z) {
        PlayerInteractEvent event = new PlayerInteractEvent(admin, action, stick, world.getBlockAt(x, y, z), BlockFace.UP);
        server.getPluginManager().callEvent(event);
        return event;
    }
}
