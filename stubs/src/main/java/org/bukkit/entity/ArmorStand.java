// Stand-in for the server API (org.bukkit.entity): an armor stand (used as a camera anchor).
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {

    void setMarker(boolean marker);

    void setVisible(boolean visible);
}
