// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setMarker(boolean marker);
    void setSmall(boolean small);
    void setVisible(boolean visible);
}
