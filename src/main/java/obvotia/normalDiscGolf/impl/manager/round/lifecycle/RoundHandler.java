/*
 * Moves each round from preparing to active and then out of both. The create methods pick the
 * round class and hand it to prepareRound. Rounds on generated courses wait in a deque, and
 * buildNext builds their worlds one at a time, with building as the single slot; courseBuilt or
 * courseFailed frees that slot and starts the next build. startRound moves a ready round into
 * activeRounds, and endRound, cancelRound and discardRound take it out of whichever set holds it
 * before teardown deletes its world.
 */
package obvotia.normalDiscGolf.impl.manager.round.lifecycle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Stream;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.api.round.lifecycle.RoundResult;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.admin.DiagnosticReports;
import obvotia.normalDiscGolf.impl.competition.DailyCourse;
import obvotia.normalDiscGolf.impl.competition.WeeklyCourse;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.course.custom.CustomCourse;
import obvotia.normalDiscGolf.impl.course.grid.CourseGridWorldCreator;
import obvotia.normalDiscGolf.impl.course.library.FeaturedChallenge;
import obvotia.normalDiscGolf.impl.course.obstacle.generator.ObstacleGenerator;
import obvotia.normalDiscGolf.impl.round.AceRaceRound;
import obvotia.normalDiscGolf.impl.round.ArcadeRound;
import obvotia.normalDiscGolf.impl.round.BestShotRound;
import obvotia.normalDiscGolf.impl.round.ClosestToPinRound;
import obvotia.normalDiscGolf.impl.round.DailyRound;
import obvotia.normalDiscGolf.impl.round.DiscRouletteRound;
import obvotia.normalDiscGolf.impl.round.DoublesRound;
import obvotia.normalDiscGolf.impl.round.EliminationRound;
import obvotia.normalDiscGolf.impl.round.FFARound;
import obvotia.normalDiscGolf.impl.round.FeaturedChallengeRound;
import obvotia.normalDiscGolf.impl.round.MatchPlayRound;
import obvotia.normalDiscGolf.impl.round.OneDiscRound;
import obvotia.normalDiscGolf.impl.round.RoundFormat;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.round.RoundPresentation;
import obvotia.normalDiscGolf.impl.round.RoundState;
import obvotia.normalDiscGolf.impl.round.SetupTestRound;
import obvotia.normalDiscGolf.impl.round.WeeklyTournamentRound;
import obvotia.normalDiscGolf.impl.round.WorstShotRound;
import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owns every round from creation to its end. A new round is preparing: its course world is built
 * in the background, one course at a time, while the queue fills it. startRound makes it active,
 * and ending, cancelling or discarding a round unloads and deletes the world built for it.
 */
public class RoundHandler {
    /** Tiles decorated per tick while a course is built. The generator also caps each tick at 6 ms. */
    private static final int TILES_PER_TICK = 8;

    /**
     * A round sits in at most one of these two sets, and that set decides what every later call
     * does with it. Insertion order is kept, so snapshots and shutdown walk rounds oldest first.
     */
    private final Set<GameRound> preparingRounds = new LinkedHashSet<>();
    private final Set<GameRound> activeRounds = new LinkedHashSet<>();
    /** Generated courses wait here in creation order. */
    private final Deque<RoundImpl> waitingCourses = new ArrayDeque<>();
    /**
     * Rounds whose generated world finished building and that have not started or been dropped
     * yet.
     */
    private final Set<GameRound> builtCourses = new HashSet<>();
    /** Worlds this handler created. Only these are protected, unloaded and deleted. */
    private final Set<String> courseWorlds = new HashSet<>();
    private final NormalDiscGolfPlugin plugin;
    /**
     * The one round whose course is being built, or null; buildNext starts nothing while it is
     * set.
     */
    private RoundImpl building;
    /**
     * The generator's task for building, kept so discardRound can cancel a build in progress.
     */
    private BukkitTask buildTask;

    public RoundHandler(NormalDiscGolfPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds the round class of the format id, so RoundFormat.of reports that format again. An
     * unknown id, or a format that cannot be played on this course, gives an FFA round.
     */
    public GameRound createQueuedRound(String formatId, CourseImpl course, String worldName, DefaultRoundSettings settings) {
        RoundFormat format = RoundFormat.parse(formatId);
        // A null from parse, meaning an unknown id, is turned into FFA before the switch, because
        // switching on a null enum would throw.
        RoundImpl round = switch (format == null ? RoundFormat.FFA : format) {
            case DOUBLES -> new DoublesRound(course, worldName, settings);
            case MATCH -> new MatchPlayRound(course, worldName, settings);
            case BEST_SHOT -> new BestShotRound(course, worldName, settings);
            case WORST_SHOT -> new WorstShotRound(course, worldName, settings);
            case ONE_DISC -> new OneDiscRound(course, worldName, settings);
            case DISC_ROULETTE -> new DiscRouletteRound(course, worldName, settings);
            case ELIMINATION -> new EliminationRound(course, worldName, settings);
            case ACE_RACE -> new AceRaceRound(course, worldName, settings);
            case CLOSEST_TO_PIN -> new ClosestToPinRound(course, worldName, settings);
            // The constructor clamps the charges to 0..9.
            case ARCADE -> new ArcadeRound(course, worldName, settings,
                    plugin.getConfig().getInt("arcade.charges-per-disc", 3));
            // For example, a DAILY format on a course that is not a DailyCourse gets an FFARound,
            // and WEEKLY without a WeeklyCourse does the same.
            case DAILY -> course instanceof DailyCourse daily
                    ? new DailyRound(daily, worldName, settings) : new FFARound(course, worldName, settings);
            case WEEKLY -> course instanceof WeeklyCourse weekly
                    ? new WeeklyTournamentRound(weekly, worldName, settings) : new FFARound(course, worldName, settings);
            default -> new FFARound(course, worldName, settings);
        };
        return prepareRound(round);
    }

    /**
     * An FFA round on the custom course itself. The course keeps its own world, so the round id
     * names no world.
     */
    public GameRound createCustomRound(CustomCourse course, DefaultRoundSettings settings) {
        // The random UUID keeps two custom rounds of the same division from sharing an id, which
        // is also the name looked up in courseWorlds.
        String id = "ndg_custom_" + settings.division().name().toLowerCase(Locale.ROOT) + "_" + UUID.randomUUID();
        // Since prepareRound never queues a custom course, its name never enters courseWorlds, and
        // teardown leaves the course's own world alone.
        return prepareRound(new FFARound(course, id, settings));
    }

    public GameRound createQueuedFeaturedChallenge(FeaturedChallenge.Definition challenge, String worldName, DefaultRoundSettings settings) {
        return prepareRound(new FeaturedChallengeRound(challenge, worldName, settings));
    }

    public GameRound createQueuedSetupTest(CourseImpl course, String worldName, DefaultRoundSettings settings) {
        return prepareRound(new SetupTestRound(course, worldName, settings));
    }

    /**
     * Takes a new round into preparation: its lifecycle is wired and a generated course is lined
     * up for building. The round id must name a world that does not exist yet.
     */
    private GameRound prepareRound(RoundImpl round) {
        round.wire(round, plugin);
        round.setState(RoundState.PREPARING);
        preparingRounds.add(round);
        // Custom courses skip the build queue; courseReady instead checks that their world is
        // loaded.
        if (!(round.getCourse() instanceof CustomCourse)) {
            waitingCourses.add(round);
            // Building starts on a later tick, so a round discarded right after creation never
            // builds anything.
            Bukkit.getScheduler().runTask(plugin, this::buildNext);
        }
        return round;
    }

    /**
     * Called for every queued round and after every finished or failed build, so the deque drains
     * one round at a time in creation order; extra calls return at once.
     */
    private void buildNext() {
        if (building != null || waitingCourses.isEmpty()) return;
        RoundImpl round = waitingCourses.poll();
        building = round;
        String name = round.getId();
        try {
            // An existing world is never taken over, since the round deletes its world at the end.
            if (Bukkit.getWorld(name) != null || Files.exists(BukkitCompatibility.generatedWorldDirectory(name)))
                throw new IllegalStateException("World " + name + " already exists");
            // The name is recorded before createWorld, so a failure from here on still reaches
            // teardown through courseFailed and removes whatever was made. A name rejected by the
            // check above is never recorded, so an existing world is never deleted.
            courseWorlds.add(name);
            World world = Bukkit.createWorld(new CourseGridWorldCreator(name, round.getCourse(), round.division()));
            if (world == null) throw new IllegalStateException("World " + name + " could not be created");
            // Generation runs over later ticks, eight tiles at a time, and its two callbacks lead
            // back to courseBuilt or courseFailed for this round.
            buildTask = new ObstacleGenerator(round.getCourse().grid(), round.division())
                    .generateObstaclesIncrementally(plugin, world, TILES_PER_TICK, null,
                            () -> courseBuilt(round), failure -> courseFailed(round, failure));
        } catch (RuntimeException failure) {
            // A setup failure takes the same path as a failure reported by the generator.
            courseFailed(round, failure);
        }
    }

    private void courseBuilt(RoundImpl round) {
        // A round discarded while its course was being built is ignored.
        if (building != round) return;
        building = null;
        buildTask = null;
        builtCourses.add(round);
        note(round, DiagnosticReports.Phase.READY);
        // The next waiting course starts right away, on this tick.
        buildNext();
    }

    private void courseFailed(RoundImpl round, RuntimeException failure) {
        // The slot is cleared before discardRound runs, so discardRound neither cancels the build
        // task nor schedules its own buildNext; the direct call at the end moves on instead.
        if (building == round) {
            building = null;
            buildTask = null;
        }
        plugin.getLogger().log(Level.SEVERE, "Could not prepare the course of round " + round.getId(), failure);
        note(round, DiagnosticReports.Phase.PREPARATION_FAILED);
        message(round, ChatColor.RED + "The course could not be prepared. Please queue again.");
        // The round leaves the queue first, as discardRound expects of its caller.
        NDGManager.getInstance().getRoundQueueManager().removeRoundFromQueue(round);
        discardRound(round);
        buildNext();
    }

    /** True once the course world is built, or for a custom course whose world is loaded. */
    public boolean courseReady(GameRound round) {
        // A generated course counts only while its round stays in builtCourses, and activate or
        // discardRound take it out again.
        return builtCourses.contains(round)
                || round instanceof RoundImpl impl && impl.getCourse() instanceof CustomCourse && impl.world() != null;
    }

    public boolean isBuildingCourse(GameRound round) {
        return round == building;
    }

    /** The queue starts a round only once courseReady holds for it. */
    public void startRound(GameRound round) {
        // A round that is not preparing, because it already started, ended or was dropped, is
        // ignored, so a second start does nothing. Readiness is not checked here.
        if (round instanceof RoundImpl impl && preparingRounds.contains(round)) activate(impl);
    }

    private void activate(RoundImpl round) {
        preparingRounds.remove(round);
        builtCourses.remove(round);
        // The round is already in activeRounds while start runs, so an endRound or cancelRound
        // made during start finds it.
        activeRounds.add(round);
        RoundResult result;
        try {
            result = round.start();
        } catch (RuntimeException failure) {
            plugin.getLogger().log(Level.SEVERE, "Could not start round " + round.getId(), failure);
            // A thrown start is handled like an INVALID result and goes through the same cleanup.
            result = RoundResult.INVALID;
        }
        if (result == RoundResult.SUCCESS) return;
        note(round, DiagnosticReports.Phase.START_FAILED);
        // Removing it here keeps a later endRound or cancelRound from acting on a round that never
        // ran.
        activeRounds.remove(round);
        // A start that got past its checks has already taken the players in, and cancelling puts
        // them back. Otherwise nobody was moved.
        if (round.getState() == RoundState.START) {
            round.cancel();
        } else {
            // For example, a NOT_ENOUGH_TEAMS result tells the players that too few are online,
            // while any other failure gets the plain message.
            message(round, ChatColor.RED + (result == RoundResult.NOT_ENOUGH_TEAMS
                    ? "The round could not start because not enough players are online."
                    : "The round could not start."));
        }
        teardown(round);
    }

    /** Ends an active round normally. Anything else is ignored, so a round never ends twice. */
    public void endRound(GameRound round) {
        // remove reports false for a round that was already ended, cancelled or never started,
        // which makes the call a no-op.
        if (!activeRounds.remove(round)) return;
        try {
            round.end();
        } finally {
            // The finally block still records the finish and removes the world when end throws;
            // the exception then propagates to the caller.
            note(round, DiagnosticReports.Phase.FINISHED);
            teardown(round);
        }
    }

    /** Cancels an active round, or drops a preparing one, taking it out of the queue too. */
    public void cancelRound(GameRound round) {
        if (activeRounds.remove(round)) {
            try {
                round.cancel();
            } finally {
                teardown(round);
            }
            return;
        }
        // A round in neither set has already ended or been dropped, and is left alone.
        if (!preparingRounds.contains(round)) return;
        message(round, ChatColor.RED + "Round canceled.");
        NDGManager.getInstance().getRoundQueueManager().removeRoundFromQueue(round);
        discardRound(round);
    }

    /**
     * Drops a round that never started, along with its course. The caller has already taken it
     * out of the queue.
     */
    public void discardRound(GameRound round) {
        // Only a round still in preparingRounds is dropped, so a repeated discard does nothing.
        if (!preparingRounds.remove(round)) return;
        waitingCourses.remove(round);
        builtCourses.remove(round);
        if (building == round) {
            if (buildTask != null) buildTask.cancel();
            building = null;
            buildTask = null;
            // The slot is freed here rather than through courseBuilt, so the next course is
            // scheduled for a later tick, and only when one is waiting.
            if (!waitingCourses.isEmpty()) Bukkit.getScheduler().runTask(plugin, this::buildNext);
        }
        // The world name was added to courseWorlds when its build began, so a half-built world is
        // unloaded and deleted too.
        teardown(round);
    }

    /**
     * Takes the player out of their active round, a forfeit or departure. The player's session is
     * restored last.
     */
    public void leavePlayer(Player player) {
        UUID id = player.getUniqueId();
        RoundPresentation.skip(player);
        // A copy is walked so that a leave which ends a round, and so removes it from
        // activeRounds, does not disturb the loop. The cast holds because prepareRound only takes
        // RoundImpl.
        for (GameRound round : List.copyOf(activeRounds)) {
            if (round.containsPlayer(id)) ((RoundImpl) round).play().leave(id);
        }
        // This runs even when the player was in no active round.
        NDGManager.getInstance().getPlayerSessionManager().restorePlayer(player);
    }

    public boolean isCourseWorld(World world) {
        return world != null && courseWorlds.contains(world.getName());
    }

    /** A snapshot, so callers may end rounds while walking it. */
    public Collection<GameRound> getActiveRounds() {
        return List.copyOf(activeRounds);
    }

    /** Rounds not started yet, including those still in the queue. A snapshot. */
    public Collection<GameRound> getPreparingRounds() {
        return List.copyOf(preparingRounds);
    }

    /**
     * Cancels every active round and drops every preparing one. Runs on disable, when no task can
     * be scheduled any more.
     */
    public void shutdown() {
        // Emptying the deque first means discardRound schedules no buildNext during shutdown,
        // since it only does so while courses are waiting.
        waitingCourses.clear();
        for (GameRound round : List.copyOf(activeRounds)) cancelRound(round);
        // Preparing rounds are discarded directly rather than through cancelRound, so their
        // players get no message and the queue is not touched.
        for (GameRound round : List.copyOf(preparingRounds)) discardRound(round);
    }

    /** Unloads and deletes the world built for the round, if this handler built one. */
    private void teardown(GameRound round) {
        String name = round.getId();
        // remove is false for a world this handler never built or has already torn down, so
        // teardown runs at most once per world.
        if (!courseWorlds.remove(name)) return;
        World world = Bukkit.getWorld(name);
        if (world != null) {
            // Anyone still in the course world is sent to the main world before it unloads.
            Location fallback = Bukkit.getWorlds().get(0).getSpawnLocation();
            for (Player player : world.getPlayers()) player.teleport(fallback);
            // unloadWorld is called without saving. When it refuses, the name is already out of
            // courseWorlds, so no later teardown retries and the folder stays on disk.
            if (!Bukkit.unloadWorld(world, false)) {
                plugin.getLogger().warning("Could not unload course world " + name + "; its files are kept.");
                return;
            }
        }
        Path directory = BukkitCompatibility.generatedWorldDirectory(name);
        if (!Files.exists(directory)) return;
        // Deepest paths first, so each directory is empty when it is deleted.
        try (Stream<Path> files = Files.walk(directory)) {
            // For example, a/b/c.yml, then a/b, then a are deleted in that order; toList reads the
            // whole walk before the first delete.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        } catch (IOException failure) {
            // The first failed delete stops the loop, so the files after it in the order remain.
            plugin.getLogger().log(Level.WARNING, "Could not delete course world " + name, failure);
        }
    }

    private void note(GameRound round, DiagnosticReports.Phase phase) {
        plugin.diagnosticReports().noteCourse(round, phase);
    }

    private static void message(GameRound round, String text) {
        // Offline members are skipped, since getPlayer gives null for them.
        for (Team team : round.getTeams()) for (UUID id : team.getTeamMembers()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) player.sendMessage(text);
        }
    }
}
