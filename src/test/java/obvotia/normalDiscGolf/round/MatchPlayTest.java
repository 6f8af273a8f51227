/*
 * Plays three-hole match-play rounds on the test server and checks how holes are settled and when
 * the match ends. The first test plays hole 1 with real throws, then has Bob concede through the
 * concede helper until Alice's lead exceeds the holes left, and compares the announced result and
 * text summary with the recorded holes. The second test checks that conceding is refused while the
 * flyover runs and that quitting ends the match as a forfeit.
 */
package obvotia.normalDiscGolf.round;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.round.MatchPlayRound;
import obvotia.normalDiscGolf.impl.round.MatchPlayScore;
import obvotia.normalDiscGolf.impl.round.RoundImpl;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * The expected result strings and hole counts in the first test depend on a match of exactly three
 * holes.
 */
@PluginTest.Settings("course:\n  holes: 3\n  seed-mode: fixed\n  seed: 7\n  terrain: parkland")
class MatchPlayTest extends PluginTest {
    /** The player concedes on their turn; the opponent throws first if the turn is theirs. */
    static void concede(RoundImpl round, String name) {
        Player player = nextThrower(round);
        // On the opponent's turn the concede is refused first; the opponent then throws and
        // nextThrower is called again before name concedes.
        if (!player.getName().equals(name)) {
            clear(name);
            run(name + " /ndg concede");
            assertEquals("Concede on your team's turn.", chat(name));
            throwDisc(round, player);
            nextThrower(round);
        }
        run(name + " /ndg concede");
    }

    @Test
    void holesAreWonOnStrokesOrConcededUntilTheLeadCannotBeCaught() {
        queue("match", "Alice", "Bob");
        MatchPlayRound round = (MatchPlayRound) activeRound("Alice");
        UUID alice = player("Alice").getUniqueId(), bob = player("Bob").getUniqueId();
        // Hole 1 is played out with real throws and settled on the strokes of both cards.
        while (round.getCurrentHole() == 0) throwDisc(round, nextThrower(round));
        MatchPlayScore.Hole first = round.score().holes().get(0);
        // A hole left at the stroke limit is awarded instead.
        if (first.awardReason() == null) {
            int aliceStrokes = round.getScoreCardById(alice).getHoleScores().get(0);
            int bobStrokes = round.getScoreCardById(bob).getHoleScores().get(0);
            // Fewer strokes wins the hole: 3 against 4 gives it to Alice, and equal strokes halve
            // it with a null winner.
            assertEquals(aliceStrokes < bobStrokes ? alice : aliceStrokes > bobStrokes ? bob : null, first.winner());
        }
        assertTrue(chat("Alice").contains(round.describe(first)), chat("Alice"));

        // Bob concedes the next holes, until Alice leads by more than the holes left.
        concede(round, "Bob");
        assertEquals(alice, round.score().holes().get(1).winner());
        // Only if Alice won hole 1 has the second concession already ended the match, at 2 up with
        // 1 to play.
        if (!round.isOver()) concede(round, "Bob");
        assertTrue(round.isOver());
        // Hole 1 to Alice: 2 up after two holes with one left, so it ends 2 and 1. Halved: 1 up
        // after two holes, then 2 up after the third. To Bob: level after two holes, then 1 up
        // after the third.
        String result = first.winner() == null ? "Match result: Alice wins 2 up."
                : first.winner().equals(alice) ? "Match result: Alice wins 2 and 1." : "Match result: Alice wins 1 up.";
        assertTrue(chat("Bob").contains(result), chat("Bob"));
        // The match stops after two holes only when Alice also won hole 1.
        assertEquals(first.winner() != null && first.winner().equals(alice) ? 2 : 3, round.score().holes().size());
        clear("Bob");
        run("Bob /ndg summary text");
        assertTrue(chat("Bob").contains("Score: " + round.score().wins(bob) + " hole wins, "
                + round.score().halved() + " halved"), chat("Bob"));
    }

    @Test
    void aPlayerWhoQuitsForfeitsTheMatch() {
        queue("match", "Carol", "Dave");
        MatchPlayRound round = (MatchPlayRound) activeRound("Carol");
        // Nobody concedes while the flyover runs.
        clear("Carol");
        // Both concede attempts come before any throw; only Carol's reply is checked, and no hole
        // may be recorded.
        run("Carol /ndg concede", "Dave /ndg concede");
        assertTrue(chat("Carol").startsWith("Wait for the shot or preview to finish."), chat("Carol"));
        assertTrue(round.score().holes().isEmpty());
        run("Dave /ndg quit");
        assertTrue(round.isOver());
        assertTrue(chat("Carol").contains("Match result: Carol wins by forfeit."), chat("Carol"));
        assertEquals(player("Carol").getUniqueId(), round.score().winner());
        // After the forfeit the round must also be gone from the handler's active rounds.
        assertFalse(manager().getRoundHandler().getActiveRounds().contains(round));
    }
}
