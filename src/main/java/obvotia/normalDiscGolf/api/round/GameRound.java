/*
 * Defines one round: a course, an ordered list of teams, one score card per team, and a turn
 * manager that tracks which team throws. Start, end, cancel and state come from RoundLifecycle.
 * Type, division and privacy come from DelegateRoundSettings, so an implementer only supplies
 * getSettings. Team membership, cards and turns are reached through the manager objects returned
 * here. addTeam, getScoreCardByTeam and setTeamScored offer shorter routes to the same data. A
 * round is set up with teams, started, ticked by the task given to setGameTask, and finally
 * disposed, which also cancels that task.
 */
package obvotia.normalDiscGolf.api.round;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import obvotia.normalDiscGolf.api.course.Course;
import obvotia.normalDiscGolf.api.round.delegate.settings.DelegateRoundSettings;
import obvotia.normalDiscGolf.api.round.lifecycle.RoundLifecycle;
import obvotia.normalDiscGolf.api.round.turn.RoundTurnManager;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.common.round.DefaultRoundScoreCardManager;
import obvotia.normalDiscGolf.common.round.DefaultRoundTeamManager;
import obvotia.normalDiscGolf.impl.player.PlayerDataManager;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;

import org.bukkit.scheduler.BukkitTask;

/**
 * One round of disc golf. Rounds are compared by identity. The id is unique and names the round's
 * course world.
 */
public interface GameRound extends RoundLifecycle, DelegateRoundSettings {

    String getId();

    Course getCourse();

    /** Zero-based. */
    int getCurrentHole();

    /**
     * A copy in the order teams were added, so callers may remove teams while walking it.
     */
    List<Team> getTeams();

    /**
     * Returns false when the round is full or already holds the team.
     */
    boolean addTeam(Team team);

    void removeTeam(Team team);

    boolean containsPlayer(UUID player);

    boolean isFull();

    Map<Team, ScoreCard> getScoreCards();

    /** Null until cards are handed out at the start, or for a team without a card. */
    ScoreCard getScoreCardByTeam(Team team);

    /** The card of the player's team, or null. */
    ScoreCard getScoreCardById(UUID player);

    PlayerDataManager getPlayerDataManager();

    DefaultRoundTeamManager getRoundTeamManager();

    DefaultRoundScoreCardManager getRoundScoreCardManager();

    RoundTurnManager getRoundTurnManager();

    /** Marks the team as done with the hole. */
    void setTeamScored(int hole, Team team);

    /** The repeating round tick. dispose cancels it. */
    void setGameTask(BukkitTask task);

    /** Releases everything the round holds once its players are restored. */
    void dispose();

}
