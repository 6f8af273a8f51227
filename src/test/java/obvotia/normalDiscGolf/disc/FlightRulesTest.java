/*
 * Simulates single throws without a round by building a DiscTrajectory directly and advancing it
 * until it finishes. fly() wires in the technique's per-tick physics, flat ground at y 0 found by
 * a hit callback, and a tick budget for each disc type, and returns where the disc stopped. The
 * tests check a distance band for each disc type, that half power falls well short of full power,
 * and that normal release angles land before the budget runs out. They also check that forehand
 * mirrors backhand and that stable and understable discs drift to opposite sides.
 */
package obvotia.normalDiscGolf.disc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvotia.normalDiscGolf.api.disc.DiscType;
import obvotia.normalDiscGolf.common.disc.DiscImpl;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.disc.DiscTrajectory;
import obvotia.normalDiscGolf.impl.disc.GroundPhysics;
import obvotia.normalDiscGolf.impl.disc.HoleWind;
import obvotia.normalDiscGolf.impl.disc.ShotSetup;
import obvotia.normalDiscGolf.impl.disc.util.MathUtil;
import obvotia.normalDiscGolf.impl.player.PlayerSkills;
import obvotia.normalDiscGolf.impl.registry.ThrowTechniqueRegistry;
import obvotia.normalDiscGolf.impl.technique.ThrowTechnique;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * The normal throw's air physics as DiscFlightEngine runs it (technique physics, then release
 * bank and wind), flown south over flat grass at y 0 from eye height, with no spread.
 */
class FlightRulesTest {
    /**
     * One registry is shared by every fly() call, which looks up the technique's physics in it by
     * name.
     */
    private static final ThrowTechniqueRegistry TECHNIQUES = new ThrowTechniqueRegistry();

    /** Where the disc stops, as x (sideways; + is the thrower's left) and z (forward). */
    record Landing(double side, double forward, boolean expiredInAir) {}

    /**
     * raise is the launch angle in degrees above horizontal, power is the fraction passed to
     * launchSpeed, and level is the skill level given to PlayerSkills.
     */
    static Landing fly(DiscModel model, String technique, double power, double raise, int level) {
        DiscImpl disc = model.createDisc();
        PlayerSkills skills = new PlayerSkills(level, 5);
        ThrowTechnique physics = TECHNIQUES.get(technique);
        // If the disc is still airborne after this many ticks, the final step reports
        // expiredInAir, which the tests treat as a failure to land.
        int maxTicks = switch (disc.getType()) { case DRIVER -> 100; case MID_RANGE -> 80; case PUTTER -> 60; };
        double pitch = Math.toRadians(raise);
        // The launch direction has no x part, so the throw starts straight along +z. At raise 8
        // the unit direction is about (0, 0.139, 0.990) before it is scaled by the launch speed.
        Vector velocity = new Vector(0, Math.sin(pitch), Math.cos(pitch))
                .multiply(DiscTrajectory.launchSpeed(disc, skills, power, false));
        // The throw starts at eye height 1.62 above the origin, and the Location has no world
        // because the hit callback never looks at blocks.
        DiscTrajectory arc = new DiscTrajectory(new Location(null, 0, 1.62, 0), velocity, maxTicks, (at, step) -> {
            // A hit is reported only when this step moves downward and would end at or below y 0.
            // Otherwise null lets the flight go on.
            if (step.getY() >= 0 || at.getY() + step.getY() > 0) return null;
            // Moves to y 0 along the step by the fraction of height over drop. For example, at y
            // 0.3 with a step y of -0.5, the disc lands 0.6 of the way along the step.
            Location ground = at.clone().add(step.clone().multiply(at.getY() / -step.getY()));
            return new MathUtil.FlightHit(ground, MathUtil.HitType.BLOCK, Material.GRASS_BLOCK, BlockFace.UP);
        }, (motion, tick) -> {
            physics.applyPhysics(disc, motion, tick, maxTicks, BlockFace.SOUTH, skills.flightDrag(),
                    skills.turnMultiplier(), skills.fadeMultiplier(technique));
            // Flat release and calm wind leave the technique's physics as the only sideways force,
            // and the forehand flag is set from the technique name.
            DiscTrajectory.applyReleasePhysics(motion, tick, ShotSetup.Angle.FLAT, technique.equals("forehand"), false, HoleWind.CALM);
        }, new GroundPhysics(false, 0, 0));
        DiscTrajectory.Step step;
        // Advances until the trajectory reports finished, either on the ground hit or when the
        // tick budget runs out.
        do step = arc.advance(); while (!step.finished());
        return new Landing(step.location().getX(), step.location().getZ(), step.expiredInAir());
    }

    @Test
    void eachDiscTypeFliesItsOwnRangeAndComesDown() {
        for (DiscModel model : DiscModel.builtIns()) {
            // Full range is measured at full power and an 8° raise for a level 1 thrower.
            double full = fly(model, "backhand", 1.0, 8, 1).forward();
            double[] range = switch (model.type()) {
                case PUTTER -> new double[] {18, 35};
                case MID_RANGE -> new double[] {35, 55};
                case DRIVER -> new double[] {50, 90};
            };
            assertTrue(full >= range[0] && full <= range[1], model.id() + " flew " + full);
            // Half power must reach less than 70% of the full-power distance.
            assertTrue(fly(model, "backhand", 0.5, 8, 1).forward() < full * 0.7, model.id() + " at half power");
            // Normal release angles land within the tick budget, for a new and for a top player.
            for (int raise = 0; raise <= 45; raise += 15) {
                assertFalse(fly(model, "backhand", 1.0, raise, 1).expiredInAir(), model.id() + " raised " + raise);
                // At level 5 only raises of 0, 15 and 30 degrees are checked.
                if (raise <= 30) assertFalse(fly(model, "backhand", 1.0, raise, 5).expiredInAir(), model.id() + " at level 5");
            }
        }
        double putter = fly(DiscModel.starter(DiscType.PUTTER), "backhand", 1.0, 8, 1).forward();
        double mid = fly(DiscModel.starter(DiscType.MID_RANGE), "backhand", 1.0, 8, 1).forward();
        double driver = fly(DiscModel.starter(DiscType.DRIVER), "backhand", 1.0, 8, 1).forward();
        // The starter disc of each type must keep the putter, mid-range, driver order of distance.
        assertTrue(putter < mid && mid < driver, putter + " / " + mid + " / " + driver);
    }

    @Test
    void forehandCurvesToTheOtherSideOfBackhand() {
        for (DiscModel model : DiscModel.builtIns()) {
            Landing backhand = fly(model, "backhand", 1.0, 8, 1);
            Landing forehand = fly(model, "forehand", 1.0, 8, 1);
            // Forward distance must match within 1e-9 and the side offset must be its exact
            // negative, so forehand only flips the sign of the sideways drift.
            assertEquals(backhand.forward(), forehand.forward(), 1.0E-9, model.id());
            assertEquals(-backhand.side(), forehand.side(), 1.0E-9, model.id());
        }
        // A stable disc fades to the backhand thrower's left; an understable one turns right.
        assertTrue(fly(DiscModel.builtIns().stream().filter(m -> m.id().equals("switchback")).findFirst().orElseThrow(),
                "backhand", 1.0, 8, 1).side() > 0.5);
        assertTrue(fly(DiscModel.builtIns().stream().filter(m -> m.id().equals("marshlight")).findFirst().orElseThrow(),
                "backhand", 1.0, 8, 1).side() < -0.5);
    }
}
