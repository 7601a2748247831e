/*
 * Builds stages, gates and missions with the editor, then runs dungeon "d" and acts inside the
 * instance world that run returns. It checks that gate blocks turn to air there while the template
 * world keeps them. edit sets admin on its first call, so the first edit of each test also builds
 * the dungeon and enters the editor. place changes the template world, so it goes between edit
 * calls and before "save" and "reload". Menus are worked through clickHologram and then clickIcon,
 * which fire the events a player's clicks would.
 */
package com.welnovia.instanceddungeons.stage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Powerable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.welnovia.instanceddungeons.DungeonFixture;

import standin.StandInEconomy;
import standin.StandInLivingEntity;
import standin.StandInPlayer;

/** Stages at run time: missions done in the instance world open their gates there, stage by stage. */
class StageRunTest extends DungeonFixture {

    private StandInPlayer admin;

    @Test
    void leverOpensTheFirstGateThenKillsOpenTheUnlockedSecond() throws Exception {
        // Stage one's gate is two stones at 3,64,8 and 3,65,8, and stage two's gate is one stone
        // at 4,64,8.
        edit("stage create one", "stage create two", "stage one gate create");
        place(3, 64, 8, new ItemStack(Material.STONE));
        place(3, 65, 8, new ItemStack(Material.STONE));
        edit("gate save", "stage two gate create");
        place(4, 64, 8, new ItemStack(Material.STONE));
        edit("gate save", "stage one mission lever");
        // The lever the editor put in the admin's hand becomes the mission block. new ItemStack
        // copies it, so the hand's stack is untouched.
        place(3, 64, 6, new ItemStack(admin.getInventory().getItemInMainHand()));
        edit("stage two mission kill_mobs 2", "save", "reload");

        StandInPlayer ann = join("Ann", false);
        World instance = run(ann).getWorld();
        // This kill comes before stage two is unlocked and does not count toward it: only the
        // second and third kills open its gate.
        kill(ann, instance);
        // The click event is cancelled, yet the lever in the instance is powered, as the check
        // below shows.
        assertTrue(click(ann, 3, 64, 6).isCancelled());
        tickUntil(() -> instance.getBlockAt(3, 64, 8).getType() == Material.AIR
                && instance.getBlockAt(3, 65, 8).getType() == Material.AIR);
        // The template world's gate is untouched.
        assertEquals(Material.STONE, world.getBlockAt(3, 64, 8).getType());
        assertTrue(((Powerable) instance.getBlockAt(3, 64, 6).getBlockData()).isPowered());
        assertTrue(chat(ann).contains("Stage unlocked: two"), chat(ann));

        kill(ann, instance);
        // One kill of two, so the gate still stands after 200 ticks.
        server.getScheduler().runTicks(200);
        assertEquals(Material.STONE, instance.getBlockAt(4, 64, 8).getType());
        kill(ann, instance);
        tickUntil(() -> instance.getBlockAt(4, 64, 8).getType() == Material.AIR);
        assertTrue(chat(ann).contains("All stages cleared"), chat(ann));
    }

    @Test
    void poweredButtonOpensTheGateWhichIsProtectedUntilThen() throws Exception {
        edit("stage create one", "stage one gate create");
        place(3, 64, 8, new ItemStack(Material.STONE));
        edit("gate save", "stage one mission button STONE_BUTTON");
        place(3, 64, 6, new ItemStack(admin.getInventory().getItemInMainHand()));
        edit("save", "reload");

        StandInPlayer ann = join("Ann", false);
        World instance = run(ann).getWorld();
        // Until its mission is done, a gate block cannot be broken.
        BlockBreakEvent breakGate = new BlockBreakEvent(instance.getBlockAt(3, 64, 8), ann);
        server.getPluginManager().callEvent(breakGate);
        assertTrue(breakGate.isCancelled());

        // The button is powered by hand and a redstone event from 0 to 15 is fired, as a press
        // would.
        Block button = instance.getBlockAt(3, 64, 6);
        Powerable pressed = (Powerable) button.getBlockData();
        pressed.setPowered(true);
        button.setBlockData(pressed, true);
        server.getPluginManager().callEvent(new BlockRedstoneEvent(button, 0, 15));
        tickUntil(() -> instance.getBlockAt(3, 64, 8).getType() == Material.AIR);
        assertTrue(chat(ann).contains("Mission complete") && chat(ann).contains("All stages cleared"), chat(ann));
    }

    @Test
    void itemPaymentThroughTheHologramMenuAndTimeOpenTheGate() throws Exception {
        edit("stage create one", "stage one gate create");
        place(3, 64, 8, new ItemStack(Material.STONE));
        // Stage one has both a 1-second time mission and a two-diamond item payment, and the
        // hologram opens its menu.
        edit("gate save", "stage one gate hologram create", "stage one mission time 1", "stage one mission item_payment");
        admin.getOpenInventory().getTopInventory().addItem(new ItemStack(Material.DIAMOND, 2));
        admin.closeInventory();
        edit("save", "reload");

        StandInPlayer ann = join("Ann", false);
        World instance = run(ann).getWorld();
        ann.getInventory().addItem(new ItemStack(Material.DIAMOND, 2));
        clickHologram(ann, instance);
        // An empty label matches the first non-filler icon. The click takes both of Ann's
        // diamonds.
        clickIcon(ann, "Stage Missions: one", "");
        assertFalse(Arrays.stream(ann.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == Material.DIAMOND));
        tickUntil(() -> instance.getBlockAt(3, 64, 8).getType() == Material.AIR);
    }

    @Test
    void aStageKeyFromALootChestOpensTheGate() throws Exception {
        edit("stage create one", "stage one gate create");
        place(3, 64, 8, new ItemStack(Material.STONE));
        edit("gate save", "stage one mission required_key 1", "addlootchest c", "lootchest give c");
        set("loot-chests/c.yml", "loot-table", List.of(Map.of("type", "MISSION", "item", "KEY", "stage", "one", "quantity", 1)));
        // The chest item that "lootchest give" put in the hand is placed at 6,64,6.
        place(6, 64, 6, new ItemStack(admin.getInventory().getItemInMainHand()));
        edit("save", "reload");

        StandInPlayer ann = join("Ann", false);
        World instance = run(ann).getWorld();
        // Opening the chest drops the key as an item entity. Holding it and clicking a gate block
        // hands it in.
        click(ann, 6, 64, 6);
        Item key = instance.getEntities().stream().filter(e -> e instanceof Item).map(e -> (Item) e).findFirst().orElseThrow();
        assertEquals(Material.TRIPWIRE_HOOK, key.getItemStack().getType());
        ann.getInventory().setItemInMainHand(key.getItemStack());
        click(ann, 3, 64, 8);
        assertTrue(chat(ann).contains("Key accepted"), chat(ann));
        tickUntil(() -> instance.getBlockAt(3, 64, 8).getType() == Material.AIR);
    }

    @Test
    void aThirdStageWrittenByHandMakesTheDungeonUnopenable() throws Exception {
        edit("stage create one", "stage create two");
        set("stages/three.yml", "stage-id", "three", "stage-order", 3);
        edit("save", "reload");
        StandInPlayer ann = join("Ann", false);
        server.playerCommand(ann, "/dungeon open d");
        assertFalse(plugin.getPartyManager().isInParty(ann.getUniqueId()));
    }

    @Test
    void theFirstPlayerSacrificesAnotherWhoBecomesSpectatorAndTheGateOpens() throws Exception {
        edit("stage create one", "stage one gate create");
        place(3, 64, 8, new ItemStack(Material.STONE));
        edit("gate save", "stage one gate hologram create", "stage one mission sacrifice FIRST_PLAYER_DECISION", "save", "reload");

        StandInPlayer ann = join("Ann", false);
        StandInPlayer bob = join("Bob", false);
        World instance = run(ann, bob).getWorld();
        clickHologram(ann, instance);
        clickIcon(ann, "Stage Missions: one", "");
        // Ann, the first player, picks Bob in the sacrifice menu, and he is turned into a
        // spectator.
        clickIcon(ann, "Choose Sacrifice", "Bob");
        assertEquals(GameMode.SPECTATOR, bob.getGameMode());
        tickUntil(() -> instance.getBlockAt(3, 64, 8).getType() == Material.AIR);
    }

    /** The dungeon opens straight after the plug-in enables with Vault there, no reload between. */
    @Test
    void moneyPaymentWorksRightAfterTheEnableAndOpensTheGateThroughTheHologramMenu() throws Exception {
        // The economy is set before the first restart because the editor refuses money_payment
        // without one. The second restart replaces the reload, so the mission must work from
        // enable.
        economy = new StandInEconomy();
        restart();
        edit("stage create one", "stage one gate create");
        place(3, 64, 8, new ItemStack(Material.STONE));
        edit("gate save", "stage one gate hologram create", "stage one mission money_payment 10", "save");
        restart();

        StandInPlayer ann = join("Ann", false);
        economy.depositPlayer(ann, 15);
        World instance = run(ann).getWorld();
        clickHologram(ann, instance);
        clickIcon(ann, "Stage Missions: one", "");
        // 15 deposited minus the 10 paid leaves 5.0.
        assertEquals(5.0, economy.getBalance(ann));
        tickUntil(() -> instance.getBlockAt(3, 64, 8).getType() == Material.AIR);
    }

    /** Builds trigger dungeon "d" and runs the editor commands on it. */
    private void edit(String... commands) throws Exception {
        // Only the first call builds the dungeon and enters the editor.
        if (admin == null) {
            dungeon("trigger");
            admin = join("Editor", true);
            server.playerCommand(admin, "/dungeon edit d");
        }
        for (String command : commands) {
            server.playerCommand(admin, "/dungeon " + command);
        }
    }

    /** The editor places the item as a block at x/y/z of the template world. */
    private void place(int x, int y, int z, ItemStack item) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(item.getType());
        server.getPluginManager().callEvent(new BlockPlaceEvent(block, admin, item));
    }

    private void clickHologram(StandInPlayer player, World instance) {
        // The first armor stand in the instance is taken as the gate hologram.
        ArmorStand hologram = instance.getEntities().stream().filter(e -> e instanceof ArmorStand)
                .map(e -> (ArmorStand) e).findFirst().orElseThrow();
        server.getPluginManager().callEvent(new PlayerInteractAtEntityEvent(player, hologram));
    }

    /** The player clicks the first icon (not the background) named with the label in the open menu titled so. */
    private void clickIcon(StandInPlayer player, String title, String label) {
        InventoryView menu = player.getOpenInventory();
        // The title is asserted first, so a wrong menu fails and shows its title.
        assertTrue(menu.getTitle().contains(title), menu.getTitle());
        Inventory top = menu.getTopInventory();
        // Black glass panes are filler and are skipped. An empty label matches any display name.
        int slot = IntStream.range(0, top.getSize()).filter(i -> top.getItem(i) != null
                && top.getItem(i).getType() != Material.BLACK_STAINED_GLASS_PANE
                && top.getItem(i).getItemMeta().getDisplayName().contains(label)).findFirst().orElseThrow();
        server.getPluginManager().callEvent(new InventoryClickEvent(menu, slot, ClickType.LEFT));
    }

    /**
     * Spawns a zombie at 12,64,12 and kills it, crediting the killer, so that kill missions count
     * it.
     */
    private void kill(StandInPlayer killer, World instance) {
        ((StandInLivingEntity) instance.spawnEntity(new Location(instance, 12, 64, 12), EntityType.ZOMBIE)).kill(killer);
    }
}
