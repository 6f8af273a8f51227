package obvotia.normalDiscGolf.api.round.turn;

/**
 * Decides which team throws.
 */
public interface RoundTurnManager {

    /**
     * Gives the turn to a random team that has not finished the current hole.
     */
    void selectRandomTeamTurn();

}
