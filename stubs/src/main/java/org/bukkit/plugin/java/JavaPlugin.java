// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginBase;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.StandInServer;

/**
 * A plug-in whose main class the plug-in manager loads from a jar or classes folder. Its data
 * folder is plugins/&lt;name&gt;; its resources are read from its own jar or folder. Built with
 * "new" outside a loader, it takes its class name as plug-in name.
 */
public abstract class JavaPlugin extends PluginBase implements CommandExecutor, TabCompleter {
    private record Init(Server server, PluginDescriptionFile description, ClassLoader loader) {
    }

    private static final ThreadLocal<Init> LOADING = new ThreadLocal<>();

    private final Server server;
    private final PluginDescriptionFile description;
    private final ClassLoader loader;
    private final File dataFolder;
    private final Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    public JavaPlugin() { this(LOADING.get()); }

    /** A plug-in the host builds itself (no jar of its own). */
    protected JavaPlugin(PluginDescriptionFile description) { this(new Init(Bukkit.getServer(), description, null)); }

    private JavaPlugin(Init init) {
        if (init == null) {
            init = new Init(Bukkit.getServer(), new PluginDescriptionFile(getClass().getSimpleName(), "1.0", getClass().getName()), null);
        }
        this.server = init.server();
        this.description = init.description();
        this.loader = init.loader() != null ? init.loader() : getClass().getClassLoader();
        this.dataFolder = new File(server == null ? new File("plugins") : server.getPluginsFolder(), description.getName());
        this.logger = StandInServer.logger(description.getName());
    }

    /** Creates the main class named in the description, from the given class loader, for this server. */
    public static JavaPlugin create(Server server, PluginDescriptionFile description, ClassLoader loader) throws ReflectiveOperationException {
        LOADING.set(new Init(server, description, loader));
        try {
            return Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            LOADING.remove();
        }
    }

    public PluginDescriptionFile getDescription() { return description; }
    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public boolean isEnabled() { return enabled; }

    /** Sets the state and runs onEnable/onDisable; their exceptions pass to the caller (the plug-in manager). */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onLoad() { }
    public void onEnable() { }
    public void onDisable() { }
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return null; }

    /** This plug-in's command of that name (or alias), or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server == null ? null : server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** A file packed with the plug-in (its jar or classes folder), or null. */
    public InputStream getResource(String filename) {
        URL url = loader instanceof URLClassLoader own ? own.findResource(filename) : loader.getResource(filename);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a packed file into the data folder; an existing file is kept unless replace is true. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("No resource path given");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("No resource '" + resourcePath + "' in " + getName());
            }
            if (out.exists() && !replace) {
                logger.warning("Not saving " + resourcePath + ": " + out + " already exists");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + resourcePath + " to " + out, e);
        }
    }

    /** config.yml of the data folder, with the packed config.yml as its defaults. */
    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream packed = getResource("config.yml");
        if (packed != null) {
            try (Reader reader = new InputStreamReader(packed, StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Could not read the packed config.yml", e);
            }
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }
}
