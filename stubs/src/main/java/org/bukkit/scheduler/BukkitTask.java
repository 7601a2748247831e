// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    int getTaskId();
    void cancel();
}
