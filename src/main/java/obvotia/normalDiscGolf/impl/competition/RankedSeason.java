package obvotia.normalDiscGolf.impl.competition;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One ranked season: from start (inclusive) to end (exclusive), both at 00:00 UTC. Its minimum
 * rounds and prize table are fixed when it opens, since they are shown for closed seasons too.
 */
public class RankedSeason {
    /** One rated result: the round rating and the holes it covered. */
    public record Score(UUID player, String name, int roundRating, int holes) {}

    public record Entry(String name, int rating, int rounds) {}

    public record Standing(int place, UUID player, Entry entry) {}

    /**
     * Running totals behind an entry. points is the sum of round rating times holes, so the
     * season rating is the hole-weighted mean: a 9-hole 900 and an 18-hole 960 give 940.
     */
    record Tally(String name, long points, int holes, int rounds) {
        Entry entry() {
            return new Entry(name, (int) Math.round(points / (double) holes), rounds);
        }
    }

    private final int number;
    private final Instant start;
    private final Instant end;
    private final int minimumRounds;
    private final List<Integer> prizes;
    private final Map<UUID, Tally> tallies = new HashMap<>();
    private boolean prizesPaid;

    RankedSeason(int number, Instant start, Instant end, int minimumRounds, List<Integer> prizes) {
        this.number = number;
        this.start = start;
        this.end = end;
        this.minimumRounds = minimumRounds;
        this.prizes = List.copyOf(prizes);
    }

    public boolean includes(Instant time) {
        return !time.isBefore(start) && time.isBefore(end);
    }

    public int number() { return number; }

    /** The last day of the season, UTC. */
    public LocalDate ends() {
        return LocalDate.ofInstant(end, ZoneOffset.UTC).minusDays(1);
    }

    public int minimumRounds() { return minimumRounds; }

    /**
     * Qualified players only, highest rating first, then name. Equal ratings share a place and
     * the next place skips, as in 1, 1, 3.
     */
    public List<Standing> standings() {
        List<Standing> sorted = tallies.entrySet().stream()
                .filter(tally -> tally.getValue().rounds() >= minimumRounds)
                .map(tally -> new Standing(0, tally.getKey(), tally.getValue().entry()))
                .sorted(Comparator.comparingInt((Standing standing) -> standing.entry().rating()).reversed()
                        .thenComparing(standing -> standing.entry().name(), String.CASE_INSENSITIVE_ORDER))
                .toList();
        List<Standing> ranked = new ArrayList<>(sorted.size());
        int place = 0;
        int previous = -1;
        for (Standing standing : sorted) {
            if (standing.entry().rating() != previous) place = ranked.size() + 1;
            ranked.add(new Standing(place, standing.player(), standing.entry()));
            previous = standing.entry().rating();
        }
        return ranked;
    }

    /** Places past the prize table get 0. */
    public int prize(int place) {
        return place >= 1 && place <= prizes.size() ? prizes.get(place - 1) : 0;
    }

    /** Every player with a rated round this season, qualified or not. */
    public Map<UUID, Entry> entries() {
        Map<UUID, Entry> entries = new HashMap<>();
        tallies.forEach((player, tally) -> entries.put(player, tally.entry()));
        return Collections.unmodifiableMap(entries);
    }

    public boolean prizesPaid() { return prizesPaid; }

    Instant start() { return start; }

    Instant end() { return end; }

    List<Integer> prizes() { return prizes; }

    Map<UUID, Tally> tallies() { return Collections.unmodifiableMap(tallies); }

    /** Adds a rated round; the latest name is kept. */
    void record(Score score) {
        Tally old = tallies.get(score.player());
        tallies.put(score.player(), old == null
                ? new Tally(score.name(), (long) score.roundRating() * score.holes(), score.holes(), 1)
                : new Tally(score.name(), old.points() + (long) score.roundRating() * score.holes(),
                        old.holes() + score.holes(), old.rounds() + 1));
    }

    void restore(UUID player, Tally tally) { tallies.put(player, tally); }

    void prizesPaid(boolean paid) { prizesPaid = paid; }
}
