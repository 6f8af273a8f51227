/*
 * Menu button that makes the clicking player run the doubles queue command, then closes the
 * clicker's open inventory.
 */
package obvotia.normalDiscGolf.impl.gui.round.button;

import obvotia.normalDiscGolf.common.button.Button;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class DoublesButton extends Button {
    public DoublesButton(ItemStack itemStack) {
        super(itemStack);
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            player.performCommand("ndg queue doubles");
        }
        // Runs even when the clicker is not a Player, so the menu closes after every click.
        event.getWhoClicked().closeInventory();
    }
}
