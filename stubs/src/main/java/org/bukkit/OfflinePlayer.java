// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit;

import java.util.UUID;

/** A player known to the server, online or not. */
public interface OfflinePlayer {
    boolean isOnline();
    String getName();
    UUID getUniqueId();
}
