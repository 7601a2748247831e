// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.plugin;

/** Rank of a service provider; the highest registered one is used. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
