// Stand-in for the server API (org.bukkit.entity): an armor stand (used as a camera anchor).
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    boolean isMarker();

    void setMarker(boolean marker);

    boolean isVisible();

    void setVisible(boolean visible);
}
