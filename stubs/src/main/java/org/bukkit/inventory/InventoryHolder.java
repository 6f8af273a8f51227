// Stand-in for the server API (org.bukkit.inventory): something that owns an inventory.
package org.bukkit.inventory;

/**
 * Empty here; Bukkit's InventoryHolder declares getInventory.
 */
public interface InventoryHolder {
}
