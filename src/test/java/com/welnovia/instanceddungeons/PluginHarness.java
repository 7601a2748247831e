package com.welnovia.instanceddungeons;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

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

    @BeforeEach
    void startServer() throws Exception {
        File folder = Files.createTempDirectory("standin-server").toFile();
        server = new StandInServer(folder);
        world = server.createWorld(new WorldCreator("world"));
        StandInPlugin multiverse = new StandInPlugin("Multiverse-Core", "5.5.2");
        server.getPluginManager().addPlugin(multiverse);
        server.getPluginManager().enablePlugin(multiverse);
        // These machines have no internet: the update checker stays off, as its setting allows.
        File settings = new File(folder, "plugins/InstancedDungeons/config.yml");
        settings.getParentFile().mkdirs();
        Files.writeString(settings.toPath(), "update-checker:\n  enabled: false\n");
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
