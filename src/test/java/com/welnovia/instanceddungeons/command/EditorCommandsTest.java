/*
 * Drives the admin editor subcommands end to end as an op named Editor and checks their effects in
 * three places. Those places are the YAML files under dungeons/<id>/, the live dungeon manager,
 * and the player's mode, location, inventory and chat. Editor commands work only after /dungeon
 * edit, so most tests create or build a dungeon, enter its editor, and then issue commands. GUI
 * editors are driven by placing an item in slot 0 of the open top inventory and closing it, after
 * which the tests read the saved files. Reloads after saving confirm that what was written loads
 * back into the same values.
 */
package com.welnovia.instanceddungeons.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.welnovia.instanceddungeons.DungeonFixture;
import com.welnovia.instanceddungeons.config.DungeonConfig;
import com.welnovia.instanceddungeons.registry.SpecialItems;

import standin.StandInPlayer;

/** The admin editor jobs that write dungeons/&lt;id&gt;/: create, edit, locations, spawners, loot, boss, trigger, costs. */
class EditorCommandsTest extends DungeonFixture {

    private StandInPlayer admin;

    @BeforeEach
    void joinAdmin() {
        admin = join("Editor", true);
    }

    @Test
    void createEditSpawnExitSaveWriteADungeonThatLoadsBack() {
        // A new dungeon gets a config, a command blacklist, a commands file and a stages folder,
        // but no boss.yml until setboss is used.
        cmd("create crypt world boss");
        assertTrue(chat(admin).contains("Created dungeon: crypt"));
        File folder = file("crypt", "");
        for (String name : List.of("config.yml", "command-blacklist.yml", "commands.yml", "stages")) {
            assertTrue(new File(folder, name).exists(), name);
        }
        assertFalse(new File(folder, "boss.yml").exists());
        assertEquals("world", yaml("crypt", "config.yml").getString("template-world"));

        // Entering the editor switches the admin to creative; a second op editing the same dungeon
        // is expected to receive notices of the first admin's changes.
        cmd("edit crypt");
        assertEquals(GameMode.CREATIVE, admin.getGameMode());
        StandInPlayer other = join("Other", true);
        server.playerCommand(other, "/dungeon edit crypt");
        // Yaw 90 is part of this location, so setspawn has to keep rotation as well as position
        // for the check after reload to match.
        admin.teleport(new Location(world, 10, 70, 20, 90, 0));
        cmd("setspawn");
        assertTrue(chat(other).contains("Editor changed spawn location"));
        admin.teleport(new Location(world, -5, 65, 3));
        cmd("setexit");
        // Read before save, so setspawn must already have written config.yml, with y 70 taken from
        // where the admin stood.
        assertEquals(70.0, yaml("crypt", "config.yml").getDouble("spawn-location.y"));
        cmd("save");
        // Save returns the admin to where they stood when edit ran, the harness join point 0.5,
        // 64, 0.5, restores survival and ends the editing session.
        assertEquals(new Location(world, 0.5, 64, 0.5), admin.getLocation());
        assertEquals(GameMode.SURVIVAL, admin.getGameMode());
        assertNull(plugin.getDungeonManager().getEditingDungeon(admin.getUniqueId().toString()));

        // After reload, start and exit come back from the files with yaw and pitch intact.
        cmd("reload");
        DungeonConfig loaded = plugin.getDungeonManager().getDungeon("crypt");
        assertEquals(new Location(world, 10, 70, 20, 90, 0), loaded.getStartLocation());
        assertEquals(new Location(world, -5, 65, 3), loaded.getExitLocation());
    }

    @Test
    void createRefusesBadInputAndConsoleCreatesATriggerDungeon() {
        // The console may create too; a trigger dungeon gets a trigger.yml that starts with a
        // stone button and rewards off.
        server.dispatchCommand(server.getConsoleSender(), "dungeon create tr world trigger");
        assertEquals("STONE_BUTTON", yaml("tr", "trigger.yml").getString("material"));
        assertFalse(yaml("tr", "trigger.yml").getBoolean("rewards.enabled"));

        // Three refusals in turn: a duplicate id, an unknown template world, and an unknown
        // completion objective.
        cmd("create tr world boss");
        assertTrue(chat(admin).contains("already exists"));
        cmd("create x nowhere boss");
        assertTrue(chat(admin).contains("not found"));
        cmd("create x world dragon");
        assertTrue(chat(admin).contains("Invalid completion objective"));
        // A non-op's create must leave neither a folder nor a loaded dungeon behind.
        server.playerCommand(join("Player", false), "/dungeon create x world boss");
        assertFalse(file("x", "").exists());
        assertNull(plugin.getDungeonManager().getDungeon("x"));
    }

    @Test
    void editRefusesUnknownAndLegacyDungeonsAndEditorCommandsNeedEditorMode() throws Exception {
        dungeon("trigger");
        // Before any edit, setspawn is refused for lack of editor mode.
        cmd("setspawn");
        assertTrue(chat(admin).contains("must be in editor mode"));
        cmd("edit nope");
        assertTrue(chat(admin).contains("not found"));

        set("config.yml", "v", "1.0");
        cmd("reload");
        cmd("edit d");
        assertTrue(chat(admin).contains("OLDER VERSION"));
        assertNull(plugin.getDungeonManager().getEditingDungeon(admin.getUniqueId().toString()));
    }

    @Test
    void editTeleportsToTheSpawnWhenConfiguredAndSaveReturnsTheAdmin() throws Exception {
        dungeon("trigger");
        File settings = new File(plugin.getDataFolder(), "config.yml");
        // Appends to the plugin's main config that the harness wrote, turning on teleport-on-edit;
        // the reload makes the key take effect.
        Files.writeString(settings.toPath(), "editor:\n  teleport-to-template-on-edit: true\n",
                StandardOpenOption.APPEND);
        cmd("reload");
        admin.teleport(new Location(world, 50, 80, 50));
        cmd("edit d");
        // 10.5, 64, 10.5 is the fixture dungeon's spawn expected here; save then returns the admin
        // to 50, 80, 50, where edit was typed.
        assertEquals(new Location(world, 10.5, 64, 10.5), admin.getLocation());
        cmd("save");
        assertEquals(new Location(world, 50, 80, 50), admin.getLocation());
    }

    @Test
    void addSpawnerWritesItsFileAndAddsItToTheDungeon() throws Exception {
        editing("boss");
        // The spawner takes its location from where the admin stands, so x 7 is read back from the
        // file.
        admin.teleport(new Location(world, 7, 66, 8));
        cmd("addspawner z1");
        YamlConfiguration spawner = yaml("d", "spawners/z1.yml");
        assertEquals(7.0, spawner.getDouble("location.x"));
        // A new spawner defaults to an ON_START trigger with one ZOMBIE pool and is added to the
        // loaded dungeon without a reload.
        assertEquals("ON_START", spawner.getString("trigger"));
        assertEquals("ZOMBIE", spawner.getMapList("mob-pools").get(0).get("mob-id"));
        assertNotNull(plugin.getDungeonManager().getDungeon("d").getSpawners().get("z1"));
    }

    @Test
    void lootChestIsCreatedGivenAndGetsTheHeldItem() throws Exception {
        editing("boss");
        cmd("addlootchest c1");
        // A new loot chest starts with a single DIAMOND row in its table.
        assertEquals("DIAMOND", yaml("d", "loot-chests/c1.yml").getMapList("loot-table").get(0).get("item"));

        // The given chest item is tagged with the id c1 under the plugin's loot_chest_id key.
        cmd("lootchest give c1");
        ItemStack chest = admin.getInventory().getItemInMainHand();
        assertEquals("c1", chest.getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey(plugin, "loot_chest_id"), PersistentDataType.STRING));

        // With an empty hand, loot add refuses and tells the admin to hold the item.
        admin.getInventory().setItemInMainHand(null);
        cmd("lootchest loot c1 add");
        assertTrue(chat(admin).contains("Hold the item"));
        admin.getInventory().setItemInMainHand(new ItemStack(Material.GOLD_INGOT, 3));
        cmd("lootchest loot c1 add");
        String text = Files.readString(file("d", "loot-chests/c1.yml").toPath());
        // The row is written into the file text ahead of the template's mission key comment, so
        // the comments survive; the live chest then holds two rows, DIAMOND and GOLD_INGOT.
        assertTrue(text.indexOf("item: GOLD_INGOT") < text.indexOf("# Mission key example"));
        assertEquals(2, plugin.getDungeonManager().getDungeon("d").getLootChests().get("c1").getLootTable().size());
        // An item made by the special-items registry is saved under its registry name rather than
        // its material, as the third row.
        admin.getInventory().setItemInMainHand(SpecialItems.createItem("ENCHANTED_BOOK_SHARPNESS_4"));
        cmd("lootchest loot c1 add");
        assertEquals("ENCHANTED_BOOK_SHARPNESS_4", yaml("d", "loot-chests/c1.yml").getMapList("loot-table").get(2).get("item"));
        // An unknown chest id is reported by name.
        cmd("lootchest loot c9 add");
        assertTrue(chat(admin).contains("not found: c9"));
    }

    @Test
    void bossRewardsAreEditedInTheGuiAndSetBossStartsOver() {
        cmd("create b world boss");
        cmd("edit b");
        // Before setboss there is no boss.yml, so the reward editor only points the admin to
        // setboss.
        cmd("boss reward edit");
        assertTrue(chat(admin).contains("setboss"));

        cmd("setboss");
        assertEquals("ON_PLAYER_NEAR", yaml("b", "boss.yml").getString("trigger"));
        cmd("boss reward edit");
        // Closing the GUI with 4 diamonds enables rewards and saves one VANILLA row with chance
        // 100.0, and the loaded dungeon gets it without a reload.
        closeWith(new ItemStack(Material.DIAMOND, 4));
        YamlConfiguration boss = yaml("b", "boss.yml");
        assertTrue(boss.getBoolean("rewards.enabled"));
        assertEquals(Map.of("type", "VANILLA", "item", "DIAMOND", "amount", 4, "chance", 100.0),
                boss.getMapList("rewards.items").get(0));
        assertEquals(1, plugin.getDungeonManager().getDungeon("b").getBossRewards().size());
        cmd("boss reward edit");
        // Reopening the editor shows the saved reward back in slot 0.
        assertEquals(Material.DIAMOND, admin.getOpenInventory().getTopInventory().getItem(0).getType());
        admin.closeInventory();

        // A second setboss writes boss.yml over, so the rewards return to disabled.
        cmd("setboss");
        assertFalse(yaml("b", "boss.yml").getBoolean("rewards.enabled"));
        // settrigger is refused on a boss dungeon, with a reply that mentions the boss objective.
        cmd("settrigger STONE_BUTTON");
        assertTrue(chat(admin).contains("boss"));
    }

    @Test
    void triggerItemIsGivenAndTriggerRewardsAreEditedInTheGui() throws Exception {
        editing("trigger");
        // Only buttons and pressure plates are accepted as trigger materials, so DIRT is refused.
        cmd("settrigger DIRT");
        assertTrue(chat(admin).contains("button or pressure plate"));
        // A valid material puts a trigger item in the admin's hand, tagged with the dungeon id
        // under the trigger_item key.
        cmd("settrigger OAK_PRESSURE_PLATE");
        ItemStack item = admin.getInventory().getItemInMainHand();
        assertEquals("d", item.getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey(plugin, "trigger_item"), PersistentDataType.STRING));
        // setboss on a trigger dungeon writes no boss.yml.
        cmd("setboss");
        assertFalse(file("d", "boss.yml").exists());

        cmd("trigger reward edit");
        closeWith(new ItemStack(Material.IRON_INGOT, 2));
        // Saving rewards from the GUI leaves the trigger's location at x 5 untouched, and the
        // loaded trigger sees the amount of 2.
        assertEquals("IRON_INGOT", yaml("d", "trigger.yml").getMapList("rewards.items").get(0).get("item"));
        assertEquals(5, yaml("d", "trigger.yml").getInt("location.x"));
        assertEquals(2, plugin.getDungeonManager().getDungeon("d").getTriggerObjective().getRewards().get(0).getAmount());
    }

    @Test
    void costsAreEditedInTheGuiAndKeepTheMoneyCost() throws Exception {
        // The config starts with a money cost of 25.0, which writing costs.items from the GUI must
        // not drop.
        dungeon("trigger", "costs.money", 25.0);
        cmd("edit d");
        cmd("addcost");
        closeWith(new ItemStack(Material.EMERALD, 7));
        assertTrue(chat(admin).contains("Costs updated"));
        YamlConfiguration config = yaml("d", "config.yml");
        assertEquals(25.0, config.getDouble("costs.money"));
        // Cost rows are saved without a chance key, unlike the boss and trigger reward rows.
        assertEquals(Map.of("type", "VANILLA", "item", "EMERALD", "amount", 7), config.getMapList("costs.items").get(0));

        cmd("reload");
        cmd("edit d");
        cmd("addcost");
        // After reload and reopening, the GUI shows the saved 7 emeralds in slot 0.
        assertEquals(7, admin.getOpenInventory().getTopInventory().getItem(0).getAmount());

        // A cost above one stack opens as several stacks and is saved back as one entry.
        admin.closeInventory();
        set("config.yml", "costs.items", List.of(Map.of("type", "VANILLA", "item", "DIAMOND", "amount", 100)));
        cmd("reload");
        cmd("edit d");
        cmd("addcost");
        admin.closeInventory();
        assertEquals(List.of(Map.of("type", "VANILLA", "item", "DIAMOND", "amount", 100)), yaml("d", "config.yml").getMapList("costs.items"));
    }

    /** Builds "d" through the fixture and enters its editor. */
    private void editing(String objective) throws Exception {
        dungeon(objective);
        cmd("edit d");
    }

    /** Puts the item in the open editor GUI and closes it. */
    private void closeWith(ItemStack item) {
        // Slot 0 of the top inventory is where every GUI test places its item, and closing is what
        // the following file checks depend on.
        Inventory top = admin.getOpenInventory().getTopInventory();
        top.setItem(0, item);
        admin.closeInventory();
    }

    private void cmd(String line) {
        // Clears the chat first, so chat(admin) after the call shows only this command's replies.
        admin.getReceivedMessages().clear();
        server.playerCommand(admin, "/dungeon " + line);
    }

    /**
     * An empty path gives the dungeon folder itself, as the existence checks use it.
     */
    private File file(String id, String path) {
        return new File(plugin.getDataFolder(), "dungeons/" + id + "/" + path);
    }

    /**
     * loadConfiguration gives an empty configuration for a missing file, so getters return
     * defaults instead of throwing.
     */
    private YamlConfiguration yaml(String id, String path) {
        return YamlConfiguration.loadConfiguration(file(id, path));
    }
}
