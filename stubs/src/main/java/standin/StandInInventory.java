// Stand-in server (not the real server API): an inventory held in memory. A stack put in a slot is
// copied in; getItem returns the slot's own stack, so changes to it show in the inventory.
package standin;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] slots;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        // Any size from zero up is taken here; Bukkit.createInventory takes only multiples of 9
        // from 9 to 54.
        if(size < 0) throw new IllegalArgumentException("Inventory size cannot be negative: " + size);
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    /** The title a view of this inventory starts with. */
    public String getTitle() {
        return title;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        // Air and empty stacks leave the slot empty.
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** The slots that hold ordinary items: all of them, except in a player's inventory. */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(slots, storageSize());
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        int storage = storageSize();
        if(items.length > storage) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + storage + " or less");
        for(int i = 0; i < storage; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public void clear(int index) {
        slots[index] = null;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return new Iterator<>() {
            private int next;

            @Override
            public boolean hasNext() {
                return next < slots.length;
            }

            @Override
            public ItemStack next() {
                if(!hasNext()) throw new NoSuchElementException();
                return slots[next++];
            }
        };
    }

    @Override
    public String toString() {
        return "Inventory{" + title + ", " + slots.length + " slots}";
    }
}
