/*
 * Base for competition variants: subclasses supply wind and a stroke limit. Every instance hands
 * out the same DiscBag, and a player is eligible when their score card shows the course's holes
 * completed.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.UUID;

import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.player.DiscBag;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;

/** Shared rules for competition rounds; every player gets the same loaner bag. */
public abstract class CompetitionRound extends FFARound {
	/**
	 * This single static bag is shared by all competition rounds.
	 */
	private static final DiscBag STARTERS = new DiscBag();

	protected CompetitionRound(CourseImpl course, String name, DefaultRoundSettings config) { super(course, name, config); }

	public final DiscBag loanerBag() { return STARTERS; }
	public abstract boolean wind();
	public abstract int strokeLimit();
	/**
	 * A null card is never eligible.
	 */
	public final boolean eligible(ScoreCard card, UUID player) { return card != null && card.completedBy(player, getCourse().holes()); }
}
