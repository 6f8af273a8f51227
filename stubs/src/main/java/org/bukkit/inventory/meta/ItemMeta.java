// Stand-in for the server API (org.bukkit.inventory.meta): an item's name, lore, model and data.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {
    String getDisplayName();

    void setDisplayName(String name);

    /** A copy of the lore, or null when there is none. */
    List<String> getLore();

    void setLore(List<String> lore);

    void setCustomModelData(Integer data);

    // Item-model keys (1.21.2+); BukkitCompatibility finds these two by reflection.
    NamespacedKey getItemModel();

    void setItemModel(NamespacedKey itemModel);

    ItemMeta clone();
}
