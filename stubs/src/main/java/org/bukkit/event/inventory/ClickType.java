// Stand-in for the server API (not the real Bukkit): the kind of click on an inventory slot.
package org.bukkit.event.inventory;

public enum ClickType {
    /**
     * Only four kinds exist here; Bukkit also has number-key, drop and double clicks.
     */
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT;

    public boolean isLeftClick() {
        return this == LEFT || this == SHIFT_LEFT;
    }

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }
}
