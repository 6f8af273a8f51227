// Stand-in for the server API (org.bukkit.inventory): the window a player has open, a top
// inventory over the player's own.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * No getBottomInventory here, unlike Bukkit's InventoryView.
 */
public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();

    String getTitle();

    void setTitle(String title);
}
