/*
 * Runs one player's aim from the first tick to the release. Two factories build it. round reads
 * the lie, effective skills, stance and pressure from the round's play state; practice takes the
 * player's stored skills and the setup it is given. While power is unlocked, each tick sweeps
 * power between MIN_POWER and 1 and back. With timing on, the first click locks power, and a
 * marker then crosses the timing bar until a second click or the end of the bar grades the
 * release. release clears the title and passes this object to the stored action; for a round, that
 * spends any arcade charge, begins the shot and throws the disc.
 */
package obvotia.normalDiscGolf.common.mechanic;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.component.Component;
import obvotia.normalDiscGolf.api.disc.DiscType;
import obvotia.normalDiscGolf.api.mechanic.ThrowMechanic;
import obvotia.normalDiscGolf.common.disc.DiscImpl;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.disc.ArcadeDisc;
import obvotia.normalDiscGolf.impl.disc.DiscFlightEngine;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.disc.ShotSetup;
import obvotia.normalDiscGolf.impl.disc.ThrowFeedback;
import obvotia.normalDiscGolf.impl.listener.RoundPlayerListener;
import obvotia.normalDiscGolf.impl.player.PlayerSkills;
import obvotia.normalDiscGolf.impl.round.ArcadeRound;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.round.RoundPlayState;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * One player's aim: the power meter, the timing bar when timing is on, and the flight preview.
 * ThrowMechanicListener ticks it and hands it the player's clicks; once it releases, the stored
 * release action throws the disc. Nothing here touches the round until that release.
 */
public final class ThrowMechanicImpl implements ThrowMechanic {
    /**
     * Floor of the meter: power starts here and is clamped back up to it, so a throw never has
     * zero power.
     */
    private static final double MIN_POWER = 0.05D;
    /** Power per tick: about 24 ticks from empty to full, or 38 with putting's finer control. */
    private static final double POWER_STEP = 0.04D;
    /**
     * Used instead of POWER_STEP whenever putting is true.
     */
    private static final double PUTTING_POWER_STEP = 0.025D;
    /** The timing marker crosses the bar once, in 25 ticks. */
    private static final double TIMING_STEP = 0.04D;
    /**
     * Both bars are drawn this many cells wide, so power 0.5 fills 10 cells.
     */
    private static final int BAR_CELLS = 20;
    /** Each preview draws one burst of dust, so it is redrawn every few ticks. */
    private static final int PREVIEW_PERIOD = 4;

    private final Player player;
    private final DiscImpl disc;
    /**
     * Null when the model has no arcade form; throwInRound then skips charges entirely.
     */
    private final ArcadeDisc arcadeDisc;
    private final String technique;
    /** Stance, timing and preview are fixed: changing them cancels the aim. */
    private final ShotSetup setup;
    /** The angle may change while aiming, so it is read again for each preview and the release. */
    private final Supplier<ShotSetup.Angle> angle;
    /**
     * In a round these are the play state's effective skills derived from the stored ones; in
     * practice they are the stored skills unchanged.
     */
    private final PlayerSkills skills;
    /**
     * Fixed for the whole aim; it selects the slower power step.
     */
    private final boolean putting;
    private final boolean recoveryLie;
    /**
     * Passed to timingError on every grade and draw, so it can change the clean window; practice
     * aims always pass false.
     */
    private final boolean pressure;
    /**
     * Called from tick every PREVIEW_PERIOD ticks, only when the setup asks for previews.
     */
    private final Consumer<ThrowMechanicImpl> preview;
    /**
     * Runs exactly once, from release; for a round it is throwInRound.
     */
    private final Consumer<ThrowMechanicImpl> release;
    /** Live view of the meter, so previews follow the power while it moves. */
    private final Component<Double> powerComponent = new Component<>() {
        @Override public String getId() { return "power"; }
        @Override public String getName() { return "Power"; }
        @Override public Double get() { return power; }
    };

    /**
     * Starts at the floor and climbs first, because powerDirection starts at 1.
     */
    private double power = MIN_POWER;
    /**
     * Either 1 or -1; it flips each time power reaches an end of the range.
     */
    private int powerDirection = 1;
    /**
     * Once true, power stops moving and timing advances instead.
     */
    private boolean powerLocked;
    /**
     * Marker position from 0 to 1 across the timing bar; it moves only after power is locked.
     */
    private double timing;
    /**
     * Stays UNRECORDED until a click or the end of the bar sets the grade.
     */
    private ThrowFeedback.Release releaseQuality = ThrowFeedback.Release.UNRECORDED;
    /**
     * Stays at 1.0 for untimed throws, because grade runs only when timing is on.
     */
    private double spreadMultiplier = 1.0D;
    /**
     * Counts every tick, locked or not, so previews keep a steady rhythm.
     */
    private int ticks;

    /**
     * Private, so every aim comes from round or practice with its skills and context already
     * resolved.
     */
    private ThrowMechanicImpl(Player player, DiscModel model, String technique, ShotSetup setup,
                              Supplier<ShotSetup.Angle> angle, PlayerSkills skills, boolean putting,
                              boolean recoveryLie, boolean pressure,
                              Consumer<ThrowMechanicImpl> preview, Consumer<ThrowMechanicImpl> release) {
        this.player = player;
        this.disc = model.createDisc();
        this.arcadeDisc = ArcadeDisc.find(model.id());
        this.technique = technique;
        this.setup = setup;
        this.angle = angle;
        this.skills = skills;
        this.putting = putting;
        this.recoveryLie = recoveryLie;
        this.pressure = pressure;
        this.preview = preview;
        this.release = release;
    }

    /**
     * An aim on the player's lie in a round. The caller has checked the turn and the disc; the
     * release runs beginShot, then the disc's throw.
     */
    public static ThrowMechanicImpl round(Player player, RoundImpl round, DiscModel model, String technique) {
        UUID id = player.getUniqueId();
        RoundPlayState play = round.play();
        // Stance, timing and preview are read from this setup once, but the angle supplier below
        // reads the play state again on each call.
        ShotSetup setup = play.setup(id);
        PlayerSkills skills = play.effectiveSkills(NDGManager.getInstance().getPlayerDataManager()
                .getOrCreatePlayerData(id).getSkills());
        PlayerSkills.PracticeContext context = play.practiceContext(id);
        // Putting mode depends on whether the disc is a putter and on the distance to the basket,
        // as the setup decides.
        boolean putting = setup.usesPutting(model.type() == DiscType.PUTTER, play.distanceToBasket(id));
        // The release action points at throwInRound, so the round changes only when the aim is
        // released.
        return new ThrowMechanicImpl(player, model, technique, setup, () -> play.setup(id).angle(), skills,
                putting, context.recovery(), context.pressure(),
                mechanic -> DiscFlightEngine.preview(player, skills, mechanic, round),
                mechanic -> mechanic.throwInRound(round));
    }

    /**
     * A practice aim with the player's own skills, calm and without pressure. preview draws the
     * path (DiscFlightEngine.previewPractice) and release throws (launchPractice); hand the result
     * to NormalDiscGolfPlugin.trackPracticeMeter.
     */
    public static ThrowMechanicImpl practice(Player player, DiscModel model, String technique, ShotSetup setup,
                                             boolean putting, Consumer<ThrowMechanicImpl> preview,
                                             Consumer<ThrowMechanicImpl> release) {
        // Practice uses the stored skills as they are, without the play state's effectiveSkills
        // adjustment.
        PlayerSkills skills = NDGManager.getInstance().getPlayerDataManager()
                .getOrCreatePlayerData(player.getUniqueId()).getSkills();
        // The angle comes from the given setup object instead of a round's play state.
        return new ThrowMechanicImpl(player, model, technique, setup, setup::angle, skills, putting,
                false, false, preview, release);
    }

    public UUID owner() { return player.getUniqueId(); }
    public Player player() { return player; }

    public DiscImpl getDisc() { return disc; }
    public ArcadeDisc arcadeDisc() { return arcadeDisc; }
    public String getThrowTechnique() { return technique; }
    public ShotSetup.Stance stance() { return setup.stance(); }
    public ShotSetup.Angle releaseAngle() { return angle.get(); }
    public PlayerSkills effectiveSkills() { return skills; }
    public boolean isPutting() { return putting; }
    public boolean recoveryLie() { return recoveryLie; }
    /**
     * Returns the live component, not a snapshot, so get() shows the power at the moment it is
     * read.
     */
    public Component<Double> getPower() { return powerComponent; }
    public ThrowFeedback.Release releaseQuality() { return releaseQuality; }
    public double spreadMultiplier() { return spreadMultiplier; }

    /** Tells the player what is aimed and how to throw it; the label is the technique or the tee. */
    public void announce(String name, String label) {
        // Only the instructions depend on whether timing is on; the name and label are shown as
        // given.
        player.sendMessage(ChatColor.AQUA + "Aiming " + name + " • " + label
                + (setup.timing()
                        ? " • Left-click to lock power, then again when the timing bar turns green."
                        : " • Left-click at your chosen power.")
                + ChatColor.GRAY + " Drop key cancels.");
    }

    /**
     * Advances the meter by one tick and redraws it. Returns true when the timing marker ran off
     * the end of the bar, which releases late.
     */
    public boolean tick() {
        // Counting first makes the fourth tick the first one that can draw a preview.
        ticks++;
        if (!powerLocked) {
            // The power bar sweeps up and back down until the player clicks.
            power += powerDirection * (putting ? PUTTING_POWER_STEP : POWER_STEP);
            // Example without putting: 0.05, 0.09 and so on, until after 24 steps power is about
            // 1.01; it is clamped to 1.0 and starts to fall.
            if (power >= 1.0D || power <= MIN_POWER) {
                // Clamping before the flip keeps power inside the range while the direction
                // reverses, at either end.
                power = Math.max(MIN_POWER, Math.min(1.0D, power));
                powerDirection = -powerDirection;
            }
        } else {
            timing += TIMING_STEP;
            // Hitting the end grades at timing 1.0, so any release that is not clean counts as
            // LATE; true tells the caller the aim has released.
            if (timing >= 1.0D) {
                timing = 1.0D;
                grade();
                // Returns before draw and preview, so no frame is drawn on the releasing tick.
                return true;
            }
        }
        draw();
        // A preview runs only when the setup enables it, and then on every fourth tick.
        if (setup.preview() && ticks % PREVIEW_PERIOD == 0) preview.accept(this);
        return false;
    }

    /**
     * A click locks power. Without timing it also releases; with timing the next click releases
     * where the marker stands. Returns true when the click released.
     */
    public boolean click() {
        // Without timing, the power at this moment is used and the spread stays 1.0, since grade
        // never runs.
        if (!setup.timing()) {
            releaseQuality = ThrowFeedback.Release.UNTIMED;
            return true;
        }
        if (!powerLocked) {
            // Locking freezes power; from the next tick the marker moves instead.
            powerLocked = true;
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.6F, 1.4F);
            // Drawn at once, so the timing bar replaces the power bar without waiting for the next
            // tick.
            draw();
            return false;
        }
        // The second click grades wherever the marker stands now.
        grade();
        return true;
    }

    /** Clears the meter display. The round is left alone. */
    public void cancel() {
        // Skipped for an offline player.
        if (player.isOnline()) player.resetTitle();
    }

    /** Throws with the grade set by the last click. Call once, after the listener dropped this aim. */
    public void release() {
        // Clears the title before throwing, so the meter does not stay on screen over the flight.
        cancel();
        release.accept(this);
    }

    private void grade() {
        // An error of exactly zero marks the clean window; the same test turns the bar green in
        // draw.
        double error = skills.timingError(timing, setup.stance(), pressure);
        // A clean release tightens the spread below the untimed baseline; a miss widens it up to
        // three times at either end of the bar.
        spreadMultiplier = 0.7D + 2.3D * error;
        // A release that is not clean is EARLY before the middle of the bar and LATE from 0.5
        // onward.
        releaseQuality = error == 0.0D ? ThrowFeedback.Release.CLEAN
                : timing < 0.5D ? ThrowFeedback.Release.EARLY : ThrowFeedback.Release.LATE;
    }

    private void draw() {
        String percent = " " + ChatColor.WHITE + Math.round(power * 100) + "%";
        String line;
        if (!powerLocked) {
            // Example: power 0.37 fills round(7.4) = 7 of the 20 cells, leaving 13 dark.
            int filled = (int) Math.round(power * BAR_CELLS);
            // §9 is the blue of the power bar the putting lesson names.
            line = ChatColor.GRAY + "Power §9" + "|".repeat(filled)
                    + ChatColor.DARK_GRAY + "|".repeat(BAR_CELLS - filled) + percent;
        } else {
            // The bar turns green while the marker is inside the clean window.
            ChatColor color = skills.timingError(timing, setup.stance(), pressure) == 0.0D
                    ? ChatColor.GREEN : ChatColor.YELLOW;
            // The marker cell is capped at 19, so timing 1.0 still draws inside the bar. Timing
            // 0.5 puts the white marker at cell 10 with 9 cells after it.
            int marker = Math.min(BAR_CELLS - 1, (int) (timing * BAR_CELLS));
            line = ChatColor.GRAY + "Timing " + color + "|".repeat(marker) + ChatColor.WHITE + "|"
                    + color + "|".repeat(BAR_CELLS - 1 - marker) + percent;
        }
        // Sent as a subtitle under an empty title, with no fade-in, 10 ticks of display and a
        // 5-tick fade-out. Redrawing on each tick keeps it on screen.
        player.sendTitle("", line, 0, 10, 5);
    }

    private void throwInRound(RoundImpl round) {
        UUID id = player.getUniqueId();
        RoundPlayState play = round.play();
        // Charges apply only when the disc has an arcade form and the round is an ArcadeRound.
        ArcadeRound arcade = arcadeDisc != null && round instanceof ArcadeRound arcadeRound ? arcadeRound : null;
        // The charge is spent before the shot starts and refunded if the throw never flies.
        if (arcade != null && !arcade.spend(id, arcadeDisc)) {
            player.sendMessage(ChatColor.RED + "No " + arcadeDisc.model().displayName() + " charges left.");
            return;
        }
        // When beginShot refuses, nothing is thrown and the spent charge is returned.
        if (play.beginShot(player, releaseQuality)) {
            try {
                // The throw uses the player's facing at release, not where they faced when aiming
                // began.
                disc.handleThrow(player, skills, technique, player.getFacing(), this);
            } catch (RuntimeException failure) {
                // A launch that fails is logged with the round id and rolled back, so the player
                // keeps the charge and the stroke.
                NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getLogger()
                        .log(Level.WARNING, "Could not launch a throw in " + round.getId(), failure);
                if (arcade != null) arcade.refund(id, arcadeDisc);
                // Clears the shot and announces the turn again, so no stroke is used.
                play.failedShot();
                player.sendMessage(ChatColor.RED + "The throw could not start. Your lie and turn are unchanged.");
            }
        } else if (arcade != null) {
            arcade.refund(id, arcadeDisc);
        }
        // Reached on every path except a failed spend, after any refund has already been made.
        if (arcade != null) RoundPlayerListener.refreshArcadeDisc(player, arcade, arcadeDisc);
    }
}
