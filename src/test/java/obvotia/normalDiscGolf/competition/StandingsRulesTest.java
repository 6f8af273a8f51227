/*
 * Checks the pure stroke-play ranking on four entries, with no plug-in running: fewest strokes
 * come first and equal strokes share a place.
 */
package obvotia.normalDiscGolf.competition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import obvotia.normalDiscGolf.impl.competition.StrokeStandings;

import org.junit.jupiter.api.Test;

/** Pure rules: stroke-play places. */
class StandingsRulesTest {
    static StrokeStandings.Entry entry(String name, int strokes, int toPar) {
        return new StrokeStandings.Entry(UUID.randomUUID(), name, strokes, toPar);
    }

    @Test
    void equalStrokesSharePlaceAndTheNextSkips() {
        // Names are ordered ignoring case, so 'al' comes before 'Bo' even though 'B' sorts before
        // 'a' by character code. The tie at 54 uses place 2 twice, so cy is 4th, and to-par
        // carries a sign except at 0.
        List<StrokeStandings.Standing> ranked = StrokeStandings.rank(List.of(entry("cy", 57, 3),
                entry("Bo", 54, 0), entry("al", 54, 0), entry("Di", 50, -4)));
        assertEquals(List.of("1. Di - -4 (50 strokes)", "2. al - 0 (54 strokes)", "2. Bo - 0 (54 strokes)",
                "4. cy - +3 (57 strokes)"), ranked.stream().map(StrokeStandings.Standing::line).toList());
    }
}
