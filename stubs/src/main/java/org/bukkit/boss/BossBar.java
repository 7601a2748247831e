// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.boss;

import org.bukkit.entity.Player;

import java.util.List;

/** A bar at the top of the screen of the players added to it. */
public interface BossBar {
    String getTitle();
    void setTitle(String title);
    void setColor(BarColor color);
    void setStyle(BarStyle style);
    /** From 0 to 1; other values throw IllegalArgumentException. */
    void setProgress(double progress);
    double getProgress();
    void addPlayer(Player player);
    void removePlayer(Player player);
    void removeAll();
    List<Player> getPlayers();
    void setVisible(boolean visible);
    boolean isVisible();
}
