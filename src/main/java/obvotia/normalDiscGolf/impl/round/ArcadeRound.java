/*
 * Counts, for each player and each disc kind, how many charges have been spent against one limit
 * that applies to every kind. spend() records a use only while the round is running and the player
 * belongs to it. refund() takes one use back. remaining() and chargeSummary() read the counts as
 * charges left.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.disc.ArcadeDisc;
import obvotia.normalDiscGolf.impl.util.Bounds;

/** FFA round with a visible per-player charge budget for each of the three discs. */
public final class ArcadeRound extends FFARound {
	private final int chargeLimit;
	/**
	 * A missing player or disc kind means zero uses.
	 */
	private final Map<UUID, EnumMap<ArcadeDisc, Integer>> used = new HashMap<>();

	public ArcadeRound(CourseImpl course, String name, DefaultRoundSettings config, int chargeLimit) {
		super(course, name, config);
		this.chargeLimit = Bounds.clamp(chargeLimit, 0, 9);
	}

	public int chargeLimit() { return chargeLimit; }
	public int remaining(UUID player, ArcadeDisc kind) {
		EnumMap<ArcadeDisc, Integer> counts = used.get(player);
		// For example, a limit of 3 with 2 uses leaves 1.
		return chargeLimit - (counts == null ? 0 : counts.getOrDefault(kind, 0));
	}
	public boolean spend(UUID player, ArcadeDisc kind) {
		// Every check runs before any map entry is created, so a rejected call leaves the counts
		// untouched.
		if (isOver() || getState() != RoundState.START || !containsPlayer(player) || remaining(player, kind) <= 0) return false;
		used.computeIfAbsent(player, ignored -> new EnumMap<>(ArcadeDisc.class)).merge(kind, 1, Integer::sum);
		return true;
	}
	public void refund(UUID player, ArcadeDisc kind) {
		EnumMap<ArcadeDisc, Integer> counts = used.get(player);
		// Returning null removes the entry when the count would reach zero. A refund with nothing
		// recorded does nothing, so remaining never rises above the limit.
		if (counts != null) counts.computeIfPresent(kind, (ignored, count) -> count > 1 ? count - 1 : null);
	}
	public String chargeSummary(UUID player) {
		return "Arcade charges • Phantom " + remaining(player, ArcadeDisc.PHANTOM)
				+ " • Rocket " + remaining(player, ArcadeDisc.ROCKET)
				+ " • Sticky " + remaining(player, ArcadeDisc.STICKY);
	}
}
