/*
 * Ranks completed stroke-play cards and formats them for chat. rank sorts the entries with ORDER,
 * then walks them once, giving each card a place, and returns an unmodifiable list of Standing
 * pairs whose line text is built from Entry.score.
 */
package obvotia.normalDiscGolf.impl.competition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import obvotia.normalDiscGolf.impl.round.MatchPlayRound;

/** Stroke-play ranking shared by the daily board, weekly events and course records. */
public final class StrokeStandings {
    /**
     * Total strokes ascending decide the order. The case-insensitive name and then the UUID only
     * break ties, so two entries compare equal only when the same player appears twice.
     */
    private static final Comparator<Entry> ORDER = Comparator.comparingInt(Entry::strokes)
            .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(Entry::player);

    private StrokeStandings() {
    }

    /**
     * One completed card. toPar is the score relative to par; score() formats both for chat, as
     * in "+2 (56 strokes)".
     */
    public record Entry(UUID player, String name, int strokes, int toPar) {
        public String score() {
            // Zero prints as "0" and negatives keep their minus, like the round standings.
            return (toPar > 0 ? "+" : "") + toPar + " (" + MatchPlayRound.strokeCount(strokes) + ")";
        }
    }

    public record Standing(int place, Entry entry) {
        public String line() { return place + ". " + entry.name() + " - " + entry.score(); }
    }

    /**
     * Fewest strokes first, then name, so the order is stable. Equal strokes share a place and
     * the next place skips: 54, 54, 57 give places 1, 1, 3.
     */
    public static List<Standing> rank(Collection<Entry> entries) {
        List<Entry> sorted = entries.stream().sorted(ORDER).toList();
        List<Standing> ranked = new ArrayList<>(sorted.size());
        int place = 0;
        Integer previous = null;
        for (Entry entry : sorted) {
            // A tie keeps the place of the first card with those strokes. A new stroke total takes
            // its 1-based position in the sorted list, which is what makes places skip after a
            // tie.
            if (previous == null || entry.strokes() != previous) place = ranked.size() + 1;
            ranked.add(new Standing(place, entry));
            previous = entry.strokes();
        }
        return List.copyOf(ranked);
    }
}
