package obvotia.normalDiscGolf.round;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import obvotia.normalDiscGolf.impl.player.score.ScoreCard;
import obvotia.normalDiscGolf.impl.round.MatchPlayScore;

import org.junit.jupiter.api.Test;

/** The scoring rules rounds rest on, without a server. */
class RoundRulesTest {
    private final UUID alice = UUID.randomUUID(), bob = UUID.randomUUID();

    @Test
    void matchEndsOnceTheLeadExceedsTheHolesLeft() {
        MatchPlayScore match = new MatchPlayScore(alice, bob, 5);
        assertNull(match.recordStrokes(0, 3, 3).winner());
        assertEquals(alice, match.recordStrokes(1, 2, 4).winner());
        // Holes come in order.
        assertThrows(IllegalStateException.class, () -> match.recordStrokes(3, 3, 4));
        assertEquals(alice, match.award(2, bob, "Hole conceded").winner());
        assertFalse(match.isComplete());
        assertNull(match.winner());
        match.recordStrokes(3, 3, 4);
        // 3 up with 1 to play.
        assertTrue(match.isComplete());
        assertEquals(alice, match.winner());
        assertEquals(3, match.margin());
        assertEquals(1, match.holesRemaining());
        assertThrows(IllegalStateException.class, () -> match.recordStrokes(4, 3, 3));
        // A forfeit after the match is decided changes nothing.
        match.forfeit(alice);
        assertNull(match.forfeiter());

        MatchPlayScore level = new MatchPlayScore(alice, bob, 2);
        level.recordStrokes(0, 4, 3);
        level.forfeit(bob);
        assertTrue(level.isComplete());
        assertEquals(alice, level.winner());
        MatchPlayScore square = new MatchPlayScore(alice, bob, 1);
        square.recordStrokes(0, 3, 3);
        assertTrue(square.isComplete());
        assertNull(square.winner());
    }

    @Test
    void cardTotalsStrokesAgainstParAndKeepsTheBasketStreak() {
        ScoreCard card = new ScoreCard();
        card.trackStroke();
        card.addPenalty(1);
        assertEquals(2, card.getCurrentStrokes());
        card.recordBasket(0, 2, 3, alice, 4.0);
        card.recordBasket(1, 5, 4, alice, 1.0);
        card.recordHoleScore(2, 12, 5);
        assertEquals(19, card.getTotalStrokes());
        assertEquals(7, card.getTotalScore());
        assertEquals(2, card.getHoledOutCount());
        assertEquals(0, card.getBasketStreak());
        assertEquals(2, card.getBestBasketStreak());
        assertTrue(card.getBaskets().get(0).underPar());
        // A full card needs a basket on every hole and a throw by the player.
        assertFalse(card.completedBy(alice, 2));
        card.recordParticipation(alice);
        assertTrue(card.completedBy(alice, 2));
        assertFalse(card.completedBy(alice, 3));
        assertFalse(card.completedBy(bob, 2));
    }
}
