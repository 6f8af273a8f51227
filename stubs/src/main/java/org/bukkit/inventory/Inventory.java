// Stand-in for the server API (org.bukkit.inventory): a fixed number of item slots.
package org.bukkit.inventory;

/**
 * No addItem, contains or getContents here, unlike Bukkit's Inventory.
 */
public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    void clear(int index);

    void clear();

    InventoryHolder getHolder();
}
