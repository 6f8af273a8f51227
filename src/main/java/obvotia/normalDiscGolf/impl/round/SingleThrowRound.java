package obvotia.normalDiscGolf.impl.round;

import java.util.UUID;

import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Shared flow for rounds where each hole is decided by a single throw. */
public abstract class SingleThrowRound extends FFARound {
    protected SingleThrowRound(CourseImpl course, String id, DefaultRoundSettings roundSettings) {
        super(course, id, roundSettings);
    }

    public boolean hasFinishedHole(Team team) {
        return getRoundTurnManager().hasFinishedHole(team);
    }

    public final String holeResult(Team team) {
        return holeResult(team, getCurrentHole());
    }

    /** The result text for the given team on the given hole. */
    public abstract String holeResult(Team team, int holeNumber);

    /**
     * By default every finished throw counts as a miss. A reason is given only for hazards.
     */
    public void finishThrow(Team team, Location landing, boolean hazard) {
        miss(team, hazard ? "hazard or out of bounds" : null);
    }

    /** Records a miss for the team, with an optional reason message. */
    public abstract void miss(Team team, String message);

    /**
     * Ends the team's current hole with no basket: strokes are reset, the streak is broken and the
     * team is marked as done.
     */
    protected void completeWithoutBasket(Team team) {
        ScoreCard card = getScoreCardByTeam(team);
        card.resetCurrentStrokes();
        card.breakBasketStreak();
        setTeamScored(getCurrentHole(), team);
    }

    /**
     * Falls back to the offline name, and then to the UUID text if no name is known.
     */
    protected String name(UUID id) {
        Player player = Bukkit.getPlayer(id);
        String name = player == null ? Bukkit.getOfflinePlayer(id).getName() : player.getName();
        return name == null ? id.toString() : name;
    }
}
