/*
 * Adds nothing to FFARound; RoundFormat.of tells it apart only because it checks OneDiscRound
 * first.
 */
package obvotia.normalDiscGolf.impl.round;

import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.course.CourseImpl;

public final class OneDiscRound extends FFARound {
    public OneDiscRound(CourseImpl course, String roundId, DefaultRoundSettings settings) {
        super(course, roundId, settings);
    }
}
