// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event;

/** Order in which listeners run: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
