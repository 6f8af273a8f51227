/*
 * Runs the live play loop for one round. It tracks each team's lie, who threw last, the disc in
 * flight, packed, locked and roulette discs, shot setups, per-player analytics, hole wind and the
 * hole's mandatory gate. A throw goes validate, then beginShot (which records a Shot), then
 * trackGate during flight, then resolve, which counts strokes, applies penalties, moves the team
 * to its next lie and hands the turn on through round.nextTurn(). Best and Worst Shot send their
 * throws through recordPairedAttempt and continuePairedShotTurn instead, holding back the team's
 * stroke until commitPairedLie or scoreBasket settles the turn. tick() drops offline players,
 * starts a new hole when the round's hole changes, enforces turn deadlines and refreshes the HUD;
 * dispose() cancels the celebration task and clears every per-round map.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.disc.DiscType;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.cosmetic.ScoreDecal;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.course.custom.CustomCourse;
import obvotia.normalDiscGolf.impl.course.custom.CustomHoleMarkers;
import obvotia.normalDiscGolf.impl.course.event.RoundCourseEvents;
import obvotia.normalDiscGolf.impl.course.grid.MandatoryGate;
import obvotia.normalDiscGolf.impl.course.tile.TileTypes;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.disc.DiscTrajectory;
import obvotia.normalDiscGolf.impl.disc.HoleWind;
import obvotia.normalDiscGolf.impl.disc.ShotSetup;
import obvotia.normalDiscGolf.impl.disc.ThrowFeedback;
import obvotia.normalDiscGolf.impl.event.GoalScoreEvent;
import obvotia.normalDiscGolf.impl.listener.RoundPlayerListener;
import obvotia.normalDiscGolf.impl.manager.flight.DiscFlightManager;
import obvotia.normalDiscGolf.impl.manager.round.lifecycle.RoundHandler;
import obvotia.normalDiscGolf.impl.player.PlayerData;
import obvotia.normalDiscGolf.impl.player.PlayerSkills;
import obvotia.normalDiscGolf.impl.player.score.RoundAnalytics;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;
import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/** Runtime play loop, disc lifecycle, team state, and score/analytics orchestration. */
public final class RoundPlayState {
    /** The skills every player is normalized to for a rated career round. */
    private static final PlayerSkills BASELINE_SKILLS = new PlayerSkills(1, 1);
    private final RoundImpl round;
    /**
     * Can be null, which is why usesPairedAttempts and normalizesCareerSkills check for it; the ==
     * comparisons against specific formats then just evaluate false.
     */
    private final RoundFormat format;
    private final RoundCourseEvents courseEvents;
    private final RoundSpectating spectating;
    /**
     * Stays null until enableGhosts is called, so every use in this class checks for null first.
     */
    private RoundGhosts ghosts;
    private final CustomHoleMarkers customMarkers = new CustomHoleMarkers();
    /**
     * Each team's current lie. startHole resets every entry to the hole's tee, and lie() hands out
     * clones, so callers cannot move a stored lie by mutating the returned Location.
     */
    private final Map<Team, Location> lies = new HashMap<>();
    /**
     * Feeds the alternate-shot rotation in thrower(). It is cleared at each new hole, so the
     * rotation restarts with the team's first member.
     */
    private final Map<Team, UUID> lastThrower = new HashMap<>();
    /**
     * Holds immutable copies made by List.copyOf in setPackedDiscs. A player with no entry reads
     * as an empty bag.
     */
    private final Map<UUID, List<DiscModel>> roundBags = new HashMap<>();
    /**
     * Used only by the One Disc format. lockDisc fills it with putIfAbsent, so a player's first
     * lock stands for the rest of the round.
     */
    private final Map<UUID, DiscModel> lockedDiscs = new HashMap<>();
    /**
     * At most one roulette draw exists at a time, tied to a single player. It is cleared after
     * each resolved throw, at hole start, and when that player leaves.
     */
    private RouletteDraw rouletteDraw;
    private final Map<UUID, ShotSetup> shotSetups = new HashMap<>();
    /**
     * Created lazily per player on the first recorded throw or penalty. analytics() returns
     * snapshots rather than these live objects.
     */
    private final Map<UUID, RoundAnalytics> analytics = new HashMap<>();
    private HoleWind wind = HoleWind.CALM;
    /**
     * Non-null from beginShot until resolve, failedShot or removal of the thrower. validate,
     * concede and the tick timeout all treat a non-null shot as a disc in flight.
     */
    private Shot shot;
    /**
     * Null on custom courses and on holes whose grid has no gate; mandatoryPending is false
     * whenever it is null.
     */
    private MandatoryGate mandatoryGate;
    /**
     * Reset to NONE by beginShot. trackGate then latches the first non-NONE crossing for the rest
     * of that flight.
     */
    private MandatoryGate.Crossing gateCrossing = MandatoryGate.Crossing.NONE;
    /**
     * Teams that no longer owe the gate on this hole, either because they passed it cleanly or
     * because they took the drop-zone penalty.
     */
    private final Set<Team> clearedGate = new HashSet<>();
    private PairedShotTurn pairedShotTurn;
    /**
     * Non-null while the basket celebration timer runs. Throws, concedes and turn timeouts all
     * wait until the timer clears it.
     */
    private BukkitTask basketCelebration;
    /**
     * Wall-clock time in milliseconds at which the current turn or lie choice times out in tick().
     */
    private long deadline;
    /**
     * Starts at -1, so the first tick sees a mismatch with any non-negative current hole and calls
     * startHole.
     */
    private int hole = -1;
    /**
     * Built lazily by flyover() and reset to null in startHole, so one flyover is built per hole.
     */
    private HoleFlyover flyover;
    private final RoundHud hud;

    private record RouletteDraw(UUID player, DiscModel disc) {
    }

    /**
     * origin is the team's lie when the throw began, and hazards replay from it. release is where
     * the player actually stood; throw distance is measured from there.
     */
    public record Shot(UUID player, int hole, Team team, Location origin, Location release,
                       PlayerSkills.PracticeContext practice, ThrowFeedback.Release releaseQuality) { }

    /**
     * Each helper receives this round. The format is fixed here, so later changes to the round's
     * format are not picked up.
     */
    public RoundPlayState(RoundImpl round) {
        this.round = round;
        this.format = RoundFormat.of(round);
        this.courseEvents = new RoundCourseEvents(round);
        this.spectating = new RoundSpectating(round);
        this.hud = new RoundHud(round);
    }

    public boolean usesPairedAttempts() {
        return format != null && format.usesPairedAttempts();
    }

    public boolean usesOneDisc() {
        return format == RoundFormat.ONE_DISC;
    }

    /** Turns on ghost playback for this round. */
    public RoundGhosts enableGhosts(String label, String command) {
        // Replaces any earlier ghost playback object for this round without clearing it.
        ghosts = new RoundGhosts(round, label, command);
        return ghosts;
    }

    public RoundGhosts ghosts() { return ghosts; }

    public boolean usesRoulette() {
        return format == RoundFormat.DISC_ROULETTE;
    }

    /**
     * Rated career rounds play from a fixed baseline so progression cannot buy better odds.
     * Other rounds keep real levels.
     */
    public boolean normalizesCareerSkills() {
        // Competition rounds always normalize skills, whatever the format or the config says.
        if (round instanceof CompetitionRound) {
            return true;
        }
        // Every clause must hold: a stroke-rated format, not a setup test, a built-in course that
        // is not a library replay, and the config switch, which defaults to on.
        return format != null
                && format.countsForStrokeRating()
                && !(round instanceof SetupTestRound)
                && !round.getCourse().isCustom()
                && !round.getCourse().isLibraryReplay()
                && plugin().getConfig().getBoolean("career.normalize-rated-skills", true);
    }

    public PlayerSkills effectiveSkills(PlayerSkills personal) {
        // Swaps in the fixed 1/1 baseline whenever normalization applies; otherwise the player's
        // own skills pass through unchanged.
        return normalizesCareerSkills() ? BASELINE_SKILLS : personal;
    }

    private NormalDiscGolfPlugin plugin() {
        return NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class);
    }

    public Team team(UUID id) {
        // Returns the first team containing the player, or null if the player is on no team.
        return round.getTeams().stream().filter(t -> t.contains(id)).findFirst().orElse(null);
    }
    public Team currentTeam() {
        return round.getTeams().stream().filter(round::isTurn).findFirst().orElse(null);
    }
    public UUID thrower(Team team) {
        if (team == null) return null;
        // In paired formats, the pending paired turn decides who throws next. Outside that turn,
        // the first team member starts.
        if (usesPairedAttempts()) {
            if (pairedShotTurn != null && pairedShotTurn.team() == team) {
                // No one throws while the team is choosing a lie.
                return pairedShotTurn.choosing() ? null : pairedShotTurn.nextThrower();
            }
            // Best/Worst Shot start each turn with the team's first member.
            return team.getTeamMembers().stream().findFirst().orElse(null);
        }
        // Alternate shot rotates through the members after the last thrower. With members [A, B,
        // C] and last thrower B, indexOf gives 1 and (1+1)%3 = 2, so C throws. With C as last
        // thrower, 3%3 = 0 wraps to A. With no last thrower, indexOf is -1 and A throws.
        List<UUID> members = new ArrayList<>(team.getTeamMembers());
        if (members.isEmpty()) return null;
        int previous = members.indexOf(lastThrower.get(team));
        return members.get((previous + 1) % members.size());
    }
    public Location lie(Team team) { Location location = lies.get(team); return location == null ? null : location.clone(); }
    public boolean inFlight() { return shot != null; }
    public Team choosingLie() { return pairedShotTurn != null && pairedShotTurn.choosing() ? pairedShotTurn.team() : null; }
    /**
     * List.copyOf stores an immutable copy; it rejects a null list or null elements with a
     * NullPointerException.
     */
    public void setPackedDiscs(UUID player, List<DiscModel> discs) { roundBags.put(player, List.copyOf(discs)); }
    public List<DiscModel> packedDiscs(UUID player) { return roundBags.getOrDefault(player, List.of()); }
    public DiscModel lockedDisc(UUID player) { return lockedDiscs.get(player); }

    public boolean lockDisc(UUID player, DiscModel model) {
        // A lock needs One Disc mode, a started round that is not over, a player on a team, and a
        // disc that is in that player's packed bag.
        if (!usesOneDisc() || round.isOver() || round.getState() != RoundState.START
                || team(player) == null || !packedDiscs(player).contains(model)) {
            return false;
        }
        // putIfAbsent returns the earlier lock if one exists, so a second lock attempt reports
        // false and keeps the first disc.
        return lockedDiscs.putIfAbsent(player, model) == null;
    }

    public List<DiscModel> throwableDiscs(UUID player) {
        // Formats without a disc restriction offer the whole bag. Roulette offers only the current
        // draw, and One Disc only the locked disc; either gives an empty list before a disc is
        // drawn or locked.
        if (!usesOneDisc() && !usesRoulette()) {
            return packedDiscs(player);
        }
        DiscModel disc = usesRoulette() ? rouletteDisc(player) : lockedDisc(player);
        return disc == null ? List.of() : List.of(disc);
    }

    public DiscModel rouletteDisc(UUID player) {
        return rouletteDraw != null && rouletteDraw.player().equals(player) ? rouletteDraw.disc() : null;
    }

    public String discRestriction(UUID player) {
        // The round type is checked before the format, so Daily and Weekly rounds get their
        // fixed-bag message even when they also use Roulette or One Disc.
        if (round instanceof DailyRound) {
            return "The Daily Course uses the same three starter discs for everyone.";
        }
        if (round instanceof WeeklyTournamentRound) {
            return "The weekly tournament uses the same three starter discs for everyone.";
        }
        if (usesRoulette()) {
            DiscModel draw = rouletteDisc(player);
            return draw == null
                    ? "Disc Roulette draws a disc when your turn begins."
                    : "Disc Roulette assigned " + draw.displayName() + " for this throw.";
        }
        DiscModel locked = lockedDisc(player);
        return locked == null
                ? "That disc is not in your round bag. Use /ndg bag to see what you packed."
                : "Your disc is locked to " + locked.displayName() + " for this round.";
    }

    private void drawRouletteDisc(Player player) {
        UUID id = player.getUniqueId();
        // A player who already holds a draw keeps it. Repeated turn announcements, such as the one
        // after failedShot, therefore do not redraw.
        if (rouletteDisc(id) != null) return;
        // Any other player's draw is dropped and unequipped before this player draws.
        clearRouletteDraw();
        List<DiscModel> packed = packedDiscs(id);
        // An empty bag leaves no draw. validate then rejects the throw with the Roulette
        // restriction message.
        if (packed.isEmpty()) return;
        DiscModel disc = packed.get(ThreadLocalRandom.current().nextInt(packed.size()));
        rouletteDraw = new RouletteDraw(id, disc);
        RoundPlayerListener.equipOnlyDisc(player, disc);
        player.sendMessage(ChatColor.LIGHT_PURPLE + "Disc Roulette drew " + disc.displayName() + ".");
    }

    private void clearRouletteDraw() {
        if (rouletteDraw == null) return;
        Player player = Bukkit.getPlayer(rouletteDraw.player());
        // The field is cleared before unequipping. If the player is offline, the draw is simply
        // discarded.
        rouletteDraw = null;
        if (player != null) {
            RoundPlayerListener.equipOnlyDisc(player, null);
        }
    }
    public ShotSetup setup(UUID player) { return shotSetups.getOrDefault(player, ShotSetup.DEFAULT); }
    public void setSetup(UUID player, ShotSetup setup) {
        ShotSetup previous = setup(player);
        shotSetups.put(player, setup);
        // Keep an active release meter if only the angle changed.
        if (!previous.withAngle(setup.angle()).equals(setup)) {
            plugin().cancelMeter(player);
        }
    }
    public HoleWind wind() { return wind; }

    /** Returns a snapshot of the player's round analytics. */
    public RoundAnalytics.Stats analytics(UUID player) {
        RoundAnalytics stats = this.analytics.get(player);
        return stats == null ? RoundAnalytics.Stats.EMPTY : stats.snapshot();
    }

    public RoundCourseEvents courseEvents() { return courseEvents; }
    public RoundSpectating spectating() { return spectating; }

    public double distanceToBasket(UUID player) {
        Location origin = lie(team(player));
        // Without a lie the distance is infinite, so the 15-block pressure test in practiceContext
        // cannot pass.
        if (origin == null) {
            return Double.POSITIVE_INFINITY;
        }
        Location basket = round.getCourse().basket(origin.getWorld(), round.getCurrentHole());
        // Horizontal distance only; height differences between lie and basket are ignored.
        return Math.hypot(basket.getX() - origin.getX(), basket.getZ() - origin.getZ());
    }

    /** Converts live course, wind, hole, and scoring state into a practice context. */
    public PlayerSkills.PracticeContext practiceContext(UUID player) {
        Team team = team(player);
        Location origin = lie(team);
        if (origin == null) {
            return PlayerSkills.PracticeContext.OPEN_LIE;
        }
        TileTypes type = round.getCourse().tileAt(origin);
        // Heavy rough, obstacle and sand lies count as recovery shots.
        boolean recovery = type == TileTypes.HEAVY_ROUGH || type == TileTypes.OBSTACLE || type == TileTypes.SAND;
        ScoreCard card = round.getScoreCardByTeam(team);
        // Holes are indexed from zero, so on a 9-hole course hole 8 is the final hole. A one-hole
        // course never counts as a final hole.
        boolean finalHole = round.getCourse().holes() > 1 && round.getCurrentHole() == round.getCourse().holes() - 1;
        // Pressure needs a lie within 15 blocks of the basket, plus either the final hole or at
        // least two strokes already on the current hole.
        boolean pressure = distanceToBasket(player) <= 15.0
                && (finalHole || (card != null && card.getCurrentStrokes() >= 2));
        return new PlayerSkills.PracticeContext(recovery, wind.strength() > 0.0, pressure);
    }

    public Shot shot() { return shot; }

    public void turnChanged() { turnChanged(true); }

    private void turnChanged(boolean preparePosition) {
        // The configured timeout has a floor of 10 seconds. A setting of 5 gives 10 s (10000 ms),
        // and the default is 90 s.
        deadline = System.currentTimeMillis() + Math.max(10, plugin().getConfig().getInt("turn-timeout-seconds", 90)) * 1000L;
        // startHole passes false, so hole setup does not run the per-turn positioning.
        if (preparePosition) {
            RoundPresentation.prepareTurn(round);
        }
        Team team = currentTeam();
        UUID id = thrower(team);
        Player player = id == null ? null : Bukkit.getPlayer(id);
        if (player != null) {
            if (usesRoulette()) {
                drawRouletteDisc(player);
            }
            // player is only non-null when thrower() found an id, which requires a non-null team,
            // so team is never dereferenced as null here.
            String suffix = usesPairedAttempts() ? " • " + format.label()
                    : team.getMaximumPlayers() > 1 ? " • Alternate shot" : "";
            message("§e" + player.getName() + "'s turn" + suffix);
        }
    }

    public void startHole() {
        // Any roulette draw from the previous hole is dropped before the new hole starts.
        clearRouletteDraw();
        hole = round.getCurrentHole();
        flyover = null;
        // Custom courses never get a mandatory gate; built-in courses ask the grid for this hole's
        // gate.
        mandatoryGate = round.getCourse().isCustom() ? null : round.getCourse().grid().mandatoryGate(hole);
        // Every team owes the new hole's gate afresh.
        clearedGate.clear();
        World world = round.world();
        if (round.getCourse() instanceof CustomCourse custom) {
            customMarkers.show(custom, world, hole);
        }
        wind = courseEvents.startHole(plugin().getConfig(), world, hole);
        message(ChatColor.GRAY + wind.description());
        if (mandatoryGate != null) {
            message("§6Mandatory route • Throw through the gold gate. A miss adds one stroke and sends you to the aqua drop zone.");
        }
        // Lies, the rotation and any paired turn are reset before the first turn is announced.
        // Otherwise thrower() in turnChanged would read stale state from the previous hole.
        lies.clear();
        lastThrower.clear();
        pairedShotTurn = null;
        // Every team starts the hole from the tee.
        for (Team team : round.getTeams()) lies.put(team, round.getCourse().tee(world, hole));
        turnChanged(false);
    }

    HoleFlyover flyover(World world, int holeNumber) {
        // The first call builds the flyover; later calls return it and ignore holeNumber until
        // startHole resets the cache.
        if (this.flyover == null) {
            this.flyover = new HoleFlyover(round.getCourse(), world, holeNumber);
        }
        return flyover;
    }

    public String validate(Player player) {
        // Checks run in order and the first failure's message is returned; null means the player
        // may throw now.
        if (round.isOver() || round.getState() != RoundState.START) return "This round is not accepting throws.";
        if (RoundPresentation.isPreviewing(round)) return "Wait for the preview, or use /ndg skip.";
        if (spectating.replaying()) return "Wait for the instant replay, or use /ndg skip to exit your camera.";
        if (shot != null) return "Wait for the disc to land.";
        if (basketCelebration != null) return "Wait for the basket celebration.";
        Team team = team(player.getUniqueId());
        if (round instanceof SingleThrowRound single && team != null && single.hasFinishedHole(team)) {
            return "Your " + format.label() + " attempt is complete. Wait for the next hole.";
        }
        if (round instanceof EliminationRound elimination && team != null && elimination.isSafe(team)) {
            return "You are safe this hole. Wait for the shootout to finish.";
        }
        if (team == null || !round.isTurn(team)) return "It is not your team's turn.";
        if (choosingLie() == team) return "Choose a lie with /ndg lie 1 or /ndg lie 2.";
        if (!player.getUniqueId().equals(thrower(team))) {
            return usesPairedAttempts()
                    ? "Your teammate throws next in " + format.label() + "."
                    : "Your teammate throws next (alternate shot).";
        }
        if (usesOneDisc() && lockedDisc(player.getUniqueId()) == null) {
            return "Choose your disc in /ndg bag before throwing.";
        }
        if (usesRoulette() && rouletteDisc(player.getUniqueId()) == null) {
            return discRestriction(player.getUniqueId());
        }
        Location lie = lie(team);
        // The player must stand within 1.5 blocks of the lie (2.25 is 1.5 squared) and in the same
        // world.
        if (lie == null || player.getWorld() != lie.getWorld() || player.getLocation().distanceSquared(lie) > 2.25) {
            return "Return to your lie with /ndg lie.";
        }
        // A positive side value counts as past the gate. A team still owing the gate must release
        // from the other side.
        if (mandatoryPending(team) && mandatoryGate.side(player.getLocation().getX(),
                player.getLocation().getZ()) > 0.0D) {
            return "Release from the tee side of the gold gate. Use /ndg lie.";
        }
        return null;
    }

    public boolean beginShot(Player player, ThrowFeedback.Release releaseQuality) {
        String error = validate(player);
        if (error != null) { player.sendMessage("§c" + error); return false; }
        Team team = team(player.getUniqueId());
        // Clears the previous flight's latched crossing so trackGate judges this throw fresh.
        gateCrossing = MandatoryGate.Crossing.NONE;
        // Capture the lie and release point at the moment of the throw.
        shot = new Shot(player.getUniqueId(), hole, team, lie(team), player.getLocation(),
                practiceContext(player.getUniqueId()), releaseQuality);
        return true;
    }
    /**
     * Cancels the flight and re-announces the same turn. The turn deadline restarts, and a
     * roulette draw stays because drawRouletteDisc keeps an existing one.
     */
    public void failedShot() { spectating.abortFlight(); shot = null; turnChanged(); }

    public boolean mandatoryPending(Team team) {
        return mandatoryGate != null && !clearedGate.contains(team);
    }

    /** Returns {@code true} once the current shot has missed the mandatory gate. */
    public boolean trackGate(Location from, Location to) {
        // Once a crossing is latched, later steps of the flight only report whether it was a miss.
        if (shot == null || gateCrossing != MandatoryGate.Crossing.NONE) {
            return gateCrossing == MandatoryGate.Crossing.MISSED;
        }
        // A team that has already cleared or paid for the gate is never judged against it.
        if (!mandatoryPending(shot.team())) {
            return false;
        }
        gateCrossing = mandatoryGate.crossing(from, to);
        return gateCrossing == MandatoryGate.Crossing.MISSED;
    }

    private void announceGateClear(Team team) {
        // Set.add returns false for a team already present, so the message goes out at most once
        // per team per hole.
        if (!clearedGate.add(team)) {
            return;
        }
        for (UUID id : team.getTeamMembers()) {
            Player member = Bukkit.getPlayer(id);
            if (member != null) {
                member.sendMessage(ChatColor.GREEN + "Mandatory gate cleared.");
            }
        }
    }

    public void resolve(Player player, Location landing, boolean goal) {
        // Delegates with no disc type, so no practice XP is awarded for this throw.
        resolve(player, landing, goal, null, null);
    }

    public void resolve(Player player, Location landing, boolean goal, DiscType disc, String technique) {
        resolve(player, landing, goal, disc, technique, ShotSetup.Stance.NORMAL, false, false);
    }

    public void resolve(Player player, DiscTrajectory.Step step, DiscType disc, String technique, boolean roller) {
        resolve(player, step, disc, technique, roller ? ShotSetup.Stance.ROLLER : ShotSetup.Stance.NORMAL);
    }

    public void resolve(Player player, DiscTrajectory.Step step, DiscType disc, String technique,
                        ShotSetup.Stance stance) {
        // The trajectory step supplies landing, basket, hazard-contact and mid-air-expiry flags.
        resolve(player, step.location(), step.goal(), disc, technique, stance, step.hazard(), step.expiredInAir());
    }

    private void resolve(Player player, Location landing, boolean goal, DiscType disc, String technique,
                         ShotSetup.Stance stance, boolean hazardContact, boolean expiredInAir) {
        Shot completed = shot;
        // Late resolutions are ignored: no shot in flight, a different thrower, a hole that has
        // already moved on, or a round that is over.
        if (completed == null || !completed.player().equals(player.getUniqueId())
                || completed.hole() != round.getCurrentHole() || round.isOver()) {
            return;
        }
        boolean gateDue = mandatoryPending(completed.team());
        boolean passedGate = gateDue && gateCrossing == MandatoryGate.Crossing.PASSED;
        // The gate counts as missed when it was due and not passed, and the flight crossed outside
        // it, reached the basket, or landed past it. For example, a landing with side > 0 and no
        // PASSED crossing is a miss.
        boolean missedGate = gateDue && !passedGate
                && (gateCrossing == MandatoryGate.Crossing.MISSED || goal
                || mandatoryGate.side(landing.getX(), landing.getZ()) > 0.0D);
        // A basket that skipped the mandatory gate does not count.
        goal = goal && !missedGate;
        if (ghosts != null) {
            // Ghost frames are read before finishFlight is called on the spectating helper.
            ghosts.record(completed.player(), completed.hole(), spectating.recordedFrames());
        }
        RoundSpectating.Clip clip = spectating.finishFlight(stance, goal);
        // The shot is cleared before any scoring or turn change, so validate and tick no longer
        // see a disc in flight.
        shot = null;
        clearRouletteDraw();
        lastThrower.put(completed.team(), completed.player());
        ScoreCard card = round.getScoreCardByTeam(completed.team());
        card.recordParticipation(completed.player());
        TileTypes type = round.getCourse().tileAt(landing);
        // A basket is never a hazard. Otherwise a gate miss, hazard contact during flight, or a
        // hazard tile at the landing counts as one.
        boolean hazard = !goal && (missedGate || hazardContact || type.isHazard());
        // For a basket, distance runs from the release to the basket itself rather than to the
        // landing point.
        Location finish = goal ? round.getCourse().basket(landing.getWorld(), completed.hole()) : landing;
        double distance = ThrowFeedback.distance(completed.release(), finish);
        recordAnalytics(completed, landing, stance, type, goal, hazard, expiredInAir, distance);
        // Practice XP needs a known disc type and is skipped in setup test rounds.
        if (disc != null && !(round instanceof SetupTestRound)) {
            awardPractice(player, disc, technique, hazard, goal, stance, completed.practice());
        }
        // Non-baskets in both paired formats, and baskets in Worst Shot, become pending attempts.
        // The team's stroke is only counted once the attempts are combined. A Best Shot basket
        // falls through and ends the paired turn.
        if (usesPairedAttempts() && (!goal || format == RoundFormat.WORST_SHOT)) {
            recordPairedAttempt(player, completed, landing, goal, hazard, missedGate,
                    passedGate && !hazard, distance, clip);
            return;
        }
        if (passedGate && !hazard) {
            announceGateClear(completed.team());
        }
        if (usesPairedAttempts()) {
            pairedShotTurn = null;
        }
        // Every resolved throw counts one stroke here; paired attempts count once per team turn.
        card.trackStroke();
        if (goal) {
            ThrowFeedback.send(player, completed.releaseQuality(), distance,
                    "Basket • Hole complete");
            scoreBasket(player, card, landing.getWorld(), distance, clip);
            return;
        }
        // In Closest to Pin, a clean flight that ends in the air counts as a miss.
        if (round instanceof ClosestToPinRound closest && expiredInAir && !hazard) {
            closest.miss(completed.team(), "flight ended in the air");
            ThrowFeedback.send(player, completed.releaseQuality(), distance,
                    "Flight ended in the air • Attempt complete");
        } else if (round instanceof SingleThrowRound single) {
            single.finishThrow(completed.team(), landing, hazard);
            ThrowFeedback.send(player, completed.releaseQuality(), distance,
                    (missedGate ? "Mandatory gate missed" : hazard
                            ? hazardLabel(landing) : "Landing: " + lieTerrain(landing))
                            + " • Attempt complete");
        } else {
            // Normal stroke play: pick the next lie, apply any penalty, and move the team there.
            Location next;
            if (missedGate) {
                next = mandatoryGate.dropLie(landing.getWorld());
                // After a gate miss the team is marked cleared, so the gate is not owed again from
                // the drop zone.
                clearedGate.add(completed.team());
                card.addPenalty(1);
                message("§cMandatory gate missed. One penalty stroke. Play from the aqua drop zone.");
            } else if (hazard) {
                // A hazard replays the lie the throw started from and adds one penalty stroke.
                next = completed.origin();
                chargeObPenalty(card, completed.player());
                message("§cHazard or out of bounds. One penalty stroke. Replay the previous lie.");
            } else {
                next = legalLie(completed, landing, passedGate);
            }
            lies.put(completed.team(), next);
            RoundPresentation.teleportTeamToLie(player, round, next);
            // Penalties are added before this check, so one can push the card to the limit. At the
            // default limit of 12, a hazard on stroke 11 reaches 12 and ends the hole.
            boolean atLimit = card.getCurrentStrokes() >= maxStrokes();
            // The label says "New lie" after a gate drop or a legal move. It says "Previous lie"
            // after a hazard, or when legalLie returned the origin.
            String result = atLimit ? "Stroke limit • Hole complete"
                    : (missedGate || (!hazard && !next.equals(completed.origin())) ? "New lie: "
                    : "Previous lie: ") + describeLie(next);
            if (hazard) {
                result = (missedGate ? "Mandatory gate missed" : hazardLabel(landing))
                        + " • +1 penalty • " + result;
            }
            ThrowFeedback.send(player, completed.releaseQuality(), distance, result);
            if (atLimit) finishHole(completed.team(), "Stroke limit");
        }
        // Every branch that reaches this point, including a hole finished at the stroke limit,
        // passes the turn on.
        round.nextTurn();
    }

    private String describeLie(Location lie) {
        Location basket = round.getCourse().basket(lie.getWorld(), hole);
        // This uses full 3D distance, unlike the horizontal distanceToBasket.
        return lieTerrain(lie) + " • " + Math.round(lie.distance(basket)) + " blocks to basket";
    }

    private Location legalLie(Shot shot, Location landing, boolean passedGate) {
        // The course turns the raw landing into a playable lie, using the shot's origin as the
        // reference.
        Location next = round.getCourse().safeLie(landing, shot.origin());
        // A lie past a pending gate that was not passed replays the origin.
        if (!passedGate && mandatoryPending(shot.team())
                && mandatoryGate.side(next.getX(), next.getZ()) > 0.0D) {
            return shot.origin();
        }
        return next;
    }

    private String lieTerrain(Location lie) {
        CourseImpl course = round.getCourse();
        // The drop zone and the tee are recognised by position within 0.1 blocks (0.01 squared)
        // before the tile type is consulted.
        if (mandatoryGate != null
                && lie.distanceSquared(mandatoryGate.dropLie(lie.getWorld())) < 0.01D) {
            return "Drop zone";
        }
        if (lie.distanceSquared(course.tee(lie.getWorld(), hole)) < 0.01D) {
            return "Tee";
        }
        TileTypes tile = course.tileAt(lie);
        // Custom courses report fairway tiles by the block underneath, so sand can be named even
        // though the grid calls the tile fairway.
        if (course.isCustom() && tile == TileTypes.FAIRWAY) {
            Material floor = lie.getBlock().getRelative(BlockFace.DOWN).getType();
            return floor == Material.SAND || floor == Material.RED_SAND ? "Sand" : "Playable ground";
        }
        // The switch expression names every TileTypes constant and has no default, so adding a
        // constant requires a case here.
        return switch (tile) {
            case FAIRWAY -> "Fairway";
            case LIGHT_ROUGH -> "Light rough";
            case HEAVY_ROUGH -> "Heavy rough";
            case OBSTACLE -> "Obstructed ground";
            case SAND -> "Sand";
            case TEE -> "Tee";
            case PIN -> "Green";
            case WATER -> "Water hazard";
            case LAVA -> "Lava hazard";
            case OUT_OF_BOUNDS -> "Out of bounds";
        };
    }

    private String hazardLabel(Location landing) {
        TileTypes tile = round.getCourse().tileAt(landing);
        // Out of bounds is checked first. Water and lava are then recognised by either the tile
        // type or the landing block.
        if (tile == TileTypes.OUT_OF_BOUNDS) {
            return "Out of bounds";
        }
        Material block = landing.getBlock().getType();
        if (tile == TileTypes.WATER || block == Material.WATER) {
            return "Water hazard";
        }
        if (tile == TileTypes.LAVA || block == Material.LAVA) {
            return "Lava hazard";
        }
        return "Hazard or out of bounds";
    }

    private void recordAnalytics(Shot completed, Location landing, ShotSetup.Stance stance, TileTypes type,
                                 boolean goal, boolean hazard, boolean expiredInAir, double distance) {
        CourseImpl course = round.getCourse();
        Location tee = course.tee(landing.getWorld(), completed.hole());
        boolean atTee = completed.origin().distanceSquared(tee) < 0.01D;
        // Reads as hazard || (expiredInAir && Closest to Pin). Outside Closest to Pin, a mid-air
        // expiry is not a fault.
        boolean fault = hazard || expiredInAir && round instanceof ClosestToPinRound;
        // A fairway finish is only possible on built-in courses. The disc must rest on a fairway
        // or pin tile no more than 1.3 blocks above the grid surface, which excludes discs lodged
        // higher up.
        boolean fairway = !course.isCustom() && !expiredInAir
                && (type == TileTypes.FAIRWAY || type == TileTypes.PIN)
                && landing.getY() <= course.grid().surfaceHeight(
                landing.getBlockX(), landing.getBlockZ()) + 1.3D;
        // Priority runs basket, then fault, then fairway, then other.
        RoundAnalytics.Finish finish = goal ? RoundAnalytics.Finish.BASKET
                : fault ? RoundAnalytics.Finish.FAULT
                : fairway ? RoundAnalytics.Finish.FAIRWAY : RoundAnalytics.Finish.OTHER;
        analytics.computeIfAbsent(completed.player(), ignored -> new RoundAnalytics())
                .recordThrow(completed.hole(), atTee, stance == ShotSetup.Stance.PUTT,
                        finish, distance);
    }

    /**
     * Adds the penalty stroke to the card and counts it in the player's analytics.
     */
    private void chargeObPenalty(ScoreCard card, UUID player) {
        card.addPenalty(1);
        analytics.computeIfAbsent(player, ignored -> new RoundAnalytics()).recordPenalty();
    }

    private void scoreBasket(Player player, ScoreCard card, World world, double distance,
                             RoundSpectating.Clip clip) {
        // Captured before the event fires, so a hole that already had a score is not celebrated a
        // second time.
        boolean scoredBefore = card.getHoleScores().containsKey(hole);
        Bukkit.getPluginManager().callEvent(
                new GoalScoreEvent(player, hole, round, distance));
        // The basket result is read from the card after the event has been dispatched.
        ScoreCard.Basket result = card.getBaskets().get(hole);
        if (!scoredBefore && result != null && ghosts != null) {
            ghosts.announceHole(player.getUniqueId(), card, hole);
        }
        // With no fresh basket entry, a finished round, or an empty world, play moves straight to
        // the next turn.
        if (scoredBefore || result == null || round.isOver() || world.getPlayers().isEmpty()) {
            round.nextTurn();
            return;
        }

        Location basket = round.getCourse().basket(world, hole);
        // Decal and celebration play once per scored hole.
        showDecal(player, basket);
        playBasketBeat(basket, result.ace(), 0);
        // Durations are in server ticks. The timer first runs after 4 ticks and then every 4
        // ticks, adding 4 to elapsed each time. A normal basket plays beats at 0, 4 and 8 and ends
        // at 12; an ace plays six beats, 0 through 20, and ends at 24.
        int duration = result.ace() ? 24 : 12;
        basketCelebration = new BukkitRunnable() {
            private int elapsed;

            @Override
            public void run() {
                elapsed += 4;
                if (round.isOver() || elapsed >= duration) {
                    cancel();
                    basketCelebration = null;
                    // If a highlight plays, it calls nextTurn when it finishes. Otherwise the turn
                    // advances here, so the turn advances exactly once.
                    if (!round.isOver() && !spectating.playHighlight(player, result, clip,
                            RoundPlayState.this.round::nextTurn)) {
                        round.nextTurn();
                    }
                    return;
                }
                playBasketBeat(basket, result.ace(), elapsed);
            }
        }.runTaskTimer(plugin(), 4L, 4L);
    }

    private void playBasketBeat(Location basket, boolean ace, int elapsed) {
        // A rendering failure is logged instead of thrown, so the celebration timer and the turn
        // hand-off still run.
        try {
            BasketCelebration.beat(basket, ace, elapsed);
        } catch (RuntimeException failure) {
            plugin().getLogger().log(Level.WARNING,
                    "Could not render basket celebration", failure);
        }
    }

    private void recordPairedAttempt(Player player, Shot completed, Location landing,
                                     boolean goal, boolean hazard, boolean missedGate,
                                     boolean passedGate, double distance,
                                     RoundSpectating.Clip clip) {
        Team team = completed.team();
        // The first attempt of a team's turn opens the paired turn; later attempts add to it.
        if (pairedShotTurn == null) {
            pairedShotTurn = new PairedShotTurn(team);
        }
        // A candidate lie follows the same rules as a normal stroke: a basket keeps its landing, a
        // gate miss uses the drop zone, a hazard uses the origin, and otherwise legalLie.
        Location next = goal ? landing
                : missedGate ? mandatoryGate.dropLie(landing.getWorld())
                : hazard ? completed.origin() : legalLie(completed, landing, passedGate);
        PairedShotTurn.Outcome outcome = goal ? PairedShotTurn.Outcome.BASKET
                : missedGate ? PairedShotTurn.Outcome.MISSED_GATE
                : hazard ? PairedShotTurn.Outcome.HAZARD : PairedShotTurn.Outcome.LEGAL;
        // Only a basket stores its distance; other outcomes store 0.0.
        pairedShotTurn.record(new PairedShotTurn.Attempt(completed.player(), player.getName(), next,
                outcome, goal ? distance : 0.0, clip, passedGate));
        String result = goal ? "Basket reached • Team result pending"
                : missedGate ? "Mandatory gate missed • Drop zone if used"
                : hazard ? hazardLabel(landing) + " • Previous lie if used: " + describeLie(next)
                : "Candidate lie: " + describeLie(next);
        ThrowFeedback.send(player, completed.releaseQuality(), distance, result);
        if (hazard && !missedGate) {
            player.sendMessage(ChatColor.YELLOW + "That attempt landed in a hazard.");
        }
        if (goal && pairedShotTurn.nextThrower() != null) {
            message(ChatColor.GREEN + player.getName()
                    + " reached the basket. Their teammate still has a throw.");
        }
        continuePairedShotTurn(player);
    }

    private void continuePairedShotTurn(Player resolvingPlayer) {
        // Settlement order: announce a teammate who still has to throw; wait if a lie choice is
        // already open; otherwise settle by the worst attempt in Worst Shot, or by choice or
        // fallback in Best Shot.
        if (pairedShotTurn.nextThrower() != null) {
            turnChanged(); // announce the teammate's throw
            return;
        }
        if (pairedShotTurn.choosing()) {
            return;
        }
        if (format == RoundFormat.WORST_SHOT) {
            // The worst attempt decides the outcome, judged against the basket of the team's
            // current lie world.
            PairedShotTurn.Attempt selected = pairedShotTurn.worst(choiceBasket());
            if (selected.outcome() == PairedShotTurn.Outcome.BASKET) {
                Player scorer = resolvingPlayer != null
                        && selected.player().equals(resolvingPlayer.getUniqueId())
                        ? resolvingPlayer : Bukkit.getPlayer(selected.player());
                if (scorer == null) {
                    return;
                }
                ScoreCard card = round.getScoreCardByTeam(pairedShotTurn.team());
                if (selected.clearsGate()) {
                    announceGateClear(pairedShotTurn.team());
                }
                pairedShotTurn = null;
                // One stroke is counted for the whole paired turn before the basket is scored.
                card.trackStroke();
                scoreBasket(scorer, card, selected.lie().getWorld(),
                        selected.basketDistance(), selected.clip());
            } else {
                commitPairedLie(selected, null);
            }
            return;
        }
        List<PairedShotTurn.Attempt> legal = pairedShotTurn.legalLies();
        // With fewer than two legal lies there is nothing to choose, so the fallback attempt is
        // committed directly.
        if (legal.size() < 2) {
            commitPairedLie(pairedShotTurn.fallback(choiceBasket()), null);
            return;
        }
        pairedShotTurn.openChoice();
        // The choice window has a floor of 5 seconds (default 20) and replaces the turn deadline.
        // tick() commits the fallback when it expires.
        int seconds = Math.max(5, plugin().getConfig().getInt("best-shot-choice-seconds", 20));
        deadline = System.currentTimeMillis() + seconds * 1000L;
        for (UUID id : pairedShotTurn.team().getTeamMembers()) {
            Player player = Bukkit.getPlayer(id);
            if (player == null) {
                continue;
            }
            player.sendMessage(ChatColor.GOLD + "Choose a Best Shot lie within " + seconds
                    + " seconds.");
            showLieOptions(player);
        }
        showLieMarkers();
    }

    private Location choiceBasket() {
        // Relies on the team having a lie in lies, which startHole provides for every team.
        return round.getCourse().basket(lies.get(pairedShotTurn.team()).getWorld(), hole);
    }

    public boolean showLieOptions(Player player) {
        Team team = choosingLie();
        if (team == null || !team.contains(player.getUniqueId())) {
            return false;
        }
        Location basket = choiceBasket();
        List<PairedShotTurn.Attempt> choices = pairedShotTurn.legalLies();
        // Lie 1 is shown in aqua and lie 2 in yellow, the same colours as the particle markers in
        // showLieMarkers.
        for (int index = 0; index < choices.size(); index++) {
            PairedShotTurn.Attempt choice = choices.get(index);
            int number = index + 1;
            TextComponent button = new TextComponent("Lie " + number + " · " + choice.name()
                    + " · " + Math.round(choice.lie().distance(basket)) + " blocks to the basket");
            button.setColor(index == 0 ? net.md_5.bungee.api.ChatColor.AQUA
                    : net.md_5.bungee.api.ChatColor.YELLOW);
            // Each button carries the current choice id, so chooseLie can reject clicks left over
            // from an earlier choice.
            button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/ndg lie " + number + " " + pairedShotTurn.choiceId()));
            player.spigot().sendMessage(button);
        }
        player.sendMessage(ChatColor.GRAY + "Click a lie or use /ndg lie 1 or /ndg lie 2.");
        return true;
    }

    public void chooseLie(Player player, int number, String choiceId) {
        Team team = choosingLie();
        if (team == null || !team.contains(player.getUniqueId()) || !round.isTurn(team)) {
            player.sendMessage(ChatColor.RED + "Your team does not have a lie to choose right now.");
            return;
        }
        // A null id, as from a typed /ndg lie command, skips the staleness check.
        if (choiceId != null && !pairedShotTurn.choiceId().toString().equals(choiceId)) {
            player.sendMessage(ChatColor.RED
                    + "That lie choice expired. Use /ndg lie to see the current options.");
            return;
        }
        List<PairedShotTurn.Attempt> choices = pairedShotTurn.legalLies();
        if (number < 1 || number > choices.size()) {
            player.sendMessage(ChatColor.RED + "Choose lie 1 or 2.");
            return;
        }
        // number is 1-based, so lie 1 maps to index 0.
        commitPairedLie(choices.get(number - 1), player.getName() + " selected lie " + number);
    }

    private void showLieMarkers() {
        // tick() calls this on every tick while a choice is open, so the particle markers keep
        // showing.
        List<PairedShotTurn.Attempt> choices = pairedShotTurn.legalLies();
        for (int index = 0; index < choices.size(); index++) {
            Color color = index == 0 ? Color.AQUA : Color.YELLOW;
            Location marker = choices.get(index).lie().add(0.0, 0.85, 0.0);
            for (UUID id : pairedShotTurn.team().getTeamMembers()) {
                Player player = Bukkit.getPlayer(id);
                if (player != null && player.getWorld() == marker.getWorld()) {
                    player.spawnParticle(BukkitCompatibility.DUST, marker, 6, 0.16, 0.35, 0.16, 0.0,
                            new Particle.DustOptions(color, 1.0f));
                }
            }
        }
    }

    private void commitPairedLie(PairedShotTurn.Attempt selected, String selection) {
        Team team = pairedShotTurn.team();
        // The paired turn is cleared before anything else, so choosingLie() and thrower() return
        // to normal for the next turn.
        pairedShotTurn = null;
        ScoreCard card = round.getScoreCardByTeam(team);
        // The team pays exactly one stroke for its paired turn, plus any penalty for the chosen
        // outcome.
        card.trackStroke();
        if (selected.outcome() == PairedShotTurn.Outcome.MISSED_GATE) {
            card.addPenalty(1);
            // Using a missed-gate attempt settles the gate for this hole, just as in single play.
            clearedGate.add(team);
            message("§cTeam used a missed gate attempt. One penalty stroke. Play from the aqua drop zone.");
        } else if (selected.outcome() == PairedShotTurn.Outcome.HAZARD) {
            chargeObPenalty(card, selected.player());
            message(format == RoundFormat.WORST_SHOT
                    ? "§cWorst Shot used the hazard. One penalty stroke. Replay the previous lie."
                    : "§cBest Shot: no legal lie. One penalty stroke. Replay the previous lie.");
        } else {
            if (selected.clearsGate()) {
                announceGateClear(team);
            }
            String result = selection == null
                    ? (format == RoundFormat.WORST_SHOT ? "Worst Shot" : "Best Shot")
                    + " used " + selected.name() + "'s lie"
                    : selection + " (" + selected.name() + "'s throw)";
            message("§a" + result + ".");
        }
        Location lie = selected.lie();
        lies.put(team, lie);
        RoundPresentation.teleportTeamToLie(team, round, lie);
        // Reaching the stroke limit records the hole before the turn advances.
        if (card.getCurrentStrokes() >= maxStrokes()) {
            finishHole(team, "Stroke limit");
        }
        round.nextTurn();
    }

    private void showDecal(Player player, Location basket) {
        PlayerData data = round.getPlayerDataManager().getDataByPlayer(player.getUniqueId());
        if (data == null) {
            return;
        }
        ScoreDecal decal = data.getDecalLocker().equipped();
        if (decal == ScoreDecal.NONE) {
            return;
        }
        try {
            // The decal appears 1.45 blocks above the basket. A rendering failure is logged and
            // does not interrupt scoring.
            decal.show(basket.clone().add(0.0, 1.45, 0.0));
        } catch (RuntimeException failure) {
            plugin().getLogger().log(Level.WARNING,
                    "Could not render basket decal", failure);
        }
    }

    private void awardPractice(Player player, DiscType disc, String technique, boolean hazard,
                               boolean goal, ShotSetup.Stance stance,
                               PlayerSkills.PracticeContext context) {
        // Player data is created on demand, so XP is always stored even for a player without
        // existing data.
        PlayerData data = NDGManager.getInstance().getPlayerDataManager()
                .getOrCreatePlayerData(player.getUniqueId());
        List<PlayerSkills.Gain> gains = data.getSkills().practice(disc, technique, hazard,
                goal, stance, context);
        // No gains means no summary message at all.
        if (gains.isEmpty()) return;
        StringJoiner summary = new StringJoiner(", ");
        for (PlayerSkills.Gain gain : gains) {
            summary.add(gain.skill() + " +" + gain.xp());
            if (gain.leveledUp()) {
                player.sendMessage(ChatColor.GREEN + "Level up! " + gain.skill()
                        + " is now level " + gain.level() + ".");
            }
        }
        player.sendMessage(ChatColor.GRAY + "Skill XP: " + summary);
    }

    public int maxStrokes() {
        // Competition rounds use their own limit. Otherwise the config value is used, floored at 3
        // and defaulting to 12.
        return round instanceof CompetitionRound competition
                ? competition.strokeLimit()
                : Math.max(3, plugin().getConfig().getInt("max-strokes-per-hole", 12));
    }

    private void finishHole(Team team, String reason) {
        // Single-throw rounds treat a finished hole as a missed attempt rather than a stroke-limit
        // score.
        if (round instanceof SingleThrowRound single) {
            for (UUID id : team.getTeamMembers()) {
                plugin().cancelMeter(id);
            }
            single.miss(team, reason);
            return;
        }
        ScoreCard card = round.getScoreCardByTeam(team);
        // A team without a card, or one that already has this hole scored, is left unchanged.
        if (card == null || card.getHoleScores().containsKey(hole)) {
            return;
        }
        if (rouletteDraw != null && team.contains(rouletteDraw.player())) {
            clearRouletteDraw();
        }
        if (pairedShotTurn != null && pairedShotTurn.team() == team) {
            pairedShotTurn = null;
        }
        // In match play the hole is awarded and every side is marked scored at once, with strokes
        // reset and meters cancelled for all members.
        if (round instanceof MatchPlayRound match) {
            match.awardMatchHole(team, reason);
            for (Team side : round.getTeams()) {
                round.getScoreCardByTeam(side).resetCurrentStrokes();
                for (UUID id : side.getTeamMembers()) {
                    plugin().cancelMeter(id);
                }
                round.setTeamScored(hole, side);
            }
            return;
        }
        // The hole is recorded at the stroke limit, whatever the card's current count.
        card.recordHoleScore(hole, maxStrokes(), round.getCourse().holePars().get(hole));
        if (ghosts != null) {
            ghosts.announceHole(team.getOwner(), card, hole);
        }
        card.resetCurrentStrokes();
        for (UUID id : team.getTeamMembers()) {
            plugin().cancelMeter(id);
        }
        round.setTeamScored(hole, team);
        message("§e" + reason + ": hole recorded at the stroke limit.");
    }

    public void concede(Player player) {
        if (spectating.replaying()) {
            player.sendMessage(ChatColor.RED + "Wait for the instant replay to finish.");
            return;
        }
        if (basketCelebration != null) {
            player.sendMessage("§cWait for the basket celebration.");
            return;
        }
        // Conceding is blocked while a disc flies or a preview runs, as well as during replays and
        // celebrations.
        if (shot != null || RoundPresentation.isPreviewing(round)) {
            player.sendMessage("§cWait for the shot or preview to finish.");
            return;
        }
        Team team = team(player.getUniqueId());
        if (team == null || !round.isTurn(team)) {
            player.sendMessage("§cConcede on your team's turn.");
            return;
        }
        // The hole is recorded at the stroke limit through finishHole before play moves on.
        finishHole(team, "Hole conceded");
        round.nextTurn();
    }

    public void leave(UUID id) {
        Team team = team(id);
        if (team == null) return;
        // Leaving a match play round forfeits and ends the whole match.
        if (round instanceof MatchPlayRound match) {
            if (round.isOver()) {
                return;
            }
            // If every card already has this hole scored, settle the hole before the forfeit.
            if (round.getTeams().stream().allMatch(side ->
                    round.getScoreCardByTeam(side).getHoleScores().containsKey(hole))) {
                match.finishMatchHole();
            }
            match.score().forfeit(id);
            NDGManager.getInstance().getRoundHandler().endRound(round);
            return;
        }
        EliminationRound elimination = round instanceof EliminationRound mode ? mode : null;
        if (elimination != null) {
            elimination.forfeit(id);
        }
        if (round instanceof WeeklyTournamentRound weekly) {
            // Keep the departing player's card if it is already complete.
            weekly.retainCompletedCard(id);
        }
        // The current team and the interrupted flag are captured first, because removeParticipant
        // may remove the team and clear the shot.
        Team current = currentTeam();
        boolean interrupted = shot != null && shot.player().equals(id);
        removeParticipant(team, id);
        // With no teams left, a weekly round with completed departures is ended so those cards
        // count; any other round is cancelled.
        if (round.getTeams().isEmpty()) {
            RoundHandler handler = NDGManager.getInstance().getRoundHandler();
            // A weekly round ends normally only if a departed player completed it; otherwise it is cancelled.
            if (round instanceof WeeklyTournamentRound weekly && weekly.hasCompletedDepartures()) {
                handler.endRound(round);
            } else {
                handler.cancelRound(round);
            }
        } else if (elimination != null && round.getTeams().size() == 1) {
            RoundHandler handler = NDGManager.getInstance().getRoundHandler();
            // Cancel when the remaining owner is offline; otherwise end the round.
            if (Bukkit.getPlayer(round.getTeams().get(0).getOwner()) == null) {
                handler.cancelRound(round);
            } else {
                handler.endRound(round);
            }
        } else if (basketCelebration == null && !spectating.replaying()) {
            // Move play on from the departed player.
            if (usesPairedAttempts() && current == team && !team.getTeamMembers().isEmpty()) {
                if (shot == null) {
                    // Announce the turn, or continue the pending paired attempts for the remaining teammate.
                    if (pairedShotTurn == null) {
                        turnChanged();
                    } else {
                        continuePairedShotTurn(null);
                    }
                }
            } else if ((current == team || interrupted) && shot == null) {
                round.nextTurn();
            } else {
                round.getRoundTurnManager().reconcile();
            }
        }
    }

    void removeEliminated(Team team) {
        // Only the team owner is removed.
        removeParticipant(team, team.getOwner());
    }

    /**
     * Clears every per-player entry. If the player's disc is in flight, the flight is aborted and
     * the shot is cleared.
     */
    private void removeParticipant(Team team, UUID id) {
        plugin().cancelMeter(id);
        courseEvents.removePlayer(id);
        spectating.removePlayer(id);
        if (ghosts != null) ghosts.remove(id);
        roundBags.remove(id);
        lockedDiscs.remove(id);
        if (rouletteDisc(id) != null) {
            clearRouletteDraw();
        }
        shotSetups.remove(id);
        hud.remove(id);
        if (shot != null && shot.player().equals(id)) {
            spectating.abortFlight();
            DiscFlightManager.cleanupPlayer(id);
            shot = null;
        }
        team.removePlayer(id);
        // An emptied team is removed from the round along with its score card, lie and rotation
        // entry.
        if (team.getTeamMembers().isEmpty()) {
            // The team is gone, so its pending paired turn is dropped.
            if (pairedShotTurn != null && pairedShotTurn.team() == team) {
                pairedShotTurn = null;
            }
            round.removeTeam(team);
            round.getRoundScoreCardManager().removeScoreCard(team);
            lies.remove(team);
            lastThrower.remove(team);
        }
    }

    public void tick() {
        if (round.isOver()) return;
        // Both lists are copied because leave removes members and teams while the loop runs.
        for (Team team : new ArrayList<>(round.getTeams())) {
            for (UUID id : new ArrayList<>(team.getTeamMembers())) {
                if (Bukkit.getPlayer(id) == null) leave(id);
            }
        }
        if (round.isOver()) return;
        // A changed current hole triggers hole setup before events and timeouts run.
        if (hole != round.getCurrentHole()) startHole();
        courseEvents.tick();
        // During a preview or replay, the deadline is pushed forward on every tick so the waiting
        // turn cannot time out.
        if (RoundPresentation.isPreviewing(round) || spectating.replaying()) turnChangedSilently();
        if (shot == null && basketCelebration == null && !spectating.replaying()
                && System.currentTimeMillis() >= deadline && currentTeam() != null) {
            // An expired lie choice commits the fallback lie; any other expired turn records the
            // hole at the stroke limit and advances.
            if (choosingLie() != null) {
                commitPairedLie(pairedShotTurn.fallback(choiceBasket()),
                        "Choice timed out. Best Shot selected the closer lie");
            } else {
                finishHole(currentTeam(), "Turn timed out");
                round.nextTurn();
            }
            if (round.isOver()) return;
        }
        if (choosingLie() != null) {
            showLieMarkers();
        }
        if (ghosts != null) ghosts.tick();
        // Seconds left on the turn, floored at zero once the deadline has passed.
        hud.update(Math.max(0, (deadline - System.currentTimeMillis()) / 1000L));
    }

    private void turnChangedSilently() {
        // Same deadline calculation as turnChanged, without repositioning players or announcing
        // the turn.
        deadline = System.currentTimeMillis() + Math.max(10,
                plugin().getConfig().getInt("turn-timeout-seconds", 90)) * 1000L;
    }

    public void message(String text) {
        // Goes to every online member of every team in the round.
        for (Team team : round.getTeams()) for (UUID id : team.getTeamMembers()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) player.sendMessage(text);
        }
    }

    public void dispose() {
        customMarkers.clear();
        spectating.dispose();
        if (ghosts != null) ghosts.clear();
        courseEvents.dispose();
        if (basketCelebration != null) { basketCelebration.cancel(); basketCelebration = null; }
        // Meters are cancelled for current members before the per-player maps are cleared.
        for (Team team : round.getTeams()) for (UUID id : team.getTeamMembers()) plugin().cancelMeter(id);
        shot = null;
        pairedShotTurn = null;
        lies.clear();
        lastThrower.clear();
        roundBags.clear();
        lockedDiscs.clear();
        rouletteDraw = null;
        shotSetups.clear();
        analytics.clear();
        hud.dispose();
    }
}
