package obvotia.normalDiscGolf.competition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.UUID;

import obvotia.normalDiscGolf.impl.competition.FlightGhost;
import obvotia.normalDiscGolf.impl.competition.StrokeStandings;

import org.junit.jupiter.api.Test;

/** Pure rules: stroke-play places and the stored ghost format. */
class StandingsRulesTest {
    static StrokeStandings.Entry entry(String name, int strokes, int toPar) {
        return new StrokeStandings.Entry(UUID.randomUUID(), name, strokes, toPar);
    }

    @Test
    void equalStrokesSharePlaceAndTheNextSkips() {
        List<StrokeStandings.Standing> ranked = StrokeStandings.rank(List.of(entry("cy", 57, 3),
                entry("Bo", 54, 0), entry("al", 54, 0), entry("Di", 50, -4)));
        assertEquals(List.of("1. Di - -4 (50 strokes)", "2. al - 0 (54 strokes)", "2. Bo - 0 (54 strokes)",
                "4. cy - +3 (57 strokes)"), ranked.stream().map(StrokeStandings.Standing::line).toList());
    }

    @Test
    void ghostReadsBackWhatItWroteAndRefusesMalformedLines() {
        FlightGhost ghost = new FlightGhost(List.of(
                new FlightGhost.Hole(3, List.of(List.of(FlightGhost.Point.at(0.5, 64, 2), FlightGhost.Point.at(4.004, 65.25, -9)))),
                new FlightGhost.Hole(1, List.of())));
        assertEquals(List.of("3|0.5,64.0,2.0;4.0,65.25,-9.0", "1"), ghost.encode());
        assertEquals(ghost, FlightGhost.decode(ghost.encode()));
        for (List<String> bad : List.of(List.<String>of(), List.of("x"), List.of("0"), List.of("1|1,2,3;4,5,6|1,2,3;4,5,6"),
                List.of("2|1,2,3"), List.of("2|1,2;4,5,6"), List.of("2|1,2,NaN;4,5,6"))) {
            assertThrows(IllegalArgumentException.class, () -> FlightGhost.decode(bad), bad.toString());
        }
    }
}
