/*
 * Runs a two-player match-play round on the shared round machinery, with a MatchPlayScore built
 * from the first two teams' owners deciding each hole. openMatch must run before any hole is
 * finished or awarded, because the score field stays null until then. A finished hole reads each
 * player's strokes for the current hole from their scorecard, and a conceded hole goes to the
 * conceding owner's opponent. Each result is broadcast as chat lines built by the text helpers,
 * which resolve player names by UUID.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.UUID;

import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.course.CourseImpl;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Two-player hole-by-hole match.
 */
public final class MatchPlayRound extends RoundImpl {
    public static final int PLAYERS = 2;

    private MatchPlayScore score;

    public MatchPlayRound(CourseImpl course, String roundId, DefaultRoundSettings settings) {
        super(course, roundId, settings);
    }

    /**
     * True only with exactly two teams, each of one member, whose owners are both online; a third
     * team or an offline owner gives false.
     */
    public boolean hasOpponents() {
        return getTeams().size() == PLAYERS && getTeams().stream()
                .allMatch(team -> team.getTeamMembers().size() == 1 && Bukkit.getPlayer(team.getOwner()) != null);
    }

    public void openMatch() {
        score = new MatchPlayScore(getTeams().get(0).getOwner(), getTeams().get(1).getOwner(), getCourse().holes());
        play().message(ChatColor.GREEN + "Match Play: " + playerName(score.first()) + " vs "
                + playerName(score.second()) + " over " + getCourse().holes() + " holes.");
    }

    public MatchPlayScore score() {
        return score;
    }

    public void finishMatchHole() {
        final int hole = getCurrentHole();
        // Skips a hole that is already recorded, for example one awarded by concession, so its
        // strokes are not counted a second time; the score takes hole indexes only in order from
        // 0.
        if (score.holes().size() > hole) return;
        final int first = getScoreCardById(score.first()).getHoleScores().get(hole);
        final int second = getScoreCardById(score.second()).getHoleScores().get(hole);
        announce(score.recordStrokes(hole, first, second));
    }

    public void awardMatchHole(Team conceding, String reason) {
        announce(score.award(getCurrentHole(), conceding.getOwner(), reason));
    }

    private void announce(MatchPlayScore.Hole hole) {
        play().message(ChatColor.GOLD + describe(hole));
        play().message(ChatColor.GRAY + scoreLine());
    }

    public String describe(MatchPlayScore.Hole hole) {
        final String prefix = "Hole " + (hole.index() + 1) + ": ";
        // An awarded hole always has a winner, so a halved hole came from equal strokes and either
        // count stands for both players.
        if (hole.winner() == null) return prefix + "Halved (" + strokeCount(hole.firstStrokes()) + " each).";
        final String ending = hole.awardReason() == null
                ? Math.min(hole.firstStrokes(), hole.secondStrokes()) + "–"
                + Math.max(hole.firstStrokes(), hole.secondStrokes()) + " strokes"
                : hole.awardReason();
        return prefix + playerName(hole.winner()) + " wins (" + ending + ").";
    }

    public String scoreLine() {
        final UUID leader = score.leader();
        return "Match score: " + (leader == null ? "All square" : playerName(leader) + " "
                + score.margin() + " up");
    }

    public String resultLine() {
        final UUID winner = score.winner();
        if (winner == null) return "Match result: Draw (all square).";
        if (score.forfeiter() != null) return "Match result: " + playerName(winner) + " wins by forfeit.";
        // A win before the last hole reads like "3 and 2", meaning 3 holes up with 2 left
        // unplayed; a win on the last hole reads "1 up".
        final String margin = score.holesRemaining() == 0 ? score.margin() + " up"
                : score.margin() + " and " + score.holesRemaining();
        return "Match result: " + playerName(winner) + " wins " + margin + ".";
    }

    public String resultsLine() {
        return "Hole wins: " + playerName(score.first()) + " " + score.wins(score.first()) + " • "
                + playerName(score.second()) + " " + score.wins(score.second()) + " • Halved " + score.halved();
    }

    public static String strokeCount(int strokes) {
        return strokes + (strokes == 1 ? " stroke" : " strokes");
    }

    public String playerName(UUID id) {
        final Player player = Bukkit.getPlayer(id);
        // Falls back to the offline player record, then to the raw UUID text when no name is
        // known.
        final String name = player != null ? player.getName() : Bukkit.getOfflinePlayer(id).getName();
        return name == null ? id.toString() : name;
    }
}
