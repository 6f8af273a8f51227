package obvotia.normalDiscGolf.impl.listener;

import obvotia.normalDiscGolf.impl.manager.flight.DiscFlightManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps disc items and flights from outliving their use: a disc never does its item's vanilla
 * job, and a leaving player's practice flight ends with them.
 */
public final class DiscThrowListener implements Listener {
    /**
     * Disc items are fire charges, firework rockets and honeycomb underneath, so a right-click
     * with one, in either hand, would light fires, launch rockets or wax blocks. Only the event is
     * cancelled: RoundPlayerListener and the aim meter read clicks whether cancelled or not.
     */
    @EventHandler public void useDisc(PlayerInteractEvent event) {
        if ((event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)
                && RoundPlayerListener.heldDisc(event.getItem()) != null) {
            event.setCancelled(true);
        }
    }

    /**
     * Practice flights have no round, so nothing else ends them when their thrower leaves. Round
     * flights of the leaver stop too; the round drops the shot when it removes the player.
     */
    @EventHandler public void quit(PlayerQuitEvent event) {
        DiscFlightManager.cleanupPlayer(event.getPlayer().getUniqueId());
    }
}
