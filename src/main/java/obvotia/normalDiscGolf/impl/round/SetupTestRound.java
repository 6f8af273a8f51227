/*
 * Declares a final subclass of FFARound that adds no behaviour and passes the course, id and
 * settings straight to the superclass constructor.
 */
package obvotia.normalDiscGolf.impl.round;

import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.course.CourseImpl;

public final class SetupTestRound extends FFARound {
    public SetupTestRound(CourseImpl course, String id, DefaultRoundSettings roundSettings)
    {
        super(course, id, roundSettings);
    }
}
