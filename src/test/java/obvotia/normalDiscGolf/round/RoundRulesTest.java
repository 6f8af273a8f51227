/*
 * Exercises MatchPlayScore directly, with no server, for hole order, concessions, the early end of
 * a match and forfeits. Each recordStrokes call takes the hole index and then the strokes of the
 * first and second player, in the order the score was built with.
 */
package obvotia.normalDiscGolf.round;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import obvotia.normalDiscGolf.impl.round.MatchPlayScore;

import org.junit.jupiter.api.Test;

/** The scoring rules rounds rest on, without a server. */
class RoundRulesTest {
    private final UUID alice = UUID.randomUUID(), bob = UUID.randomUUID();

    @Test
    void matchEndsOnceTheLeadExceedsTheHolesLeft() {
        MatchPlayScore match = new MatchPlayScore(alice, bob, 5);
        assertNull(match.recordStrokes(0, 3, 3).winner());
        // 2 strokes against 4 on the second hole put Alice 1 up.
        assertEquals(alice, match.recordStrokes(1, 2, 4).winner());
        // Holes come in order.
        assertThrows(IllegalStateException.class, () -> match.recordStrokes(3, 3, 4));
        // Bob gives up the third hole, so it goes to Alice: 2 up with two holes left, and the
        // match is not yet decided.
        assertEquals(alice, match.award(2, bob, "Hole conceded").winner());
        assertFalse(match.isComplete());
        assertNull(match.winner());
        // The fourth hole at 3 against 4 makes Alice 3 up with only the fifth hole left.
        match.recordStrokes(3, 3, 4);
        // 3 up with 1 to play.
        assertTrue(match.isComplete());
        assertEquals(alice, match.winner());
        assertEquals(3, match.margin());
        assertEquals(1, match.holesRemaining());
        // Once the match is complete, any further hole is refused.
        assertThrows(IllegalStateException.class, () -> match.recordStrokes(4, 3, 3));
        // A forfeit after the match is decided changes nothing.
        match.forfeit(alice);
        assertNull(match.forfeiter());

        MatchPlayScore level = new MatchPlayScore(alice, bob, 2);
        // Bob wins the only hole played, 3 against 4, yet his forfeit still gives the match to
        // Alice.
        level.recordStrokes(0, 4, 3);
        level.forfeit(bob);
        assertTrue(level.isComplete());
        assertEquals(alice, level.winner());
        // A one-hole match halved at 3 each is complete with no winner.
        MatchPlayScore square = new MatchPlayScore(alice, bob, 1);
        square.recordStrokes(0, 3, 3);
        assertTrue(square.isComplete());
        assertNull(square.winner());
    }
}
