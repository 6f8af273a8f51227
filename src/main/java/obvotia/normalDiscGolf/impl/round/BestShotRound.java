/*
 * Doubles round variant with no behavior of its own; it inherits everything from DoublesRound.
 */
package obvotia.normalDiscGolf.impl.round;

import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.course.CourseImpl;

public final class BestShotRound extends DoublesRound {
	public BestShotRound(CourseImpl course, String name, DefaultRoundSettings config) { super(course, name, config); }
}
