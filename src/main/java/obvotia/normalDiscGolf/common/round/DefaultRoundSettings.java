/*
 * Holds a round's fixed settings as an immutable record and serves as its own settings source.
 */
package obvotia.normalDiscGolf.common.round;

import obvotia.normalDiscGolf.api.round.delegate.settings.DelegateRoundSettings;
import obvotia.normalDiscGolf.api.round.settings.RoundType;
import obvotia.normalDiscGolf.common.division.Division;

/**
 * maxTeams counts teams, not players. A private round is never matched by the queue and starts as
 * soon as it is ticked.
 */
public record DefaultRoundSettings(int maxTeams, RoundType type, Division division, boolean isPrivate)
        implements DelegateRoundSettings {

    @Override
    public DefaultRoundSettings getSettings() {
        // Returning itself meets DelegateRoundSettings' non-null rule, so the record fits wherever
        // that interface is expected.
        return this;
    }
}
