/*
 * Pairs a player's UUID and a round id with a snapshot of that player's state taken at capture
 * time, and lets that snapshot be applied back to a player once.
 */
package obvotia.normalDiscGolf.impl.player.session;

import java.util.UUID;

import org.bukkit.entity.Player;

public final class PlayerRoundSession {
    private final UUID playerId;
    private final String roundId;
    private final PlayerStateSnapshot stateSnapshot;
    private boolean restored;

    private PlayerRoundSession(UUID playerId, String roundId, PlayerStateSnapshot stateSnapshot) {
        this.playerId = playerId;
        this.roundId = roundId;
        this.stateSnapshot = stateSnapshot;
    }

    public static PlayerRoundSession capture(Player player, String roundId) {
        return new PlayerRoundSession(player.getUniqueId(), roundId, PlayerStateSnapshot.capture(player));
    }

    public UUID getPlayerId() {
        return this.playerId;
    }

    public String getRoundId() {
        return this.roundId;
    }

    /**
     * Only the first call applies the snapshot. Later calls return false and leave the player
     * untouched.
     */
    public boolean restore(Player player) {
        if (this.restored) {
            return false;
        }
        this.stateSnapshot.restore(player);
        this.restored = true;
        return true;
    }
}
