/*
 * Scores a single-throw round by the horizontal distance from each landing to the current hole's
 * basket, in tenths of a block. Each team's attempts are stored per hole as an OptionalInt, where
 * empty means no score from miss(). Total adds them up and ranks fewer faults first, then the
 * smaller summed distance. standings() gives equal totals a shared place, and result() announces
 * the leaders.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;

import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.course.CourseImpl;

import org.bukkit.ChatColor;
import org.bukkit.Location;

/** Closest to Pin: landings are measured horizontally to the basket; faults rank before distance. */
public final class ClosestToPinRound extends SingleThrowRound {
	/**
	 * The map goes from team to hole to attempt. A missing hole key means the hole is not played
	 * yet, while an empty value means no score.
	 */
	private final Map<Team, Map<Integer, OptionalInt>> recorded = new HashMap<>();

	/** Tenths of a block; an empty attempt counts as a fault. */
	public record Total(int faults, long tenths) implements Comparable<Total> {
		public static Total from(Collection<OptionalInt> attempts) {
			// For example, attempts 12, empty and 35 give 1 fault and 47 tenths.
			int faults = 0; long tenths = 0;
			for (OptionalInt attempt : attempts) {
				if (attempt.isPresent()) tenths += attempt.getAsInt();
				else faults++;
			}
			return new Total(faults, tenths);
		}

		@Override
		public int compareTo(Total other) {
			int byFaults = Integer.compare(faults, other.faults);
			// Faults outrank distance, so (0 faults, 900 tenths) beats (1 fault, 10 tenths).
			return byFaults == 0 ? Long.compare(tenths, other.tenths) : byFaults;
		}

		public String label() {
			// For example, 47 tenths with 1 fault reads as "4.7 blocks (1 fault)".
			return distanceLabel(tenths) + (faults == 0 ? "" : " (" + faults + (faults == 1 ? " fault)" : " faults)"));
		}
	}

	public record Standing(int place, String name, Total total) {
		public String line() { return place + ". " + name + " - " + total.label(); }
	}

	public ClosestToPinRound(CourseImpl course, String name, DefaultRoundSettings config) { super(course, name, config); }

	@Override
	public String holeResult(Team team, int hole) {
		// An unknown team falls back to an empty map, so the lookup gives null and the hole reads
		// as Pending.
		OptionalInt attempt = recorded.getOrDefault(team, Map.of()).get(hole);
		if (attempt == null) return "Pending";
		return attempt.isEmpty() ? "No score" : distanceLabel(attempt.getAsInt());
	}
	public Total total(Team team) { return Total.from(recorded.getOrDefault(team, Map.of()).values()); }

	@Override
	public void finishThrow(Team team, Location landingSpot, boolean hazard) {
		// A hazard landing goes to the superclass and records no distance here.
		if (hazard) { super.finishThrow(team, landingSpot, true); return; }
		// Once the hole is finished, later landings cannot overwrite the recorded attempt.
		if (hasFinishedHole(team)) return;
		// The basket is looked up in the landing's world.
		Location basket = getCourse().basket(landingSpot.getWorld(), getCurrentHole());
		int tenths = distanceTenths(landingSpot, basket);
		completeWithoutBasket(team);
		recordDistance(team, tenths);
	}

	@Override
	public void miss(Team team, String reason) {
		if (hasFinishedHole(team)) return;
		completeWithoutBasket(team);
		record(team, OptionalInt.empty());
		play().message(ChatColor.GRAY + name(team.getOwner()) + " got no score on hole " + (getCurrentHole() + 1) + " (" + reason + ").");
	}

	/**
	 * There is no finished-hole check here, and put replaces any earlier attempt for the current
	 * hole.
	 */
	public void recordDistance(Team team, int tenths) {
		record(team, OptionalInt.of(tenths));
		play().message(ChatColor.GOLD + name(team.getOwner()) + " finished hole " + (getCurrentHole() + 1) + " at " + distanceLabel(tenths) + ".");
	}

	/**
	 * The attempt is filed under whatever hole is current at call time.
	 */
	private void record(Team team, OptionalInt attempt) { recorded.computeIfAbsent(team, ignored -> new HashMap<>()).put(getCurrentHole(), attempt); }

	public List<Standing> standings() {
		List<Standing> sorted = getTeams().stream().map(team -> new Standing(0, name(team.getOwner()), total(team))).sorted(Comparator.comparing(Standing::total).thenComparing(Standing::name)).toList();
		ArrayList<Standing> ranked = new ArrayList<>(sorted.size());
		Total previous = null; int place = 0;
		for (Standing standing : sorted) {
			// Record equality compares both faults and tenths, so only identical totals share a
			// place. A null previous makes the first entry place 1.
			if (!standing.total().equals(previous)) place = ranked.size() + 1;
			ranked.add(new Standing(place, standing.name(), standing.total()));
			previous = standing.total();
		}
		return ranked;
	}
	public String result(List<Standing> standings) {
		List<String> leaders = standings.stream().filter(standing -> standing.place() == 1).map(Standing::name).toList();
		// An empty list throws here.
		String score = standings.get(0).total().label();
		// Unlike the ace race, a single entry is still announced as winning.
		return leaders.size() == 1 ? leaders.get(0) + " wins Closest to Pin with " + score + "." : String.join(", ", leaders) + " tie for first in Closest to Pin with " + score + " each.";
	}
	/** Horizontal distance between landing and basket, in tenths of a block. */
	public static int distanceTenths(Location landing, Location basket) {
		// Height is ignored. For example, dx 3 and dz 4 give 5 blocks, which rounds to 50 tenths.
		return (int) Math.round(10.0 * Math.hypot(landing.getX() - basket.getX(), landing.getZ() - basket.getZ()));
	}
	/**
	 * Locale.ROOT keeps the decimal separator a dot whatever the server locale.
	 */
	private static String distanceLabel(long tenths) { return String.format(Locale.ROOT, "%.1f blocks", tenths / 10.0); }
}
