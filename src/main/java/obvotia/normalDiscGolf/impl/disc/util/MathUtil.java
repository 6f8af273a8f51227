/*
 * Ray-traces one tick of disc travel and reports the first thing struck. trace and tracePractice
 * turn the velocity into a direction and length, then find the first solid block and the basket
 * box along that segment. nearestHit then samples the path for water or lava before choosing
 * between basket and block. On a non-custom course in arcade mode, a side hit on a block above the
 * terrain surface lets the disc pass through that one block, and the trace is repeated beyond it.
 * A null result means the segment is clear.
 */
package obvotia.normalDiscGolf.impl.disc.util;

import obvotia.normalDiscGolf.impl.disc.ArcadeFlight;
import obvotia.normalDiscGolf.impl.round.RoundImpl;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class MathUtil {
    private MathUtil() {
        // Utility class.
    }

    public enum HitType {BASKET, BLOCK, HAZARD, LIMIT}

    public record FlightHit(Location location, HitType type, Material material, BlockFace face) {
        /**
         * true gives BASKET and false gives LIMIT, both with no material or face.
         */
        public FlightHit(Location location, boolean goal) {
            this(location, goal ? HitType.BASKET : HitType.LIMIT, null, null);
        }

        public boolean goal() {
            return type == HitType.BASKET;
        }

        public boolean hazard() {
            return type == HitType.HAZARD;
        }
    }

    public static FlightHit trace(RoundImpl round, Location start, Vector velocity) {
        return trace(round, start, velocity, null);
    }

    public static FlightHit trace(RoundImpl round, Location start, Vector velocity, ArcadeFlight arcade) {
        double distance = velocity.length();
        // A near-zero, NaN or infinite velocity returns null, which means no hit.
        if (distance < 1.0E-6D || !Double.isFinite(distance)) return null;
        Vector direction = velocity.clone().normalize();
        World world = start.getWorld();
        RayTraceResult block = firstSolid(start, direction, distance, arcade == null ? null : arcade.phasedBlock());
        RayTraceResult basket = round.getCourse().basketBounds(world, round.getCurrentHole()).rayTrace(start.toVector(), direction, distance);
        FlightHit hit = nearestHit(round, start, direction, distance, block, basket);
        // Only side faces qualify, so a hit on a block's top or bottom stays a landing or bounce.
        if (arcade != null && !round.getCourse().isCustom() && arcade.canPhase() && hit != null && hit.type == HitType.BLOCK && hit.face != null && hit.face != BlockFace.UP && hit.face != BlockFace.DOWN) {
            Block phased = block.getHitBlock();
            // Blocks at or below the grid's surface height for that column are never passed
            // through.
            if (phased.getY() > round.getCourse().grid().surfaceHeight(phased.getX(), phased.getZ())) {
                arcade.phase(phased);
                // The phased block is passed as the block to skip, so the retrace continues beyond
                // it, and the earlier basket result is reused.
                return nearestHit(round, start, direction, distance, firstSolid(start, direction, distance, phased), basket);
            }
        }
        return hit;
    }

    public static FlightHit tracePractice(Location start, Vector velocity, BoundingBox basket, BoundingBox area) {
        // If the segment's end leaves the practice area, this returns a LIMIT hit at the start
        // without tracing.
        if (!area.contains(start.toVector().add(velocity))) return new FlightHit(start, false);
        double distance = velocity.length();
        if (distance < 1.0E-6D || !Double.isFinite(distance)) return null;
        Vector direction = velocity.clone().normalize();
        return nearestHit(null, start, direction, distance, firstSolid(start, direction, distance, null), basket.rayTrace(start.toVector(), direction, distance));
    }

    private static RayTraceResult firstSolid(Location start, Vector direction, double distance, Block ignored) {
        World world = start.getWorld();
        RayTraceResult block = world.rayTraceBlocks(start, direction, distance, FluidCollisionMode.NEVER, true);
        if (ignored == null || block == null || !ignored.equals(block.getHitBlock())) return block;
        // For each axis, this is the distance along the ray to the block face it leaves through,
        // and the smallest is where the ray exits the cube. For example, start x 10.2, direction x
        // 0.5 and block x 10 give edge 11 and exit 1.6.
        double exit = Math.min(exitDistance(start.getX(), direction.getX(), ignored.getX()), Math.min(exitDistance(start.getY(), direction.getY(), ignored.getY()), exitDistance(start.getZ(), direction.getZ(), ignored.getZ())));
        // The tiny nudge starts the retrace just outside the block so it cannot report the same
        // block again.
        double skip = Math.max(0.0D, exit) + 1.0E-5D;
        if (skip >= distance) return null;
        return world.rayTraceBlocks(start.clone().add(direction.clone().multiply(skip)), direction, distance - skip, FluidCollisionMode.NEVER, true);
    }

    private static double exitDistance(double start, double direction, int block) {
        // An axis the ray runs parallel to never produces an exit.
        if (Math.abs(direction) < 1.0E-9D) return Double.POSITIVE_INFINITY;
        double edge = direction > 0.0D ? block + 1.0D : block;
        return (edge - start) / direction;
    }

    private static FlightHit nearestHit(RoundImpl round, Location start, Vector direction, double distance, RayTraceResult block, RayTraceResult basket) {
        World world = start.getWorld();
        double blockDistance = block == null ? Double.MAX_VALUE : block.getHitPosition().distance(start.toVector());
        double basketDistance = basket == null ? Double.MAX_VALUE : basket.getHitPosition().distance(start.toVector());
        // Fluid sampling stops at whichever comes first: the segment end, the block hit or the
        // basket hit.
        double limit = Math.min(distance, Math.min(blockDistance, basketDistance));
        // Samples roughly every quarter block with both ends included: a limit of 1.1 gives 5
        // steps and 6 samples.
        int steps = Math.max(1, (int) Math.ceil(limit / 0.25D));
        for (int step = 0; step <= steps; step++) {
            Location sample = start.clone().add(direction.clone().multiply(limit * step / steps));
            Material material = sample.getBlock().getType();
            // The first fluid found on the path wins over both the basket and the block.
            if (material == Material.WATER || material == Material.LAVA) return new FlightHit(sample, HitType.HAZARD, material, null);
        }
        // The basket wins a tie with the block.
        if (basket != null && basketDistance <= blockDistance)
            return new FlightHit(basket.getHitPosition().toLocation(world), true);
        if (block != null) {
            Block hit = block.getHitBlock();
            BlockFace face = block.getHitBlockFace();
            // The contact point is pulled 0.025 out along the face normal, or back along the ray
            // when there is no face, so it sits outside the block.
            Vector offset = face == null ? direction.clone().multiply(-0.025D) : face.getDirection().multiply(0.025D);
            Location contact = block.getHitPosition().add(offset).toLocation(world);
            // During a round, a block whose course tile is a hazard reports HAZARD, while practice
            // traces always report BLOCK.
            HitType type = round != null && round.getCourse().tileAt(hit.getLocation()).isHazard() ? HitType.HAZARD : HitType.BLOCK;
            return new FlightHit(contact, type, hit.getType(), face);
        }
        return null;
    }

    public static boolean detectCollision(World world, Location start, Vector velocity) {
        // Unlike trace, this counts fluids as collisions. A squared speed of 1e-6 or less reports
        // no collision.
        return velocity.lengthSquared() > 1.0E-6D && world.rayTraceBlocks(start, velocity.clone().normalize(), velocity.length(), FluidCollisionMode.ALWAYS, true) != null;
    }

    @Deprecated
    public static boolean detectGoalCollision(World world, Location start, Vector velocity) {
        return false;
    }
}
