/*
 * Turns a course's tee and basket anchors into player-facing locations, goal boxes, surface types
 * and lies for the next throw. Generated courses read every answer from their CourseGrid.
 * Hand-built courses reach the same public methods through the protected hooks teePoint,
 * basketPoint, aimPoint and standingHeight, which a subclass overrides. Every returned Location is
 * freshly built, so callers may move or turn it without touching the course.
 */
package obvotia.normalDiscGolf.impl.course;

import java.util.Map;

import obvotia.normalDiscGolf.api.course.Course;
import obvotia.normalDiscGolf.common.division.Division;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.course.library.SavedCourse;
import obvotia.normalDiscGolf.impl.course.tile.TileTypes;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;

/**
 * The course a round plays. Generated courses wrap a CourseGrid whose world is written by
 * CourseGridWorldCreator; hand-built courses (CustomCourse) have no grid and override the
 * lookups that read it. Anchors are grid points whose y is the standing height, one above the
 * ground, so tees and baskets are found the same way on both kinds.
 */
public class CourseImpl implements Course {
    /** How far safeLie looks sideways for a clear standing spot. */
    private static final int LIE_SEARCH = 3;

    /**
     * Null only through the protected constructor, and CustomCourse overrides every method here
     * that would read it, so no grid lookup runs on a hand-built course.
     */
    private final CourseGrid grid;
    private final String worldName;
    private final String preset;
    /**
     * When set, generationInfo reports this saved layout's label and par instead of the terrain
     * and hole count.
     */
    private final SavedCourse libraryCourse;

    /** The division has no effect on the layout; the round carries its own division. */
    public CourseImpl(Division division, CourseGrid grid, String worldName) {
        this(division, grid, worldName, null, null);
    }

    /**
     * preset is the generation profile label, or null for the server default. A non-null
     * libraryCourse marks a replay of that saved layout.
     */
    public CourseImpl(Division division, CourseGrid grid, String worldName, String preset, SavedCourse libraryCourse) {
        this.grid = grid;
        this.worldName = worldName;
        this.preset = preset;
        this.libraryCourse = libraryCourse;
    }

    /** For hand-built courses, which have no grid. */
    protected CourseImpl(String worldName) {
        this(null, null, worldName, null, null);
    }

    /** The same grid on every call; null for custom courses, whose callers check isCustom first. */
    public CourseGrid grid() {
        return grid;
    }

    public String worldName() {
        return worldName;
    }

    /** The tee anchor, facing the hole's opening target. A new Location on every call. */
    public Location tee(World world, int hole) {
        CourseGrid.GridPoint tee = teePoint(hole);
        // The tee point's y is already the standing height, so only the centring offset is added
        // before the yaw is turned toward aimPoint.
        return facing(standing(world, tee.x(), tee.y(), tee.z()), aimPoint(hole));
    }

    /**
     * The centre of the basket body, 0.9 above the standing height: the chains sit two blocks
     * above the ground and the yellow top three. A new Location on every call.
     */
    public Location basket(World world, int hole) {
        CourseGrid.GridPoint basket = basketPoint(hole);
        // For a basket anchor at y 65 the result is at y 65.9.
        return standing(world, basket.x(), basket.y() + 0.9, basket.z());
    }

    protected CourseGrid.GridPoint teePoint(int hole) {
        return grid.getTeePoints().get(hole);
    }

    protected CourseGrid.GridPoint basketPoint(int hole) {
        return grid.getHolePoints().get(hole);
    }

    /** The point a tee faces. */
    protected CourseGrid.GridPoint aimPoint(int hole) {
        return grid.openingTarget(hole);
    }

    /** The goal box is 2.6 by 2 by 2.6 blocks around the basket, below its yellow top. */
    public BoundingBox basketBounds(World world, int hole) {
        // BoundingBox.of takes half-sizes around a centre. With a standing height of 65 the centre
        // is 65.9, so the box runs from 64.9 to 66.9 in y and 1.3 to either side in x and z.
        return BoundingBox.of(basket(world, hole), 1.3, 1, 1.3);
    }

    public TileTypes tileAt(Location location) {
        // Only the block column matters, so the landing height has no effect on a generated
        // course.
        return grid.surfaceType(location.getBlockX(), location.getBlockZ());
    }

    /**
     * Where the next throw is played from after a legal landing: on the ground under the disc,
     * or the nearest clear, non-hazard column within three blocks of it. A disc in a tree is
     * played from below. With no such spot the shot's origin is returned.
     */
    public Location safeLie(Location landing, Location origin) {
        World world = landing.getWorld();
        int x = landing.getBlockX(), y = landing.getBlockY(), z = landing.getBlockZ();
        Location best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        // Scans a 7 x 7 square of columns and ranks them by squared distance. The corners, at
        // squared distance 18, are therefore included. On equal distances the first column scanned
        // is kept, which is the one with the lowest dx and then the lowest dz.
        for (int dx = -LIE_SEARCH; dx <= LIE_SEARCH; dx++) {
            for (int dz = -LIE_SEARCH; dz <= LIE_SEARCH; dz++) {
                double distance = dx * dx + dz * dz;
                // Checked before standingHeight so that columns which cannot beat the current best
                // cost no block lookups.
                if (distance >= bestDistance) continue;
                Integer stand = standingHeight(world, x + dx, y, z + dz);
                if (stand == null) continue;
                best = standing(world, x + dx, stand, z + dz);
                bestDistance = distance;
            }
        }
        // A clone, so the caller may change the returned lie without moving the shot's recorded
        // origin.
        if (best == null) return origin.clone();
        // The new lie keeps the thrower's facing from the origin.
        best.setYaw(origin.getYaw());
        best.setPitch(origin.getPitch());
        return best;
    }

    /**
     * The standing Y of a column near fromY, or null when the column is a hazard or its feet and
     * head blocks are not passable. Generated courses stand on the grid surface.
     */
    protected Integer standingHeight(World world, int x, int fromY, int z) {
        // fromY is not used here: the grid surface alone decides the height, so a disc resting
        // high up is still played from the ground.
        if (grid.surfaceType(x, z).isHazard()) return null;
        // The grid reports the top ground block, so the feet go one above it.
        int stand = grid.surfaceHeight(x, z) + 1;
        return clear(world, x, stand, z) ? stand : null;
    }

    /** Feet and head blocks are passable and hold no liquid. */
    protected static boolean clear(World world, int x, int y, int z) {
        Block feet = world.getBlockAt(x, y, z), head = world.getBlockAt(x, y + 1, z);
        // In Bukkit, water and lava blocks count as passable, so the liquid checks are what keep a
        // lie out of them.
        return feet.isPassable() && head.isPassable() && !feet.isLiquid() && !head.isLiquid();
    }

    /** The centre of a block column at a standing height. */
    protected static Location standing(World world, int x, double y, int z) {
        // Adding 0.5 puts the player in the middle of the block rather than on its corner.
        return new Location(world, x + 0.5, y, z + 0.5);
    }

    /** Turns a lie toward a point; yaw 0 faces +Z. */
    protected static Location facing(Location location, CourseGrid.GridPoint target) {
        double dx = target.x() + 0.5 - location.getX(), dz = target.z() + 0.5 - location.getZ();
        // atan2(-dx, dz) matches the Minecraft yaw convention. For a target 5 blocks toward +X (dx
        // 5, dz 0) it gives -90 degrees. When the target is in the same column the yaw is left
        // unchanged, since atan2(0, 0) would just mean +Z.
        if (dx != 0 || dz != 0) location.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        return location;
    }

    @Override
    public int holes() {
        return grid.getNumHoles();
    }

    @Override
    public Map<Integer, Integer> holePars() {
        return grid.getHolePars();
    }

    public long seed() {
        return grid.seed();
    }

    public String generationPreset() {
        return preset;
    }

    /**
     * One line about the course, readable while the round is still queued and nothing is
     * generated, for example "Woodland • 18 holes • Seed 42 • Preset River Valley", or
     * "Saved layout Woodland • 9 holes • Par 30 • Seed 42" for a library replay.
     */
    public String generationInfo() {
        int holes = holes();
        // A library replay shows its saved label and par but no terrain or hole count. A generated
        // course names its terrain, marks short layouts and pluralises the hole count.
        String layout = libraryCourse != null
                ? "Saved layout " + libraryCourse.label() + " • Par " + libraryCourse.par()
                : grid.terrain().label() + (grid.layout().shortHoles() ? " short course" : "")
                + " • " + holes + (holes == 1 ? " hole" : " holes");
        // The seed is always shown; the preset only when one was chosen.
        return layout + " • Seed " + grid.seed() + (preset == null ? "" : " • Preset " + preset);
    }

    public String holeName(int hole) {
        return grid.holeName(hole);
    }

    public String name() {
        return grid.terrain().label();
    }

    public boolean isCustom() {
        // CustomCourse overrides this; callers test it before calling grid().
        return false;
    }

    public boolean isLibraryReplay() {
        return libraryCourse != null;
    }

    /** The saved layout this course replays, or null when it is not a library replay. */
    public SavedCourse libraryCourse() {
        return libraryCourse;
    }
}
