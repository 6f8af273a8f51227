/*
 * Handles a single player's queue request by adding them as a one-member party for the requested
 * format, then tells them in chat whether it worked. On success the message uses the parsed
 * format's label. On any other result it shows that result's own message.
 */
package obvotia.normalDiscGolf.impl.listener;

import java.util.List;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.event.PlayerQueueRoundEvent;
import obvotia.normalDiscGolf.impl.manager.round.queue.RoundQueueManager;
import obvotia.normalDiscGolf.impl.round.RoundFormat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PlayerRoundQueueListener implements Listener {
    @EventHandler
    public void onRoundQueue(PlayerQueueRoundEvent event) {
        Player player = Bukkit.getPlayer(event.getPlayerId());
        // A request for a player who is not online is ignored.
        if (player == null) {
            return;
        }

        // The player is wrapped in a one-element party list, so solo and party queueing use the
        // same path.
        RoundQueueManager.QueueResult result = NDGManager.getInstance().getRoundQueueManager().addPartyToQueue(List.of(event.getPlayerId()), event.getRoundFormat());
        if (result == RoundQueueManager.QueueResult.SUCCESS) {
            player.sendMessage("" + ChatColor.GREEN + "You have been queued for " + RoundFormat.parse(event.getRoundFormat()).label() + ".");
        } else {
            player.sendMessage("" + ChatColor.RED + result.message());
        }
    }
}
