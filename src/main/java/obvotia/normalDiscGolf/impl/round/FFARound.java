/*
 * A free-for-all round that adds nothing to `RoundImpl` beyond passing the course, name and
 * settings through.
 */
package obvotia.normalDiscGolf.impl.round;

import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.course.CourseImpl;

public class FFARound extends RoundImpl {
    public FFARound(CourseImpl course, String roundName, DefaultRoundSettings settings) {
        super(course, roundName, settings);
    }
}
