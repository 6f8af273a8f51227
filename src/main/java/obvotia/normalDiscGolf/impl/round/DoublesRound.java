/*
 * Concrete RoundImpl that only forwards its constructor arguments; BestShotRound extends it.
 */
package obvotia.normalDiscGolf.impl.round;

import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.course.CourseImpl;

public class DoublesRound extends RoundImpl {
	public DoublesRound(CourseImpl courseImpl, String name, DefaultRoundSettings settings) {
		super(courseImpl, name, settings);
	}
}
