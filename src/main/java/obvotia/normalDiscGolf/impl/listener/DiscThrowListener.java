/*
 * Cancels right-clicks made with disc items so their underlying vanilla item does not act.
 */
package obvotia.normalDiscGolf.impl.listener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/** Keeps disc items from doing their item's vanilla job. */
public final class DiscThrowListener implements Listener {
    /**
     * Disc items are fire charges, firework rockets and honeycomb underneath, so a right-click
     * with one, in either hand, would light fires, launch rockets or wax blocks. Only the event is
     * cancelled: RoundPlayerListener and the aim meter read clicks whether cancelled or not.
     */
    @EventHandler public void useDisc(PlayerInteractEvent event) {
        // Left-clicks and physical actions pass untouched; heldDisc returning null means the item
        // is not a disc.
        if ((event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)
                && RoundPlayerListener.heldDisc(event.getItem()) != null) {
            event.setCancelled(true);
        }
    }
}
