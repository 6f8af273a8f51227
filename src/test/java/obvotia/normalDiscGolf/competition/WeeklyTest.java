/*
 * Runs the weekly tournament on a plug-in set to 2 players and one hole. Once before the tests,
 * the schedule settings are pointed at NEXT_START, four past-due events are written, Alice and Bob
 * join, and 20 ticks let the plug-in settle each event. The first test follows the one event that
 * starts, through its round, payout and standings replies. The second uses the next event, built
 * from the settings, for sign-up, withdrawal, the capacity limit and the registration window. Both
 * tests read state left by that shared setup.
 */
package obvotia.normalDiscGolf.competition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.competition.WeeklyTournament;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.round.WeeklyTournamentRound;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Stored events are due when the plug-in first looks: one whose round a restart lost, one missed
 * while the server was down, one with too few entrants online, and one that runs. The next event comes from the settings.
 */
@PluginTest.Settings("weekly-tournament:\n  max-players: 2\n  holes: 1")
class WeeklyTest extends PluginTest {
    static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);
    /**
     * An hour ahead and cut to whole seconds, because the time-utc setting is written from its
     * LocalTime. This lets the start the plug-in builds from that setting compare equal to this
     * instant.
     */
    static final Instant NEXT_START = Instant.now().plus(Duration.ofHours(1)).truncatedTo(ChronoUnit.SECONDS);

    @BeforeAll
    static void scheduleEvents() throws Exception {
        // The day name is lower-cased with a fixed locale, so it does not depend on the machine's
        // locale.
        plugin.getConfig().set("weekly-tournament.day", NEXT_START.atOffset(ZoneOffset.UTC).getDayOfWeek().name().toLowerCase(Locale.ROOT));
        plugin.getConfig().set("weekly-tournament.time-utc", NEXT_START.atOffset(ZoneOffset.UTC).toLocalTime().toString());
        Instant now = Instant.now();
        StringBuilder file = new StringBuilder("events:\n");
        // This event is RUNNING as of an hour ago, but no round for it exists after the plug-in
        // starts, so it is canceled for a restart.
        event(file, TODAY.minusWeeks(4), now.minus(Duration.ofHours(1)), "RUNNING", "Alice");
        // Its start passed 20 minutes ago, so it counts as missed while the server was offline.
        event(file, TODAY.minusWeeks(3), now.minus(Duration.ofMinutes(20)), "SCHEDULED", "Alice");
        // Its start passed only a minute ago, but Zed never joins, so just 1 of the minimum 2 is
        // online.
        event(file, TODAY.minusWeeks(2), now.minus(Duration.ofMinutes(1)), "SCHEDULED", "Alice", "Zed");
        // The event that runs: Alice and Bob are online, and Zed stays an entrant who did not
        // start.
        event(file, TODAY.minusWeeks(1), now.minus(Duration.ofMinutes(1)), "SCHEDULED", "Alice", "Bob", "Zed");
        Files.writeString(root.resolve("plugins/NormalDiscGolf/weekly-tournaments.yml"), file);
        join("Alice", "Bob");
        // The ticks let the plug-in handle each due event before any test reads chat.
        run("tick 20");
    }

    /**
     * Writes one event keyed by its date, with registration opening two days before the start and
     * entrants mapping player id to name.
     */
    static void event(StringBuilder file, LocalDate date, Instant start, String status, String... entrants) {
        file.append("  '").append(date).append("':\n    start: '").append(start).append("'\n    opens: '")
                .append(start.minus(Duration.ofDays(2))).append("'\n    capacity: 8\n    minimum: 2\n    holes: 1\n")
                .append("    prizes: [500, 250, 100]\n    status: ").append(status).append("\n    entrants:\n");
        for (String name : entrants) file.append("      ").append(id(name)).append(": ").append(name).append('\n');
    }

    /**
     * A name-based UUID of the text "OfflinePlayer:" + name, the scheme Bukkit uses for
     * offline-mode players, so the ids match the joined players.
     */
    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Uses getOrCreatePlayerData so it also answers for players whose data has not been loaded
     * yet.
     */
    static long credits(String name) {
        return manager().getPlayerDataManager().getOrCreatePlayerData(id(name)).getDiscBag().credits();
    }

    @Test
    void dueEventStartsFinishesAndPaysOnce() throws Exception {
        String alice = chat("Alice");
        assertTrue(alice.contains(TODAY.minusWeeks(4) + " UTC was canceled. The server restarted during the tournament."), alice);
        assertTrue(alice.contains("The weekly tournament for " + TODAY.minusWeeks(3) + " UTC was canceled. The server was offline at the start time."), alice);
        assertTrue(alice.contains("was canceled. 1 of the 2 players needed were online and free at the start."), alice);
        assertTrue(alice.contains("The weekly tournament is starting."), alice);

        RoundImpl round = activeRound("Alice");
        assertSame(round, activeRound("Bob"));
        assertInstanceOf(WeeklyTournamentRound.class, round);
        // Only Alice's strokes are given, and the round ends with Bob placed first.
        holeOut(round, Map.of("Alice", 2));
        assertTrue(round.isOver());

        LocalDate date = TODAY.minusWeeks(1);
        WeeklyTournament event = manager().getWeeklyTournaments().standings(date);
        assertEquals(WeeklyTournament.Status.FINISHED, event.status());
        // Starters are those who were online and free at the start, so Zed is an entrant but not a
        // starter.
        assertEquals(Set.of(id("Alice"), id("Bob")), event.starters());
        assertTrue(event.prizesPaid());
        // Prizes [500, 250, 100] are paid by place among the starters: Bob gets 500 and Alice 250.
        // The 100 is unpaid because only two players started.
        assertEquals(List.of(500L, 250L), List.of(credits("Bob"), credits("Alice")));
        // Bob's profile holds the reward key 'weekly:' plus the event date.
        assertTrue(manager().getPlayerDataManager().getDataByPlayer(id("Bob")).getCompetitionRewards().contains("weekly:" + date));

        // Later ticks and a second report of the same round pay nothing more.
        run("tick 100");
        // Reporting the finished round a second time must not pay again.
        manager().getWeeklyTournaments().finish((WeeklyTournamentRound) round);
        assertEquals(List.of(500L, 250L), List.of(credits("Bob"), credits("Alice")));

        // Clears Bob's chat so that only the three standings replies are read.
        clear("Bob");
        run("Bob /ndg tournament standings " + date, "Bob /ndg tournament standings " + TODAY.minusWeeks(3),
                "Bob /ndg tournament standings 7/1/26");
        String standings = chat("Bob");
        assertTrue(standings.contains("1. Bob - ") && standings.contains("• 500 prize credits")
                && standings.contains("2. Alice - ") && standings.contains("Zed - Did not start")
                && !standings.contains("Prize delivery is pending")
                && standings.contains("Canceled. The server was offline at the start time.")
                && standings.contains("Use /ndg tournament standings with a YYYY-MM-DD date."), standings);
    }

    @Test
    void signUpOpensBeforeTheStartAndClosesWhenFull() throws Exception {
        join("Carol", "Dave", "Erin");
        // Carol signs up and then is told she already is. Dave withdraws while unsigned, then
        // signs up to fill 2/2, so Erin is turned away. Dave then withdraws and Erin takes his
        // spot. The bare /ndg tournament gives the help and status lines.
        run("Carol /ndg tournament signup", "Carol /ndg tournament signup", "Dave /ndg tournament withdraw",
                "Dave /ndg tournament signup", "Erin /ndg tournament signup", "Dave /ndg tournament withdraw",
                "Erin /ndg tournament signup", "Carol /ndg tournament signup now", "Carol /ndg tournament");
        // The event's date is the UTC day of NEXT_START.
        LocalDate date = LocalDate.ofInstant(NEXT_START, ZoneOffset.UTC);
        assertTrue(chat("Carol").contains("Signed up for the weekly tournament on " + date + " UTC. It starts " + NEXT_START)
                && chat("Carol").contains("You are already signed up for the " + date + " UTC tournament."), chat("Carol"));
        assertTrue(chat("Dave").contains("You are not signed up for the " + date + " UTC tournament.")
                && chat("Dave").contains("You withdrew from the " + date + " UTC tournament."), chat("Dave"));
        assertTrue(chat("Erin").contains("The " + date + " UTC tournament is full (2 players).")
                && chat("Erin").contains("Signed up for the weekly tournament"), chat("Erin"));
        assertTrue(chat("Carol").contains("/ndg tournament signup | withdraw | standings [YYYY-MM-DD]")
                && chat("Carol").contains("Registration is open • 2/2 signed up • 1 hole")
                && chat("Carol").contains("You are signed up."), chat("Carol"));

        WeeklyTournament next = manager().getWeeklyTournaments().upcoming();
        WeeklyTournament.Definition definition = next.definition();
        assertEquals(NEXT_START, definition.start());
        // Entrants keep sign-up order: Carol first, then Erin, who took the place Dave freed.
        assertEquals(List.of(id("Carol"), id("Erin")), List.copyOf(next.entrants().keySet()));
        // Registration is open from opens inclusive up to start exclusive.
        assertFalse(next.registrationOpen(definition.opens().minusSeconds(1)));
        assertTrue(next.registrationOpen(definition.opens()));
        assertTrue(next.registrationOpen(definition.start().minusSeconds(1)));
        assertFalse(next.registrationOpen(definition.start()));
        String stored = Files.readString(root.resolve("plugins/NormalDiscGolf/weekly-tournaments.yml"));
        // The saved file lists Erin as id: name and has no trace of Dave after his withdrawal.
        assertTrue(stored.contains(id("Erin") + ": Erin") && !stored.contains(id("Dave").toString()), stored);
    }
}
