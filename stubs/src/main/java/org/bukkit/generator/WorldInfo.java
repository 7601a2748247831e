// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    String getName();
    UUID getUID();
}
