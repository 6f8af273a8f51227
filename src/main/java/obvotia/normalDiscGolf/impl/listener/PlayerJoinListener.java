/*
 * Sets up a player's plugin state when they join and tears it down when they quit. On join,
 * profile data is loaded or created before the read-only check, so the warning is based on the
 * data just loaded. Session state is then restored and the resource pack is sent. On quit, the
 * player is removed from drafts, the queue and any round before their session is restored and
 * their data saved.
 */
package obvotia.normalDiscGolf.impl.listener;

import java.io.IOException;

import obvotia.normalDiscGolf.impl.NDGManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerJoinListener implements Listener {

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        NDGManager manager = NDGManager.getInstance();

        manager.getPlayerDataManager().getOrCreatePlayerData(player.getUniqueId());

        if (manager.getPlayerDataManager().isProfileReadOnly(player.getUniqueId())) {
            player.sendMessage("" + ChatColor.YELLOW + "NDG could not load your profile. Profile progress is temporary until a server admin restores it.");
        }

        manager.getPlayerSessionManager().restorePlayer(player);

        try {
            // A failed pack send is logged instead of thrown, so the rest of the join still
            // completes.
            manager.getPacked().send(player);
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().warning("Could not send disc golf pack: " + e.getMessage());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        NDGManager manager = NDGManager.getInstance();

        // These steps run before the restore and save, so the saved data reflects the player
        // already having left their round.
        manager.getCustomCourses().closeDraft(player.getUniqueId());
        manager.getRoundQueueManager().removePlayerFromQueue(player.getUniqueId());
        manager.getRoundHandler().leavePlayer(player);
        manager.getPlayerSessionManager().restorePlayer(player);
        manager.getPlayerDataManager().savePlayerData(player.getUniqueId());
    }
}
