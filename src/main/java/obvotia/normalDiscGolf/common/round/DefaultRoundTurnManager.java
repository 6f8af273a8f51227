/*
 * Drives play hole by hole for a RoundImpl. It keeps the hole index, the team holding the turn and
 * the set of teams done with the hole. setTeamScored marks a team done, and nextTurn walks the
 * round's team list in a cycle from the current team to the next unfinished one. When none
 * remains, completeHole picks the next step by round kind: match play ends once its score is
 * decided, elimination replays ties or wraps the course, and other rounds end after the last hole.
 * startHole clears the finished set, draws a random first team and moves players to the tee.
 */
package obvotia.normalDiscGolf.common.round;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.round.turn.RoundTurnManager;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.round.EliminationRound;
import obvotia.normalDiscGolf.impl.round.MatchPlayRound;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.round.RoundPresentation;
import obvotia.normalDiscGolf.impl.round.RoundState;

/**
 * Owns the current hole and whose turn it is. At most one team has the turn. Teams take one turn
 * each in list order, skipping teams that finished the hole. When every team has finished, the
 * hole is settled and play moves to the next hole, or the round ends after the last one.
 */
public class DefaultRoundTurnManager implements RoundTurnManager {
    private final RoundImpl round;
    // Teams compare by identity, so the set follows a team while its members change.
    private final Set<Team> finished = new HashSet<>();
    private Team current;
    /** Where the current team stood in the list, so a departure does not skip the team after it. */
    private int slot;
    private int hole;

    public DefaultRoundTurnManager(RoundImpl round) {
        this.round = round;
    }

    public int getCurrentHole() {
        return hole;
    }

    @Override
    public void selectRandomTeamTurn() {
        // When every team is finished, or there are no teams, the list is empty and no team holds
        // the turn.
        List<Team> open = round.getTeams().stream().filter(team -> !finished.contains(team)).toList();
        current = open.isEmpty() ? null : open.get(ThreadLocalRandom.current().nextInt(open.size()));
        // slot takes the chosen team's index, or -1 when it is not in the list.
        slot = round.getTeams().indexOf(current);
    }

    public boolean isTurn(Team team) {
        // null never counts as having the turn, even while no team holds it.
        return team != null && team == current;
    }

    public boolean hasFinishedHole(Team team) {
        return finished.contains(team);
    }

    /** A mark for another hole, for example a late one, is ignored. */
    public void setTeamScored(int hole, Team team) {
        if (hole == this.hole) finished.add(team);
    }

    /**
     * Passes the turn to the next team after the current one that still has the hole to play. When
     * none is left the hole is complete.
     */
    public void nextTurn() {
        // Does nothing before play starts or after the round is over.
        if (round.isOver() || round.getState() != RoundState.START) return;
        List<Team> teams = round.getTeams();
        // A removed current team left its slot to the team after it, which goes next.
        int from = teams.contains(current) ? teams.indexOf(current) : slot - 1;
        for (int step = 1; step <= teams.size(); step++) {
            // floorMod wraps past the end and also maps a from of -1 to index 0. With no teams,
            // the loop never runs and the hole completes.
            Team next = teams.get(Math.floorMod(from + step, teams.size()));
            if (!finished.contains(next)) {
                current = next;
                slot = teams.indexOf(next);
                // With one unfinished team left, the last step wraps back to it, so it keeps the
                // turn and turnChanged still runs.
                round.play().turnChanged();
                return;
            }
        }
        current = null;
        completeHole();
    }

    /**
     * Brings the turn state in line with the teams after a departure, without moving the turn on.
     */
    public void reconcile() {
        List<Team> teams = round.getTeams();
        // Drops finished marks for teams that left, so the set only holds present teams.
        finished.retainAll(teams);
        // A departed current team clears the turn but leaves slot at its old index, which nextTurn
        // uses to find the team that moved into it.
        if (!teams.contains(current)) current = null;
        else slot = teams.indexOf(current);
    }

    private void completeHole() {
        if (round instanceof MatchPlayRound match) {
            match.finishMatchHole();
            // The match ends as soon as its score is decided, even if holes remain.
            if (match.score().isComplete()) {
                endRound();
                return;
            }
        } else if (round instanceof EliminationRound elimination) {
            // finishStage returning true means the hole is replayed; the false preview flag goes
            // on to tee placement.
            if (elimination.finishStage()) {
                // The tied teams replay the hole from the tee while everyone else stays safe.
                startHole(hole, false);
                return;
            }
            // Ends when one team or none remains.
            if (round.getTeams().size() <= 1) {
                endRound();
                return;
            }
            // Elimination goes on until one player is left, so a short course starts over.
            startHole((hole + 1) % round.getCourse().holes(), true);
            return;
        }
        // The hole index is zero-based: on a 9-hole course, finishing index 8 ends the round.
        if (hole + 1 >= round.getCourse().holes()) {
            endRound();
            return;
        }
        startHole(hole + 1, true);
    }

    /**
     * The first team of each hole is drawn at random. The play state is rebuilt here, so the
     * round tick finds the hole already started.
     */
    private void startHole(int next, boolean preview) {
        // Set before the finished set is rebuilt, so setTeamScored accepts marks only for the new
        // hole from here on.
        hole = next;
        finished.clear();
        // Safe elimination teams count as finished, so they get no turn and do not hold up the
        // hole.
        if (round instanceof EliminationRound elimination)
            for (Team team : round.getTeams())
                if (elimination.isSafe(team)) finished.add(team);
        // Only the first team is random; later turns on this hole follow list order from it.
        selectRandomTeamTurn();
        round.play().startHole();
        NormalDiscGolfPlugin plugin = NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class);
        // Tee placement only fails when the course world is gone, and then the round cannot go on.
        if (!RoundPresentation.placePlayersAtCurrentTee(plugin, round, preview))
            NDGManager.getInstance().getRoundHandler().cancelRound(round);
    }

    private void endRound() {
        // Ending is handed to the round handler instead of being done here.
        NDGManager.getInstance().getRoundHandler().endRound(round);
    }
}
