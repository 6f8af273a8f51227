/*
 * Runs a competition round on a WeeklyCourse, reading wind, the stroke limit and the event
 * definition from that course. retainCompletedCard stores a player's card only if it passes
 * eligible. finalCard then prefers that stored card over the live one, so a kept result survives
 * the player's departure.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.competition.WeeklyCourse;
import obvotia.normalDiscGolf.impl.competition.WeeklyTournament;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;

public final class WeeklyTournamentRound extends CompetitionRound {
    /**
     * Keyed by player id; a later retain for the same player overwrites the stored card.
     */
    private final Map<UUID, ScoreCard> completedDepartures = new HashMap<>();

    public WeeklyTournamentRound(WeeklyCourse course, String id, DefaultRoundSettings settings) {
        super(course, id, settings);
    }

    @Override
    public WeeklyCourse getCourse() {
        // The constructor accepts only a WeeklyCourse, which is why this downcast is expected to
        // hold.
        return (WeeklyCourse) super.getCourse();
    }

    @Override
    public boolean wind() {
        return getCourse().wind();
    }

    @Override
    public int strokeLimit() {
        return getCourse().strokeLimit();
    }

    public WeeklyTournament.Definition event() {
        return getCourse().event();
    }

    void retainCompletedCard(UUID player) {
        ScoreCard card = getScoreCardById(player);
        // Ineligible cards are not stored, and a card kept earlier for the same player stays in
        // place.
        if (eligible(card, player)) completedDepartures.put(player, card);
    }

    /** True when an eligible card was kept for a player who left the round. */
    boolean hasCompletedDepartures() {
        return !completedDepartures.isEmpty();
    }

    public ScoreCard finalCard(UUID player) {
        ScoreCard departed = completedDepartures.get(player);
        // A retained card takes precedence over the live card for the same player.
        return departed == null ? getScoreCardById(player) : departed;
    }
}
