package obvotia.normalDiscGolf.impl.event;

import obvotia.normalDiscGolf.api.round.GameRound;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class GoalScoreEvent extends Event {

    public static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final int holeNumber;
    private final GameRound round;
    private final double distance;

    /**
     * Records a distance of 0 for callers that have no distance to report.
     */
    public GoalScoreEvent(Player player, int holeNumber, GameRound round) {
        this(player, holeNumber, round, 0D);
    }

    public GoalScoreEvent(Player player, int holeNumber, GameRound round, double distance) {
        this.player = player;
        this.holeNumber = holeNumber;
        this.round = round;
        this.distance = distance;
    }

    /**
     * Get the player who has scored a goal.
     * @return the player
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * Gets the hole number that the player has just completed.
     * @return the hole number
     */
    public int getHoleNumber() {
        return holeNumber;
    }

    /**
     * Gets the distance recorded when the hole was completed.
     * @return the distance
     */
    public double getDistance() {
        return distance;
    }

    public GameRound getRound() {
        return round;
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
