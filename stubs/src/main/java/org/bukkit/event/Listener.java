// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
