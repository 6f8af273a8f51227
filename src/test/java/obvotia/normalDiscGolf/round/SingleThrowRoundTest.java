/*
 * Plays two-hole Ace Race and Closest to Pin rounds with two players each and checks that each
 * player throws once per hole. The Ace Race test counts throws and waits out any celebration
 * before checking that a second throw is refused. It then compares the final standings and the
 * text summary with what the round itself reports. The Closest to Pin test has one player concede
 * a hole and rebuilds the other player's total from the distances announced in chat.
 */
package obvotia.normalDiscGolf.round;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.round.AceRaceRound;
import obvotia.normalDiscGolf.impl.round.ClosestToPinRound;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Ace Race and Closest to Pin: one throw per player and hole. */
@PluginTest.Settings("course:\n  seed-mode: fixed\n  seed: 7\n  terrain: parkland\nace-race:\n  holes: 2\nclosest-to-pin:\n  holes: 2")
class SingleThrowRoundTest extends PluginTest {
    @Test
    void aceRaceGivesOneThrowPerHoleAndRanksTheAces() {
        queue("ace-race", "Alice", "Bob");
        AceRaceRound round = (AceRaceRound) activeRound("Alice");
        assertEquals(2, round.getCourse().holes());
        int throwsMade = 0;
        for (Player player = nextThrower(round); player != null; player = nextThrower(round)) {
            int hole = round.getCurrentHole();
            throwDisc(round, player);
            throwsMade++;
            // An ace is celebrated and replayed before play goes on.
            for (int wait = 0; wait < 40 && !round.isOver() && String.valueOf(round.play().validate(player)).startsWith("Wait"); wait++)
                run("tick 5");
            // The loop above waits at most 40 times 5 ticks, 200 ticks, while the validation text
            // begins with Wait; String.valueOf turns a null validation into "null", which ends the
            // wait. A throw that ended the round or moved play to the next hole leaves no attempt
            // to refuse.
            if (round.isOver() || round.getCurrentHole() != hole) continue;
            // The attempt is over: a second throw on the hole is refused.
            clear(player.getName());
            run("hold " + player.getName() + " 0", "right " + player.getName());
            assertEquals("Your Ace Race attempt is complete. Wait for the next hole.", chat(player.getName()));
            // Every hole result in this format must be exactly Ace or Miss.
            assertTrue(round.holeResult(round.play().team(player.getUniqueId())).matches("Ace|Miss"));
        }
        // Two players on two holes make four throws in all.
        assertEquals(4, throwsMade);
        String result = round.result(round.standings());
        assertTrue(chat("Alice").contains(result), chat("Alice"));
        int aces = round.getScoreCardById(player("Bob").getUniqueId()).getHoledOutCount();
        clear("Bob");
        run("Bob /ndg summary text");
        // Bob's aces are his holed-out count, formatted by aceCount.
        assertTrue(chat("Bob").contains("Score: " + AceRaceRound.aceCount(aces)), chat("Bob"));
    }

    @Test
    void closestToPinRanksFaultsBeforeDistance() {
        queue("closest-to-pin", "Carol", "Dave");
        ClosestToPinRound round = (ClosestToPinRound) activeRound("Carol");
        // Matches only Dave's finish lines and captures the distance, which has one decimal place.
        Pattern finished = Pattern.compile("Dave finished hole \\d at (\\d+\\.\\d) blocks\\.");
        for (Player player = nextThrower(round); player != null; player = nextThrower(round)) {
            // Carol concedes the second hole, which counts as a fault however close Dave lands.
            if (player.getName().equals("Carol") && round.getCurrentHole() == 1) run("Carol /ndg concede");
            else throwDisc(round, player);
        }
        assertTrue(chat("Carol").contains("Carol got no score on hole 2 (Hole conceded)."), chat("Carol"));
        Matcher distances = finished.matcher(chat("Carol"));
        // Sums whole tenths, so 3.4 and 12.1 give 34 + 121 = 155, which keeps floating-point error
        // out of the total.
        long tenths = 0;
        while (distances.find()) tenths += Math.round(Double.parseDouble(distances.group(1)) * 10);
        assertEquals(tenths, round.total(round.play().team(player("Dave").getUniqueId())).tenths());
        // The conceded hole is Carol's only fault.
        assertEquals(1, round.total(round.play().team(player("Carol").getUniqueId())).faults());
        // Locale.ROOT keeps the decimal point a dot, so 155 tenths prints as "15.5 blocks".
        assertTrue(chat("Carol").contains("Dave wins Closest to Pin with "
                + String.format(Locale.ROOT, "%.1f blocks", tenths / 10.0) + "."), chat("Carol"));
    }
}
