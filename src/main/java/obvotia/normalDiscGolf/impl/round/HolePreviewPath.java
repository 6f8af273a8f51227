/*
 * Builds the path once from the given points, then answers camera positions by progress. The
 * constructor drops near-duplicate points, samples 16 curve points per segment, and records the
 * cumulative distance of each sample. `at` finds the position at a given distance along the path
 * by binary search over that table. `movingFrame` turns progress into such a distance, lifts the
 * camera above the path and aims it at a point further along, optionally bent toward a hazard or
 * raised toward a landmark.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/// Deterministic camera path through hole points. Catmull-Rom curves smooth
/// the route between points; sampling by arc length keeps the camera speed even.
public final class HolePreviewPath {
    private final List<Location> samples = new ArrayList<>();
    private final List<Double> distances = new ArrayList<>();
    /**
     * Total path length, summed from straight chords between consecutive samples.
     */
    private double length;

    public HolePreviewPath(List<Location> source) {
        List<Location> points = new ArrayList<>();
        // A point within 0.5 blocks of the last kept point (squared 0.25) is dropped, so segments
        // never collapse to nearly zero length.
        for (Location point : source) if (points.isEmpty() || points.get(points.size() - 1).toVector().distanceSquared(point.toVector()) > 0.25) {
            points.add(point.clone());
        }
        if (points.size() < 2) throw new IllegalArgumentException("A preview needs two distinct points");
        for (int segment = 0; segment < points.size() - 1; segment++) {
            // At both ends the missing outer control point is replaced by the endpoint itself.
            Location a = points.get(Math.max(0, segment - 1));
            Location b = points.get(segment);
            Location c = points.get(segment + 1);
            Location d = points.get(Math.min(points.size() - 1, segment + 2));
            // t runs from 0 to 15/16. Each segment's end is the next segment's start, and the
            // final point is added after the loop.
            for (int step = 0; step < 16; step++) {
                double t = step / 16.0;
                add(new Location(b.getWorld(), curve(a.getX(), b.getX(), c.getX(), d.getX(), t),
                        curve(a.getY(), b.getY(), c.getY(), d.getY(), t),
                        curve(a.getZ(), b.getZ(), c.getZ(), d.getZ(), t)));
            }
        }
        add(points.get(points.size() - 1).clone());
    }

    private static double curve(double a, double b, double c, double d, double t) {
        // The uniform Catmull-Rom polynomial: it returns b at t = 0 and c at t = 1, so the curve
        // passes through every kept point.
        return 0.5 * ((2 * b) + (-a + c) * t + (2 * a - 5 * b + 4 * c - d) * t * t
                + (-a + 3 * b - 3 * c + d) * t * t * t);
    }

    private void add(Location point) {
        // `distances` never decreases, which the binary search in `at` relies on.
        if (!samples.isEmpty()) length += samples.get(samples.size() - 1).toVector().distance(point.toVector());
        samples.add(point);
        distances.add(length);
    }

    private Location at(double distance) {
        distance = Bounds.clamp(distance, 0, length);
        int index = Collections.binarySearch(distances, distance);
        if (index >= 0) return samples.get(index).clone();
        // A miss gives the insertion point, the first sample beyond the distance; the result is
        // linearly interpolated from the sample before it.
        int upper = Math.min(samples.size() - 1, -index - 1);
        int lower = Math.max(0, upper - 1);
        double span = distances.get(upper) - distances.get(lower);
        // Two samples at the same distance would make the span zero, so the guard takes the lower
        // one.
        double t = span == 0 ? 0 : (distance - distances.get(lower)) / span;
        // A copy is returned so callers can move the location without altering the stored samples.
        return samples.get(lower).clone().add(samples.get(upper).toVector().subtract(samples.get(lower).toVector()).multiply(t));
    }

    public Location frame(double progress) {
        return movingFrame(progress, false, null, null);
    }

    Location previewFrame(double progress, boolean showcase, Location hazard, Location landmark) {
        // The travel finishes at 87% progress and holds at the end after that; progress 0.5
        // becomes about 0.575.
        return movingFrame(Math.min(1, progress / 0.87), showcase, hazard, landmark);
    }

    private Location movingFrame(double progress, boolean showcase, Location hazard, Location landmark) {
        // Cosine easing starts and ends the motion at zero speed.
        double eased = 0.5 - 0.5 * Math.cos(Math.PI * Bounds.clamp(progress, 0, 1));
        int behindTee = showcase ? 6 : 0;
        // Distance runs from -6 on showcase holes (0 otherwise) to 14 or 16 blocks short of the
        // end. Example: length 100, not a showcase, eased 0.5 gives 42.
        double distance = Math.max(0, length - (showcase ? 14 : 16)) * eased - behindTee * (1 - eased);
        Location camera = at(distance);
        if (distance < 0) {
            // `at` clamps negative distances to the start, so the camera is pushed back
            // horizontally, opposite the direction from the start toward the point 8 blocks in.
            Vector forward = at(8).toVector().subtract(at(0).toVector()).setY(0).normalize();
            camera.add(forward.multiply(distance));
        }
        // Showcase cameras descend from 16 to 11 blocks above the path; others stay at 11.
        camera.add(0, showcase ? 16 - 5 * eased : 11, 0);
        Location focus = at(distance + (showcase ? 24 : 20)).add(0, 1.5, 0);
        if (hazard != null) {
            // Full pull within 5 blocks of the hazard, none beyond 29. At 17 blocks, proximity is
            // 0.5 and early strength is 0.55 * 0.25 = 0.1375. The pull fades out between progress
            // 0.68 and 0.90.
            double proximity = 1 - Bounds.clamp((focus.distance(hazard) - 5) / 24, 0, 1);
            double strength = 0.55 * proximity * proximity * (1 - Bounds.clamp((progress - 0.68) / 0.22, 0, 1));
            focus.add(hazard.toVector().subtract(focus.toVector()).multiply(strength));
        }
        if (landmark != null) {
            double span = Math.hypot(landmark.getX() - focus.getX(), landmark.getZ() - focus.getZ());
            double strength = 0.75 * (1 - Bounds.clamp(span / 24, 0, 1));
            // The focus is only raised, never lowered: up to 75% of the landmark's height above it
            // when directly over it, and nothing from 24 blocks away.
            focus.add(0, Math.max(0, landmark.getY() - focus.getY()) * strength, 0);
        }
        camera.setDirection(focus.toVector().subtract(camera.toVector()));
        // Bukkit pitch is positive downward, so the view is kept between 10 degrees up and 35
        // degrees down.
        camera.setPitch(Bounds.clamp(camera.getPitch(), -10.0F, 35.0F));
        return camera;
    }
}
