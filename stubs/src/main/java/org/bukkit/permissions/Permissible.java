// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.permissions;

/** Something that holds permissions (players, the console). */
public interface Permissible {
    boolean hasPermission(String name);
    boolean isOp();
    void recalculatePermissions();
}
