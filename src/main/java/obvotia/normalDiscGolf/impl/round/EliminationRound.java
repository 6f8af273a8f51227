/*
 * Runs an elimination format on top of the free-for-all round: after each hole, `finishStage`
 * compares the hole scores of the players still contending and either starts a shootout replay of
 * the hole or knocks one player out. Entrant names are captured once in `open`, so messages and
 * standings still work after a player leaves. `knockouts` records removals in order, and both
 * `place` and `results` derive standings from it, with the last one out ranked just behind the
 * winner. `shootout` and `replay` exist only for the hole in progress and are cleared whenever a
 * hole is settled.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Elimination starts with every entrant in the field. After each hole, the
 * highest stroke score (or a random draw among those tied for it) leaves
 * the competition; players tied for it replay the same hole up to twice.
 */
public final class EliminationRound extends FFARound {

    /**
     * Number of replays of one hole allowed before a random draw decides among the tied players.
     */
    private static final int MAX_SHOOTOUTS = 2;

    /**
     * Owner id to display name, in the order `getTeams` gave at `open`; its key set is the entrant
     * list returned by `entrants`.
     */
    private final Map<UUID, String> names = new LinkedHashMap<>();
    private final Map<UUID, Integer> baskets = new HashMap<>();
    /**
     * Owners in the order they left by elimination or forfeit; index 0 went out first.
     */
    private final List<UUID> knockouts = new ArrayList<>();
    /**
     * Teams replaying the current hole; empty when no shootout is running, which makes `isSafe`
     * false for everyone.
     */
    private Set<Team> shootout = Set.of();
    /**
     * Shootouts played on the current hole so far, from 0 up to `MAX_SHOOTOUTS`.
     */
    private int replay;

    public EliminationRound(CourseImpl course, String roundName, DefaultRoundSettings settings) {
        super(course, roundName, settings);
    }

    public boolean hasOpponents() {
        // Counts only full teams whose owner is online, and `limit(2)` stops the scan once two are
        // found.
        return getTeams().stream()
                .filter(team -> team.isFull() && Bukkit.getPlayer(team.getOwner()) != null)
                .limit(2)
                .count() == 2;
    }

    public void open() {
        // Each owner must be online here, since the name is read from the live player.
        for (Team team : getTeams()) {
            names.put(team.getOwner(), Bukkit.getPlayer(team.getOwner()).getName());
        }
        play().message(ChatColor.GREEN + "Elimination: The highest stroke count goes out after each hole.");
        play().message(ChatColor.GRAY + "Tied players replay the hole. If two shootouts stay tied, a draw breaks the tie.");
    }

    public boolean isSafe(Team team) {
        // During a shootout, everyone outside the tie has already survived this hole and is left
        // out of the next comparison.
        return replay > 0 && !shootout.contains(team);
    }

    public void recordBasket(UUID player) { baskets.merge(player, 1, Integer::sum); }
    public int rewardBaskets(UUID player) { return baskets.getOrDefault(player, 0); }
    public Set<UUID> entrants() { return names.keySet(); }

    public int place(UUID entrant) {
        // A player still in the round gets place 1. Otherwise the place counts back from the end:
        // with knockouts [A, B, C], C gives 3 - 2 + 1 = 2 and A gives 3 - 0 + 1 = 4.
        int eliminated = knockouts.lastIndexOf(entrant);
        return eliminated < 0 ? 1 : knockouts.size() - eliminated + 1;
    }

    /**
     * Returns true when the current hole must be replayed by the tied players, and false once the
     * hole is settled.
     */
    public boolean finishStage() {
        List<Team> contenders = getTeams().stream().filter(team -> !isSafe(team)).toList();
        int hole = getCurrentHole();
        // With one contender or none, nobody is eliminated and the hole is simply closed.
        if (contenders.size() > 1) {
            int highest = contenders.stream()
                    .mapToInt(team -> getScoreCardByTeam(team).getHoleScores().get(hole))
                    .max()
                    .orElseThrow();
            List<Team> worst = contenders.stream()
                    .filter(team -> getScoreCardByTeam(team).getHoleScores().get(hole) == highest)
                    .toList();

            // Example: scores 4, 5, 5 with replay 0 make the two 5s shoot out. If they tie again,
            // replay becomes 2. A third tie then reaches the draw below.
            if (worst.size() > 1 && replay < MAX_SHOOTOUTS) {
                shootout = Set.copyOf(worst);
                replay++;
                String tied = String.join(", ", worst.stream().map(team -> names.get(team.getOwner())).toList());
                play().message(ChatColor.GOLD + "Hole " + (hole + 1) + " tied at " + highest
                        + " strokes. Shootout " + replay + ": " + tied + " replay this hole.");
                // Only the tied teams get fresh cards, so only their replayed strokes are compared
                // next time.
                resetCards(worst);
                return true;
            }

            // With a single worst player the draw has one choice, so the random pick only matters
            // for a tie that outlasted the shootouts.
            Team eliminated = worst.get(ThreadLocalRandom.current().nextInt(worst.size()));
            UUID id = eliminated.getOwner();
            String reason = worst.size() == 1 ? highest + " strokes" : "draw among players tied at " + highest + " strokes";
            play().message(ChatColor.RED + names.get(id) + " was eliminated on hole " + (hole + 1) + " (" + reason + ").");
            knockouts.add(id);
            play().removeEliminated(eliminated);
            Player player = Bukkit.getPlayer(id);
            // An eliminated player may already be offline, so the session is restored only for a
            // live player.
            if (player != null) {
                NDGManager.getInstance().getPlayerSessionManager().restorePlayer(player);
            }
        }
        shootout = Set.of();
        replay = 0;
        // Every remaining team starts the next hole with an empty card.
        resetCards(getTeams());
        return false;
    }

    private void resetCards(List<Team> teams) {
        for (Team team : teams) {
            getRoundScoreCardManager().addScoreCard(team, new ScoreCard());
        }
    }

    public void forfeit(UUID player) {
        knockouts.add(player);
        // Removing the count makes `rewardBaskets` return 0 for a forfeiting player.
        baskets.remove(player);
        play().message(ChatColor.YELLOW + names.get(player) + " forfeited Elimination.");
    }

    public String stageLine() {
        // The shootout number is appended only while a replay is running.
        return "Players remaining: " + getTeams().size() + (replay == 0 ? "" : " • Shootout " + replay);
    }

    public List<String> results() {
        // Expects exactly the winner to be left as the first remaining team.
        UUID winner = getTeams().get(0).getOwner();
        ArrayList<String> lines = new ArrayList<>();
        lines.add("Elimination winner: " + names.get(winner) + "!");
        lines.add("Final standings:");
        lines.add("1. " + names.get(winner));
        for (int i = knockouts.size() - 1; i >= 0; i--) {
            // Knockouts are listed newest first, numbered from the list size: after the three
            // header lines the last player out is "2.", the one before "3.", and so on.
            lines.add((lines.size() - 1) + ". " + names.get(knockouts.get(i)));
        }
        return lines;
    }
}
