// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
