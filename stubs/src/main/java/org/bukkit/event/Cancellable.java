// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event;

/** An event whose action the listeners may stop. */
public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
