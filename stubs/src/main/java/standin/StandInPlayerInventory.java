// Stand-in server (not the real server API): a player's inventory, 41 slots as on a real server:
// 0-35 storage (0-8 the hot bar), 36-39 armour (boots to helmet), 40 the off hand.
package standin;

import java.util.Arrays;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private static final int STORAGE = 36;
    private static final int ARMOR = 36;
    private static final int OFF_HAND = 40;

    private int heldSlot;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, 41, "Player");
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    @Override
    protected int storageSize() {
        return STORAGE;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(slots, ARMOR, ARMOR + 4);
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        if(items.length > 4) throw new IllegalArgumentException("Invalid armor contents size (" + items.length + "); expected 4 or less");
        for(int i = 0; i < 4; i++) setItem(ARMOR + i, i < items.length ? items[i] : null);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if(slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        // Only the number is kept; the real server also sends the new slot to the player's client.
        heldSlot = slot;
    }
}
