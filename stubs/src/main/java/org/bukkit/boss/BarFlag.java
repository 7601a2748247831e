// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.boss;

public enum BarFlag {
    DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG
}
