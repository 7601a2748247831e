// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    boolean isMarker();
    void setMarker(boolean marker);
    boolean isSmall();
    void setSmall(boolean small);
    boolean isVisible();
    void setVisible(boolean visible);
}
