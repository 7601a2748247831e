// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.plugin;

/** A plug-in named by its description. */
public abstract class PluginBase implements Plugin {
    public final String getName() { return getDescription().getName(); }
    public String toString() { return getDescription().getFullName(); }
}
