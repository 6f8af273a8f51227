/*
 * Tests the Daily Course: the day's stored course, shared rounds and the best-only leaderboard. It
 * also covers ghosts kept just for a stored best, and the replies to bad daily commands. Rounds
 * are played through commands and holeOut, while scores and ghosts are also submitted straight to
 * the DailyCompetition from the plugin manager.
 */
package obvotia.normalDiscGolf.competition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.competition.DailyCompetition;
import obvotia.normalDiscGolf.impl.competition.DailyCourse;
import obvotia.normalDiscGolf.impl.competition.DailyLeaderboard;
import obvotia.normalDiscGolf.impl.competition.FlightGhost;
import obvotia.normalDiscGolf.impl.competition.StrokeStandings;
import obvotia.normalDiscGolf.impl.round.DailyRound;
import obvotia.normalDiscGolf.impl.round.RoundImpl;

import org.junit.jupiter.api.Test;

/**
 * One hole lets holeOut finish each player's round with a single stroke count.
 */
@PluginTest.Settings("daily-course:\n  holes: 1")
class DailyTest extends PluginTest {
    /**
     * Shared accessor; the competition belongs to the plugin's manager rather than to a single
     * test.
     */
    static DailyCompetition daily() {
        return manager().getDailyCompetition();
    }

    @Test
    void playersShareTodaysCourseAndTheBoardRanksTheirBest() throws Exception {
        // The course is fixed once for the date, so a later hole count in the config does not
        // change the stored definition; the setting is restored afterwards.
        DailyCourse.Definition course = daily().today().course();
        // A settings change during the day leaves the stored course as it is.
        plugin.getConfig().set("daily-course.holes", 5);
        assertEquals(course, daily().today().course());
        assertEquals(1, course.holes());
        plugin.getConfig().set("daily-course.holes", 1);

        join("Alice", "Bob");
        // Both players are placed in the same round, which plays the stored definition.
        run("Alice /ndg daily play", "Bob /ndg daily play");
        RoundImpl round = activeRound("Alice");
        assertSame(round, activeRound("Bob"));
        assertEquals(course, ((DailyRound) round).definition());
        // Alice takes 3 strokes and Bob 1, so Bob ranks first.
        holeOut(round, Map.of("Alice", 3, "Bob", 1));
        assertTrue(round.isOver());

        UUID alice = player("Alice").getUniqueId();
        UUID bob = player("Bob").getUniqueId();
        List<StrokeStandings.Standing> standings = daily().board(course.date()).standings();
        assertEquals(List.of(bob, alice), standings.stream().map(standing -> standing.entry().player()).toList());
        // The best round's recorded flights read back as its ghost, shown in the next attempt.
        assertEquals(course.holes(), daily().ghost(daily().board(course.date()), bob).holes().size());
        run("Bob /ndg daily play");
        activeRound("Bob");
        clear("Bob");
        run("Bob /ndg daily ghost on", "Bob /ndg cancel");
        assertTrue(chat("Bob").contains("Daily ghost paths are on."), chat("Bob"));
        clear("Alice");
        run("Alice /ndg daily");
        String board = chat("Alice");
        assertTrue(board.contains(course.description()) && board.contains("1. Bob - ")
                && board.contains("2. Alice - ") && board.contains("Your daily best: ")
                && board.contains("Place 2") && board.contains("Use /ndg daily play to enter."), board);

        // A slower card keeps the stored best; an equal one keeps the earlier entry.
        int best = standings.get(1).entry().strokes();
        // Alice's card is 4 strokes worse, and Bob's ties under the name Robert. The stored name
        // stays Bob, showing that a tie keeps the earlier entry.
        daily().submit(course, List.of(new StrokeStandings.Entry(alice, "Alice", best + 4, 9),
                new StrokeStandings.Entry(bob, "Robert", standings.get(0).entry().strokes(), 0)));
        DailyLeaderboard stored = daily().board(course.date());
        assertEquals(best, stored.entries().get(alice).strokes());
        assertEquals("Bob", stored.entries().get(bob).name());
    }

    @Test
    void ghostIsKeptOnlyForTheStoredBest() throws Exception {
        DailyLeaderboard board = daily().today();
        UUID carol = UUID.randomUUID();
        int holes = board.course().holes();
        FlightGhost ghost = new FlightGhost(java.util.Collections.nCopies(holes, new FlightGhost.Hole(2, List.of(
                List.of(FlightGhost.Point.at(0, 64, 0), FlightGhost.Point.at(3.456, 65, 7))))));
        // With one hole the stored best is 2 strokes.
        board = daily().submit(board.course(), List.of(new StrokeStandings.Entry(carol, "Carol", 2 * holes, 0)));
        // A ghost is refused for a card that is not the stored entry, here 3 strokes against the
        // stored 2.
        assertFalse(daily().saveGhost(board, new StrokeStandings.Entry(carol, "Carol", 2 * holes + 1, 1), ghost));
        assertTrue(daily().saveGhost(board, board.entries().get(carol), ghost));
        assertEquals(ghost, daily().ghost(board, carol));
        // A later, better best leaves the old ghost behind.
        board = daily().submit(board.course(), List.of(new StrokeStandings.Entry(carol, "Carol", holes, -holes)));
        assertNull(daily().ghost(board, carol));
    }

    @Test
    void leaderboardRefusesBadDatesAndPages() {
        run("join Dana", "tick 2");
        clear("Dana");
        // Each command fails differently: an unknown word, a date with no board, page 2 of a
        // one-page board, a date in the wrong format, and ghost outside a Daily round.
        run("Dana /ndg daily foo", "Dana /ndg daily leaderboard 2020-01-01", "Dana /ndg daily leaderboard today 2",
                "Dana /ndg daily leaderboard 12/1/26", "Dana /ndg daily ghost");
        String replies = chat("Dana");
        for (String reply : List.of("Use /ndg daily play, /ndg daily leaderboard [today|YYYY-MM-DD] [page], or /ndg daily ghost.",
                "There is no Daily Course leaderboard for 2020-01-01 UTC.", "Choose a leaderboard page from 1 to 1.",
                "Use a date like 2026-11-26 and a whole-number page.",
                "Daily ghosts are available while playing the Daily Course.")) {
            assertTrue(replies.contains(reply), reply + " in\n" + replies);
        }
    }
}
