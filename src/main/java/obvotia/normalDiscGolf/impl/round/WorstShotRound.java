/*
 * Constructs a round that takes all its behaviour from DoublesRound, handing the course, name and
 * settings to that constructor unchanged.
 */
package obvotia.normalDiscGolf.impl.round;

import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.course.CourseImpl;

/**
 * Adds nothing to DoublesRound; only the type tells it apart from BestShotRound.
 */
public final class WorstShotRound extends DoublesRound {
	public WorstShotRound(CourseImpl course, String name, DefaultRoundSettings config) { super(course, name, config); }
}
