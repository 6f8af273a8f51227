package obvotia.normalDiscGolf.competition;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.event.GoalScoreEvent;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;
import obvotia.normalDiscGolf.impl.round.RoundImpl;

/** Plays competition rounds to their end for the tests of this folder. */
abstract class CompetitionPlay extends PluginTest {
    /** Players join and load the resource pack, which queueing asks for. */
    static void join(String... names) {
        for (String name : names) run("join " + name, "pack " + name + " successfully_loaded");
        run("tick 2");
    }

    /** Ticks until the player's round has started; its course is generated first. */
    static RoundImpl activeRound(String name) {
        UUID id = player(name).getUniqueId();
        for (int wait = 0; wait < 100; wait++) {
            for (GameRound round : manager().getRoundHandler().getActiveRounds()) {
                if (round.containsPlayer(id)) return (RoundImpl) round;
            }
            run("tick 20");
        }
        throw new AssertionError(name + " is in no active round");
    }

    /**
     * Plays the current hole: on each turn its player throws through the power meter, and once a
     * player has taken at least the given strokes the disc is holed as the flight does (the basket
     * event, then the turn moves on).
     */
    static void playHole(RoundImpl round, Map<String, Integer> strokesEach) {
        Map<String, Integer> left = new HashMap<>(strokesEach);
        int hole = round.getCurrentHole();
        for (int wait = 0; !left.isEmpty() && wait < 200; wait++) {
            Team turn = round.getTeams().stream().filter(round::isTurn).findFirst().orElse(null);
            if (turn == null) {
                run("tick 20");
                continue;
            }
            String name = server.getPlayer(turn.getOwner()).getName();
            run("hold " + name + " 0", "right " + name, "tick 12", "left " + name, "tick 300");
            ScoreCard card = round.getScoreCardByTeam(turn);
            // A throw that found the basket by itself already scored the hole.
            boolean holed = card.getHoleScores().containsKey(hole);
            if (!holed && card.getCurrentStrokes() >= left.get(name)) {
                server.getPluginManager().callEvent(new GoalScoreEvent(server.getPlayer(turn.getOwner()), hole, round, 3.0));
                holed = true;
            }
            if (holed) left.remove(name);
        }
        if (!round.isOver()) round.nextTurn();
    }
}
