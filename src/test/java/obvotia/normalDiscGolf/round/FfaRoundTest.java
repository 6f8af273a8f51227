/*
 * Plays free-for-all rounds on a fixed-seed two-hole course and checks turn order, scoring,
 * cleanup and saved profiles. The first test throws for whoever has the turn until the round ends,
 * and at each turn checks that an out-of-turn throw is refused and that strokes add up. The later
 * tests cover a player quitting mid-round, a disconnect, cancelling an active or a preparing
 * round, and the lobby countdown in real seconds. Each round has a world named by its round ID,
 * and the tests expect that world to be gone once the round ends.
 */
package obvotia.normalDiscGolf.round;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;
import obvotia.normalDiscGolf.impl.round.RoundImpl;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

@PluginTest.Settings("course:\n  holes: 2\n  seed-mode: fixed\n  seed: 7\n  terrain: parkland")
class FfaRoundTest extends PluginTest {
    @Test
    void twoPlayersThrowInTurnUntilEveryHoleIsHoledAndKeepTheResult() throws Exception {
        queue("ffa", "Alice", "Bob");
        RoundImpl round = activeRound("Alice");
        // Both players must be in the same round object.
        assertSame(round, activeRound("Bob"));
        ScoreCard alice = round.getScoreCardById(player("Alice").getUniqueId());
        ScoreCard bob = round.getScoreCardById(player("Bob").getUniqueId());
        // Counts throws per player, to compare later with total strokes less penalties.
        Map<String, Integer> strokes = new HashMap<>();
        String previous = null;
        int previousHole = 0;
        for (Player player = nextThrower(round); player != null; player = nextThrower(round)) {
            String name = player.getName(), other = name.equals("Alice") ? "Bob" : "Alice";
            ScoreCard own = name.equals("Alice") ? alice : bob;
            // The two alternate while both still play the hole; a holed player drops out, and each
            // hole is opened by either.
            if (round.getCurrentHole() == previousHole && !round.getRoundTurnManager().hasFinishedHole(team(round, other)))
                assertNotEquals(name, previous);
            previous = name;
            previousHole = round.getCurrentHole();
            // Throwing out of turn is refused and counts nothing.
            int before = (name.equals("Alice") ? bob : alice).getCurrentStrokes();
            clear(other);
            run("hold " + other + " 0", "right " + other);
            assertTrue(chat(other).contains("It is not your team's turn."), chat(other));
            assertEquals(before, (name.equals("Alice") ? bob : alice).getCurrentStrokes());

            int hole = round.getCurrentHole();
            throwDisc(round, player);
            strokes.merge(name, 1, Integer::sum);
            // The score check is skipped once the hole is scored or the round is over, because
            // current strokes then belong to the next hole.
            if (round.isOver() || own.getHoleScores().containsKey(hole)) continue;
            clear(name);
            run(name + " /ndg score text");
            assertTrue(chat(name).contains("Current hole strokes: " + own.getCurrentStrokes()), chat(name));
        }
        assertTrue(round.isOver());
        assertEquals(2, alice.getHoleScores().size());
        assertEquals(2, bob.getHoleScores().size());
        // Every throw is one stroke, and a hazard adds its penalty.
        for (String name : new String[] {"Alice", "Bob"})
            assertEquals(strokes.get(name) + manager().getPlayerDataManager().getDataByPlayer(player(name).getUniqueId())
                    .getLatestRoundSummary().stats().obPenalties(), (name.equals("Alice") ? alice : bob).getTotalStrokes());
        assertEquals(2, alice.getHoledOutCount());
        assertEquals(2, bob.getHoledOutCount());

        // The course par is the sum of the pars at index 0 and 1.
        String par = "par " + (round.getCourse().holePars().get(0) + round.getCourse().holePars().get(1));
        clear("Alice");
        run("Alice /ndg summary text");
        assertTrue(chat("Alice").contains("(" + alice.getTotalStrokes() + " strokes, " + par + ") • 2/2 holes"), chat("Alice"));
        assertNull(Bukkit.getWorld(round.getId()));

        // The profile keeps the round once the player leaves the server.
        String id = player("Alice").getUniqueId().toString();
        run("quit Alice");
        // On quit the profile is written to player-profiles/<uuid>.yml under the plugin folder.
        String profile = Files.readString(root.resolve("plugins/NormalDiscGolf/player-profiles/" + id + ".yml"));
        assertTrue(profile.contains("total-rounds: 1") && profile.contains("label: FFA")
                && profile.contains("(" + alice.getTotalStrokes() + " strokes, " + par + ")"), profile);
    }

    @Test
    void aLeaverHandsTheTurnOnInOrderAndTheLastPlayerCancels() {
        queue("ffa", "Carol", "Dave", "Erin");
        RoundImpl round = activeRound("Carol");
        // Teams throw in the order they joined; play on until Dave, the middle one, has the turn.
        Player player = nextThrower(round);
        // Throws for each player before Dave until Dave holds the turn.
        while (!player.getName().equals("Dave")) {
            throwDisc(round, player);
            player = nextThrower(round);
        }
        run("Dave /ndg quit");
        assertNull(team(round, "Dave"));
        assertFalse(player("Dave").getWorld().getName().equals(round.getId()));
        // Erin, who queued after Dave, must be the next thrower.
        assertEquals("Erin", nextThrower(round).getName());

        // A disconnect is noticed by the round tick.
        run("quit Erin", "tick 40");
        // Only Carol's team remains, and the round stays open until she cancels it.
        assertEquals(1, round.getTeams().size());
        clear("Carol");
        run("Carol /ndg cancel");
        assertTrue(round.isOver());
        assertTrue(chat("Carol").contains("Round canceled."), chat("Carol"));
        assertFalse(manager().getRoundHandler().getActiveRounds().contains(round));
        assertNull(Bukkit.getWorld(round.getId()));
        clear("Carol");
        run("Carol /ndg cancel", "Carol /ndg summary text");
        // The cancelled round leaves nothing to cancel and no summary.
        assertEquals("You are not in an active or preparing round.\nFinish a round to see a round summary.", chat("Carol"));
    }

    @Test
    void cancelDropsAPreparingRoundBeforeItsCourseIsBuilt() {
        queue("ffa", "Gina");
        UUID id = player("Gina").getUniqueId();
        // Finds the preparing round that holds Gina before it can become active.
        GameRound preparing = manager().getRoundHandler().getPreparingRounds().stream()
                .filter(round -> round.containsPlayer(id)).findFirst().orElseThrow();
        clear("Gina");
        run("Gina /ndg cancel", "tick 100");
        assertEquals("Round canceled.\nRound canceled.", chat("Gina"));
        assertFalse(manager().getRoundHandler().getPreparingRounds().contains(preparing));
        assertTrue(manager().getRoundHandler().getActiveRounds().stream().noneMatch(round -> round.containsPlayer(id)));
        // The cancelled preparing round must leave no world under its ID.
        assertNull(Bukkit.getWorld(preparing.getId()));
        clear("Gina");
        run("Gina /ndg status");
        assertEquals("You are not in a round or queue.", chat("Gina"));
    }

    @Test
    void lobbyCountsDownInWholeSecondsBeforeTheRoundStarts() throws InterruptedException {
        // A 2-second countdown is set for this test only, and finally restores 0 so that other
        // tests are not delayed.
        plugin.getConfig().set("queue-countdown-seconds", 2);
        try {
            queue("ffa", "Hana", "Ivo");
            // Ticks pass far faster than real time here while the course is built; the countdown
            // counts real seconds, so it still shows its full length once the course is ready.
            for (int wait = 0; wait < 100 && !counting(); wait++) run("tick 20");
            assertTrue(counting(), String.join("\n", player("Hana").actionBars()));
            UUID id = player("Hana").getUniqueId();
            assertTrue(manager().getRoundHandler().getActiveRounds().stream().noneMatch(round -> round.containsPlayer(id)),
                    "started before the countdown ran out");
            // Sleeps 2.1 seconds of real time, just past the 2-second countdown.
            Thread.sleep(2100);
            assertTrue(activeRound("Hana").containsPlayer(player("Ivo").getUniqueId()));
        } finally {
            plugin.getConfig().set("queue-countdown-seconds", 0);
        }
    }

    private static boolean counting() {
        // The countdown is detected by its action bar text at the full 2 seconds.
        return player("Hana").actionBars().stream().anyMatch(bar -> bar.contains("Round starts in 2s"));
    }
}
