/*
 * Holds one disc's ground state (AIR, SLIDE or ROLL) and rewrites its velocity when it meets
 * terrain. DiscTrajectory calls collide() on block hits, crossSurface() each tick the disc is
 * grounded, and fall() when the surface below disappears. An instance covers one flight. It allows
 * at most two skips, one roll and one tree kick, because those counters and flags are never reset.
 * Unlisted materials count as obstacles.
 */
package obvotia.normalDiscGolf.impl.disc;

import obvotia.normalDiscGolf.impl.disc.util.MathUtil;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.util.Vector;

/** Ground and trunk collision outcomes: skips, slides, rolls and tree kicks. */
public final class GroundPhysics {
    public enum Motion { AIR, SLIDE, ROLL }
    public enum Impact { NONE, SKIP, SLIDE, TREE_KICK, ROLL }

    private final boolean putting;
    private final int rollerLevel;
    private final double rollCurve;
    /**
     * Counts skips; at 2, further landings can only roll or slide.
     */
    private int skips;
    private boolean kicked;
    private boolean rolled;
    /**
     * Each coefficient multiplies the whole velocity on skip, slide or roll ticks. A zero
     * skipRetention disables skipping, and all-zero OBSTACLE values halt the disc.
     */
    private enum Surface {
        HARD(0.74, 0.80, 0.94),     // stone: low friction, bounded skip
        GRASS(0.57, 0.67, 0.89),
        SOFT(0.0, 0.45, 0.64),      // sand, moss, mud and similar do not skip
        OBSTACLE(0.0, 0.0, 0.0);

        private final double skipRetention;
        private final double slideDrag;
        private final double rollDrag;

        Surface(double skipRetention, double slideDrag, double rollDrag) {
            this.skipRetention = skipRetention;
            this.slideDrag = slideDrag;
            this.rollDrag = rollDrag;
        }
    }

    private Motion motion = Motion.AIR;
    private int groundTicks;

    public GroundPhysics(boolean putting, int rollerLevel, double rollCurve) {
        this.putting = putting;
        this.rollerLevel = rollerLevel;
        this.rollCurve = rollCurve;
    }

    Motion motion() {
        return motion;
    }

    Impact collide(MathUtil.FlightHit hit, Vector velocity) {
        // Only an airborne disc striking a real face can react. Grounded discs are handled by
        // crossSurface.
        if (motion != Motion.AIR || hit.face() == null) return Impact.NONE;
        double impactSpeed = horizontalSpeed(velocity);
        if (hit.face() != BlockFace.UP) {
            if (putting || kicked || hit.face() == BlockFace.DOWN || impactSpeed < 0.38
                    || !isTrunk(hit.material())) return Impact.NONE;
            // Reflect off the trunk face, damp the speed and keep a small upward lift.
            Vector normal = hit.face().getDirection();
            double incoming = velocity.dot(normal);
            // The disc must drive into the face with a dot product below -0.08. Glancing or
            // outward hits return NONE, and the flight ends.
            if (incoming >= -0.08) return Impact.NONE;
            // Mirrors velocity across the face (v − 2(v·n)n), then keeps 31% of it. normal is
            // changed here, but getDirection returned a fresh vector.
            velocity.subtract(normal.multiply(2.0 * incoming)).multiply(0.31);
            // The kick always leaves the disc rising, at 0.045 to 0.14 per tick.
            velocity.setY(Bounds.clamp(Math.abs(velocity.getY()), 0.045, 0.14));
            kicked = true;
            return Impact.TREE_KICK;
        }
        Surface surface = surface(hit.material());
        // Obstacles, slow hits below 0.2 and upward-moving hits return NONE, and the trajectory
        // ends the flight.
        if (surface == Surface.OBSTACLE || impactSpeed < 0.2
                || velocity.getY() >= 0.0) return Impact.NONE;
        // Descent per unit of horizontal speed. For velocity (0.6, -0.2, 0.8), speed is 1.0 and
        // the angle is 0.2.
        double impactAngle = -velocity.getY() / Math.max(0.01, impactSpeed);

        // A roll needs the roller skill, a fast enough landing and a mid-range angle. It keeps
        // 0.75 of velocity at level 1, rising by 0.025 per level to 0.85 at level 5 and above.
        if (rollerLevel > 0 && !rolled && impactSpeed >= 0.5
                && impactAngle >= 0.12
                && impactAngle <= 1.15) {
            velocity.multiply(0.75 + 0.025 * Math.min(4, rollerLevel - 1))
                    .setY(0);
            motion = Motion.ROLL;
            rolled = true;
            return Impact.ROLL;
        }
        // Skips happen only for full throws without the roller skill. For the (0.6, -0.2, 0.8)
        // example on GRASS: bounce = 0.2 × 0.55 + 0.045 = 0.155, and horizontal speed drops to
        // 0.57.
        if (!putting && rollerLevel == 0 && surface.skipRetention > 0.0 && skips < 2
                && impactSpeed >= 0.78
                && impactAngle <= (surface == Surface.HARD ? 0.34 : 0.22)) {
            double bounce = Bounds.clamp(
                    -velocity.getY() * 0.55 + 0.045,
                    0.075, 0.22);
            velocity.multiply(surface.skipRetention).setY(bounce);
            skips++;
            return Impact.SKIP;
        }
        // On GRASS a full throw keeps 0.56 × 0.67 ≈ 0.375 of its speed. If under 0.09 remains,
        // NONE is returned and the disc stops.
        velocity.multiply((putting ? 0.35 : 0.56) * surface.slideDrag).setY(0);
        if (horizontalSpeed(velocity) < 0.09) return Impact.NONE;
        motion = Motion.SLIDE;
        return Impact.SLIDE;
    }

    /**
     * Called once per grounded tick, and returns false to stop the disc. groundTicks is shared by
     * slide and roll, so a roll that follows a slide inherits the ticks already used.
     */
    boolean crossSurface(Material material, Vector velocity) {
        Surface surface = surface(material);
        boolean rolling = motion == Motion.ROLL;
        // Rolling discs turn by rollCurve radians each tick, in addition to drag.
        if (rolling) velocity.rotateAroundY(rollCurve);
        velocity.multiply(rolling ? surface.rollDrag : surface.slideDrag);
        groundTicks++;
        return groundTicks < (rolling ? 32 : 16)
                && horizontalSpeed(velocity) >= 0.09;
    }

    /**
     * Only the motion is reset. The skip, roll and kick flags persist, so a later landing cannot
     * repeat them.
     */
    void fall(Vector velocity) {
        motion = Motion.AIR;
        velocity.setY(-0.09);
    }

    private static double horizontalSpeed(Vector velocity) {
        return Math.hypot(velocity.getX(), velocity.getZ());
    }

    /**
     * Trunks are recognised by material-name suffix, covering logs, wood, stems and hyphae.
     */
    private static boolean isTrunk(Material material) {
        String name = material.name();
        return name.endsWith("_LOG") || name.endsWith("_WOOD")
                || name.endsWith("_STEM") || name.endsWith("_HYPHAE");
    }

    private static Surface surface(Material material) {
        return switch (material) {
            case STONE, SMOOTH_STONE, COBBLESTONE, ANDESITE, GRANITE, DIORITE, STONE_BRICKS,
                 SMOOTH_STONE_SLAB, STONE_SLAB, STONE_BRICK_SLAB -> Surface.HARD;
            case GRASS_BLOCK, DIRT, COARSE_DIRT, GRAVEL, ROOTED_DIRT, DIRT_PATH -> Surface.GRASS;
            case SAND, RED_SAND, MOSS_BLOCK, PODZOL, MUD, CLAY, SOUL_SAND -> Surface.SOFT;
            default -> Surface.OBSTACLE;
        };
    }
}
