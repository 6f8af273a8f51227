/*
 * Pairs one display item, fixed at construction, with an abstract click handler; subclasses supply
 * the handler and pass the item up through the protected constructor.
 */
package obvotia.normalDiscGolf.common.button;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * A menu button: the item InventoryGUI places in its slot plus the action run when that slot is
 * clicked. The click arrives already cancelled by GuiListener.
 */
public abstract class Button {
    private final ItemStack item;

    protected Button(ItemStack item) {
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public abstract void onClick(InventoryClickEvent event);
}
