// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/** Plug-ins, their event listeners and the registered permissions. */
public interface PluginManager {
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
    Permission getPermission(String name);
    void addPermission(Permission permission);
    void removePermission(String name);
    void recalculatePermissionDefaults(Permission permission);
}
