/*
 * Prepares a camera flyover of one hole and the particle markers shown during it. The constructor
 * builds waypoints from the tee along the grid centerline to the basket, and hands them to
 * `HolePreviewPath` for the camera. It also resamples the same waypoints about every three blocks
 * to place gold fairway dots and to search sideways for the nearest hazard. Each frame, a caller
 * takes `frame(progress)` for the camera position, then calls `markRoute` to draw for one player
 * only the markers near that camera. A mandatory gate overrides the text, the landmark focus and
 * the markers, and a hole hint turns the hole into a showcase with a different camera and fairway
 * treatment.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.ArrayList;
import java.util.List;

import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;
import obvotia.normalDiscGolf.impl.course.grid.MandatoryGate;
import obvotia.normalDiscGolf.impl.course.tile.TileTypes;
import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class HoleFlyover {
    /**
     * `sidewaysX` and `sidewaysZ` form the unit vector perpendicular to the route direction at the
     * sample, and `routeHeight` is the waypoint height interpolated to that point.
     */
    private record RoutePoint(double x, double z, double sidewaysX, double sidewaysZ, double routeHeight) {}
    private record Hazard(Location marker, Particle.DustOptions color, String caption) {}

    private static final Particle.DustOptions FAIRWAY = new Particle.DustOptions(Color.fromRGB(255, 205, 95), 1.3F);
    private static final Particle.DustOptions WATER = new Particle.DustOptions(Color.fromRGB(74, 211, 255), 1.4F);
    private static final Particle.DustOptions LAVA = new Particle.DustOptions(Color.fromRGB(255, 108, 50), 1.4F);
    private static final Particle.DustOptions VOID = new Particle.DustOptions(Color.fromRGB(197, 125, 255), 1.4F);
    private static final Particle.DustOptions BASKET = new Particle.DustOptions(Color.fromRGB(236, 255, 191), 1.55F);
    private static final Particle.DustOptions GATE = new Particle.DustOptions(Color.fromRGB(255, 161, 34), 1.55F);
    private static final Particle.DustOptions DROP = new Particle.DustOptions(Color.fromRGB(44, 255, 229), 1.55F);

    private final HolePreviewPath path;
    private final boolean showcase;
    private final List<Location> fairway;
    private final HoleFlyover.Hazard hazard;
    private final Location landmarkFocus;
    private final Location basket;
    private final MandatoryGate gate;
    private final Location dropZone;
    private final String subtitle;

    HoleFlyover(CourseImpl course, World world, int hole) {
        CourseGrid grid = course.grid();
        Location tee = course.tee(world, hole);
        this.basket = course.basket(world, hole);
        List<CourseGrid.GridPoint> route = grid.centerline(hole);
        this.gate = grid.mandatoryGate(hole);
        this.dropZone = gate == null ? null : gate.dropLie(world);
        String hint = grid.holeHint(hole);
        // A hole counts as a showcase exactly when the grid supplies a hint for it.
        this.showcase = hint != null;
        // Text priority is gate first, then the hint, then terrain label and par.
        subtitle = gate != null ? "Gold gate required • Miss goes to aqua drop zone"
                : showcase ? hint
                : grid.terrain().label() + " • Par " + course.holePars().get(hole);
        ArrayList<Location> waypoints = new ArrayList<>();
        waypoints.add(tee);
        // The first and last centerline points are skipped because the tee and basket locations
        // stand in their place.
        for (int i = 1; i < route.size() - 1; i++) {
            CourseGrid.GridPoint point = route.get(i);
            // Over hazard tiles the height is interpolated between tee and basket by index, so the
            // camera does not dive into water, lava or void. Example: tee y 64, basket y 70, route
            // of 7 points, i = 3 gives 64 + 6 * 3 / 6 = 67.
            double height = grid.surfaceType(point.x(), point.z()).isHazard()
                    ? tee.getY() + (basket.getY() - tee.getY()) * i / (route.size() - 1)
                    : grid.surfaceHeight(point.x(), point.z()) + 1;
            // Adding 0.5 centers the waypoint in its block.
            waypoints.add(new Location(world, point.x() + 0.5, height, point.z() + 0.5));
        }
        waypoints.add(basket);
        path = new HolePreviewPath(waypoints);

        List<HoleFlyover.RoutePoint> samples = samples(waypoints);
        ArrayList<Location> line = new ArrayList<>();
        for (HoleFlyover.RoutePoint sample : samples) {
            int x = floor(sample.x());
            int z = floor(sample.z());
            TileTypes type = grid.surfaceType(x, z);
            // Solid ground always gets a fairway dot. A hazard tile gets one only on showcase
            // holes, and only when the hazard is the terrain's signature carry.
            if (!type.isHazard()) line.add(new Location(world, sample.x(), grid.surfaceHeight(x, z) + 1.6, sample.z()));
            else if (showcase && carriesHere(grid.terrain(), type)) {
                // Out-of-bounds has no surface to rest on, so the dot follows the route height.
                // Water and lava keep the dot at or above the surface.
                double height = type == TileTypes.OUT_OF_BOUNDS ? sample.routeHeight() : Math.max(sample.routeHeight(), grid.surfaceHeight(x, z));
                line.add(new Location(world, sample.x(), height + 1.6, sample.z()));
            }
        }
        this.fairway = List.copyOf(line);
        this.hazard = nearestHazard(grid, world, hole, samples);
        CourseGrid.GridPoint landmark = grid.showcaseFocus(hole);
        // A gate's top center takes priority over the grid's showcase landmark as the camera's
        // focus.
        this.landmarkFocus = gate != null
                ? new Location(world, gate.center().x() + 0.5, gate.top(), gate.center().z() + 0.5)
                : landmark == null ? null : new Location(world, landmark.x() + 0.5, landmark.y(), landmark.z() + 0.5);
    }

    private static boolean carriesHere(CourseTerrain terrain, TileTypes type) {
        // Matches each terrain to the hazard it is built around. Any other terrain never draws
        // fairway dots over hazards.
        return switch (terrain) {
            case SKY -> type == TileTypes.OUT_OF_BOUNDS;
            case ISLAND -> type == TileTypes.WATER;
            case NETHER -> type == TileTypes.LAVA;
            default -> false;
        };
    }

    String subtitle() { return subtitle; }

    String guidance() {
        // The section signs are Minecraft chat color codes.
        if (gate != null) return "§6Gold gate required §b• Aqua drop zone §7• Sneak to skip";
        return hazard == null ? "§6Gold marks the fairway §7• Sneak to skip"
                : hazard.caption() + " §7• Sneak to skip";
    }

    Location frame(double progress) {
        return path.previewFrame(progress, showcase, hazard == null ? null : hazard.marker(), landmarkFocus);
    }

    void markRoute(Player player, Location camera, double progress) {
        for (Location marker : fairway) {
            // The thresholds are squared distances: 1_024 is 32 blocks, 1_444 is 38 and 1_600 is
            // 40, so only markers near the camera are sent.
            if (marker.distanceSquared(camera) <= 1_024) dot(player, marker, FAIRWAY);
        }
        // A gate always has a drop zone, so `dropZone` is non-null whenever this check passes.
        if (gate != null && dropZone.distanceSquared(camera) <= 1_600) markMandatory(player);
        // The hazard marker is hidden for the last tenth of the flyover, when the camera is at the
        // basket.
        if (hazard != null && hazard.marker().distanceSquared(camera) <= 1_444 && progress < 0.90) {
            Location marker = hazard.marker();
            ring(player, marker, 2.1, hazard.color());
            dot(player, marker.clone().add(0, 1.5, 0), hazard.color());
        }
        // The basket is marked only from 58% progress on: a ring 2.4 above it and four dots
        // stacked from 3.2 to 4.85.
        if (progress >= 0.58 && basket.distanceSquared(camera) <= 1_024) {
            ring(player, basket.clone().add(0, 2.4, 0), 1.35, BASKET);
            for (int i = 1; i <= 4; i++) dot(player, basket.clone().add(0, 2.65 + i * 0.55, 0), BASKET);
        }
    }

    private void markMandatory(Player player) {
        CourseGrid.GridPoint center = gate.center();
        // Dots run across the gate along the perpendicular (-forwardZ, forwardX), giving 2 *
        // postOffset + 1 dots centered on the gate.
        for (int i = -gate.postOffset(); i <= gate.postOffset(); i++) {
            double x = center.x() + 0.5 - gate.forwardZ() * i;
            double z = center.z() + 0.5 + gate.forwardX() * i;
            dot(player, new Location(dropZone.getWorld(), x, gate.top() + 0.55, z), GATE);
        }
        ring(player, dropZone.clone().add(0, 0.4, 0), 1.7, DROP);
        for (int height = 1; height <= 4; height++) dot(player, dropZone.clone().add(0, height, 0), DROP);
    }

    private static List<HoleFlyover.RoutePoint> samples(List<Location> waypoints) {
        List<HoleFlyover.RoutePoint> result = new ArrayList<>();
        for (int i = 1; i < waypoints.size(); i++) {
            Location start = waypoints.get(i - 1);
            Location end = waypoints.get(i);
            double dx = end.getX() - start.getX();
            double dz = end.getZ() - start.getZ();
            double length = Math.hypot(dx, dz);
            // Each segment is split into steps of at most three blocks: a 10-block segment gets 4
            // samples at t = 0, 0.25, 0.5 and 0.75. A zero-length segment gets no samples, so the
            // division by `length` is never reached for it.
            int steps = (int) Math.ceil(length / 3.0);
            for (int step = 0; step < steps; step++) {
                // t stays below 1, so a segment's end appears only as the start of the next one,
                // and the final waypoint is never sampled.
                double t = (double) step / steps;
                result.add(new HoleFlyover.RoutePoint(start.getX() + dx * t, start.getZ() + dz * t,
                        -dz / length, dx / length, start.getY() + (end.getY() - start.getY()) * t));
            }
        }
        return result;
    }

    private static HoleFlyover.Hazard nearestHazard(CourseGrid grid, World world, int hole, List<HoleFlyover.RoutePoint> samples) {
        // Island and sky holes are searched up to 36 blocks to each side, other terrains up to 24.
        int reach = grid.terrain() == CourseTerrain.ISLAND || grid.terrain() == CourseTerrain.SKY ? 36 : 24;
        // The outer loop widens the offset two blocks at a time, so the hazard closest to the
        // route wins. Among equally close ones, the earliest sample from the tee wins, and the
        // left side is checked before the right.
        for (int offset = 0; offset <= reach; offset += 2) {
            for (HoleFlyover.RoutePoint sample : samples) {
                HoleFlyover.Hazard left = hazardAt(grid, world, hole,
                        floor(sample.x() + sample.sidewaysX() * offset), floor(sample.z() + sample.sidewaysZ() * offset), sample.routeHeight(), offset == 0);
                if (left != null) return left;
                // At offset 0 both sides are the same point on the route, so it is checked once
                // and labeled as a carry.
                if (offset == 0) continue;
                HoleFlyover.Hazard right = hazardAt(grid, world, hole,
                        floor(sample.x() - sample.sidewaysX() * offset), floor(sample.z() - sample.sidewaysZ() * offset), sample.routeHeight(), false);
                if (right != null) return right;
            }
        }
        return null;
    }

    private static HoleFlyover.Hazard hazardAt(CourseGrid grid, World world, int hole, int x, int z, double routeHeight, boolean crossing) {
        // Cells belonging to other holes are ignored, so a neighbouring hole's hazards are never
        // highlighted.
        if (!grid.inHoleCell(hole, x, z)) return null;
        TileTypes type = grid.surfaceType(x, z);
        // Out-of-bounds counts as a hazard only on sky terrain.
        if (!type.isHazard() || (type == TileTypes.OUT_OF_BOUNDS && grid.terrain() != CourseTerrain.SKY)) return null;
        // A void marker floats 1.5 below the route; water and lava markers sit 1.1 above the
        // surface.
        double height = type == TileTypes.OUT_OF_BOUNDS ? routeHeight - 1.5 : grid.surfaceHeight(x, z) + 1.1;
        Location marker = new Location(world, x + 0.5, height, z + 0.5);
        return switch (type) {
            case WATER -> new HoleFlyover.Hazard(marker, WATER, crossing ? "§bWater carry" : "§bWater beside the fairway");
            case LAVA -> new HoleFlyover.Hazard(marker, LAVA, crossing ? "§cLava carry" : "§cLava beside the fairway");
            case OUT_OF_BOUNDS -> new HoleFlyover.Hazard(marker, VOID, crossing ? "§dVoid carry" : "§dVoid beside the fairway");
            // Only these three hazard types are handled, so any other type that `isHazard` accepts
            // ends in this exception.
            default -> throw new IllegalStateException("Unexpected hole hazard " + type);
        };
    }

    /**
     * A plain int cast would turn -0.5 into 0, whereas the block containing it is -1.
     */
    private static int floor(double value) { return (int) Math.floor(value); }

    private static void ring(Player player, Location center, double radius, Particle.DustOptions color) {
        for (int i = 0; i < 8; i++) {
            // Eight points spaced 45 degrees apart form the ring.
            double angle = Math.PI * 2 * i / 8;
            dot(player, center.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius), color);
        }
    }

    private static void dot(Player player, Location point, Particle.DustOptions color) {
        // A single dust particle with no spread or speed, sent only to this player.
        player.spawnParticle(BukkitCompatibility.DUST, point, 1, 0, 0, 0, 0, color);
    }
}
