package obvotia.normalDiscGolf.impl.course.grid;

import org.bukkit.Location;
import org.bukkit.World;

/// A gate on the fairway that a throw has to pass between its posts.
public record MandatoryGate(
        CourseGrid.GridPoint center,
        int forwardX,
        int forwardZ,
        int postOffset,
        int bottom,
        int top,
        CourseGrid.GridPoint dropZone
) {
    public enum Crossing {
        /// The throw did not cross the gate plane in the forward direction.
        NONE,
        /// The throw crossed the plane between the posts and within the height range.
        PASSED,
        /// The throw crossed the plane but outside the posts, or too high/low to thread it.
        MISSED
    }

    /**
     * Dot product of the offset from the gate block's center with the forward vector. It is
     * negative before the gate plane and positive beyond it.
     */
    public double side(double x, double z) {
        return (x - center.x() - 0.5) * forwardX + (z - center.z() - 0.5) * forwardZ;
    }

    /// Crossing is judged at the point where the throw crosses the gate plane.
    public Crossing crossing(Location from, Location to) {
        double before = side(from.getX(), from.getZ());
        double after = side(to.getX(), to.getZ());
        // Only a move from at or before the plane to strictly beyond it counts. Backward moves and
        // moves that stay on one side give NONE.
        if (before > 0 || after <= 0) return Crossing.NONE;
        // Here after > 0 >= before, so the divisor is positive. Example: before -1, after 3 gives
        // fraction 0.25.
        double fraction = -before / (after - before);
        double crossingY = from.getY() + (to.getY() - from.getY()) * fraction;
        double x = from.getX() + (to.getX() - from.getX()) * fraction - center.x() - 0.5;
        double z = from.getZ() + (to.getZ() - from.getZ()) * fraction - center.z() - 0.5;
        // Offset across the fairway, perpendicular to forward. With forward (1, 0) this is z.
        double across = -x * forwardZ + z * forwardX;
        // Half a block is taken off the post offset, so postOffset 3 passes when |across| < 2.5.
        // bottom is inclusive and top is exclusive.
        return Math.abs(across) < postOffset - 0.5 && crossingY >= bottom && crossingY < top
                ? Crossing.PASSED
                : Crossing.MISSED;
    }

    /// The lie after a miss: the drop zone, facing the forward direction.
    public Location dropLie(World world) {
        // Yaw 0 faces +Z. Forward (1, 0) gives atan2(-1, 0), which is -90 degrees.
        return new Location(world, dropZone.x() + 0.5, dropZone.y(), dropZone.z() + 0.5,
                (float) Math.toDegrees(Math.atan2(-forwardX, forwardZ)), 0f);
    }
}
