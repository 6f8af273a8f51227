/*
 * Gives any settings holder type, division and privacy by reading them from the single
 * DefaultRoundSettings that getSettings returns. Each default call asks getSettings again rather
 * than caching the result.
 */
package obvotia.normalDiscGolf.api.round.delegate.settings;

import obvotia.normalDiscGolf.api.round.settings.RoundType;
import obvotia.normalDiscGolf.common.division.Division;
import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;

/**
 * Forwards every settings accessor to getSettings. Implementers supply only that method.
 */
public interface DelegateRoundSettings {

    /**
     * Must not return null: every default method dereferences it.
     */
    DefaultRoundSettings getSettings();

    default RoundType type() {
        return getSettings().type();
    }

    default Division division() {
        return getSettings().division();
    }

    default boolean isPrivate() {
        return getSettings().isPrivate();
    }

    /**
     * Returns a new DefaultRoundSettings on each call.
     */
    static DelegateRoundSettings create(int maxTeams, RoundType type, Division division, boolean isPrivate) {
        // The record implements this interface and returns itself from getSettings, so the created
        // value needs no separate holder.
        return new DefaultRoundSettings(maxTeams, type, division, isPrivate);
    }

}
