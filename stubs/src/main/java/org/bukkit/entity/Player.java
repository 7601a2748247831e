// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean isSneaking();
    boolean getAllowFlight();
    void setAllowFlight(boolean allow);
    boolean isFlying();
    /** Throws IllegalArgumentException when flight is not allowed. */
    void setFlying(boolean flying);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
    Player.Spigot spigot();

    class Spigot {
        /** Respawns a dead player. */
        public void respawn() {
        }
    }
}
