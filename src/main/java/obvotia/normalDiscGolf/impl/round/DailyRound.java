/*
 * Competition round on a DailyCourse that reads wind and stroke limit from the course definition
 * on each call.
 */
package obvotia.normalDiscGolf.impl.round;

import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.competition.DailyCourse;

/** Daily competition; wind and stroke limit come from the day's course definition. */
public final class DailyRound extends CompetitionRound {
	public DailyRound(DailyCourse course, String name, DefaultRoundSettings config) { super(course, name, config); }
	@Override public DailyCourse getCourse() { return (DailyCourse) super.getCourse(); }
	/**
	 * Each accessor reaches the definition through getCourse(), so nothing is cached in the round.
	 */
	public DailyCourse.Definition definition() { return getCourse().definition(); }
	@Override public boolean wind() { return definition().wind(); }
	@Override public int strokeLimit() { return definition().strokeLimit(); }
}
