/*
 * FFA round variant with no behavior of its own; everything comes from FFARound.
 */
package obvotia.normalDiscGolf.impl.round;

import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.course.CourseImpl;

public final class DiscRouletteRound extends FFARound {
	public DiscRouletteRound(CourseImpl course, String name, DefaultRoundSettings config) { super(course, name, config); }
}
