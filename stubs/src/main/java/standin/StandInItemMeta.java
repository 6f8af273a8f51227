// Stand-in server (not the real server API): an item's meta held in memory (name, lore, model
// and plug-in data). Item stacks keep their own copy of it.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public final class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private NamespacedKey itemModel;
    private StandInPersistentDataContainer data = new StandInPersistentDataContainer();

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public NamespacedKey getItemModel() {
        return itemModel;
    }

    @Override
    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** True when the meta carries nothing, so a stack may drop it. */
    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && itemModel == null
                && data.isEmpty();
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            if(lore != null) copy.lore = new ArrayList<>(lore);
            copy.data = data.copy();
            return copy;
        } catch(CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInItemMeta meta && Objects.equals(displayName, meta.displayName)
                && Objects.equals(lore, meta.lore) && Objects.equals(customModelData, meta.customModelData)
                && Objects.equals(itemModel, meta.itemModel) && data.equals(meta.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, itemModel, data);
    }

    @Override
    public String toString() {
        return "ItemMeta{" + (displayName == null ? "" : "name=" + displayName)
                + (lore == null ? "" : ", lore=" + lore)
                + (customModelData == null ? "" : ", model-data=" + customModelData)
                + (itemModel == null ? "" : ", model=" + itemModel)
                + (data.isEmpty() ? "" : ", data=" + data) + "}";
    }
}
