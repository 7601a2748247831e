// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.boss;

public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20
}
