package com.welnovia.instanceddungeons;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import net.milkbowl.vault.economy.Economy;

import standin.StandInEconomy;
import standin.StandInPlayer;
import standin.StandInPlugin;
import standin.StandInServer;

/**
 * Starts the stand-in server on a fresh folder with Multiverse-Core present and the plug-in
 * loaded from the build's classes, as the host loads it from its jar.
 */
public abstract class PluginHarness {

    protected StandInServer server;
    protected InstancedDungeonsPlugin plugin;
    protected World world;

    /** When set, Vault with this economy is provided too, from the next (re)start on. */
    protected StandInEconomy economy;

    @BeforeEach
    void startServer() throws Exception {
        start(Files.createTempDirectory("standin-server").toFile());
    }

    /** Stops the server and starts a new one on the same folder: the plug-in enables afresh. */
    protected void restart() throws Exception {
        server.shutdown();
        start(server.getWorldContainer());
    }

    private void start(File folder) throws Exception {
        server = new StandInServer(folder);
        world = server.createWorld(new WorldCreator("world"));
        StandInPlugin multiverse = new StandInPlugin("Multiverse-Core", "5.5.2");
        server.getPluginManager().addPlugin(multiverse);
        server.getPluginManager().enablePlugin(multiverse);
        if (economy != null) {
            StandInPlugin vault = new StandInPlugin("Vault", "1.7.3");
            server.getPluginManager().addPlugin(vault);
            server.getPluginManager().enablePlugin(vault);
            server.getServicesManager().register(Economy.class, economy, vault, ServicePriority.Normal);
        }
        // These machines have no internet: the update checker stays off, as its setting allows.
        File settings = new File(folder, "plugins/InstancedDungeons/config.yml");
        if (settings.getParentFile().mkdirs()) {
            Files.writeString(settings.toPath(), "update-checker:\n  enabled: false\n");
        }
        plugin = (InstancedDungeonsPlugin) server.getPluginManager().loadPlugin(new File("target/classes"));
        server.getPluginManager().enablePlugin(plugin);
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
    }

    protected StandInPlayer join(String name, boolean op) {
        StandInPlayer player = new StandInPlayer(name, UUID.nameUUIDFromBytes(name.getBytes()),
                new Location(world, 0.5, 64, 0.5));
        player.setOp(op);
        server.join(player);
        return player;
    }

    /** The player's chat so far, one line each, colour codes stripped. */
    protected String chat(StandInPlayer player) {
        return String.join("\n", player.getReceivedMessages()).replaceAll("§.", "");
    }

    /** Writes a file by hand under the plug-in's dungeons/ folder, e.g. write("d/config.yml", "v: 2.0"). */
    protected File write(String path, String text) throws Exception {
        File file = new File(plugin.getDataFolder(), "dungeons/" + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }
}
