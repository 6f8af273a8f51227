/*
 * Plans one generated course and answers every later question about its ground. Construction only
 * stores the inputs. generate then fills either a ThemedCourse or parkland plans plus a tile
 * array, and the anchor, par and route maps. The lookups that follow, for height, surface type,
 * column, route distance, lanes and difficulty, pass to ThemedCourse or are computed from the
 * parkland plans. Calling a getter before generate throws IllegalStateException. All randomness
 * comes from one Random seeded with seed, drawn in a fixed order.
 */
package obvotia.normalDiscGolf.impl.course.grid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import obvotia.normalDiscGolf.common.division.Division;
import obvotia.normalDiscGolf.impl.course.tile.TileTypes;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.Material;

/**
 * The layout of one generated course. Width and depth count 16-block tiles, so tile (tx, tz) is
 * chunk (tx, tz) and block (0, 0) is the grid origin. Hole h owns a cell of 7 x 7 tiles after a
 * one-tile margin, three cells per row. Themed grids (every terrain but parkland) take their
 * holes and columns from ThemedCourse; parkland grids are built tile by tile from the
 * ParklandHole catalogue. Nothing is planned until generate, and generation is a pure function
 * of the constructor arguments, so a saved recipe always rebuilds the same course.
 */
public class CourseGrid {
    /**
     * A cell is 7 tiles, or 112 blocks, wide. Hole h's cell starts at block x 16 + (h % 3) * 112
     * and z 16 + (h / 3) * 112.
     */
    private static final int TILE = 16, CELL_TILES = 7, COLUMNS = 3;
    private static final int CELL = TILE * CELL_TILES, MARGIN = TILE;

    public record GridPoint(int x, int y, int z) {
    }

    /**
     * height is the top Y, depth how far the column reaches below it (0 leaves it empty), and
     * liquidDepth the number of liquid blocks at the top.
     */
    public record TerrainColumn(int height, TileTypes type, Material surface, int depth, int liquidDepth) {
    }

    public enum Layout {
        PARKLAND,
        /** Ace Race and Closest to Pin: short par 1 holes. */
        SHORT;

        public boolean shortHoles() {
            return this == SHORT;
        }
    }

    /**
     * One tile of the grid. It starts with every allowed tile type and settles on the first type
     * of its role that is still allowed.
     */
    public static final class Tile {
        /**
         * Starts with the allowed types; state stays null until collapse.
         */
        private final EnumSet<TileTypes> options = EnumSet.noneOf(TileTypes.class);
        private TileTypes state;

        private Tile(Collection<TileTypes> allowed) {
            options.addAll(allowed);
        }

        private void collapse(TileTypes... preference) {
            for (TileTypes type : preference) {
                if (options.contains(type)) {
                    state = type;
                    return;
                }
            }
            // No preferred type is allowed: any allowed type, or the role's own type when the
            // list is empty.
            state = options.isEmpty() ? preference[0] : options.iterator().next();
        }

        public TileTypes getCollapsedState() {
            return state;
        }
    }

    /** A planned parkland hole; route points are tile centres with y = 0. */
    private record ParklandPlan(ParklandHole style, List<GridPoint> route, int hazardX, int hazardZ,
                                int teeHeight, int pinHeight, int par) {
        GridPoint tee() {
            return route.get(0);
        }

        GridPoint pin() {
            return route.get(route.size() - 1);
        }
    }

    private final int width, depth, holes;
    /**
     * Copied, so later changes to the caller's list cannot affect the grid.
     */
    private final List<TileTypes> tileTypes;
    private final long seed;
    private final Layout layout;
    private final CourseGenerationSettings settings;
    /**
     * Only gates on themed holes read this.
     */
    private final boolean mandatoryRoutes;

    // Set by generate and never changed afterwards.
    private ThemedCourse themed;
    /**
     * Null on themed grids, as tiles are; themed is null on parkland grids. Checking which one is
     * set is how each method picks its branch.
     */
    private List<ParklandPlan> parkland;
    private Tile[][] tiles;
    private double phaseX, phaseZ;
    private Map<Integer, GridPoint> teePoints, holePoints;
    private Map<Integer, Integer> holePars;
    private Map<Integer, List<GridPoint>> routes;

    public CourseGrid(int width, int depth, List<TileTypes> tileTypes, int holes, long seed, Layout layout,
                      CourseGenerationSettings settings) {
        this(width, depth, tileTypes, holes, seed, layout, settings, true);
    }

    public CourseGrid(int width, int depth, List<TileTypes> tileTypes, int holes, long seed, Layout layout,
                      CourseGenerationSettings settings, boolean mandatoryRoutes) {
        this.width = width;
        this.depth = depth;
        this.tileTypes = List.copyOf(tileTypes);
        this.holes = holes;
        this.seed = seed;
        this.layout = layout;
        this.settings = settings;
        this.mandatoryRoutes = mandatoryRoutes;
    }

    /**
     * Plans every hole. The division has no effect on the layout. A second call keeps the first
     * result, so the world creator and a later reader share one plan.
     */
    public synchronized void generate(Division division) {
        // teePoints is assigned last, so a non-null value means every map is complete.
        if (teePoints != null) return;
        Map<Integer, GridPoint> tees = new HashMap<>(), baskets = new HashMap<>();
        Map<Integer, Integer> pars = new HashMap<>();
        Map<Integer, List<GridPoint>> lines = new HashMap<>();
        if (isThemed()) {
            themed = new ThemedCourse(settings, seed, holes, layout);
            for (int h = 0; h < holes; h++) {
                ThemedCourse.Hole hole = themed.hole(h);
                // Route points have y = 0; tee and basket points carry the standing height, one
                // above the flat pad.
                tees.put(h, new GridPoint(hole.tee().x(), hole.teeY() + 1, hole.tee().z()));
                baskets.put(h, new GridPoint(hole.basket().x(), hole.basketY() + 1, hole.basket().z()));
                pars.put(h, hole.par());
                lines.put(h, hole.route());
            }
        } else {
            planParkland();
            for (int h = 0; h < holes; h++) {
                ParklandPlan plan = parkland.get(h);
                tees.put(h, new GridPoint(plan.tee().x(), plan.teeHeight() + 1, plan.tee().z()));
                baskets.put(h, new GridPoint(plan.pin().x(), plan.pinHeight() + 1, plan.pin().z()));
                pars.put(h, plan.par());
                lines.put(h, plan.route());
            }
        }
        holePoints = Collections.unmodifiableMap(baskets);
        holePars = Collections.unmodifiableMap(pars);
        routes = Collections.unmodifiableMap(lines);
        // Assigned last because the check at the top of generate treats a non-null teePoints as a
        // finished plan.
        teePoints = Collections.unmodifiableMap(tees);
    }

    /**
     * Every draw from this generator shapes the course, in this order: the two noise phases,
     * then per hole the catalogue shuffle at the start of each pass, the orientation and the
     * hazard draw. Changing the order changes every saved parkland layout.
     */
    private void planParkland() {
        // Seeded Random, so the same seed always draws the same sequence; the phases fall in [0,
        // 1024).
        Random random = new Random(seed);
        phaseX = random.nextDouble() * 1024;
        phaseZ = random.nextDouble() * 1024;
        boolean shortHoles = layout.shortHoles();
        // Copied because shuffling changes the list in place.
        List<ParklandHole> catalogue = new ArrayList<>(shortHoles ? ParklandHole.SHORT_ROTATION : List.of(ParklandHole.values()));
        List<ParklandPlan> plans = new ArrayList<>(holes);
        for (int h = 0; h < holes; h++) {
            // No hole repeats until the whole catalogue has been used.
            if (h % catalogue.size() == 0) Collections.shuffle(catalogue, random);
            ParklandHole style = catalogue.get(h % catalogue.size());
            // One of eight orientations, passed to ParklandHole.transform for every waypoint and
            // the hazard tile.
            int orientation = random.nextInt(8);
            // Drawn for every hole so the sequence does not depend on the density.
            boolean hazard = random.nextDouble() < Math.min(1.0, settings.hazardDensity() * 3.0);
            // Cell origins in tiles, one past the margin. Hole 4 sits in column 1, row 1, so its
            // origin is tile (8, 8).
            int originX = 1 + h % COLUMNS * CELL_TILES, originZ = 1 + h / COLUMNS * CELL_TILES;
            List<GridPoint> route = new ArrayList<>();
            for (int[] waypoint : shortHoles ? style.shortWaypoints() : style.waypoints) {
                int[] local = ParklandHole.transform(waypoint[0], waypoint[1], orientation);
                // Converts to the block centre of a tile: local tile (2, 3) in hole 4's cell is
                // block (10 * 16 + 8, 13 * 16 + 8), which is (168, 216).
                route.add(new GridPoint((originX + local[0]) * TILE + TILE / 2, 0, (originZ + local[1]) * TILE + TILE / 2));
            }
            int[] hazardTile = ParklandHole.transform(style.hazardX, style.hazardZ, orientation);
            GridPoint tee = route.get(0), pin = route.get(route.size() - 1);
            // -1 in both hazard fields means the hole has no hazard. Short layouts are always par
            // 1.
            plans.add(new ParklandPlan(style, List.copyOf(route),
                    hazard ? originX + hazardTile[0] : -1, hazard ? originZ + hazardTile[1] : -1,
                    (int) Math.round(naturalHeight(tee.x(), tee.z())), (int) Math.round(naturalHeight(pin.x(), pin.z())),
                    shortHoles ? 1 : style.par));
        }
        parkland = List.copyOf(plans);

        tiles = new Tile[width][depth];
        for (int tx = 0; tx < width; tx++) {
            for (int tz = 0; tz < depth; tz++) {
                Tile tile = new Tile(tileTypes);
                tiles[tx][tz] = tile;
                // Tiles are assigned to holes by their centre block.
                int h = holeIndexAt(tx * TILE + TILE / 2, tz * TILE + TILE / 2);
                if (h < 0) {
                    // Margins and unused cells are out of bounds.
                    tile.collapse(TileTypes.OUT_OF_BOUNDS, TileTypes.HEAVY_ROUGH);
                    continue;
                }
                ParklandPlan plan = parkland.get(h);
                int cx = tx * TILE + TILE / 2, cz = tz * TILE + TILE / 2;
                double distance = routeDistance(plan.route(), cx, cz);
                // The order is the priority: a tee or pin tile stays a tee or pin even if the
                // hazard tile or the route falls on it.
                if (cx == plan.tee().x() && cz == plan.tee().z()) tile.collapse(TileTypes.TEE, TileTypes.FAIRWAY);
                else if (cx == plan.pin().x() && cz == plan.pin().z()) tile.collapse(TileTypes.PIN, TileTypes.FAIRWAY);
                else if (tx == plan.hazardX() && tz == plan.hazardZ()) tile.collapse(plan.style().hazard, TileTypes.HEAVY_ROUGH);
                // A tile counts as fairway when the route passes within half a tile of its
                // centre, and as light rough within one and a half tiles.
                else if (distance < TILE / 2.0) tile.collapse(TileTypes.FAIRWAY, TileTypes.LIGHT_ROUGH);
                else if (distance < TILE * 1.5) tile.collapse(TileTypes.LIGHT_ROUGH, TileTypes.HEAVY_ROUGH);
                else tile.collapse(TileTypes.HEAVY_ROUGH, TileTypes.LIGHT_ROUGH);
            }
        }
    }

    /** The smooth parkland ground before tee and pin pads are levelled. */
    private double naturalHeight(int x, int z) {
        // The random phases shift the wave pattern, so different seeds give different ground.
        double a = x + phaseX, b = z + phaseZ;
        // The amplitudes sum to 1, so the ground stays within the elevation of the altitude.
        double noise = Math.sin(a / 30.0) * 0.41 + Math.cos(b / 37.0) * 0.36 + Math.sin((a + b) / 22.0) * 0.23;
        return settings.terrain().altitude + noise * settings.elevation();
    }

    public long seed() {
        return seed;
    }

    /** Every terrain except parkland is themed. */
    public boolean isThemed() {
        return settings.terrain() != CourseTerrain.PARKLAND;
    }

    public CourseTerrain terrain() {
        return settings.terrain();
    }

    public CourseGenerationSettings terrainSettings() {
        return settings;
    }

    public Layout layout() {
        return layout;
    }

    public List<TileTypes> tileTypes() {
        return tileTypes;
    }

    public boolean mandatoryRoutesEnabled() {
        return mandatoryRoutes;
    }

    public int getWidth() {
        return width;
    }

    public int getDepth() {
        return depth;
    }

    public int getNumHoles() {
        return holes;
    }

    public Map<Integer, GridPoint> getTeePoints() {
        return generated(teePoints);
    }

    public Map<Integer, GridPoint> getHolePoints() {
        return generated(holePoints);
    }

    public Map<Integer, Integer> getHolePars() {
        return generated(holePars);
    }

    public Map<Integer, List<GridPoint>> getHoleRoutePoints() {
        return generated(routes);
    }

    private static <T> T generated(T value) {
        if (value == null) throw new IllegalStateException("The course grid has not been generated");
        return value;
    }

    /** Tiles exist only for parkland grids; themed tiles report the type at their centre. */
    public Tile getTile(int tx, int tz) {
        // Themed grids build a new Tile on each call, collapsed to the type sampled at the tile's
        // centre.
        if (themed == null) return generated(tiles)[tx][tz];
        Tile tile = new Tile(List.of(TileTypes.values()));
        tile.collapse(surfaceType(tx * TILE + TILE / 2, tz * TILE + TILE / 2));
        return tile;
    }

    /** The catalogue hole whose cell holds the tile, or null outside every cell. */
    public ParklandHole landscapeAt(int tx, int tz) {
        int h = holeIndexAt(tx * TILE + TILE / 2, tz * TILE + TILE / 2);
        return h < 0 || parkland == null ? null : parkland.get(h).style();
    }

    private boolean inside(int x, int z) {
        // Measured in blocks: a 6-tile-wide grid covers x 0 to 95.
        return x >= 0 && z >= 0 && x < width * TILE && z < depth * TILE;
    }

    public TerrainColumn terrainColumn(int x, int z) {
        if (themed != null) return themed.sample(x, z, inside(x, z));
        TileTypes type = surfaceType(x, z);
        return new TerrainColumn(surfaceHeight(x, z), type,
                type == TileTypes.WATER ? Material.WATER : type == TileTypes.SAND ? Material.SAND : Material.GRASS_BLOCK,
                6, type == TileTypes.WATER ? 1 : 0);
    }

    public int surfaceHeight(int x, int z) {
        if (themed != null) return themed.sample(x, z, inside(x, z)).height();
        // Called only for the check, so an unplanned parkland grid throws here.
        generated(parkland);
        double height = naturalHeight(x, z);
        int h = holeIndexAt(x, z);
        if (h >= 0) {
            ParklandPlan plan = parkland.get(h);
            // Tee and pin pads are flat within 7 blocks and blend into the ground over the next 8.
            height = pad(height, plan.tee(), plan.teeHeight(), x, z);
            height = pad(height, plan.pin(), plan.pinHeight(), x, z);
        }
        return (int) Math.round(height);
    }

    private static double pad(double height, GridPoint anchor, int level, int x, int z) {
        double distance = Math.hypot(x - anchor.x(), z - anchor.z());
        // Flat within 7 blocks and natural beyond 15. At distance 10 the blend is (10 - 7) / 8 =
        // 0.375.
        double blend = Bounds.clamp((distance - 7.0) / 8.0, 0.0, 1.0);
        // With the pad at 64, natural ground at 72 and blend 0.375, the height is 64 + 0.375 * 8 =
        // 67.
        return level + blend * (height - level);
    }

    public TileTypes surfaceType(int x, int z) {
        if (themed != null) return themed.sample(x, z, inside(x, z)).type();
        if (!inside(x, z)) return TileTypes.OUT_OF_BOUNDS;
        // floorDiv maps blocks 0 to 15 to tile 0 and 16 to 31 to tile 1.
        return generated(tiles)[Math.floorDiv(x, TILE)][Math.floorDiv(z, TILE)].getCollapsedState();
    }

    ThemedCourse.ArchColumn archColumn(int x, int z, int ground) {
        return themed == null ? null : themed.archColumn(x, z, ground);
    }

    TerrainLandmark terrainLandmarkAt(int x, int z) {
        // Padding 0 is the landmark's exact footprint.
        return themed == null ? null : themed.terrainLandmarkAt(x, z, 0);
    }

    /** Distance to the route of the hole whose cell holds the point; infinite outside cells. */
    public double routeDistance(double x, double z) {
        if (themed != null) return themed.routeDistance(x, z);
        // Math.floor rather than a cast, so -0.5 maps to block -1, outside every cell.
        int h = holeIndexAt((int) Math.floor(x), (int) Math.floor(z));
        return h < 0 ? Double.POSITIVE_INFINITY : routeDistance(generated(parkland).get(h).route(), x, z);
    }

    /** Columns within 9 blocks of a tee or pin, or inside the fairway lane. */
    public boolean protectedLane(int x, int z) {
        if (themed != null) return themed.protectedLane(x, z);
        int h = holeIndexAt(x, z);
        if (h < 0) return false;
        ParklandPlan plan = generated(parkland).get(h);
        // fairwayWidth is a full width; halving it gives the distance allowed on each side of the
        // route.
        return Math.hypot(x - plan.tee().x(), z - plan.tee().z()) <= 9.0
                || Math.hypot(x - plan.pin().x(), z - plan.pin().z()) <= 9.0
                || routeDistance(plan.route(), x, z) < settings.fairwayWidth() / 2.0;
    }

    /** Parkland holes have no landmarks. */
    public boolean nearLandmark(int x, int z, int clearance) {
        return themed != null && themed.nearLandmark(x, z, clearance);
    }

    public List<GridPoint> centerline(int hole) {
        return getHoleRoutePoints().get(hole);
    }

    public List<GridPoint> alternateLane(int hole) {
        return themed == null ? List.of() : themed.hole(hole).alternative();
    }

    /** The first route point after the tee, which the tee faces. */
    public GridPoint openingTarget(int hole) {
        // Index 1 needs a route with at least two points.
        return centerline(hole).get(1);
    }

    public List<GridPoint> guards(int hole) {
        return themed == null ? List.of() : themed.hole(hole).guards();
    }

    public List<WoodlandHole.Landmark> woodlandLandmarks(int hole) {
        return themed == null ? List.of() : themed.hole(hole).landmarks();
    }

    /** Gates exist only on themed holes, and only while mandatory routes are enabled. */
    public MandatoryGate mandatoryGate(int hole) {
        return themed == null || !mandatoryRoutes ? null : themed.mandatoryGate(hole);
    }

    public String holeHint(int hole) {
        return themed == null ? null : themed.showcaseHint(hole);
    }

    public String holeName(int hole) {
        if (themed == null) return generated(parkland).get(hole).style().title;
        ThemedCourse.Hole planned = themed.hole(hole);
        if (planned.woodlandHole() != null) return planned.woodlandHole().title();
        return planned.showcase() != null ? planned.showcase().title() : planned.archetype().label();
    }

    public GridPoint showcaseFocus(int hole) {
        return themed == null ? null : themed.showcaseFocus(hole);
    }

    /** The same cell test the themed layout uses, in blocks. */
    public boolean inHoleCell(int hole, int x, int z) {
        // Since holeIndexAt returns -1 outside every cell, the hole >= 0 test keeps inHoleCell(-1,
        // ...) false there.
        return holeIndexAt(x, z) == hole && hole >= 0;
    }

    /**
     * Themed grids use ThemedCourse's rating. Parkland holes score the same way: 8, plus 0.28 per
     * block of route, 1.05 per block of climb, 2.3 per block of half-width under 12, 21 x
     * obstacle density and 5 for a hazard. The mean is clamped to 1..100.
     */
    public int difficultyRating() {
        if (themed != null) return themed.difficulty();
        double total = 0.0;
        for (ParklandPlan plan : generated(parkland)) {
            double length = 0.0;
            for (int i = 1; i < plan.route().size(); i++) {
                GridPoint a = plan.route().get(i - 1), b = plan.route().get(i);
                length += Math.hypot(b.x() - a.x(), b.z() - a.z());
            }
            // Example: a 200-block route, a 3-block climb, a fairway width of 16, obstacle density
            // 0.2 and a hazard give 8 + 56 + 3.15 + 9.2 + 4.2 + 5 = 85.55. Fairways 24 or more
            // blocks wide add nothing for width.
            total += 8 + length * 0.28 + Math.abs(plan.teeHeight() - plan.pinHeight()) * 1.05
                    + Math.max(0.0, 12.0 - settings.fairwayWidth() / 2.0) * 2.3
                    + settings.obstacleDensity() * 21.0 + (plan.hazardX() < 0 ? 0 : 5);
        }
        return Bounds.clamp((int) Math.round(total / parkland.size()), 1, 100);
    }

    /**
     * The inverse of the cell layout: -1 outside every cell and past the last hole.
     */
    private int holeIndexAt(int x, int z) {
        // Example: block (150, 20) gives column floorDiv(134, 112) = 1 and row 0, so index 1.
        // Block x 10 gives column -1, the margin.
        int column = Math.floorDiv(x - MARGIN, CELL), row = Math.floorDiv(z - MARGIN, CELL);
        // Rows have no upper limit here; the index check against holes rejects cells past the last
        // hole.
        if (column < 0 || column >= COLUMNS || row < 0) return -1;
        int index = row * COLUMNS + column;
        return index < holes ? index : -1;
    }

    /**
     * A route of one point has no segments and gives infinity.
     */
    private static double routeDistance(List<GridPoint> route, double x, double z) {
        double best = Double.POSITIVE_INFINITY;
        for (int i = 1; i < route.size(); i++) {
            GridPoint a = route.get(i - 1), b = route.get(i);
            best = Math.min(best, segmentDistance(x, z, a.x(), a.z(), b.x(), b.z()));
        }
        return best;
    }

    /** Distance from a point to a segment; a zero-length segment gives the distance to its end. */
    public static double segmentDistance(double px, double pz, double ax, double az, double bx, double bz) {
        double dx = bx - ax, dz = bz - az;
        double length = dx * dx + dz * dz;
        // t is the projection of the point onto the segment, clamped to its ends. For a segment
        // from (0, 0) to (10, 0) and the point (15, 4), t is 1 and the distance is the hypotenuse
        // of 5 and 4.
        double t = length == 0.0 ? 0.0 : Bounds.clamp(((px - ax) * dx + (pz - az) * dz) / length, 0.0, 1.0);
        return Math.hypot(px - (ax + t * dx), pz - (az + t * dz));
    }
}
