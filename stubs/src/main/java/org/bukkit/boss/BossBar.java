// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.boss;

import org.bukkit.entity.Player;

import java.util.List;

/** A bar at the top of the screen of the players added to it. */
public interface BossBar {
    void setTitle(String title);
    /** From 0 to 1; other values throw IllegalArgumentException. */
    void setProgress(double progress);
    void addPlayer(Player player);
    void removePlayer(Player player);
    void removeAll();
    List<Player> getPlayers();
}
