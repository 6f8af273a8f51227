/*
 * Keeps at most one captured session per player UUID while rounds run. beginRound snapshots each
 * online team member of a round who has no session yet. The restore methods apply snapshots back
 * and drop the sessions, for one player, for one round, or for every online player. Sessions of
 * offline players stay in the map until they are restored or cleared.
 */
package obvotia.normalDiscGolf.impl.player.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.api.team.Team;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlayerSessionManager {
    private final Map<UUID, PlayerRoundSession> roundSessions = new HashMap<>();

    public void beginRound(GameRound round) {
        for (UUID playerId : getRoundPlayers(round)) {
            // A player who already has a session keeps that earlier snapshot, even if it was taken
            // for another round.
            if (this.roundSessions.containsKey(playerId)) {
                continue;
            }

            Player player = Bukkit.getPlayer(playerId);
            if (player == null) {
                continue;
            }

            this.roundSessions.put(playerId, PlayerRoundSession.capture(player, round.getId()));
        }
    }

    public boolean restorePlayer(Player player) {
        PlayerRoundSession session = this.roundSessions.remove(player.getUniqueId());
        return session != null && session.restore(player);
    }

    public int restoreRoundSessions(GameRound round) {
        int restoredPlayers = 0;
        // Iterates over a copy because matching sessions are removed from the map inside the loop.
        // Sessions whose player is offline are skipped and kept for later.
        for (PlayerRoundSession session : new ArrayList<>(this.roundSessions.values())) {
            if (!session.getRoundId().equals(round.getId())) {
                continue;
            }

            Player player = Bukkit.getPlayer(session.getPlayerId());
            if (player == null) {
                continue;
            }

            if (session.restore(player)) {
                ++restoredPlayers;
            }
            // Removed even when restore returned false, so a session that was already used does
            // not linger.
            this.roundSessions.remove(session.getPlayerId());
        }
        return restoredPlayers;
    }

    public int restoreAllOnlinePlayers() {
        int restoredPlayers = 0;
        for (PlayerRoundSession session : new ArrayList<>(this.roundSessions.values())) {
            Player player = Bukkit.getPlayer(session.getPlayerId());
            if (player == null) {
                continue;
            }

            if (session.restore(player)) {
                ++restoredPlayers;
            }
            this.roundSessions.remove(session.getPlayerId());
        }
        return restoredPlayers;
    }

    public boolean hasActiveSession(UUID playerId) {
        return this.roundSessions.containsKey(playerId);
    }

    public Optional<String> getRoundId(UUID playerId) {
        PlayerRoundSession session = this.roundSessions.get(playerId);
        return session == null ? Optional.empty() : Optional.of(session.getRoundId());
    }

    /**
     * Drops every session without restoring any player.
     */
    public void clear() {
        this.roundSessions.clear();
    }

    /**
     * Union of all team members; the set counts a player listed in more than one team only once.
     */
    private Set<UUID> getRoundPlayers(GameRound round) {
        Set<UUID> playerIds = new HashSet<>();
        for (Team team : round.getTeams()) {
            playerIds.addAll(team.getTeamMembers());
        }
        return playerIds;
    }
}
