/*
 * Bukkit event carrying a player id and a format id for a solo queue request. Listeners read it
 * through the getters, and Bukkit finds its listeners through the shared HANDLERS list.
 */
package obvotia.normalDiscGolf.impl.event;

import java.util.Set;
import java.util.UUID;

import obvotia.normalDiscGolf.api.round.GameRound;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player asks for a plain solo queue; PlayerRoundQueueListener does the queueing.
 */
public class PlayerQueueRoundEvent extends Event {

    /**
     * One static list serves every instance, and so every listener registered for this event type.
     */
    public static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final String roundFormat;

    /**
     * @param roundFormat the canonical format id, e.g. "ffa"
     */
    public PlayerQueueRoundEvent(UUID playerId, Set<GameRound> queuedRounds, String roundFormat) {
        this.playerId = playerId;
        // The format id is stored as given, without checks or normalising.
        this.roundFormat = roundFormat;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getRoundFormat() {
        return roundFormat;
    }

    /**
     * Bukkit needs both the instance getHandlers and the static getHandlerList, and both must
     * return the same HANDLERS list.
     */
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
