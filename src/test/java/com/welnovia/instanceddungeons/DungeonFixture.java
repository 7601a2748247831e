package com.welnovia.instanceddungeons;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

import com.welnovia.instanceddungeons.config.DungeonInstance;

import standin.StandInPlayer;

/**
 * Builds dungeon "d" on the template world "world" through the admin commands (spawn at 10/64/10,
 * exit at 0/64/0) and runs parties into it.
 */
public abstract class DungeonFixture extends PluginHarness {

    protected static final String D = "d";

    /**
     * Creates, edits and reloads "d" with the given config.yml settings; a TRIGGER dungeon gets its
     * STONE_BUTTON at 5/64/5, a BOSS dungeon a zombie boss at 20/64/20 (spawned when a player comes
     * within 20 blocks) that gives its killer 2 diamonds.
     */
    protected void dungeon(String objective, Object... settings) throws Exception {
        StandInPlayer admin = join("Admin", true);
        server.dispatchCommand(server.getConsoleSender(), "dungeon create d world " + objective);
        server.playerCommand(admin, "/dungeon edit d");
        admin.teleport(new Location(world, 10.5, 64, 10.5));
        server.playerCommand(admin, "/dungeon setspawn");
        admin.teleport(new Location(world, 0.5, 64, 0.5));
        server.playerCommand(admin, "/dungeon setexit");
        if (objective.equals("boss")) {
            admin.teleport(new Location(world, 20.5, 64, 20.5));
            server.playerCommand(admin, "/dungeon setboss");
            set("boss.yml", "mob-pools", List.of(Map.of("type", "VANILLA", "mob-id", "ZOMBIE", "count", 1, "chance", 100.0)),
                    "rewards.enabled", true,
                    "rewards.items", List.of(Map.of("type", "VANILLA", "item", "DIAMOND", "amount", 2, "chance", 100.0)),
                    "reward-logic.delivery", "INVENTORY", "reward-logic.recipients", "KILLER");
        }
        server.playerCommand(admin, "/dungeon save");
        if (objective.equals("trigger")) {
            world.getBlockAt(5, 64, 5).setType(Material.STONE_BUTTON);
            set("trigger.yml", "location.world", "world", "location.x", 5, "location.y", 64, "location.z", 5);
        }
        set("config.yml", settings);
        server.dispatchCommand(server.getConsoleSender(), "dungeon reload");
        server.quit(admin);
    }

    /** Sets keys of a file of dungeon "d" (key, value, key, value ...); reload to apply. */
    protected void set(String file, Object... keysAndValues) throws Exception {
        File target = new File(plugin.getDataFolder(), "dungeons/d/" + file);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(target);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            yaml.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        yaml.save(target);
    }

    /** The leader opens "d", the others join, the leader starts; returns the running instance. */
    protected DungeonInstance run(StandInPlayer leader, StandInPlayer... others) {
        server.playerCommand(leader, "/dungeon open d");
        String code = plugin.getPartyManager().getParty(leader.getUniqueId()).getCode();
        for (StandInPlayer other : others) {
            server.playerCommand(other, "/dungeon join " + code);
        }
        server.playerCommand(leader, "/dungeon start");
        tickUntil(() -> instanceOf(leader) != null);
        return instanceOf(leader);
    }

    protected DungeonInstance instanceOf(StandInPlayer player) {
        return plugin.getInstanceManager().getPlayerInstance(player.getUniqueId());
    }

    /** Runs ticks until the condition holds (async world copies take real time). */
    protected void tickUntil(BooleanSupplier condition) {
        for (int i = 0; i < 2000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            server.getScheduler().tick();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached");
    }

    /** The player right-clicks the block at x/y/z of their own world. */
    protected PlayerInteractEvent click(StandInPlayer player, int x, int y, int z) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null,
                player.getWorld().getBlockAt(x, y, z), BlockFace.UP);
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** How many items of that material the player carries. */
    protected int count(StandInPlayer player, Material material) {
        return Arrays.stream(player.getInventory().getContents())
                .filter(item -> item != null && item.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }
}
