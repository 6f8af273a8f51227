/*
 * Places blocks and text displays into a Bukkit world from a prepared CourseGrid. It first
 * decorates each tile with trees, rocks, spires or ground plants, then finishes each hole with its
 * tee pad, basket, gate markers, signs and labels, and finally checks that the hole's lanes stay
 * passable. generateObstacles does all of this in one call. generateObstaclesIncrementally keeps
 * the same tile-then-hole order but spreads it across scheduler ticks, optionally requesting
 * chunks ahead of the tile cursor and holding plugin chunk tickets until the run ends. Random
 * draws are seeded from the grid seed plus tile or hole index, so both paths draw the same
 * sequences.
 */
package obvotia.normalDiscGolf.impl.course.obstacle.generator;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import obvotia.normalDiscGolf.common.division.Division;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;
import obvotia.normalDiscGolf.impl.course.grid.MandatoryGate;
import obvotia.normalDiscGolf.impl.course.grid.ParklandHole;
import obvotia.normalDiscGolf.impl.course.grid.WoodlandHole;
import obvotia.normalDiscGolf.impl.course.tile.TileTypes;
import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/** Generates world decor and tee infrastructure for a prepared grid. */
public final class ObstacleGenerator {
    /**
     * Reflective handle to World.getChunkAtAsync(int, int, boolean), or null when the World type
     * lacks it; when null, the incremental builder skips prefetching and decorates each tile as
     * soon as its turn comes.
     */
    private static final Method ASYNC_CHUNK_LOAD = asyncChunkMethod();
    /**
     * How many tile indices past the decoration cursor may have chunk requests outstanding; tile
     * (tx, tz) is used directly as chunk coordinates, matching the tx * 16 block origin in
     * decorate.
     */
    private static final int CHUNKS_AHEAD = 24;
    /**
     * A tick that advances neither tile nor hole fails the run once this much time has passed
     * since the last tick that did advance.
     */
    private static final long PROGRESS_TIMEOUT_NANOS =
            TimeUnit.SECONDS.toNanos(30);

    /**
     * Source of every tile type, surface height, lane, hole point and seed read by the builders.
     */
    private final CourseGrid grid;

    public ObstacleGenerator(CourseGrid grid, Division division) {
        this.grid = grid;
    }

    /**
     * Synchronous path: every tile in x-major order, then each hole in index order, with no chunk
     * prefetch and no per-tick budget.
     */
    public void generateObstacles(World world) {
        for (int tx = 0; tx < grid.getWidth(); tx++) {
            for (int tz = 0; tz < grid.getDepth(); tz++) {
                decorate(world, tx, tz);
            }
        }
        // Holes are finished only after every tile, so validateLane sees all decor already placed
        // around each lane.
        for (int h = 0; h < grid.getNumHoles(); h++) finishHole(world, h);
    }

    /** Build a bounded amount of world work on every scheduler tick. */
    public BukkitTask generateObstaclesIncrementally(
            Plugin plugin, World world, int tilesPerTick, Runnable onComplete) {
        // No progress callback and no failure handler, so a failure is rethrown from the scheduler
        // task after cleanup.
        return generateObstaclesIncrementally(plugin, world, tilesPerTick, null, onComplete, null);
    }

    public BukkitTask generateObstaclesIncrementally(
            Plugin plugin, World world, int tilesPerTick,
            BiConsumer<Integer, Integer> progress, Runnable onComplete) {
        // Delegates with a null onFailure, so failures are rethrown after cleanup.
        return generateObstaclesIncrementally(plugin, world, tilesPerTick, progress, onComplete, null);
    }

    /** Build course decor incrementally and route build-stage failures deliberately. */
    public BukkitTask generateObstaclesIncrementally(
            Plugin plugin, World world, int tilesPerTick,
            BiConsumer<Integer, Integer> progress, Runnable onComplete,
            Consumer<RuntimeException> onFailure) {
        // Tiles are numbered index = tx * depth + tz, the same x-major order as generateObstacles;
        // with depth 4, tile 6 is (1, 2).
        int total = grid.getWidth() * grid.getDepth();
        return new BukkitRunnable() {
            // Pending chunk loads keyed by tile index; each entry is removed once its tile has
            // been decorated.
            private final Map<Integer, CompletableFuture<?>> chunks = new HashMap<>();
            // tile is the next tile to decorate, nextChunk is the next tile whose chunk to request
            // (never more than CHUNKS_AHEAD past tile), and hole is the next hole to finish once
            // all tiles are done.
            private int tile;
            private int nextChunk;
            private int hole;
            // Time of the last tick that advanced tile or hole, read by the stall timeout.
            private long lastProgressNanos = System.nanoTime();

            @Override public void run() {
                try {
                    // Combined count sampled before any work, so the stall check can tell whether
                    // this tick achieved anything.
                    int beforeProgress = tile + hole;
                    // Spend at most 6 ms of each tick on chunk requests and decoration.
                    long frameDeadline = System.nanoTime() + 6_000_000L;
                // Requests fill the window up to tile + CHUNKS_AHEAD, capped at total; with tile
                // 10 and total 100, indices below 34 get requested.
                while (ASYNC_CHUNK_LOAD != null
                        && nextChunk < Math.min(total, tile + CHUNKS_AHEAD)
                        && System.nanoTime() < frameDeadline) {
                    int tx = nextChunk / grid.getDepth(), tz = nextChunk % grid.getDepth();
                    chunks.put(nextChunk++, requestChunk(world, tx, tz));
                }
                // At least one unit of work is attempted even if tilesPerTick is zero or negative;
                // a unit is one tile, or one hole once all tiles are done.
                for (int i = 0; i < Math.max(1, tilesPerTick) && System.nanoTime() < frameDeadline; i++) {
                    if (tile == total) {
                        if (hole == grid.getNumHoles()) break;
                        // Finishing a hole uses one unit of this tick's budget, just like a tile.
                        finishHole(world, hole++); continue;
                    }
                    int tx = tile / grid.getDepth(), tz = tile % grid.getDepth();
                    if (ASYNC_CHUNK_LOAD != null) {
                        CompletableFuture<?> chunk = chunks.get(tile);
                        // A tile whose chunk is not yet loaded ends this tick's work, so
                        // decoration stays in index order and resumes here on the next tick.
                        if (chunk == null || !chunk.isDone()) break;
                        // join rethrows an exceptional completion as a CompletionException, which
                        // the catch below handles like any other failure.
                        chunk.join();
                        // The ticket keeps the chunk loaded while neighbouring tiles are worked
                        // on; all tickets are released together on completion or failure.
                        world.addPluginChunkTicket(tx, tz, plugin);
                        chunks.remove(tile);
                    }
                    decorate(world, tx, tz); tile++;
                }
                long now = System.nanoTime();
                int afterProgress = tile + hole;
                // Any advance resets the stall clock; otherwise, after 30 s without progress, the
                // run fails naming the stuck tile coordinates or the 1-based hole number.
                if (afterProgress != beforeProgress) {
                    lastProgressNanos = now;
                } else if (now - lastProgressNanos >= PROGRESS_TIMEOUT_NANOS) {
                    String stall = tile < total
                            ? "chunk (" + tile / grid.getDepth() + ", " + tile % grid.getDepth() + ")"
                            : "hole " + (hole + 1);
                    throw new IllegalStateException("Course preparation made no progress for 30 seconds while preparing " + stall);
                }
                // Tiles and holes are counted together; 64 tiles and 9 holes report progress out
                // of 73.
                if (progress != null) progress.accept(tile + hole, total + grid.getNumHoles());
                if (tile == total && hole == grid.getNumHoles()) {
                    // The task is cancelled before tickets are released and onComplete runs, so
                    // onComplete is called once.
                    cancel(); world.removePluginChunkTickets(plugin); if (onComplete != null) onComplete.run();
                }
                } catch (RuntimeException e) {
                    // Any runtime failure stops the repeating task and releases tickets; with no
                    // onFailure, the exception propagates into the scheduler.
                    if (!isCancelled()) cancel();
                    world.removePluginChunkTickets(plugin);
                    if (onFailure != null) onFailure.accept(e);
                    else throw e;
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Resolved once when the class loads; a NoSuchMethodException yields null, which disables
     * prefetching.
     */
    private static Method asyncChunkMethod() {
        try { return World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class); }
        catch (NoSuchMethodException absentOnOlderPaper) { return null; }
    }

    /**
     * Loaded chunks get an already-completed future, so their tile proceeds at once; reflective
     * failures are wrapped in IllegalStateException so the incremental task's catch routes them.
     */
    private static CompletableFuture<?> requestChunk(World world, int x, int z) {
        if (world.isChunkLoaded(x, z)) return CompletableFuture.completedFuture(null);
        try { return (CompletableFuture<?>) ASYNC_CHUNK_LOAD.invoke(world, x, z, true); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException("Could not load course chunk", e); }
    }

    /**
     * Decorates one tile, a 16x16 block area, in parkland style; themed grids are handed to
     * decorateThemed, and water, sand and out-of-bounds tiles get nothing.
     */
    private void decorate(World world, int tx, int tz) {
        if (grid.isThemed()) { decorateThemed(world, tx, tz); return; }
        TileTypes type = grid.getTile(tx, tz).getCollapsedState();
        if (type == TileTypes.WATER || type == TileTypes.SAND || type == TileTypes.OUT_OF_BOUNDS) return;
        ParklandHole style = grid.landscapeAt(tx, tz);
        // Mixes the grid seed with the tile coordinates, so each tile draws a repeatable sequence
        // whatever order tiles are built in; decorateThemed uses the same seed.
        Random rng = new Random(grid.seed() ^ (tx * 341873128712L) ^ (tz * 132897987541L));
        // Sets how many of the eight attempts may become trees or rocks; the remaining attempts
        // become ground plants.
        int requestedFeatures = switch (style) {
            case MEADOW -> rng.nextInt(3) == 0 ? 1 : 0;
            case GROVE -> 3;
            case PINES -> 3;
            default -> 2;
        };
        // Fairway tiles in dense styles are cut back to a single feature.
        if (type == TileTypes.FAIRWAY && (style == ParklandHole.GROVE || style == ParklandHole.PINES)) requestedFeatures = 1;
        // Each attempt picks a point 3..12 blocks into the tile, leaving a margin at tile edges,
        // and is dropped on protected lanes or where the block above ground is occupied.
        for (int i = 0; i < 8; i++) {
            int x = tx * 16 + 3 + rng.nextInt(10), z = tz * 16 + 3 + rng.nextInt(10);
            int ground = grid.surfaceHeight(x, z), y = ground + 1;
            if (grid.protectedLane(x, z) || !world.getBlockAt(x, y, z).isEmpty()) continue;
            // Attempts past the feature budget, or within 10 blocks of the route, become one
            // plant: ferns in POND style, otherwise short grass on even attempts and oxeye daisy
            // on odd ones.
            if (i >= requestedFeatures || grid.routeDistance(x, z) < 10.0) {
                Material grass = style == ParklandHole.POND ? Material.FERN : (i % 2 == 0 ? BukkitCompatibility.SHORT_GRASS : Material.OXEYE_DAISY);
                world.getBlockAt(x, y, z).setType(grass, false); continue;
            }
            switch (style) {
                // In these styles only attempt 0 grows an oak and later feature attempts place
                // rocks; any style with no case here places nothing for a feature attempt.
                case MEADOW, RIDGE, POND -> { if (i == 0) tree(world, x, y, z, Material.OAK_LOG, Material.OAK_LEAVES, 4 + rng.nextInt(2)); else rocks(world, x, z, rng); }
                case GROVE -> tree(world, x, y, z, Material.BIRCH_LOG, Material.BIRCH_LEAVES, 5 + rng.nextInt(3));
                case PINES -> tree(world, x, y, z, Material.SPRUCE_LOG, Material.SPRUCE_LEAVES, 6 + rng.nextInt(3));
                case QUARRY -> rocks(world, x, z, rng);
            }
        }
    }

    /**
     * Five attempts per tile, at points 2..13 blocks in; density 0 skips the tile. Each attempt
     * first rolls a feature at density * 0.58 and needs a clear radius-3 footprint, then rolls a
     * plant at density on a clear point; at density 0.5 that is 0.29 and 0.5.
     */
    private void decorateThemed(World world, int tx, int tz) {
        double density = grid.terrainSettings().obstacleDensity();
        if (density == 0.0) return;
        Random rng = new Random(grid.seed() ^ (tx * 341873128712L) ^ (tz * 132897987541L));
        for (int i = 0; i < 5; i++) {
            int x = tx * 16 + 2 + rng.nextInt(12), z = tz * 16 + 2 + rng.nextInt(12);
            if (grid.nearLandmark(x, z, 3)) continue;
            if (rng.nextDouble() < density * 0.58 && protectedFootprint(world, x, z, 3)) { feature(world, x, z, rng, false); continue; }
            if (rng.nextDouble() >= density || !protectedFootprint(world, x, z, 0)) continue;
            int y = grid.surfaceHeight(x, z); Material ground = world.getBlockAt(x, y, z).getType();
            // The plant depends on the ground block; other ground types stay bare.
            Material vegetation = switch (ground) {
                case GRASS_BLOCK, PODZOL -> grid.terrain() == CourseTerrain.WOODLAND ? Material.FERN : Material.OXEYE_DAISY;
                case SAND, RED_SAND -> Material.DEAD_BUSH;
                case CRIMSON_NYLIUM -> Material.CRIMSON_ROOTS;
                default -> null;
            };
            if (vegetation != null) world.getBlockAt(x, y + 1, z).setType(vegetation, false);
        }
    }

    /**
     * True only if every column of the (2 * padding + 1) square avoids protected lanes and
     * hazards, and the centre has solid ground with an empty block above it; padding 3 checks a
     * 7x7 square.
     */
    private boolean protectedFootprint(World world, int x, int z, int padding) {
        int y = grid.surfaceHeight(x, z);
        for (int dx = -padding; dx <= padding; dx++) for (int dz = -padding; dz <= padding; dz++) {
            if (grid.protectedLane(x + dx, z + dz) || grid.surfaceType(x + dx, z + dz).isHazard()) return false;
        }
        return world.getBlockAt(x, y, z).getType().isSolid() && world.getBlockAt(x, y + 1, z).isEmpty();
    }

    /**
     * Builds one terrain-specific tree or spire; strategicGuard raises the minimum height for
     * guards placed by finishHole, except on ISLAND. Terrains without a case build nothing.
     */
    private void feature(World world, int x, int z, Random rng, boolean strategicGuard) {
        int y = grid.surfaceHeight(x, z) + 1;
        switch (grid.terrain()) {
            case WOODLAND -> { boolean spruce = rng.nextBoolean();
                tree(world, x, y, z, spruce ? Material.SPRUCE_LOG : Material.OAK_LOG, spruce ? Material.SPRUCE_LEAVES : Material.OAK_LEAVES, (strategicGuard ? 7 : 4) + rng.nextInt(3)); }
            case DESERT -> spire(world, x, y, z, Material.CUT_SANDSTONE, Material.RED_TERRACOTTA, (strategicGuard ? 6 : 2) + rng.nextInt(4));
            case MOUNTAIN -> spire(world, x, y, z, Material.STONE, Material.SNOW_BLOCK, (strategicGuard ? 6 : 2) + rng.nextInt(4));
            case ISLAND -> tree(world, x, y, z, Material.JUNGLE_LOG, Material.JUNGLE_LEAVES, 6 + rng.nextInt(3));
            case NETHER -> spire(world, x, y, z, rng.nextBoolean() ? Material.BASALT : Material.BLACKSTONE, Material.SHROOMLIGHT, (strategicGuard ? 6 : 3) + rng.nextInt(4));
            case SKY -> spire(world, x, y, z, Material.CALCITE, Material.MOSS_BLOCK, (strategicGuard ? 6 : 2) + rng.nextInt(4));
        }
    }

    /**
     * Builds a column h blocks tall with the top material last; with h = 3 it is base, base, top.
     * Each of the four sides gets one base block just above its own ground if that spot is empty.
     */
    private void spire(World w, int x, int y, int z, Material base, Material top, int h) {
        for (int i = 0; i < h; i++) w.getBlockAt(x, y + i, z).setType(i == h - 1 ? top : base, false);
        for (int[] side : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
            int sx = x + side[0], sz = z + side[1], sy = grid.surfaceHeight(sx, sz) + 1;
            Block block = w.getBlockAt(sx, sy, sz); if (block.isEmpty()) block.setType(base, false);
        }
    }

    /**
     * The centre gets a stone if empty and a slab above it if that is empty; each of the eight
     * neighbours is kept with even chance and gets mossy cobblestone or andesite at random.
     */
    private void rocks(World w, int x, int z, Random rng) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if ((dx != 0 || dz != 0) && !rng.nextBoolean()) continue;
            int y = grid.surfaceHeight(x + dx, z + dz) + 1;
            Block block = w.getBlockAt(x + dx, y, z + dz); if (block.isEmpty()) block.setType(rng.nextBoolean() ? Material.MOSSY_COBBLESTONE : Material.ANDESITE, false);
            if (dx == 0 && dz == 0 && block.getRelative(0, 1, 0).isEmpty()) block.getRelative(0, 1, 0).setType(Material.COBBLESTONE_SLAB, false);
        }
    }

    /**
     * Leaves form a disc (dx² + dz² ≤ 6) starting at height - 2, or height - 4 for spruce, then a
     * cap (≤ 2 for oak-like trees, the centre column only for spruce) at height and height + 1.
     * Only empty cells are filled, and leaves are made persistent. The trunk goes in last and
     * overwrites leaves in its column; a height-5 oak has leaves at dy 3..6 and logs at dy 0..4.
     */
    private void tree(World w, int x, int y, int z, Material log, Material leaves, int height) {
        boolean pine = log == Material.SPRUCE_LOG;
        for (int dy = height - (pine ? 4 : 2); dy <= height + 1; dy++) for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) if (dx * dx + dz * dz <= (dy < height ? 6 : (pine ? 0 : 2))
                    && w.getBlockAt(x + dx, y + dy, z + dz).isEmpty()) {
                Block block = w.getBlockAt(x + dx, y + dy, z + dz); block.setType(leaves, false);
                Leaves data = (Leaves) block.getBlockData(); data.setPersistent(true); block.setBlockData(data, false);
            }
        for (int i = 0; i < height; i++) w.getBlockAt(x, y + i, z).setType(log, false);
    }

    /**
     * Order within a hole: guards, landmarks, gate markers, tee pad, basket, signs, then lane
     * validation, which throws if a lane is blocked. Validation comes last so it sees everything
     * placed for this hole.
     */
    private void finishHole(World world, int h) {
        CourseGrid.GridPoint tee = grid.getTeePoints().get(h);
        CourseGrid.GridPoint basket = grid.getHolePoints().get(h);
        int ty = grid.surfaceHeight(tee.x(), tee.z()), by = grid.surfaceHeight(basket.x(), basket.z());
        if (grid.isThemed() && grid.terrainSettings().obstacleDensity() > 0.0) {
            // Seeded with seed + h, so each hole's guard features repeat across builds.
            Random rng = new Random(grid.seed() + h);
            for (CourseGrid.GridPoint guard : grid.guards(h)) if (!grid.nearLandmark(guard.x(), guard.z(), 3)
                    && protectedFootprint(world, guard.x(), guard.z(), 3)) feature(world, guard.x(), guard.z(), rng, true);
        }
        for (WoodlandHole.Landmark landmark : grid.woodlandLandmarks(h)) WoodlandLandmarks.place(world, grid, landmark);
        MandatoryGate mandatory = grid.mandatoryGate(h);
        if (mandatory != null) placeMandatoryMarkers(world, mandatory);
        String hint = grid.holeHint(h);
        // Border material is stone bricks when the hole has no hint; otherwise it is chosen by
        // terrain.
        Material teeMaterial = hint == null ? Material.STONE_BRICKS
                : switch (grid.terrain()) { case MOUNTAIN -> Material.POLISHED_ANDESITE;
                    case DESERT -> Material.CHISELED_RED_SANDSTONE; case ISLAND -> Material.STRIPPED_JUNGLE_WOOD;
                    case NETHER -> Material.POLISHED_BLACKSTONE_BRICKS; case SKY -> BukkitCompatibility.POLISHED_TUFF;
                    default -> Material.STRIPPED_SPRUCE_WOOD; };
        // 5x5 pad at ground level with the outer ring in the border material and an inner 3x3 of
        // smooth stone; three blocks of air are cleared above every cell.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            Material material = Math.abs(dx) == 2 || Math.abs(dz) == 2 ? teeMaterial : Material.SMOOTH_STONE;
            world.getBlockAt(tee.x() + dx, ty, tee.z() + dz).setType(material, false);
            for (int dy = 1; dy <= 3; dy++) world.getBlockAt(tee.x() + dx, ty + dy, tee.z() + dz).setType(Material.AIR, false);
        }
        // Centre column of iron bars, chain and yellow concrete from one to three blocks above
        // ground, ringed on four sides by trapdoors, chains and stained glass.
        world.getBlockAt(basket.x(), by + 1, basket.z()).setType(Material.IRON_BARS, false);
        world.getBlockAt(basket.x(), by + 2, basket.z()).setType(Material.CHAIN, false);
        world.getBlockAt(basket.x(), by + 3, basket.z()).setType(Material.YELLOW_CONCRETE, false);
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            world.getBlockAt(basket.x() + d[0], by + 1, basket.z() + d[1]).setType(Material.IRON_TRAPDOOR, false);
            world.getBlockAt(basket.x() + d[0], by + 2, basket.z() + d[1]).setType(Material.CHAIN, false);
            world.getBlockAt(basket.x() + d[0], by + 3, basket.z() + d[1]).setType(Material.YELLOW_STAINED_GLASS, false);
        }
        placeTeeSign(world, h, tee, basket, ty, hint);
        // Flag label above the basket top, numbered from 1.
        label(world, new Location(world, basket.x() + 0.5, by + 4.3, basket.z() + 0.5), "§e⚑ " + (h + 1));
        // Both the centerline and the alternate lane must stay passable, or the whole build fails
        // here.
        validateLane(world, h, grid.centerline(h)); validateLane(world, h, grid.alternateLane(h));
    }

    /**
     * Gate cells run from -postOffset to postOffset across the forward vector, at (x - forwardZ *
     * side, z + forwardX * side); forward (1, 0) lays the gate along z. The top row is glass, and
     * only the two end cells get posts from ground up to top - 1, capped with gold.
     */
    private void placeMandatoryMarkers(World world, MandatoryGate gate) {
        CourseGrid.GridPoint center = gate.center();
        for (int side = -gate.postOffset(); side <= gate.postOffset(); side++) {
            int x = center.x() - gate.forwardZ() * side, z = center.z() + gate.forwardX() * side;
            world.getBlockAt(x, gate.top(), z).setType(Material.YELLOW_STAINED_GLASS, false);
            if (Math.abs(side) == gate.postOffset()) for (int y = grid.surfaceHeight(x, z) + 1; y < gate.top(); y++)
                world.getBlockAt(x, y, z).setType(y == gate.top() - 1 ? Material.GOLD_BLOCK : Material.YELLOW_CONCRETE, false);
        }
        label(world, new Location(world, center.x() + 0.5, gate.top() + 1.6, center.z() + 0.5), "§6§lMANDATORY GATE");
        CourseGrid.GridPoint drop = gate.dropZone();
        // 3x3 drop zone at ground level with a sea lantern centre and a cyan border, and two
        // blocks of air cleared above.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int x = drop.x() + dx, z = drop.z() + dz, y = grid.surfaceHeight(x, z);
            world.getBlockAt(x, y, z).setType(dx == 0 && dz == 0 ? Material.SEA_LANTERN : Material.CYAN_CONCRETE, false);
            for (int h = 1; h <= 2; h++) world.getBlockAt(x, y + h, z).setType(Material.AIR, false);
        }
        // Drop-zone text floats four blocks above the location returned by gate.dropLie.
        BukkitCompatibility.spawn(gate.dropLie(world).add(0, 4.0, 0), TextDisplay.class, display -> {
            display.setText("§b§l▼ DROP ZONE"); display.setBillboard(Display.Billboard.CENTER); display.setBrightness(new Display.Brightness(15, 15));
            display.setShadowed(true); display.setViewRange(1.25f);
        });
    }

    /**
     * Distance is the rounded straight line from tee to basket; tee (0, 0) and basket (30, 40)
     * give 50 blocks. Facing comes from the tee toward openingTarget, not toward the basket.
     */
    private void placeTeeSign(World world, int h, CourseGrid.GridPoint tee, CourseGrid.GridPoint hole, int teeY, String hint) {
        CourseGrid.GridPoint target = grid.openingTarget(h);
        Vector direction = new Vector(target.x() - tee.x(), 0, target.z() - tee.z()).normalize();
        long distance = Math.round(Math.hypot(hole.x() - tee.x(), hole.z() - tee.z()));
        String briefing = "§fPar " + grid.getHolePars().get(h) + "  §7•  " + distance + " blocks";
        MandatoryGate gate = grid.mandatoryGate(h);
        // Gate holes add the rounded straight-line distance from the tee to the drop zone.
        String strategy = gate == null ? "" : "\n§6Through the gold gate\n§bMiss: +1 to aqua drop zone • "
                + Math.round(Math.hypot(gate.dropZone().x() - tee.x(), gate.dropZone().z() - tee.z())) + " blocks ahead";
        if (hint == null) {
            // With no hint, a plain label sits 3.5 blocks behind the tee; multiply alters
            // direction itself, which is harmless because this path returns right away.
            Location teeLocation = new Location(world, tee.x() + 0.5, teeY + 2.5, tee.z() + 0.5).subtract(direction.multiply(3.5));
            label(world, teeLocation, "§2§l" + grid.holeName(h) + " • " + (h + 1) + "\n" + briefing); return;
        }
        // With a hint, the panel goes 5 blocks ahead and 3.5 blocks to the side along the
        // perpendicular (-dz, dx); clone keeps direction intact for the second term.
        Location location = new Location(world, tee.x() + 0.5, teeY + 2.0, tee.z() + 0.5)
                .add(direction.clone().multiply(5)).add(new Vector(-direction.getZ(), 0, direction.getX()).multiply(3.5));
        BukkitCompatibility.spawn(location, TextDisplay.class, display -> {
                String color = grid.terrain() == CourseTerrain.NETHER ? "§6" : grid.terrain() == CourseTerrain.DESERT ? "§e"
                        : grid.terrain() == CourseTerrain.MOUNTAIN || grid.terrain() == CourseTerrain.ISLAND || grid.terrain() == CourseTerrain.SKY ? "§b" : "§a";
            display.setText("§6§lHOLE " + (h + 1) + "  §r§f§l" + grid.holeName(h) + "\n" + briefing + "\n" + color + hint + strategy);
            display.setLineWidth(230); display.setBillboard(Display.Billboard.VERTICAL);
            Color generatedBackground = switch (grid.terrain()) {
                case MOUNTAIN -> Color.fromARGB(224, 30, 43, 54); case DESERT -> Color.fromARGB(224, 56, 31, 15);
                case ISLAND -> Color.fromARGB(224, 11, 51, 55); case NETHER -> Color.fromARGB(224, 52, 19, 28);
                case SKY -> Color.fromARGB(224, 20, 31, 53); default -> Color.fromARGB(224, 17, 33, 24); };
            display.setBackgroundColor(generatedBackground);
            display.setShadowed(true); display.setBrightness(new Display.Brightness(14, 14)); display.setViewRange(0.55f);
        });
    }

    /**
     * Samples each lane segment every 3 blocks at most, with samples = ceil(length / 3) and at
     * least 1; a 10-block segment gets 4 samples at fractions 0, .25, .5, .75 and 1. Hazard points
     * and points within Manhattan distance 1 of the basket are skipped; every other point needs
     * two passable blocks above ground. A lane with fewer than two points checks nothing.
     */
    private void validateLane(World world, int h, List<CourseGrid.GridPoint> lane) {
        CourseGrid.GridPoint basket = grid.getHolePoints().get(h);
        for (int i = 1; i < lane.size(); i++) {
            CourseGrid.GridPoint a = lane.get(i - 1), b = lane.get(i);
            int samples = Math.max(1, (int) Math.ceil(Math.hypot(b.x() - a.x(), b.z() - a.z()) / 3.0));
            for (int s = 0; s <= samples; s++) {
                int x = (int) Math.round(a.x() + (b.x() - a.x()) * ((double) s / samples));
                int z = (int) Math.round(a.z() + (b.z() - a.z()) * ((double) s / samples));
                if (grid.surfaceType(x, z).isHazard() || Math.abs(x - basket.x()) + Math.abs(z - basket.z()) <= 1) continue;
                int y = grid.surfaceHeight(x, z);
                if (!world.getBlockAt(x, y + 1, z).isPassable() || !world.getBlockAt(x, y + 2, z).isPassable())
                    throw new IllegalStateException("Blocked fairway on hole " + (h + 1) + " at " + x + ", " + z);
            }
        }
    }

    /**
     * Centred billboard text that is not persistent, so labels are not saved with the chunk.
     */
    private void label(World world, Location location, String text) {
        BukkitCompatibility.spawn(location, TextDisplay.class, display -> {
            display.setText(text); display.setBillboard(Display.Billboard.CENTER); display.setPersistent(false);
            display.setSeeThrough(false);
        });
    }
}
