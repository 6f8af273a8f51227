/*
 * Builds a round whose course is instantiated from a featured challenge definition for the
 * settings' division, and keeps the definition so callers can read it back.
 */
package obvotia.normalDiscGolf.impl.round;

import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.course.library.FeaturedChallenge;

/// A round on a featured challenge course, played without wind and with a
/// fixed stroke limit.
public final class FeaturedChallengeRound extends CompetitionRound {
    private final FeaturedChallenge.Definition definition;

    public FeaturedChallengeRound(FeaturedChallenge.Definition definition, String id, DefaultRoundSettings settings) {
        // The id serves both as the course instance id and as the round name.
        super(definition.course().instantiate(settings.division(), id), id, settings);
        this.definition = definition;
    }

    public FeaturedChallenge.Definition definition() {
        return definition;
    }

    @Override
    public boolean wind() {
        return false;
    }

    @Override
    public int strokeLimit() {
        // Every round of this type returns the same limit, whatever the definition holds.
        return 12;
    }
}
