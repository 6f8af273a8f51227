/*
 * Holds the state of one round on a course and answers the GameRound queries by forwarding to
 * per-round managers for teams, score cards, turns and play state. Score-card lookups by player go
 * through the team list, so a player's card is the card of the first team that contains them.
 * Lifecycle wiring is delegated to the lifecycle object built at field initialisation. Subclasses
 * supply the format. dispose tears down the repeating game task, the play state and any disc
 * flights registered under the round id.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.api.round.delegate.Wirable;
import obvotia.normalDiscGolf.api.round.delegate.lifecycle.DelegateRoundLifecycle;
import obvotia.normalDiscGolf.api.round.lifecycle.RoundLifecycle;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.common.round.DefaultRoundScoreCardManager;
import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.common.round.DefaultRoundTeamManager;
import obvotia.normalDiscGolf.common.round.DefaultRoundTurnManager;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.course.custom.CustomCourse;
import obvotia.normalDiscGolf.impl.manager.flight.DiscFlightManager;
import obvotia.normalDiscGolf.impl.player.PlayerDataManager;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The base of every round format. It owns its own lifecycle, teams, cards, turns and play state;
 * the lifecycle calls are forwarded to a DefaultRoundLifecycle that RoundHandler wires to it.
 */
public abstract class RoundImpl implements GameRound, DelegateRoundLifecycle {
    private final CourseImpl course;
    private final String id;
    private final DefaultRoundSettings settings;
    /**
     * wire, unwire and isWired cast this object to Wirable, so createDefault must return a Wirable
     * or those calls throw ClassCastException.
     */
    private final RoundLifecycle lifecycle = DelegateRoundLifecycle.createDefault();
    private final DefaultRoundTeamManager teams;
    private final DefaultRoundScoreCardManager scoreCards = new DefaultRoundScoreCardManager();
    private final DefaultRoundTurnManager turns = new DefaultRoundTurnManager(this);
    private final RoundPlayState play;
    private BukkitTask gameTask;

    protected RoundImpl(CourseImpl course, String id, DefaultRoundSettings settings) {
        this.course = course;
        this.id = id;
        this.settings = settings;
        // The team manager's capacity comes from the settings, and isFull answers from it.
        this.teams = new DefaultRoundTeamManager(settings.maxTeams());
        // Created last: the play state reads the id and the format as soon as it is built.
        this.play = new RoundPlayState(this);
    }

    @Override
    public String getId() { return id; }

    @Override
    public CourseImpl getCourse() { return course; }

    @Override
    public DefaultRoundSettings getSettings() { return settings; }

    @Override
    public RoundLifecycle getRoundLifecycle() { return lifecycle; }

    @Override
    public void wire(GameRound round, Plugin plugin) { ((Wirable) lifecycle).wire(round, plugin); }

    @Override
    public void unwire() { ((Wirable) lifecycle).unwire(); }

    @Override
    public boolean isWired() { return ((Wirable) lifecycle).isWired(); }

    public RoundPlayState play() { return play; }

    /**
     * Generated courses live in a world named after the round; a custom course keeps its own
     * world. Null while that world is not loaded.
     */
    public World world() {
        // For a generated course the round id doubles as the world name, so the id decides which
        // world is looked up.
        return Bukkit.getWorld(course instanceof CustomCourse custom ? custom.worldName() : id);
    }

    @Override
    public int getCurrentHole() { return turns.getCurrentHole(); }

    @Override
    public List<Team> getTeams() { return teams.getTeams(); }

    @Override
    public boolean addTeam(Team team) { return teams.addTeam(team); }

    @Override
    public void removeTeam(Team team) { teams.removeTeam(team); }

    @Override
    public boolean containsPlayer(UUID player) {
        // Scans every team in order; false when the player is on none.
        return getTeams().stream().anyMatch(team -> team.contains(player));
    }

    @Override
    public boolean isFull() { return teams.isFull(); }

    @Override
    public Map<Team, ScoreCard> getScoreCards() { return scoreCards.getScoreCards(); }

    @Override
    public ScoreCard getScoreCardByTeam(Team team) { return scoreCards.getScoreCard(team); }

    @Override
    public ScoreCard getScoreCardById(UUID player) {
        // Returns null when no team holds the player. A player on two teams gets only the first
        // team's card.
        return getTeams().stream().filter(team -> team.contains(player)).findFirst()
                .map(scoreCards::getScoreCard).orElse(null);
    }

    @Override
    public PlayerDataManager getPlayerDataManager() { return NDGManager.getInstance().getPlayerDataManager(); }

    @Override
    public DefaultRoundTeamManager getRoundTeamManager() { return teams; }

    @Override
    public DefaultRoundScoreCardManager getRoundScoreCardManager() { return scoreCards; }

    @Override
    public DefaultRoundTurnManager getRoundTurnManager() { return turns; }

    @Override
    public void setTeamScored(int hole, Team team) { turns.setTeamScored(hole, team); }

    public boolean isTurn(Team team) { return turns.isTurn(team); }

    /** Moves play on after a resolved turn; settles the hole once every team has finished it. */
    public void nextTurn() { turns.nextTurn(); }

    @Override
    public void setGameTask(BukkitTask task) {
        // Cancelling the old task first keeps at most one game task per round. Passing null just
        // cancels the current one.
        if (gameTask != null) gameTask.cancel();
        gameTask = task;
    }

    @Override
    public void dispose() {
        // The task is cancelled before the play state is disposed, so no later tick of it runs.
        // Clearing the field lets a repeated dispose or a later setGameTask skip the cancelled
        // task.
        if (gameTask != null) gameTask.cancel();
        gameTask = null;
        play.dispose();
        // Flight cleanup is keyed by the round id, the same string used as a generated course's
        // world name.
        DiscFlightManager.cleanupRound(id);
    }
}
