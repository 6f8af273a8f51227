/*
 * Menu button that makes the clicking player run the free-for-all queue command, then closes the
 * clicker's open inventory.
 */
package obvotia.normalDiscGolf.impl.gui.round.button;

import obvotia.normalDiscGolf.common.button.Button;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class FFAButton extends Button {
    public FFAButton(ItemStack itemStack) {
        super(itemStack);
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            player.performCommand("ndg queue ffa");
        }
        // Runs outside the Player check, so any clicker has the menu closed.
        event.getWhoClicked().closeInventory();
    }
}
