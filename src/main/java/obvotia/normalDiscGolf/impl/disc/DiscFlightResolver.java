/*
 * Maps a player to the active round they belong to through the round handler of the NDGManager
 * singleton. It keeps no state and only reads.
 */
package obvotia.normalDiscGolf.impl.disc;

import java.util.UUID;

import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.impl.NDGManager;

import org.bukkit.entity.Player;

/** Finds the round whose discs a player is throwing. */
public final class DiscFlightResolver {
    private DiscFlightResolver() {}

    /**
     * Returns null when the player is between rounds. Called from move and inventory events, so
     * it only reads.
     */
    public static GameRound findActiveRound(Player player) {
        return findActiveRound(player.getUniqueId());
    }

    /**
     * Active rounds are searched on their own, and the first round containing the player wins.
     * Preparing rounds are looked up separately.
     */
    public static GameRound findActiveRound(UUID playerId) {
        // Each call scans every active round in the handler's iteration order. It returns null
        // when no active round contains the player.
        return NDGManager.getInstance()
                .getRoundHandler()
                .getActiveRounds()
                .stream()
                .filter(round -> round.containsPlayer(playerId))
                .findFirst()
                .orElse(null);
    }
}
