/*
 * Ranks teams in a single-throw race by how many holes each one holed out, and reports each hole
 * as Pending, Ace or Miss. Calling miss() closes the team's current hole without a basket and
 * announces it. standings() sorts teams and gives tied ace counts a shared place. result() turns
 * that ranked list into one announcement and relies on the leader being first.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.course.CourseImpl;

import org.bukkit.ChatColor;

/** One throw at every basket; aces are ranked with tied places. */
public final class AceRaceRound extends SingleThrowRound {
	public record Standing(int place, String name, int aces) {
		public String line() { return place + ". " + name + " - " + aceCount(aces); }
	}

	public AceRaceRound(CourseImpl course, String name, DefaultRoundSettings config) { super(course, name, config); }

	@Override
	public String holeResult(Team team, int hole) {
		// Holes are zero-based. A later hole is always pending, and so is the current hole until
		// the team finishes it.
		if (hole > getCurrentHole() || (hole == getCurrentHole() && !hasFinishedHole(team))) return "Pending";
		// A hole counts as an ace only when the score card's baskets map has an entry for it. Any
		// other finished hole is a miss.
		return getScoreCardByTeam(team).getBaskets().containsKey(hole) ? "Ace" : "Miss";
	}

	@Override
	public void miss(Team team, String reason) {
		// Once a team has finished the hole, a second miss is ignored, so the hole is not
		// completed or announced twice.
		if (hasFinishedHole(team)) return;
		completeWithoutBasket(team);
		// The zero-based hole index gets one added for display. A null reason ends the message
		// with a plain period.
		play().message(ChatColor.GRAY + name(team.getOwner()) + " missed hole " + (getCurrentHole() + 1) + (reason == null ? "." : " (" + reason + ")."));
	}

	public List<Standing> standings() {
		// Sorts by ace count, highest first, then by name. Place 0 is a placeholder until the loop
		// below assigns places.
		List<Standing> sorted = getTeams().stream().map(team ->
				new Standing(0, name(team.getOwner()), getScoreCardByTeam(team).getHoledOutCount()))
				.sorted(Comparator.comparingInt(Standing::aces).reversed()
						.thenComparing(Standing::name)).toList();
		ArrayList<Standing> ranked = new ArrayList<>(sorted.size());
		int place = 0, previous = -1;
		for (Standing standing : sorted) {
			// Tied counts share a place and the next count skips ahead. For example, aces 3, 3, 1
			// give places 1, 1, 3. Starting previous at -1 gives the first entry place 1 whenever
			// counts are not negative.
			if (standing.aces() != previous) place = ranked.size() + 1;
			ranked.add(new Standing(place, standing.name(), standing.aces()));
			previous = standing.aces();
		}
		return ranked;
	}

	public String result(List<Standing> standings) {
		// An empty list throws here. Entries tied at place 1 share this ace count.
		String score = aceCount(standings.get(0).aces());
		// When there is only one team, the message says it finished rather than won.
		if (standings.size() == 1) return "Ace Race result: " + standings.get(0).name() + " finished with " + score + ".";
		List<String> leaders = standings.stream().filter(standing -> standing.place() == 1).map(Standing::name).toList();
		// More than one entry at place 1 is reported as a tie, with every leader's name joined in
		// the message.
		return leaders.size() == 1 ? "Ace Race result: " + leaders.get(0) + " wins with " + score + "."
				: "Ace Race result: " + String.join(", ", leaders) + " tie for first with " + score + " each.";
	}

	/**
	 * Only exactly 1 is singular, so 0 reads as "0 aces".
	 */
	public static String aceCount(int aces) { return aces + (aces == 1 ? " ace" : " aces"); }
}
