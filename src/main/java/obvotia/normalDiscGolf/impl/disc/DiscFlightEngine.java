/*
 * Simulates disc throws tick by tick and shows them in the world. launch and the public start
 * build a DiscTrajectory and an ItemDisplay model, then hand both to the private start. That
 * method runs a one-tick BukkitRunnable that advances the trajectory, moves the model, plays
 * effects and passes the final step to the round. preview and previewPractice build the same
 * trajectory with zero yaw and draw it as dust particles sent only to the thrower. launchPractice
 * traces against a goal box and frame in calm wind, and reports a PracticeResult to a callback.
 * Each flight task is registered with DiscFlightManager and ends through completeFlight.
 */
package obvotia.normalDiscGolf.impl.disc;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.common.disc.DiscImpl;
import obvotia.normalDiscGolf.common.mechanic.ThrowMechanicImpl;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.admin.DiagnosticReports;
import obvotia.normalDiscGolf.impl.course.event.CourseEvent;
import obvotia.normalDiscGolf.impl.disc.util.MathUtil;
import obvotia.normalDiscGolf.impl.manager.flight.DiscFlightManager;
import obvotia.normalDiscGolf.impl.player.PlayerSkills;
import obvotia.normalDiscGolf.impl.resourcepack.DiscItems;
import obvotia.normalDiscGolf.impl.round.DiscFollowCamera;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.MainHand;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DiscFlightEngine {
  private DiscFlightEngine() {}

  /**
   * Starts a round throw. activeShot runs before anything is spawned, so a player with no active
   * shot gets an IllegalStateException and no stray display entity.
   */
  static void launch(Player player, PlayerSkills skill, ThrowMechanicImpl mechanic) {
    var disc = mechanic.getDisc();
    var round = activeShot(player);
    var stance = mechanic.stance();
    // Trick stances shrink or widen spread by a control factor from the stance's skill level.
    // Other stances use a factor of 1.
    double trickControl = stance.isTrickShot() ? TrickFlight.releaseControl(skill.stanceLevel(stance)) : 1;
    // Example: a spread of 4 degrees, trick factor 1 and spread multiplier 1.5 gives 6 degrees,
    // about 0.105 radians.
    double maxSpread = Math.toRadians(skill.releaseSpreadDegrees(mechanic.recoveryLie())) * trickControl * mechanic.spreadMultiplier();
    // Math.random() * 2 - 1 lies in [-1, 1), so the release yaw is uniform across the full spread
    // on either side of the aim.
    double yaw = maxSpread * (Math.random() * 2.0 - 1.0);
    // Passing false lets the collision trace run into unloaded chunks, unlike the preview.
    var trajectory = trajectory(player, skill, mechanic, round, yaw, false);
    boolean night = round.play().courseEvents().current() == CourseEvent.NIGHT_GOLF;
    // The model is non-persistent, so Bukkit does not save it with the chunk.
    var model = BukkitCompatibility.spawn(trajectory.location(), ItemDisplay.class, display -> {
      var arcade = mechanic.arcadeDisc();
      display.setItemStack(
          arcade == null
              ? DiscItems.flightItem(disc.getType(), disc.getName(), player, night)
              : DiscItems.arcadeFlightItem(arcade, player, night));
      display.setBillboard(Display.Billboard.CENTER);
      display.setCustomName(ChatColor.translateAlternateColorCodes('&', disc.getName()));
      display.setCustomNameVisible(true);
      display.setPersistent(false);
    });
    // The signed bank is used only by animateDisc to tilt the styled model. Its sign depends on
    // whether the throw is forehand.
    int signedBank = mechanic.releaseAngle().signedBank(mechanic.getThrowTechnique().equals("forehand"));
    start(disc, player, model, mechanic.getThrowTechnique(), round, trajectory, stance, signedBank);
  }

  /**
   * Uses zero yaw, so the preview shows the centre of the spread rather than any random release.
   */
  public static void preview(Player player, PlayerSkills skills, ThrowMechanicImpl mechanic, RoundImpl round) {
    drawPreview(player, mechanic, trajectory(player, skills, mechanic, round, 0, true));
  }

  public static void previewPractice(Player player, ThrowMechanicImpl mechanic,
      Location from, Location target, BoundingBox frame) {
    drawPreview(player, mechanic, practiceTrajectory(player, mechanic, from, target, frame, 0));
  }

  /**
   * Advances the arc on its own, without a model or task. It draws dust on every period-th tick,
   * on each impact and on the final step, coloured by stance.
   */
  private static void drawPreview(Player player, ThrowMechanicImpl mechanic,
      DiscTrajectory arc) {
    var previous = arc.location();
    var stance = mechanic.stance();
    var color = switch (stance) {
      case PUTT -> Color.LIME;
      case FLEX -> Color.YELLOW;
      case TOMAHAWK -> Color.FUCHSIA;
      case THUMBER -> Color.fromRGB(0xAE7AFF);
      default -> Color.AQUA;
    };
    var options = new Particle.DustOptions(color, 0.65F);
    var ground = new Particle.DustOptions(Color.ORANGE, 0.8F);
    // Trick shots get a longer preview: 48 ticks, every third tick, within 42 blocks. Other throws
    // get 24 ticks, every second tick, within 18 blocks.
    int limit = stance.isTrickShot() ? 48 : 24;
    int period = stance.isTrickShot() ? 3 : 2;
    double radius = stance.isTrickShot() ? 42 : 18;
    for (int tick = 1; tick <= limit; tick++) {
      var step = arc.advance();
      // previous is never reassigned, so the cutoff is the distance from the release point, not
      // from the step before.
      if (step.location().distanceSquared(previous) > radius * radius) break;
      // Any impact or non-air motion switches to the larger orange dust, so ground travel stands
      // out from flight.
      boolean dragging = step.impact() != GroundPhysics.Impact.NONE
          || step.motion() != GroundPhysics.Motion.AIR;
      if (tick % period == 0 || step.impact() != GroundPhysics.Impact.NONE || step.finished()) {
        player.spawnParticle(BukkitCompatibility.DUST, step.location(), 1, 0, 0, 0, 0,
            dragging ? ground : options);
      }
      if (step.finished()) break;
    }
  }

  /**
   * Round throws start at the player's eye and use the round's wind. The preview flag only changes
   * how collision treats unloaded chunks.
   */
  private static DiscTrajectory trajectory(Player player, PlayerSkills skill,
      ThrowMechanicImpl mechanic, RoundImpl round, double yaw, boolean preview) {
    return trajectory(player, player.getEyeLocation(), skill, mechanic,
        round.play().wind(),
        arcade -> collision(round, preview, arcade), yaw);
  }

  private static DiscTrajectory practiceTrajectory(Player player, ThrowMechanicImpl mechanic,
      Location from, Location target, BoundingBox frame, double yaw) {
    // Bukkit treats these as extents from the centre, so the goal reaches 1.3 blocks horizontally
    // and 1 block vertically from the target on each side.
    var goal = BoundingBox.of(target, 1.3, 1, 1.3);
    var source = player.getLocation();
    // Launches from the practice tee at eye height, but keeps the player's current yaw and pitch
    // as the aim.
    var eye = from.clone().add(0, player.getEyeHeight(true), 0);
    eye.setYaw(source.getYaw());
    eye.setPitch(source.getPitch());
    // Practice always uses calm wind and ignores the arcade argument in its collision tracer.
    return trajectory(player, eye, mechanic.effectiveSkills(), mechanic, HoleWind.CALM,
        arcade -> (location, velocity) -> MathUtil.tracePractice(location, velocity, goal, frame), yaw);
  }

  /**
   * Builds a trajectory and its per-tick physics closure. collision is given the arcade flight
   * state, so arcade collision and the trajectory share one ArcadeFlight.
   */
  private static DiscTrajectory trajectory(Player player, Location origin, PlayerSkills skill,
      ThrowMechanicImpl mechanic, HoleWind releaseWind,
      Function<ArcadeFlight, BiFunction<Location, Vector, MathUtil.FlightHit>> collision,
      double yaw) {
    var disc = mechanic.getDisc();
    var id = mechanic.getThrowTechnique();
    var technique = NDGManager.getInstance().getThrowTechniqueRegistry().get(id);
    var facing = player.getFacing();
    var stance = mechanic.stance();
    var angle = mechanic.releaseAngle();
    boolean forehand = id.equals("forehand");
    double drag = skill.flightDrag();
    double turn = skill.turnMultiplier();
    double fade = skill.fadeMultiplier(id);
    // Overhand stances mirror for a left main hand. Every other stance mirrors for forehand.
    boolean mirrored = stance.isOverhand() ? player.getMainHand() == MainHand.LEFT : forehand;
    // When present, TrickFlight replaces all other in-air physics in the step closure.
    var trickFlight = stance.isTrickShot() ? new TrickFlight(stance, disc, angle, mirrored, drag) : null;
    var direction = origin.getDirection().rotateAroundY(yaw);
    boolean putting = mechanic.isPutting();
    boolean rolling = stance == ShotSetup.Stance.ROLLER;
    // Rollers are forced to aim downward. A level aim (1, 0, 0) becomes (1, -0.22, 0) and, once
    // normalized, has Y of about -0.215.
    if (trickFlight != null) {
      direction = trickFlight.aim(direction);
    } else if (rolling && direction.getY() > -0.22) {
      direction.setY(-0.22).normalize();
    }
    // Moves the start 0.35 blocks along the aim so the disc appears in front of the eye.
    origin = origin.add(direction.clone().multiply(0.35));
    int maxTicks = DiscTrajectory.maxTicks(disc.getType(), putting);
    int rollerLevel = rolling ? skill.getRoller().getLevel() : 0;
    // Example: bank 2 gives 0.056, negated for forehand. At roller level 6 the divisor is 1 + 0.12
    // × 5 = 1.6, giving 0.035. Bank 0 uses 0.009. Levels 0 and 1 leave the divisor at 1.
    double rollerCurve = (angle.bank() == 0 ? 0.009 : angle.bank() * 0.028)
        * (forehand ? -1 : 1) / (1 + 0.12 * Math.max(0, rollerLevel - 1));
    var ground = new GroundPhysics(putting, rollerLevel, rollerCurve);
    // multiply scales direction in place, so launchVelocity and direction are the same vector.
    var launchVelocity = direction.multiply(DiscTrajectory.launchSpeed(disc, skill,
        mechanic.getPower().get(), putting));
    if (trickFlight != null) launchVelocity.multiply(trickFlight.speedScale());
    var arcade = mechanic.arcadeDisc() == null ? null : new ArcadeFlight(mechanic.arcadeDisc());
    // The closure mutates velocity each tick. Trick flights apply their own physics plus wind and
    // skip applyReleasePhysics. Putts and rollers use fixed drag and gravity. Everything else uses
    // the throw technique's physics.
    return new DiscTrajectory(origin, launchVelocity, maxTicks, collision.apply(arcade), (velocity, tick) -> {
      if (trickFlight != null) {
        trickFlight.advance(velocity, tick);
        velocity.add(releaseWind.acceleration(tick));
        return;
      }
      if (putting) {
        // Example: a Y velocity of 0.1 becomes 0.096 - 0.014 = 0.082 after one putting tick.
        velocity.multiply(0.96);
        velocity.setY(velocity.getY() - 0.014);
      } else if (rolling) {
        velocity.multiply(drag);
        velocity.setY(velocity.getY() - 0.027);
      } else {
        technique.applyPhysics(disc, velocity, tick, maxTicks, facing, drag, turn, fade);
      }
      DiscTrajectory.applyReleasePhysics(velocity, tick, angle, forehand, putting,
          releaseWind);
    }, ground, arcade);
  }

  /**
   * Wraps MathUtil.trace. For previews, it first checks every chunk spanned by the move from
   * location to location + velocity.
   */
  private static BiFunction<Location, Vector, MathUtil.FlightHit> collision(RoundImpl round,
      boolean preview, ArcadeFlight arcade) {
    return (location, velocity) -> {
      if (preview) {
        // Previews stop at unloaded chunks instead of tracing into them.
        var target = location.clone().add(velocity);
        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negatives.
        // For example, blocks 30 to 34 cover chunks 1 to 2, and block -1 is chunk -1.
        for (int x = Math.min(location.getBlockX(), target.getBlockX()) >> 4;
            x <= Math.max(location.getBlockX(), target.getBlockX()) >> 4; x++) {
          for (int z = Math.min(location.getBlockZ(), target.getBlockZ()) >> 4;
              z <= Math.max(location.getBlockZ(), target.getBlockZ()) >> 4; z++) {
            if (!location.getWorld().isChunkLoaded(x, z)) {
              // An unloaded chunk ends the trace with a hit at the current location, before any
              // world lookup.
              return new MathUtil.FlightHit(location, false);
            }
          }
        }
      }
      return MathUtil.trace(round, location, velocity, arcade);
    };
  }

  public record PracticeResult(boolean goal, double distance, List<Location> path) {}

  /**
   * Runs a practice throw as a one-tick task. result receives a PracticeResult when the arc
   * finishes, or null when active turns false or a step throws.
   */
  public static void launchPractice(Player player, ThrowMechanicImpl mechanic,
      Location from, Location target, BoundingBox frame,
      DiscFollowCamera camera, BooleanSupplier active, Consumer<PracticeResult> result) {
    // Uses the spread without a lie argument, unlike launch, then applies the mechanic's spread
    // multiplier.
    double yaw = Math.toRadians(mechanic.effectiveSkills().releaseSpreadDegrees())
        * mechanic.spreadMultiplier() * (Math.random() * 2 - 1);
    var arc = practiceTrajectory(player, mechanic, from, target, frame, yaw);
    var start = arc.location();
    var path = new ArrayList<Location>();
    path.add(start);
    var plugin = NormalDiscGolfPlugin.<NormalDiscGolfPlugin>getPlugin(NormalDiscGolfPlugin.class);
    var disc = mechanic.getDisc();
    var model = BukkitCompatibility.spawn(arc.location(), ItemDisplay.class, display -> {
      display.setItemStack(DiscItems.discItem(disc.getType(), disc.getName(), player, true));
      display.setBillboard(Display.Billboard.CENTER);
      display.setPersistent(false);
    });
    // A one-element array lets the runnable's finish method reach its own task, which is only
    // known after runTaskTimer returns.
    BukkitTask[] handle = new BukkitTask[1];
    var flight = new BukkitRunnable() {
      public void run() {
        if (!active.getAsBoolean()) {
          finish(null);
          return;
        }
        DiscTrajectory.Step step;
        // Failures while advancing, teleporting or moving the camera end the throw with a null
        // result instead of leaving the task running.
        try {
          step = arc.advance();
          var where = step.location();
          path.add(where);
          model.teleport(where);
          if (camera != null && camera.hasViewers()) camera.move(where);
          where.getWorld().spawnParticle(Particle.END_ROD, where, 1, 0, 0, 0, 0);
        } catch (RuntimeException failure) {
          plugin.getLogger().log(Level.WARNING, "Practice flight failed", failure);
          finish(null);
          return;
        }
        if (step.finished()) {
          // A goal is measured to the target itself, not to where the disc stopped.
          double distance = ThrowFeedback.distance(start,
              step.goal() ? target : step.location());
          String label = step.goal() ? "Basket"
              : step.hazard() ? "Practice boundary" : "Practice throw complete";
          ThrowFeedback.send(player, mechanic.releaseQuality(), distance,
              label + " • Play again from the tee");
          // The path is copied into an unmodifiable list, so the result no longer changes with the
          // task's list.
          finish(new PracticeResult(step.goal(), distance, List.copyOf(path)));
        }
      }

      // Completes the task with no delay, closes the camera and then delivers the result. Every
      // ending path goes through here.
      private void finish(PracticeResult completed) {
        DiscFlightManager.completeFlight(handle[0], plugin, 0L);
        if (camera != null) camera.close();
        result.accept(completed);
      }
    };
    // Starts one tick later and repeats every tick.
    handle[0] = flight.runTaskTimer(plugin, 1, 1);
    // Practice flights are registered with no round.
    DiscFlightManager.registerFlight(handle[0], player.getUniqueId(), null, model);
    if (camera != null) {
      // A camera failure only closes the camera. The flight task keeps running.
      try {
        camera.start(start, player.getLocation().getDirection(), false);
        if (camera.attach(player)) {
          player.sendMessage(ChatColor.GRAY
              + "Disc camera attached. Sneak or use /ndg skip to exit.");
        }
      } catch (RuntimeException failure) {
        camera.close();
        plugin.getLogger().log(Level.WARNING, "Could not attach the practice disc camera",
            failure);
      }
    }
  }

  /** Scales the base speed by the disc's speed rating relative to its starter model. */
  public static double ratedLaunchSpeed(DiscImpl disc, double speed) {
    // Example: with a starter speed of 5, a disc rated 9 gets 1 + 0.06 × 4 = 1.24 times the speed.
    // The 0.1 floor keeps the factor positive for discs far slower than the starter.
    int base = DiscModel.starter(disc.getType()).speed();
    return speed * Math.max(0.1, 1 + 0.06 * (disc.getSpeed() - base));
  }

  /**
   * Flies an already spawned model with a given velocity. It uses only the technique's physics, no
   * release or wind step, no putt or roller ground handling, the NORMAL stance and no visual bank.
   */
  public static void start(DiscImpl disc, Player player, ItemDisplay model, Vector velocity,
      int maxTicks, String throwTechnique, BlockFace mainCompass) {
    RoundImpl round;
    try {
      round = activeShot(player);
    } catch (IllegalStateException exception) {
      // Removes the model before rethrowing, so a failed start leaves no entity behind.
      model.remove();
      throw exception;
    }
    var manager = NDGManager.getInstance();
    var technique = manager.getThrowTechniqueRegistry().get(throwTechnique);
    // Skills come through the round, so round effects apply to the stored player skills.
    var skill = round.play().effectiveSkills(manager.getPlayerDataManager()
        .getOrCreatePlayerData(player.getUniqueId()).getSkills());
    double drag = skill.flightDrag();
    double turn = skill.turnMultiplier();
    double fade = skill.fadeMultiplier(throwTechnique);
    var arc = new DiscTrajectory(model.getLocation(), velocity, maxTicks,
        collision(round, false, null),
        (motion, tick) -> technique.applyPhysics(disc, motion, tick, maxTicks,
            mainCompass, drag, turn, fade), new GroundPhysics(false, 0, 0));
    start(disc, player, model, throwTechnique, round, arc,
        ShotSetup.Stance.NORMAL, 0);
  }

  /**
   * Accepts only a RoundImpl whose play has a current shot. Both launch paths rely on this check
   * before they spawn or fly anything.
   */
  private static RoundImpl activeShot(Player player) {
    if (DiscFlightResolver.findActiveRound(player) instanceof RoundImpl round
        && round.play().shot() != null) {
      return round;
    }
    throw new IllegalStateException("No active shot");
  }

  /**
   * Shared flight loop. It prepares the model's look, records the release segment for gate
   * tracking, and schedules a task that runs each tick until the step finishes, a gate is missed,
   * or the shot is no longer current.
   */
  private static void start(DiscImpl disc, Player player, ItemDisplay model, String throwTechnique,
      RoundImpl round, DiscTrajectory trajectory, ShotSetup.Stance stance, int releaseBank) {
    boolean styledModel = DiscItems.hasShaderFlightModel(model.getItemStack());
    if (styledModel) {
      // Shader models are oriented through their transformation and move with a one-tick lerp.
      model.setBillboard(Display.Billboard.FIXED);
      model.setCustomNameVisible(false);
      model.setInterpolationDelay(0);
      model.setInterpolationDuration(1);
      BukkitCompatibility.teleportDuration(model, 1);
    }
    if (round.play().courseEvents().current() == CourseEvent.NIGHT_GOLF) {
      // Styled models get a dimmer fixed brightness and no glow. Plain models glow aqua at full
      // brightness.
      int emission = styledModel ? 5 : 15;
      model.setBrightness(new Display.Brightness(emission, emission));
      if (!styledModel) {
        model.setGlowColorOverride(Color.AQUA);
        model.setGlowing(true);
      }
    }
    var plugin = NormalDiscGolfPlugin.<NormalDiscGolfPlugin>getPlugin(NormalDiscGolfPlugin.class);
    var shot = round.play().shot();
    var start = trajectory.location();
    // Records the segment from the eye to the release point before the first tick, so the release
    // itself is checked against gates.
    round.play().trackGate(player.getEyeLocation(), start);
    BukkitTask[] handle = new BukkitTask[1];
    var flight = new BukkitRunnable() {
      private Location previous = start;
      private float visualHeading = player.getEyeLocation().getYaw();
      private int visualTick;
      private float visualSpin;
      // Spin is -1 for forehand with a right main hand or backhand with a left one, and +1
      // otherwise.
      private final int spinDirection = throwTechnique.equals("forehand")
          == (player.getMainHand() == org.bukkit.inventory.MainHand.RIGHT) ? -1 : 1;

      public void run() {
        // Compares the shot by reference, so a new shot started during the flight ends this one.
        if (round.isOver() || round.play().shot() != shot || !player.isOnline()) {
          round.play().spectating().abortFlight();
          finish();
          return;
        }
        try {
          var step = trajectory.advance();
          var position = step.location();
          // Each tick checks the segment from the previous to the new position. A missed gate ends
          // the flight just like a finished step.
          boolean missedGate = round.play().trackGate(previous, position);
          if (styledModel) animateDisc(model, step);
          else model.teleport(position);
          previous = position;
          round.play().spectating().flightFrame(position);
          if (!styledModel) {
            // Only plain models get a particle trail.
            model.getWorld().spawnParticle(Particle.END_ROD, position, 1, 0, 0, 0, 0);
          }
          var special = trajectory.arcadeEffect();
          if (special != null) DiscFlightEngine.playArcadeEffect(player, position, special);
          playContactEffect(player, step);
          // The task is completed before resolve is called.
          if (step.finished() || missedGate) {
            finish();
            round.play().resolve(player, step, disc.getType(), throwTechnique, stance);
          }
        } catch (RuntimeException exception) {
          finish();
          plugin.diagnosticReports().noteCourse(round,
              DiagnosticReports.Phase.FLIGHT_FAILED);
          plugin.getLogger().log(Level.SEVERE, "Flight failed in " + round.getId(), exception);
          NDGManager.getInstance().getRoundHandler().cancelRound(round);
        }
      }

      // Orients the styled model from its movement. Movement shorter than 0.01 blocks (squared
      // length 1e-4) keeps the last heading, so a nearly still disc does not snap to a default
      // direction.
      private void animateDisc(ItemDisplay display, DiscTrajectory.Step step) {
        Location rotation = step.location().clone();
        Vector direction = rotation.toVector().subtract(previous.toVector());
        if (direction.lengthSquared() > 1.0E-4D) rotation.setDirection(direction);
        else rotation.setYaw(visualHeading);
        float heading = rotation.getYaw();
        // IEEEremainder wraps the heading change into [-180, 180]. For example, 350 to 10 degrees
        // gives -340, which wraps to 20. The first tick always reports 0.
        double turn = visualTick == 0 ? 0 :
            Math.IEEEremainder(heading - visualHeading, 360);
        visualHeading = heading;
        boolean airborne = step.motion() == GroundPhysics.Motion.AIR;
        // Example: a release bank of 1 gives 24 degrees at tick 0, 12 at tick 18 and none from
        // tick 36, plus four times the heading change. The result is clamped to ±36 below.
        double bank = airborne
            ? releaseBank * 24 * Math.max(0, 1 - visualTick / 36.0) + turn * 4
            : 0;
        // Pitch is 35% of the path's pitch, clamped to ±13 degrees. Both pitch and bank drop to 0
        // once the disc leaves the air.
        double pitch = airborne
            ? Math.max(-13, Math.min(13, rotation.getPitch() * 0.35)) : 0;
        // Spin advances 0.68 radians a tick in the air and 0.2 on the ground, in the direction
        // fixed at release.
        visualSpin += spinDirection * (airborne ? 0.68F : 0.2F);

        // Tilt carries pitch and clamped bank; spin is applied as the right rotation.
        var attitude = new Quaternionf()
            .rotateX((float) Math.toRadians(pitch))
            .rotateZ((float) Math.toRadians(Math.max(-36, Math.min(36, bank))));
        display.setInterpolationDelay(0);
        display.setTransformation(new Transformation(
            new Vector3f(), attitude, new Vector3f(0.87F), new Quaternionf().rotationY(visualSpin)));
        // Pitch lives in the tilt, so the entity itself stays level.
        rotation.setPitch(0);
        display.teleport(rotation);
        visualTick++;
      }

      private void finish() {
        DiscFlightManager.completeFlight(handle[0], plugin, 0L);
      }
    };
    // The task is stored before registration, so the handle is set before finish can need it.
    var task = flight.runTaskTimer(plugin, 1, 1);
    handle[0] = task;
    DiscFlightManager.registerFlight(task, player.getUniqueId(), round, model);
    round.play().spectating().beginFlight(player, model);
  }

  /**
   * Plays the world particles and sound for an arcade ability, and messages only the thrower. It
   * is called on every tick where the trajectory reports an arcade effect.
   */
  private static void playArcadeEffect(Player player, Location location, ArcadeDisc ability) {
    var world = location.getWorld();
    switch (ability) {
      case PHANTOM -> {
        world.spawnParticle(Particle.PORTAL, location, 20, 0.28, 0.26, 0.28, 0.15);
        world.playSound(location, Sound.ENTITY_ENDERMAN_TELEPORT, SoundCategory.PLAYERS,
            0.45f, 1.5f);
        player.sendMessage(ChatColor.LIGHT_PURPLE + "Phantom phased through an obstacle.");
      }
      case ROCKET -> {
        world.spawnParticle(Particle.FLAME, location, 16, 0.2, 0.2, 0.2, 0.075);
        world.playSound(location, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH,
            SoundCategory.PLAYERS, 0.6f, 1.2f);
        player.sendMessage(ChatColor.GOLD + "Rocket boosted in flight.");
      }
      case STICKY -> {
        world.spawnParticle(BukkitCompatibility.HAPPY_VILLAGER, location, 12, 0.2, 0.1, 0.2, 0);
        world.playSound(location, Sound.BLOCK_SLIME_BLOCK_HIT, SoundCategory.PLAYERS,
            0.7f, 1.2f);
        player.sendMessage(ChatColor.GREEN + "Sticky stopped on contact.");
      }
    }
  }

  /**
   * Gives feedback for each ground or tree contact. SLIDE shows only particles. Other impact
   * kinds, including none, do nothing.
   */
  private static void playContactEffect(Player player, DiscTrajectory.Step step) {
    var location = step.location();
    var world = location.getWorld();
    switch (step.impact()) {
      case SKIP -> {
        world.spawnParticle(Particle.CRIT, location, 7, 0.13, 0.06, 0.13, 0.025);
        world.playSound(location, Sound.BLOCK_STONE_HIT, SoundCategory.PLAYERS, 0.5f, 1.6f);
        player.sendMessage(ChatColor.GRAY + "Ground skip");
      }
      case SLIDE -> world.spawnParticle(Particle.CLOUD, location, 4, 0.1, 0.035, 0.1, 0.015);
      case TREE_KICK -> {
        world.spawnParticle(Particle.CRIT, location, 9, 0.12, 0.12, 0.12, 0.025);
        world.playSound(location, Sound.BLOCK_WOOD_HIT, SoundCategory.PLAYERS, 0.6f, 1.35f);
        player.sendMessage(ChatColor.GRAY + "Tree kick");
      }
      case ROLL -> {
        world.spawnParticle(Particle.CLOUD, location, 7, 0.14, 0.04, 0.14, 0.02);
        world.playSound(location, Sound.BLOCK_GRASS_STEP, SoundCategory.PLAYERS, 0.65f, 1.5f);
        player.sendMessage(ChatColor.GRAY + "Disc is rolling");
      }
      default -> { }
    }
  }
}
