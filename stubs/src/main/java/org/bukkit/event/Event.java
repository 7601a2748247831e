// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event;

/** Something that happened, handed to the registered listeners; cancellable events keep their flag here. */
public abstract class Event {
    private boolean cancelled;

    public String getEventName() { return getClass().getSimpleName(); }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    /** Whether an action happens: denied, as the server would decide, or allowed. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
