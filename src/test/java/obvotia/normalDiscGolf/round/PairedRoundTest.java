/*
 * Plays one-hole rounds with two-player teams and checks the turn and lie rules of each paired
 * format. The Doubles test tracks each team's last thrower to predict the next one and has the
 * waiting teammate try to throw out of turn. The Best Shot test plays until a team must pick
 * between its members' lies, then tries the lie command's refusals before an accepted choice. The
 * Worst Shot test throws one short and one long shot from the tee and checks that the team plays
 * on from the lie farther from the basket.
 */
package obvotia.normalDiscGolf.round;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;
import obvotia.normalDiscGolf.impl.round.RoundImpl;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Two-player teams: alternate shot in Doubles, both throwing from one lie in Best and Worst Shot. */
@PluginTest.Settings("course:\n  holes: 1\n  seed-mode: fixed\n  seed: 7\n  terrain: parkland")
class PairedRoundTest extends PluginTest {
    /**
     * Pulls the whole-block distance from a candidate-lie line, so "... • 23 blocks to basket"
     * gives 23; the text before the bullet may be anything except another bullet.
     */
    private static final Pattern CANDIDATE = Pattern.compile("Candidate lie: [^•]+• (\\d+) blocks to basket");

    /**
     * Turns a team member's id back into the name that run and chat take.
     */
    static String name(UUID id) {
        return server.getPlayer(id).getName();
    }

    /**
     * Assumes a team of exactly two: for the player at index 0 it gives member 1's name, and for
     * anyone else member 0's.
     */
    static String mate(Team team, Player player) {
        return name(team.getTeamMembers().get(team.getTeamMembers().get(0).equals(player.getUniqueId()) ? 1 : 0));
    }

    @Test
    void doublesTeammatesTakeAlternateShots() {
        queue("doubles", "Alice", "Bob", "Carol", "Dave");
        RoundImpl round = activeRound("Alice");
        Team first = team(round, "Alice");
        assertSame(first, team(round, "Bob"));
        assertNotSame(first, team(round, "Carol"));
        Map<Team, UUID> last = new HashMap<>();
        Map<Team, Integer> throwsMade = new HashMap<>();
        // The loop ends when nextThrower gives null; the checks after it then expect every team to
        // have holed out on the single hole.
        for (Player player = nextThrower(round); player != null; player = nextThrower(round)) {
            // Member 1 is expected only when member 0 threw last for this team; with no entry yet,
            // the default of member 1 makes member 0 the first expected thrower.
            Team team = team(round, player.getName());
            // The first member opens the hole; after that the two take turns.
            assertEquals(last.getOrDefault(team, team.getTeamMembers().get(1)).equals(team.getTeamMembers().get(0))
                    ? team.getTeamMembers().get(1) : team.getTeamMembers().get(0), player.getUniqueId());
            String mate = mate(team, player);
            clear(mate);
            // The waiting teammate tries to throw and must be told it is not their turn.
            run("hold " + mate + " 0", "right " + mate);
            assertEquals("Your teammate throws next (alternate shot).", chat(mate));
            last.put(team, player.getUniqueId());
            throwsMade.merge(team, 1, Integer::sum);
            throwDisc(round, player);
        }
        for (Map.Entry<Team, Integer> team : throwsMade.entrySet()) {
            ScoreCard card = round.getScoreCardByTeam(team.getKey());
            assertEquals(1, card.getHoledOutCount());
            // Each team's total strokes must be at least the number of throws the loop saw it
            // make.
            assertTrue(card.getTotalStrokes() >= team.getValue());
        }
    }

    @Test
    void bestShotTeamsChooseOneOfTheirLies() {
        queue("best-shot", "Erin", "Finn", "Gina", "Hugo");
        RoundImpl round = activeRound("Erin");
        // Each member throws from the team's lie; no stroke counts until the team has a lie.
        Team team = null;
        while (team == null) {
            // A null thrower here means play has stopped for a team to choose a lie, and
            // choosingLie names that team.
            Player player = nextThrower(round, false);
            if (player == null) {
                team = round.play().choosingLie();
                break;
            }
            Team own = team(round, player.getName());
            Location lie = round.play().lie(own);
            int strokes = round.getScoreCardByTeam(own).getCurrentStrokes();
            throwDisc(round, player);
            // After member 0 throws, while no choice is pending, the team's lie and strokes must
            // be unchanged, so the mate still throws from the same spot.
            if (round.play().choosingLie() == null && own.getTeamMembers().get(0).equals(player.getUniqueId())) {
                assertEquals(lie, round.play().lie(own));
                assertEquals(strokes, round.getScoreCardByTeam(own).getCurrentStrokes());
            }
        }
        assertNotNull(team);
        // The owner makes the choice; member 1 is taken as the mate whose throw lie 2 refers to.
        String chooser = name(team.getOwner()), mate = name(team.getTeamMembers().get(1));
        String other = round.getTeams().get(round.getTeams().indexOf(team) == 0 ? 1 : 0).getOwner().equals(player("Erin").getUniqueId())
                ? "Erin" : name(round.getTeams().get(round.getTeams().indexOf(team) == 0 ? 1 : 0).getOwner());
        int strokes = round.getScoreCardByTeam(team).getCurrentStrokes();
        clear(chooser);
        clear(other);
        // Four bad attempts: lie 3 is out of range, extra arguments bring the usage line, an
        // unknown id counts as an expired choice, and the other team has nothing to choose; the
        // chooser's three replies must come in this order.
        run(chooser + " /ndg lie 3", chooser + " /ndg lie 1 a b", chooser + " /ndg lie 1 " + UUID.randomUUID(),
                other + " /ndg lie 1");
        assertEquals("Choose lie 1 or 2.\nUse /ndg lie 1 or /ndg lie 2.\nThat lie choice expired. Use /ndg lie to see the current options.",
                chat(chooser));
        assertEquals("Your team does not have a lie to choose right now.", chat(other));
        run(chooser + " /ndg lie 2");
        assertTrue(chat(chooser).contains(chooser + " selected lie 2 (" + mate + "'s throw)."), chat(chooser));
        // Choosing the lie adds a single counted stroke for the two throws.
        assertEquals(strokes + 1, round.getScoreCardByTeam(team).getCurrentStrokes());
        // Both members stand on the chosen lie.
        Location lie = round.play().lie(team);
        assertTrue(player(chooser).getLocation().distance(lie) < 0.01 && player(mate).getLocation().distance(lie) < 0.01);

        // Finishing the hole must leave exactly one hole score on the team's card.
        playOut(round, 200);
        assertEquals(1, round.getScoreCardByTeam(team).getHoleScores().size());
    }

    @Test
    void worstShotTeamsPlayTheFartherLie() {
        queue("worst-shot", "Ivan", "Jade", "Kurt", "Lena");
        RoundImpl round = activeRound("Ivan");
        Player player = nextThrower(round);
        Team team = team(round, player.getName());
        String firstName = player.getName(), mateName = mate(team, player);
        clear(mateName);
        run("hold " + mateName + " 0", "right " + mateName);
        assertEquals("Your teammate throws next in Worst Shot Doubles.", chat(mateName));
        // A short putt and a long drive from the tee: the team plays on from the putt's lie, the
        // one farther from the basket.
        clear(firstName);
        throwWith(round, player, 0, 4);
        Player mate = nextThrower(round);
        assertEquals(mateName, mate.getName());
        clear(mateName);
        throwWith(round, mate, 2, 16);
        // Each thrower's chat holds the candidate line for their own throw: the first match comes
        // from the short throw, the second from the long one.
        Matcher first = CANDIDATE.matcher(chat(firstName)), second = CANDIDATE.matcher(chat(mateName));
        assertTrue(first.find() && second.find(), chat(firstName) + chat(mateName));
        assertTrue(Integer.parseInt(first.group(1)) > Integer.parseInt(second.group(1)), chat(firstName) + chat(mateName));
        assertTrue(chat(mateName).contains("Worst Shot used " + firstName + "'s lie."), chat(mateName));
        Location lie = round.play().lie(team);
        // The team's lie must be the farther candidate: a lie 22.6 blocks out rounds to 23 and
        // must equal the reported 23.
        assertEquals(Integer.parseInt(first.group(1)), Math.round(lie.distance(round.getCourse().basket(lie.getWorld(), 0))));
        // The two throws from the tee count as one team stroke.
        assertEquals(1, round.getScoreCardByTeam(team).getCurrentStrokes());

        playOut(round, 200);
        for (Team side : round.getTeams()) assertEquals(1, round.getScoreCardByTeam(side).getHoleScores().size());
    }
}
