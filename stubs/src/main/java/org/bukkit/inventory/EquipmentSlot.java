// Stand-in for the server API (org.bukkit.inventory): the hand an interaction came from.
package org.bukkit.inventory;

public enum EquipmentSlot {
    /**
     * Only HAND exists here; Bukkit also has OFF_HAND and the armor slots.
     */
    HAND
}
