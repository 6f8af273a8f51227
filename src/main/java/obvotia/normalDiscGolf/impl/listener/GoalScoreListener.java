/*
 * Turns goal-score events into a recorded basket and player feedback. An event is dropped if the
 * round is over, the hole is not the current one, the player is on no team, or handleScoring
 * rejects it. Only an accepted score marks the team as scored and triggers announcements. The
 * round type picks the chat line: ace-race rounds report an ace count, closest-to-pin rounds
 * record a zero distance with no message, and other rounds announce completion with an under-par
 * callout. Aces get a title and chime for everyone in the round, while other baskets get a title
 * for the scoring team only.
 */
package obvotia.normalDiscGolf.impl.listener;

import java.util.UUID;

import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.event.GoalScoreEvent;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;
import obvotia.normalDiscGolf.impl.round.AceRaceRound;
import obvotia.normalDiscGolf.impl.round.ClosestToPinRound;
import obvotia.normalDiscGolf.impl.round.EliminationRound;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.round.RoundPlayState;
import obvotia.normalDiscGolf.impl.round.SingleThrowRound;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class GoalScoreListener implements Listener {

    @EventHandler
    public void onGoalScore(GoalScoreEvent event) {
        // Drops late events for a hole the round has moved past, so they cannot score on the wrong
        // hole.
        if (event.getRound().isOver() || event.getHoleNumber() != event.getRound().getCurrentHole()) {
            return;
        }

        Team scoringTeam = findPlayerTeam(event.getRound(), event.getPlayer().getUniqueId());
        if (scoringTeam == null) {
            return;
        }

        // Only a true result means handleScoring has already written the basket to the score card,
        // so all later reads of that basket rely on this check.
        if (handleScoring(event, scoringTeam)) {
            if (event.getRound() instanceof EliminationRound eliminationRound) {
                eliminationRound.recordBasket(event.getPlayer().getUniqueId());
            }
            event.getRound().setTeamScored(event.getHoleNumber(), scoringTeam);
            // The cast requires every round that reaches this point to be a RoundImpl.
            RoundPlayState play = ((RoundImpl) event.getRound()).play();
            ScoreCard scoreCard = event.getRound().getScoreCardByTeam(scoringTeam);
            // Looks up the basket that handleScoring just stored under this hole number.
            ScoreCard.Basket basket = scoreCard.getBaskets().get(event.getHoleNumber());
            String callout = basketCallout(basket);

            if (event.getRound() instanceof AceRaceRound) {
                play.message("§6" + event.getPlayer().getName() + " aced hole " + (event.getHoleNumber() + 1) + "! (" + AceRaceRound.aceCount(scoreCard.getHoledOutCount()) + ")");
            } else if (event.getRound() instanceof ClosestToPinRound closestToPinRound) {
                // A basket counts as holing out, so the team's distance to the pin is recorded as
                // 0.
                closestToPinRound.recordDistance(scoringTeam, 0);
            } else {
                play.message("§a" + event.getPlayer().getName() + " completed hole " + (event.getHoleNumber() + 1) + "!" + (basket.underPar() ? " §6" + callout : ""));
            }

            int streak = scoreCard.getBasketStreak();
            // Only exact streak counts fire, so a streak of 4 or 6 gets no broadcast.
            boolean milestone = streak == 3 || streak == 5 || streak == 8;
            if (milestone) {
                play.message("§6" + event.getPlayer().getName() + "'s side has sunk " + streak + " holes in a row!");
            }

            if (basket.ace()) {
                String subtitle = "§f" + event.getPlayer().getName() + " §7• Hole " + (event.getHoleNumber() + 1);
                for (Team team : event.getRound().getTeams()) {
                    for (UUID id : team.getTeamMembers()) {
                        Player viewer = Bukkit.getPlayer(id);
                        // Members who are offline have no Player object and are skipped.
                        if (viewer == null) {
                            continue;
                        }
                        viewer.sendTitle("§6Ace!", subtitle, 4, 24, 8);
                        viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, SoundCategory.PLAYERS, 0.65F, 1.6F);
                    }
                }
            } else {
                for (UUID id : scoringTeam.getTeamMembers()) {
                    Player player = Bukkit.getPlayer(id);
                    if (player == null) {
                        continue;
                    }
                    // For example, a streak of 3 on hole index 4 shows "3 baskets in a row", and a
                    // streak of 1 shows "Hole 5 complete".
                    String subtitle = streak >= 2 ? "§6" + streak + " baskets in a row" : "§fHole " + (event.getHoleNumber() + 1) + " complete";
                    player.sendTitle("§a" + callout, subtitle, 5, 35, 10);
                    if (milestone) {
                        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6F, 1.4F);
                    }
                }
            }
        }
    }

    /**
     * Maps strokes minus par to a callout. For example, 2 strokes on a par 4 gives -2, which is
     * "Eagle!". Any result of -3 or less is "Albatross!", and par or worse is "Basket!". An ace is
     * checked first, so it overrides the difference.
     */
    private static String basketCallout(ScoreCard.Basket basket) {
        if (basket.ace()) {
            return "Ace!";
        }
        int difference = basket.strokes() - basket.par();
        if (difference <= -3) {
            return "Albatross!";
        }
        if (difference == -2) {
            return "Eagle!";
        }
        if (difference == -1) {
            return "Birdie!";
        }
        return "Basket!";
    }

    /**
     * Rejects the score if the team has no score card, the hole has no par, or the hole already
     * has a score, which blocks duplicate events. In single-throw rounds it also rejects a team
     * that has already finished the hole or whose stroke count is not exactly 1. On success it
     * records the basket with the current strokes and resets the counter so the next hole starts
     * from zero.
     */
    private boolean handleScoring(GoalScoreEvent event, Team scoringTeam) {
        int hole = event.getHoleNumber();
        GameRound round = event.getRound();
        ScoreCard scoreCard = round.getScoreCardByTeam(scoringTeam);
        Integer par = round.getCourse().holePars().get(hole);
        if (scoreCard == null || par == null || scoreCard.getHoleScores().containsKey(hole)) {
            return false;
        }
        if (round instanceof SingleThrowRound singleThrowRound && (singleThrowRound.hasFinishedHole(scoringTeam) || scoreCard.getCurrentStrokes() != 1)) {
            return false;
        }
        scoreCard.recordBasket(hole, scoreCard.getCurrentStrokes(), par, event.getPlayer().getUniqueId(), event.getDistance());
        scoreCard.resetCurrentStrokes();
        return true;
    }

    /**
     * Returns the first team in iteration order that lists the player, or null when no team does.
     */
    private Team findPlayerTeam(GameRound round, UUID playerID) {
        for (Team foundTeam : round.getTeams()) {
            if (foundTeam.getTeamMembers().contains(playerID)) {
                return foundTeam;
            }
        }
        return null;
    }
}
