/*
 * Steps one thrown disc through the world one server tick at a time. Each advance() first tests
 * the path along the velocity for a collision. A hit goes to arcade sticking or GroundPhysics.
 * With no hit, the disc moves, then either probes the surface beneath a grounded disc or applies
 * the air callback. The velocity vector is shared state that GroundPhysics, the air callback and
 * arcade all change in place. Once a Step reports finished, further advance() calls throw. The
 * static helpers supply tick limits, launch speeds and per-tick release and wind forces.
 */
package obvotia.normalDiscGolf.impl.disc;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import obvotia.normalDiscGolf.api.disc.DiscType;
import obvotia.normalDiscGolf.common.disc.DiscImpl;
import obvotia.normalDiscGolf.impl.disc.util.MathUtil;
import obvotia.normalDiscGolf.impl.player.PlayerSkills;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/** Server-tick disc flight stepped against terrain collisions. */
public final class DiscTrajectory {
    /**
     * Casts from a location along a velocity. Null means the path is clear.
     */
    private final BiFunction<Location, Vector, MathUtil.FlightHit> collision;
    private final BiConsumer<Vector, Integer> airPhysics;
    /**
     * Private copy that is mutated every tick, so later ticks see the previous tick's changes.
     */
    private final Vector velocity;
    private final int maxTicks;
    private final GroundPhysics ground;
    private final ArcadeFlight arcade;
    private Location location;
    private int tick;
    private boolean finished;

    public record Step(
            Location location,
            boolean finished,
            boolean goal,
            boolean hazard,
            GroundPhysics.Motion motion,
            GroundPhysics.Impact impact,
            boolean expiredInAir
    ) {
        public Step(Location location, boolean finished, boolean goal, boolean hazard,
                    GroundPhysics.Motion motion, GroundPhysics.Impact impact) {
            this(location, finished, goal, hazard, motion, impact, false);
        }
    }

    public DiscTrajectory(Location origin,
                          Vector velocity,
                          int maxTicks,
                          BiFunction<Location, Vector, MathUtil.FlightHit> collision,
                          BiConsumer<Vector, Integer> airPhysics,
                          GroundPhysics ground) {
        this(origin, velocity, maxTicks, collision, airPhysics, ground, null);
    }

    public DiscTrajectory(Location origin,
                          Vector velocity,
                          int maxTicks,
                          BiFunction<Location, Vector, MathUtil.FlightHit> collision,
                          BiConsumer<Vector, Integer> airPhysics,
                          GroundPhysics ground,
                          ArcadeFlight arcade) {
        // Both inputs are cloned so in-place changes never reach the caller's objects.
        this.location = origin.clone();
        this.velocity = velocity.clone();
        this.maxTicks = maxTicks;
        this.collision = collision;
        this.airPhysics = airPhysics;
        this.ground = ground;
        this.arcade = arcade;
    }

    public Location location() {
        return location.clone();
    }

    public ArcadeDisc arcadeEffect() {
        return arcade == null ? null : arcade.effect();
    }

    public Step advance() {
        if (finished) throw new IllegalStateException("Flight already ended");
        // The comparison uses the value before the increment. With maxTicks 60, calls 1 to 60 are
        // live, and call 61 is expired and always ends the flight.
        boolean expired = tick++ >= maxTicks;
        if (arcade != null)
            arcade.beginStep(velocity, tick, !expired && ground.motion() == GroundPhysics.Motion.AIR);
        MathUtil.FlightHit hit = collision.apply(location, velocity);
        if (hit != null) {
            location = hit.location();
            // A sticking hit ends the flight at the hit point with no ground impact.
            if (arcade != null && arcade.sticks(hit)) return step(true, hit, GroundPhysics.Impact.NONE);
            // Expired ticks and non-block hits skip ground physics. Their NONE impact then
            // finishes the flight.
            GroundPhysics.Impact impact = expired || hit.type() != MathUtil.HitType.BLOCK
                    ? GroundPhysics.Impact.NONE
                    : ground.collide(hit, velocity);
            // Only a NONE impact ends the flight. A skip, slide, roll or tree kick has already
            // changed the velocity, and the disc continues.
            return step(impact == GroundPhysics.Impact.NONE, hit, impact);
        }

        // The clone matters because Location.add mutates in place.
        location = location.clone().add(velocity);
        if (ground.motion() != GroundPhysics.Motion.AIR) {
            // Probe just below the disc for the surface it is sliding or rolling on.
            MathUtil.FlightHit support = collision.apply(
                    location.clone().add(0.0, 0.04, 0.0),
                    new Vector(0.0, -0.36, 0.0));
            if (support != null) {
                location = support.location();
                // crossSurface also applies drag and roll curve to velocity. A false result, or a
                // non-block support, stops the disc.
                boolean stopped = support.type() != MathUtil.HitType.BLOCK
                        || !ground.crossSurface(support.material(), velocity);
                return step(expired || stopped, support, GroundPhysics.Impact.NONE);
            }
            // With no surface beneath, the disc returns to AIR with a small downward velocity. Air
            // physics is not applied on this tick.
            ground.fall(velocity);
        } else if (!expired) {
            // No air forces are applied on the expiring tick.
            airPhysics.accept(velocity, tick);
        }
        return step(expired, null, GroundPhysics.Impact.NONE);
    }

    /**
     * expiredInAir is true only when the flight ends with no hit while still airborne.
     */
    private Step step(boolean done, MathUtil.FlightHit hit, GroundPhysics.Impact impact) {
        finished = done;
        return new Step(location(), finished, hit != null && hit.goal(), hit != null && hit.hazard(),
                ground.motion(), impact,
                done && hit == null && ground.motion() == GroundPhysics.Motion.AIR);
    }

    static int maxTicks(DiscType type, boolean putting) {
        // Putts get 30 ticks regardless of disc type.
        if (putting) return 30;
        return switch (type) {
            case DRIVER -> 100;
            case MID_RANGE -> 80;
            case PUTTER -> 60;
        };
    }

    /**
     * Example: rated 2.0, power 0.5, multiplier 1.3. A putt gives 2.0 × 0.5 × 0.68 × 1.12 =
     * 0.7616, since the multiplier is capped at 1.12. A full throw gives 2.0 × 0.5 × 1.3 = 1.3.
     */
    public static double launchSpeed(DiscImpl disc, PlayerSkills skills, double power, boolean putting) {
        double scale = ratedLaunchSpeed(disc) * power;
        return putting
                ? scale * 0.68 * Math.min(1.12, skills.launchSpeedMultiplier())
                : scale * skills.launchSpeedMultiplier();
    }

    public static double ratedLaunchSpeed(DiscImpl disc) {
        // Each type's base is passed to DiscFlightEngine, which derives the disc's rated speed
        // from it.
        double base = switch (disc.getType()) {
            case PUTTER -> 1.3;
            case MID_RANGE -> 1.9;
            case DRIVER -> 2.5;
        };
        return DiscFlightEngine.ratedLaunchSpeed(disc, base);
    }

    /** Applies the fading sideways push of a banked release and the hole's wind for one tick. */
    public static void applyReleasePhysics(Vector velocity, int tick, ShotSetup.Angle angle, boolean forehand,
                                           boolean putting, HoleWind wind) {
        double horizontal = Math.hypot(velocity.getX(), velocity.getZ());
        // Putts and flat releases get no side push. The small threshold avoids dividing by zero
        // when velocity is vertical.
        if (!putting && angle.bank() != 0 && horizontal > 0.00001D) {
            // The push fades linearly to zero by tick 32. At tick 16 stability is 0.5, giving a
            // push of signedBank × 0.0175.
            double stability = Math.max(0.0, 1.0 - tick / 32.0);
            double sidePush = angle.signedBank(forehand) * 0.035 * stability;
            // (-z, 0, x) / horizontal is the unit vector 90° from the horizontal heading, so the
            // push bends the path sideways without changing vertical speed.
            velocity.add(new Vector(-velocity.getZ() / horizontal * sidePush, 0.0,
                    velocity.getX() / horizontal * sidePush));
        }
        // Wind acts on every tick, even for flat releases; putts feel only 15% of it.
        velocity.add(wind.acceleration(tick).multiply(putting ? 0.15 : 1.0));
    }
}
