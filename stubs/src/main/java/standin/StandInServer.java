// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import java.io.File;
import java.io.PrintStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * The stand-in server on a folder: worlds are folders in it, plug-ins and their data in its
 * plugins folder. Constructing one installs it as Bukkit's server. The host (or a test) loads
 * plug-ins through {@link #getPluginManager()}, lets players join, runs their commands and drives
 * time with {@link #getScheduler()}.tick().
 */
public class StandInServer implements Server {
    private static final SimpleFormatter FORMAT = new SimpleFormatter();

    /** Prints "[LEVEL] [logger] message": warnings and errors to stderr, the rest to stdout. */
    private static final Handler CONSOLE = new Handler() {
        @Override
        public void publish(LogRecord record) {
            PrintStream out = record.getLevel().intValue() >= Level.WARNING.intValue() ? System.err : System.out;
            out.println("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + FORMAT.formatMessage(record));
            if (record.getThrown() != null) {
                record.getThrown().printStackTrace(out);
            }
        }

        public void flush() { }
        public void close() { }
    };

    private final File folder;
    private final File pluginsFolder;
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<StandInBossBar> bossBars = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInConsole console = new StandInConsole();
    private final Logger logger = logger("Server");

    public StandInServer(File serverFolder) {
        this.folder = serverFolder;
        this.pluginsFolder = new File(serverFolder, "plugins");
        pluginsFolder.mkdirs();
        Bukkit.setServer(this);
    }

    /** The logger of that name, printing through the stand-in console handler. */
    public static Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        if (logger.getHandlers().length == 0) {
            logger.setUseParentHandlers(false);
            logger.addHandler(CONSOLE);
        }
        return logger;
    }

    public String getName() { return "StandIn"; }
    public String getVersion() { return "standin-1.21.4 (MC: 1.21.4)"; }
    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    public String getMinecraftVersion() { return "1.21.4"; }
    public boolean getOnlineMode() { return false; }
    public boolean isPrimaryThread() { return scheduler.isPrimaryThread(); }

    // ---- players

    /** Puts a player online (no event; see join). */
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
        }
        knownNames.put(player.getUniqueId(), player.getName());
    }

    public void removePlayer(Player player) { players.remove(player); }

    /** A player joins: online, then PlayerJoinEvent. */
    public void join(Player player) {
        addPlayer(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** A player quits: PlayerQuitEvent, then offline. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        removePlayer(player);
    }

    /**
     * A player types a command line (with or without the leading slash): PlayerCommandPreprocessEvent
     * first; unless a listener cancels it, the line runs. False when cancelled or unknown.
     */
    public boolean playerCommand(Player player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line.startsWith("/") ? line : "/" + line);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        logger.info(player.getName() + " issued server command: " + event.getMessage());
        if (dispatchCommand(player, event.getMessage().substring(1))) {
            return true;
        }
        player.sendMessage(ChatColor.RED + "Unknown command: " + event.getMessage());
        return false;
    }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }
    public Player getPlayer(UUID id) { return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new OfflinePlayer() {
            public boolean isOnline() { return false; }
            public String getName() { return knownNames.get(id); }
            public UUID getUniqueId() { return id; }
        };
    }

    // ---- worlds

    public void addWorld(World world) {
        if (!worlds.contains(world)) {
            worlds.add(world);
        }
    }

    public void removeWorld(World world) { worlds.remove(world); }
    public List<World> getWorlds() { return List.copyOf(worlds); }
    public World getWorld(String name) { return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null); }

    /** The loaded world of that name, else the world loaded from (or made in) its folder. */
    @Override
    public World createWorld(WorldCreator creator) {
        World world = getWorld(creator.name());
        if (world == null) {
            world = new StandInWorld(creator.name(), new File(folder, creator.name()));
            addWorld(world);
        }
        return world;
    }

    /** Saves the world when asked and unloads it; refused (false) while players are in it. */
    @Override
    public boolean unloadWorld(World world, boolean save) {
        if (!worlds.contains(world) || !world.getPlayers().isEmpty()) {
            return false;
        }
        if (save && world instanceof StandInWorld standIn) {
            standIn.save();
        }
        removeWorld(world);
        return true;
    }

    public File getWorldContainer() { return folder; }
    public File getPluginsFolder() { return pluginsFolder; }

    // ---- plug-ins, scheduler, commands

    public StandInPluginManager getPluginManager() { return pluginManager; }
    public StandInServicesManager getServicesManager() { return servicesManager; }
    public StandInScheduler getScheduler() { return scheduler; }
    public StandInConsole getConsoleSender() { return console; }
    public PluginCommand getPluginCommand(String name) { return pluginManager.getCommand(name); }

    /** Runs a command line (no leading slash); an exception from the command is logged and reported to the sender. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            return pluginManager.dispatchCommand(sender, commandLine);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Command failed: /" + commandLine, e);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while running this command.");
            return true;
        }
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) { return new StandInInventory(holder, size, title); }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        StandInBossBar bar = new StandInBossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    /** Stand-in: every boss bar made so far. */
    public List<StandInBossBar> getBossBars() { return List.copyOf(bossBars); }

    /** Disables the plug-ins (last loaded first) and stops the scheduler. */
    public void shutdown() {
        pluginManager.disablePlugins();
        scheduler.shutdown();
    }
}
