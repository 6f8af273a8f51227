/*
 * Maps each team to its score card in insertion order; the round reads cards through the read-only
 * view.
 */
package obvotia.normalDiscGolf.common.round;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;

/**
 * One card per team. Adding a card for a team that has one replaces it.
 */
public class DefaultRoundScoreCardManager {
    /**
     * Linked, so the view lists teams in the order they first got a card; replacing a card keeps
     * that position.
     */
    private final Map<Team, ScoreCard> cards = new LinkedHashMap<>();

    public void addScoreCard(Team team, ScoreCard card) {
        cards.put(team, card);
    }

    public void removeScoreCard(Team team) {
        cards.remove(team);
    }

    public ScoreCard getScoreCard(Team team) {
        return cards.get(team);
    }

    /** A read-only view. */
    public Map<Team, ScoreCard> getScoreCards() {
        return Collections.unmodifiableMap(cards);
    }
}
