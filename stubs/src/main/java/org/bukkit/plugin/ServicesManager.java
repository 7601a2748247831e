// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.plugin;

/** Services (such as an economy) that plug-ins provide to each other. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
    void unregisterAll(Plugin plugin);
}
