/*
 * Drives ranked seasons through a plug-in running a one-hole course. Before any test, a season
 * file is written whose only season ended at today's UTC start, with four players and a prize
 * list, and a profile file that cannot be read blocks Carol's payout. The first test uses chat
 * commands and ticks to check the rollover to season 2, tied places, the qualifying minimum and
 * the retried payout. The other two feed rounds straight into the season manager or play a rated
 * free-for-all round, then read the current season's entries, all on top of the state set up once
 * in storeEndedSeason.
 */
package obvotia.normalDiscGolf.competition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.competition.RankedSeason;
import obvotia.normalDiscGolf.impl.competition.RankedSeasons;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Season 1 is stored as having ended at today's start, so the first look rolls it over. */
@PluginTest.Settings("course:\n  holes: 1")
class SeasonTest extends PluginTest {
    /**
     * Taken in UTC, the zone that every stored instant and every expected reply date in this class
     * uses.
     */
    static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);

    @BeforeAll
    static void storeEndedSeason() throws Exception {
        // The season ran 28 days and its end instant is exactly today's start, so it is already
        // over when the plug-in first looks. Prizes cover places 1 to 3, and a player needs at
        // least 3 rounds to qualify.
        StringBuilder file = new StringBuilder("seasons:\n  '1':\n    start: '")
                .append(TODAY.minusDays(28).atStartOfDay().toInstant(ZoneOffset.UTC)).append("'\n    end: '")
                .append(TODAY.atStartOfDay().toInstant(ZoneOffset.UTC))
                .append("'\n    minimum-rounds: 3\n    prizes: [1000, 500, 250]\n    prizes-paid: false\n    players:\n");
        // Carol leads with 990, and Bob and Alice tie at 950. Bob is written first, so the order
        // in the replies must come from sorting, not from the file. Dave has the highest rating
        // but only 2 rounds, under the minimum of 3.
        player(file, "Carol", 990, 3);
        player(file, "Bob", 950, 3);
        player(file, "Alice", 950, 3);
        player(file, "Dave", 1000, 2);
        // Written before the players join and before any tick, so the ended season is already
        // stored when the plug-in looks at it.
        Files.writeString(root.resolve("plugins/NormalDiscGolf/ranked-seasons.yml"), file);
        // Carol's prize cannot be saved, so the season's payout stays outstanding and is retried.
        Files.createDirectories(root.resolve("plugins/NormalDiscGolf/player-profiles"));
        Files.writeString(root.resolve("plugins/NormalDiscGolf/player-profiles/" + WeeklyTest.id("Carol") + ".yml"), "bag: [\n");
        join("Alice", "Bob");
    }

    /**
     * Stores totals rather than a rating: points are rating × 9 × rounds over 9 × rounds holes, so
     * points ÷ holes gives the rating back. For example, Carol has 26730 ÷ 27 = 990.
     */
    static void player(StringBuilder file, String name, int rating, int rounds) {
        file.append("      ").append(WeeklyTest.id(name)).append(":\n        name: ").append(name)
                .append("\n        points: ").append(rating * 9L * rounds).append("\n        holes: ")
                .append(9 * rounds).append("\n        rounds: ").append(rounds).append('\n');
    }

    static long credits(String name) {
        return WeeklyTest.credits(name);
    }

    @Test
    void endedSeasonPaysItsPlacesOnceAndTheNextOpens() throws Exception {
        // The first tick retries the payout the rollover left outstanding; who was paid is not paid again.
        run("Alice /ndg season history", "tick 100", "Alice /ndg season leaderboard 1", "Alice /ndg season");
        // The place-2 prize of 500 goes in full to each of the tied players. Nobody here gets 250,
        // Dave gets nothing, and Carol stays at 0 because her profile cannot be written.
        assertEquals(List.of(0L, 500L, 500L, 0L), List.of(credits("Carol"), credits("Alice"), credits("Bob"), credits("Dave")));
        String replies = chat("Alice");
        // The close is shown as the season's last day, the day before the stored end instant.
        assertTrue(replies.contains("Season 1 closed " + TODAY.minusDays(1) + " | /ndg season leaderboard 1"), replies);
        assertTrue(replies.contains("1. Carol - 990 rating (3 rated rounds) | 1000 prize credits"), replies);
        int alice = replies.indexOf("2. Alice - 950 rating (3 rated rounds) | 500 prize credits");
        int bob = replies.indexOf("2. Bob - 950 rating (3 rated rounds) | 500 prize credits");
        // Alice comes before Bob at the same rating, so ties are ordered by name. Dave is left out
        // because he lacks the minimum rounds.
        assertTrue(alice > 0 && bob > alice && !replies.contains("Dave"), replies);
        assertTrue(replies.contains("Your season rating: 950 (3 rated rounds, place 2).")
                && replies.contains("Prize delivery is pending."), replies);
        // Season 2 is open after the rollover. Its end is shown as TODAY + 27, the same way season
        // 1's close is shown as the day before its end instant.
        assertTrue(replies.contains("Ranked Season 2 leaderboard") && replies.contains("Ends " + TODAY.plusDays(27) + " UTC."), replies);
        assertTrue(Files.readString(root.resolve("plugins/NormalDiscGolf/ranked-seasons.yml")).contains("'2':"));
    }

    @Test
    void roundsCountTowardTheSeasonTheyFinishIn() throws Exception {
        RankedSeasons seasons = manager().getRankedSeasons();
        UUID erin = WeeklyTest.id("Erin");
        join("Erin");
        // Uses the manager's own clock so that these rounds fall inside the open season.
        Instant now = seasons.now();
        seasons.recordRound(now, List.of(new RankedSeason.Score(erin, "Erin", 900, 9)));
        seasons.recordRound(now, List.of(new RankedSeason.Score(erin, "Erin", 960, 18)));
        // Before the open season began: no season takes it.
        seasons.recordRound(TODAY.atStartOfDay().minusHours(1).toInstant(ZoneOffset.UTC),
                List.of(new RankedSeason.Score(erin, "Erin", 600, 18)));
        RankedSeason current = seasons.current();
        // The rating is weighted by holes: (900 × 9 + 960 × 18) ÷ 27 = 25380 ÷ 27 = 940, over 2
        // rounds. The 600 round from before the season's start is not counted.
        assertEquals(new RankedSeason.Entry("Erin", 940, 2), current.entries().get(erin));
        run("Erin /ndg season leaderboard current");
        // Two rounds against a minimum of 3 leaves one more needed, so Erin has no place yet.
        assertTrue(chat("Erin").contains("Your season rating: 940 (2 rated rounds, 1 rated round left to qualify)."), chat("Erin"));
        seasons.recordRound(now, List.of(new RankedSeason.Score(erin, "Erin", 940, 9)));
        // The third round qualifies Erin, who is then the only standing. Its 940 rating leaves the
        // average at 940.
        assertEquals(List.of(erin), current.standings().stream().map(RankedSeason.Standing::player).toList());
    }

    @Test
    void ratedFfaRoundAddsEveryFullCardToTheSeason() throws Exception {
        join("Fay", "Gus");
        run("Fay /ndg queue ffa", "Gus /ndg queue ffa");
        // Holing out finishes the one-hole round, which is rated and so reaches the season.
        holeOut(activeRound("Fay"), Map.of("Fay", 1));
        Map<UUID, RankedSeason.Entry> entries = manager().getRankedSeasons().current().entries();
        for (String name : List.of("Fay", "Gus")) {
            // Each entry must hold the last round rating kept in the player's profile, with a
            // round count of 1.
            int rating = manager().getPlayerDataManager().getDataByPlayer(WeeklyTest.id(name)).getRating().getLastRoundRating();
            assertEquals(new RankedSeason.Entry(name, rating, 1), entries.get(WeeklyTest.id(name)), name);
        }
    }
}
