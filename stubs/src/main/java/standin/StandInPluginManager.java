// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads plug-ins (a jar or a classes folder with a plugin.yml), enables and disables them,
 * dispatches events to their @EventHandler methods, and keeps the permissions and the commands
 * they declare.
 */
public class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {
    }

    // Events that share their parent's handler list; every other event class has its own list.
    private static final Set<Class<?>> SHARES_PARENT_LIST = Set.of(PlayerDeathEvent.class, EntityDamageByEntityEvent.class);

    private final StandInServer server;
    private final Logger logger = StandInServer.logger("Server");
    private final Map<String, Plugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    public StandInPluginManager(StandInServer server) { this.server = server; }

    /** Loads the plug-in in a jar or classes folder (onLoad runs; it is not enabled yet). */
    public Plugin loadPlugin(File file) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException("No plugin.yml in " + file);
            }
            PluginDescriptionFile description;
            try (InputStream in = yml.openStream()) {
                description = new PluginDescriptionFile(in);
            }
            if (getPlugin(description.getName()) != null) {
                throw new IllegalArgumentException("A plug-in named " + description.getName() + " is already loaded");
            }
            JavaPlugin plugin = JavaPlugin.create(server, description, loader);
            addPlugin(plugin);
            plugin.onLoad();
            return plugin;
        } catch (IOException | ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot load plug-in " + file + ": " + e, e);
        }
    }

    /** Loads every jar in the folder; a jar that fails is logged and skipped. */
    public Plugin[] loadPlugins(File folder) {
        List<Plugin> loaded = new ArrayList<>();
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                loaded.add(loadPlugin(jar));
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, e.getMessage(), e.getCause());
            }
        }
        return loaded.toArray(new Plugin[0]);
    }

    /** Adds a plug-in with the permissions and commands of its description (also used for StandInPlugin). */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        PluginDescriptionFile description = plugin.getDescription();
        description.getPermissions().forEach(p -> permissions.putIfAbsent(p.getName().toLowerCase(Locale.ROOT), p));
        description.getCommands().forEach((name, props) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            if (props.get("usage") != null) {
                command.setUsage(props.get("usage").toString());
            }
            command.setPermission(props.get("permission") == null ? null : props.get("permission").toString());
            Object aliases = props.get("aliases");
            command.setAliases(aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : aliases == null ? List.of() : List.of(aliases.toString()));
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
            commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT), command);
            command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
    }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public Plugin[] getPlugins() {
        synchronized (plugins) {
            return plugins.values().toArray(new Plugin[0]);
        }
    }

    /** Enables the plug-in; if onEnable throws, that is logged and the plug-in disabled again. */
    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin javaPlugin)) {
            return;
        }
        logger.info("Enabling " + plugin.getDescription().getFullName());
        try {
            javaPlugin.setEnabled(true);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error while enabling " + plugin.getDescription().getFullName(), t);
            disablePlugin(plugin);
        }
    }

    /** Disables the plug-in and drops its listeners, tasks and services. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin javaPlugin)) {
            return;
        }
        logger.info("Disabling " + plugin.getDescription().getFullName());
        try {
            javaPlugin.setEnabled(false);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error while disabling " + plugin.getDescription().getFullName(), t);
        }
        handlers.removeIf(h -> h.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
    }

    /** Disables every plug-in, the last loaded first. */
    public void disablePlugins() {
        List<Plugin> all = Arrays.asList(getPlugins());
        for (int i = all.size() - 1; i >= 0; i--) {
            disablePlugin(all.get(i));
        }
    }

    /** Registers the listener's methods marked @EventHandler that take one event. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null || method.isBridge() || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], annotation.priority(), annotation.ignoreCancelled()));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Hands the event to each enabled plug-in's handlers of its handler list, LOWEST priority first. */
    @Override
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!listedFor(handler.type(), event.getClass()) || !handler.plugin().isEnabled()
                    || handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass " + event.getEventName() + " to " + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether handlers of the type are on the list of the event class: its own, or a parent's it shares. */
    private static boolean listedFor(Class<?> type, Class<?> eventClass) {
        for (Class<?> c = eventClass; c != null; c = c.getSuperclass()) {
            if (c == type) {
                return true;
            }
            if (!SHARES_PARENT_LIST.contains(c)) {
                return false;
            }
        }
        return false;
    }

    public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined");
        }
    }

    public void removePermission(String name) { permissions.remove(name.toLowerCase(Locale.ROOT)); }

    /** Defaults are read when a permission is checked, so there is nothing to recalculate. */
    public void recalculatePermissionDefaults(Permission permission) { }

    /** The command of that name, alias or "plugin:name", or null. */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Runs a command line (no leading slash); false when no command has that name. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }
}
