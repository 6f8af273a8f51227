// Stand-in for the server API (org.bukkit.inventory): a stack of one material with optional meta.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandInItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    // Null while the stack carries nothing beyond its type; otherwise a copy the stack owns.
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy: changes reach the stack only through setItemMeta. Null for air. */
    public ItemMeta getItemMeta() {
        if(meta != null) return meta.clone();
        // Every non-air type gets a plain StandInItemMeta, where Bukkit's item factory returns a
        // meta subtype fitting the material, such as a skull or leather-armor meta.
        return type.isAir() ? null : new StandInItemMeta();
    }

    /** Stores a copy; an empty meta is dropped. False when the type (air) takes no meta. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if(itemMeta == null) {
            meta = null;
            return true;
        }
        // Only air is refused here; Bukkit refuses any meta its item factory finds not applicable
        // to the type.
        if(type.isAir()) return false;
        ItemMeta copy = itemMeta.clone();
        meta = copy instanceof StandInItemMeta standIn && standIn.isEmpty() ? null : copy;
        return true;
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        if(other == null) return false;
        if(other == this) return true;
        return type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if(meta != null) copy.meta = meta.clone();
            return copy;
        } catch(CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
