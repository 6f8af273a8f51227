/*
 * Plans a seeded course of holes and answers terrain queries for it. Each hole gets its own
 * 112-block square cell, three per row behind a 16-block margin, holding a tee-to-basket route, an
 * optional second route, pools, guard points, tee and basket heights, par and optional showcase
 * features such as a canyon arch, sky islands or landmarks. After construction, sample turns any
 * world x,z into a terrain column: it finds the cell's hole, measures distance to its routes, then
 * returns sky air, an island, water or lava, or land shaped by surfaceHeight and top. The
 * constructor must store holes before planning terrain landmarks, because that planning samples
 * terrain through hole() and at().
 */
package obvotia.normalDiscGolf.impl.course.grid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import obvotia.normalDiscGolf.impl.course.tile.TileTypes;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.Material;

/**
 * Themes, angles, landscape, and terrain feel for a course's holes.
 */
final class ThemedCourse {
    /**
     * CELL is the side of each hole's square cell and MARGIN the offset of the first cell; orient
     * writes into cells and holeIndexAt reads back from them, so both depend on these values.
     */
    private static final int CELL = 112, MARGIN = 16;
    /**
     * Holes fill rows left to right, so hole index i sits in column i % 3 and row i / 3.
     */
    private static final int COLUMNS = 3;

    private final CourseGenerationSettings settings;
    private final long seed;
    private final List<Hole> holes;
    /**
     * One list per hole, at the same index as holes; filled only after holes is set.
     */
    private final List<List<TerrainLandmark>> terrainLandmarks;
    /**
     * Seeded offsets added to x and z inside noise, so each seed gets different hills from the
     * same wave formula.
     */
    private final double phaseX, phaseZ;
    /**
     * Sea or lava level reference: altitude - 7 on ISLAND terrain, otherwise altitude - (elevation
     * + 5); island tees, baskets and land are kept above it.
     */
    private final int waterline;

    /**
     * One planned hole. route holds four points (tee, two waypoints, basket); alternative is empty
     * or a second path sharing tee and basket; width is the half-width measured from the route
     * centre line. tee() and basket() need a non-empty route.
     */
    record Hole(HoleArchetype archetype, List<CourseGrid.GridPoint> route, List<CourseGrid.GridPoint> alternative,
                List<CourseGrid.GridPoint> guards, List<Pool> pools, int teeY, int basketY, double width, int par,
                WoodlandHole woodlandHole, List<WoodlandHole.Landmark> landmarks, TerrainShowcase showcase,
                CanyonArch arch, List<SkyIsland> islands) {
        CourseGrid.GridPoint tee() {
            return route.get(0);
        }

        CourseGrid.GridPoint basket() {
            return route.get(route.size() - 1);
        }

        /**
         * routeDistance over an empty list gives positive infinity, so holes without an
         * alternative simply use the main route's distance.
         */
        double distance(double x, double z) {
            return Math.min(routeDistance(route, x, z), routeDistance(alternative, x, z));
        }

        /**
         * Compares squared distances, so no square root is taken; radius 9 is the value used by
         * sample and protectedLane.
         */
        boolean nearAnchor(double x, double z, double radius) {
            return squared(tee(), x, z) <= radius * radius || squared(basket(), x, z) <= radius * radius;
        }
    }

    /**
     * A pool covers the ring between innerRadius and radius around center; innerRadius 0 makes it
     * a full disc. Only pools with crossesFairway set may replace fairway columns, as poolAt
     * shows.
     */
    record Pool(CourseGrid.GridPoint center, double innerRadius, double radius, boolean crossesFairway) {
    }

    /**
     * Inclusive vertical range of arch blocks in one column.
     */
    record ArchColumn(int bottom, int top) {
    }

    /**
     * An elliptical arch across the route. along is the distance in the tee-basket direction (the
     * arch is five blocks thick, up to 2 either side) and across the distance sideways, up to span
     * + 2.
     */
    private record CanyonArch(CourseGrid.GridPoint center, boolean alongX, int span, int spring, int rise) {
        ArchColumn column(int x, int z, int ground) {
            int dx = x - center.x(), dz = z - center.z();
            int along = Math.abs(alongX ? dx : dz);
            int across = Math.abs(alongX ? dz : dx);
            if (along > 2 || across > span + 2) return null;
            // Crown follows a quarter ellipse: e.g. span 10, rise 18, spring 70 at across 5 gives
            // ratio 0.5, 18 * 0.866 rounded to 16, crown 86; at or past span the crown sits at
            // spring.
            double ratio = Math.min(1.0, across / (double) span);
            int crown = spring + (int) Math.round(rise * Math.sqrt(1.0 - ratio * ratio));
            // Columns within 2 of the span edge reach down to ground + 1 to form the legs; inner
            // columns are a slab about three blocks thick under the crown, e.g. 84 to 87 above.
            int bottom = across >= span - 2 ? ground + 1 : Math.max(ground + 1, crown - 2);
            // The outermost faces (along == 2) stop one block lower, which rounds the arch's
            // edges.
            int top = crown + (along == 2 ? 0 : 1);
            return bottom > top ? null : new ArchColumn(bottom, top);
        }
    }

    /**
     * A floating island in sky terrain: the z offset is stretched by 1.15 and a sine ripple seeded
     * by shape roughens the edge.
     */
    private record SkyIsland(CourseGrid.GridPoint center, int radius, int depth, int shape) {
        CourseGrid.TerrainColumn column(int x, int z) {
            int dx = x - center.x(), dz = z - center.z();
            double ripple = Math.sin(dx * 0.85 + dz * 0.50 + shape) * 0.65;
            double distance = Math.hypot(dx, dz * 1.15) + ripple;
            if (distance >= radius) return null;
            // The top drops one block per 2.8 blocks from the centre; the thickness value is 2
            // plus depth scaled by (1 - d / radius)^0.85, thickest in the middle. Example: radius
            // 8, depth 10, distance 4 gives top y - 1, thickness 2 + 5 = 7 and moss, since 4 < 8 *
            // 0.53.
            int top = center.y() - (int) Math.max(0.0, distance / 2.8);
            int bottom = 2 + (int) (depth * Math.pow(1.0 - Math.max(0.0, distance / radius), 0.85));
            Material material = distance < radius * 0.53 ? Material.MOSS_BLOCK
                    : distance < radius - 1 ? Material.GRASS_BLOCK : Material.CALCITE;
            return new CourseGrid.TerrainColumn(top, TileTypes.OUT_OF_BOUNDS, material, bottom, 0);
        }
    }

    /**
     * count is the number of holes; every random choice flows from seed, so the same seed and
     * settings rebuild the same course.
     */
    ThemedCourse(CourseGenerationSettings settings, long seed, int count, CourseGrid.Layout layout) {
        this.settings = settings;
        this.seed = seed;
        // This single Random feeds the phases and every plan call in order; adding or reordering a
        // draw changes every later hole for a given seed.
        Random random = new Random(seed);
        phaseX = random.nextDouble() * 1024;
        phaseZ = random.nextDouble() * 1024;
        waterline = settings.terrain().altitude - (settings.terrain() == CourseTerrain.ISLAND ? 7 : settings.elevation() + 5);

        List<HoleArchetype> available = new ArrayList<>(settings.archetypes());
        List<Hole> generated = new ArrayList<>(count);
        // Short-hole layouts get no woodland or terrain showcase features.
        boolean woodlandFeature = !layout.shortHoles() && settings.terrain() == CourseTerrain.WOODLAND;
        boolean terrainFeature = !layout.shortHoles();
        for (int index = 0; index < count; index++) {
            // Archetypes are dealt like a deck: the list is reshuffled at the start of each full
            // pass, so each appears once per pass before repeating. The modulo needs at least one
            // archetype in the settings.
            if (index % available.size() == 0) {
                Collections.shuffle(available, random);
                if (woodlandFeature) {
                    // The sort is stable and orders false before true, so archetypes that have a
                    // feature move to the front while keeping their shuffled order; featured holes
                    // therefore come first in each pass.
                    available.sort(Comparator.comparing(archetype -> WoodlandHole.forArchetype(archetype) == null));
                } else if (terrainFeature) {
                    available.sort(Comparator.comparing(archetype ->
                            TerrainShowcase.forArchetype(settings.terrain(), archetype) == null));
                }
            }
            HoleArchetype archetype = available.get(index % available.size());
            WoodlandHole woodlandHole = woodlandFeature ? WoodlandHole.forArchetype(archetype) : null;
            TerrainShowcase showcase = terrainFeature ? TerrainShowcase.forArchetype(settings.terrain(), archetype) : null;
            generated.add(plan(index, archetype, random, layout.shortHoles(), woodlandHole, showcase));
        }
        // Must be assigned before the loop below, which reads holes through hole() and sample().
        holes = List.copyOf(generated);
        List<List<TerrainLandmark>> generatedTerrainLandmarks = new ArrayList<>(count);
        for (int index = 0; index < count; index++) generatedTerrainLandmarks.add(planTerrainLandmarks(index));
        terrainLandmarks = List.copyOf(generatedTerrainLandmarks);
    }

    /**
     * Builds one hole in local cell coordinates, with the tee at (startX, startZ) and the basket
     * span blocks further along x and lateral blocks across z, then maps each point into the
     * hole's cell with orient.
     */
    private Hole plan(int index, HoleArchetype archetype, Random random, boolean shortHoles,
                      WoodlandHole woodlandHole, TerrainShowcase showcase) {
        // 0..7: the low two bits choose a quarter turn and values 4 and up also mirror x.
        int rotation = random.nextInt(8);
        int startX = shortHoles ? random.nextInt(31, 40) : random.nextInt(13, 25);
        // For long holes the upper bound 103 - startX keeps the basket below local x 103 inside
        // the 112 cell; nextInt's upper bound is exclusive, e.g. startX 20 allows span up to 82,
        // basket at 102.
        int span = shortHoles ? random.nextInt(archetype == HoleArchetype.ISLAND_GREEN ? 31 : 24, 46) : switch (archetype) {
            case AIR_SHOT, RISK_REWARD, CLIFFSIDE -> random.nextInt(62, 103 - startX);
            case ISLAND_GREEN -> random.nextInt(39, 93 - startX);
            case TUNNEL, GAP_SHOT -> random.nextInt(34, 59);
            default -> random.nextInt(39, 103 - startX);
        };
        int startZ = random.nextInt(41, 62);
        int lateral = shortHoles ? random.nextInt(-14, 15) : random.nextInt(-22, 23);
        int side = random.nextBoolean() ? 1 : -1;

        // FERNBEND swings its basket 24..33 blocks to one side on a longer span; every other
        // woodland hole is pulled straight with lateral 0.
        if (woodlandHole != null) {
            lateral = woodlandHole == WoodlandHole.FERNBEND ? side * random.nextInt(24, 34) : 0;
            span = woodlandHole == WoodlandHole.FERNBEND ? random.nextInt(61, 104 - startX) : span;
        }
        boolean straightShowcase = showcase != null && showcase.straight();
        if (straightShowcase) lateral = 0;

        CourseGrid.GridPoint start = orient(index, rotation, startX, startZ);
        CourseGrid.GridPoint basket = orient(index, rotation, startX + span, startZ + lateral);
        // Short holes cap the bend at 13, which only affects RISK_REWARD, DOUBLE_FAIRWAY and
        // DOGLEG since their ranges start at 15 or more.
        int bend = shortHoles ? Math.min(13, switch (archetype) {
            case CLIFFSIDE -> random.nextInt(8, 15);
            case RISK_REWARD, DOUBLE_FAIRWAY -> random.nextInt(15, 20);
            case DOGLEG -> random.nextInt(15, 24);
            default -> random.nextInt(0, 5);
        }) : switch (archetype) {
            case CLIFFSIDE -> random.nextInt(8, 15);
            case RISK_REWARD, DOUBLE_FAIRWAY -> random.nextInt(15, 20);
            case DOGLEG -> random.nextInt(15, 24);
            default -> random.nextInt(0, 5);
        };
        // Waypoints sit at 40% and 70% of the span, both pushed bend * side sideways so the route
        // bows. Example: startX 20, span 80, startZ 50, lateral 10, bend 18, side 1 gives local
        // points (52, 72) and (76, 75) before the basket at (100, 60).
        CourseGrid.GridPoint first = orient(index, rotation, startX + span * 2 / 5, startZ + lateral * 2 / 5 + bend * side);
        CourseGrid.GridPoint second = orient(index, rotation, startX + span * 7 / 10, startZ + lateral * 7 / 10 + bend * side);

        // FERNBEND runs straight to 60% of the span, then turns halfway toward the offset basket.
        if (woodlandHole == WoodlandHole.FERNBEND) {
            first = orient(index, rotation, startX + span * 3 / 5, startZ);
            second = orient(index, rotation, startX + span * 4 / 5, startZ + lateral / 2);
        } else if (woodlandHole != null || straightShowcase) {
            first = orient(index, rotation, startX + span * 2 / 5, startZ);
            second = orient(index, rotation, startX + span * 7 / 10, startZ);
        }
        List<CourseGrid.GridPoint> route = List.of(start, first, second, basket);
        // RISK_REWARD's second path is the direct line and DOUBLE_FAIRWAY's bows to the opposite
        // side; since Hole.distance takes the nearer path, both become fairway.
        List<CourseGrid.GridPoint> alternative = switch (archetype) {
            case RISK_REWARD -> List.of(start, basket);
            case DOUBLE_FAIRWAY -> List.of(start,
                    orient(index, rotation, startX + span / 2, startZ + lateral / 2 - bend * side), basket);
            default -> List.of();
        };

        // Half the fairway width, narrowed to 80% for GAP_SHOT and 69% for TUNNEL.
        double fairwayLane = settings.fairwayWidth() / 2.0;
        double width = fairwayLane * switch (archetype) {
            case GAP_SHOT -> 0.80;
            case TUNNEL -> 0.69;
            default -> 1.0;
        };

        // Woodland landmarks draw from their own seeded stream, so however many values they use,
        // the shared random's later draws for this hole stay the same.
        List<WoodlandHole.Landmark> landmarks = woodlandHole == null || settings.obstacleDensity() == 0.0 ? List.of() :
                landmarks(woodlandHole, index, rotation, startX, startZ, span, side, width, route,
                        new Random(seed ^ ((index + 1L) * 0x4F9939F508L)));

        List<Pool> pools = new ArrayList<>();
        double hazardDensity = settings.hazardDensity();
        if (hazardDensity > 0.0) {
            // ISLAND_GREEN rings the basket with water from 9.5 out to 12.5 + 7 * density, e.g.
            // density 0.5 gives 9.5 to 16, leaving a dry green that must be reached across water.
            if (archetype == HoleArchetype.ISLAND_GREEN) {
                pools.add(new Pool(basket, 9.5, 12.5 + hazardDensity * 7.0, true));
            } else if (archetype == HoleArchetype.AIR_SHOT || archetype == HoleArchetype.RISK_REWARD) {
                // The carry pool sits midway between the waypoints for AIR_SHOT, or 54% of the way
                // along the direct line for RISK_REWARD, so it lands on a played line.
                CourseGrid.GridPoint carry = archetype == HoleArchetype.AIR_SHOT
                        ? interpolate(first, second, 0.50) : interpolate(start, basket, 0.54);
                pools.add(new Pool(carry, 0.0, 3.2 + hazardDensity * 6.0, true));
            }
            // A side pool appears with probability equal to the hazard density. Off-woodland it
            // sits 17..22 blocks from the lateral midline, opposite the bend; in woodland it goes
            // past the fairway edge plus 24, clamped to local z 17..95.
            if (random.nextDouble() < hazardDensity && !straightShowcase) {
                int hazardZ = woodlandHole == null
                        ? startZ + lateral / 2 - side * (17 + random.nextInt(6))
                        : Bounds.clamp(startZ - side * ((int) Math.ceil(width) + 24), 17, 95);
                CourseGrid.GridPoint hazard = orient(index, rotation, startX + span / 2, hazardZ);
                double radius = 5.0 + hazardDensity * 9.0;
                // The side pool is dropped if it would come within 5 blocks of any woodland
                // landmark; its random draws are used either way.
                boolean clearOfLandmarks = landmarks.stream()
                        .allMatch(landmark -> squared(landmark.position(), hazard.x(), hazard.z()) >=
                                (radius + 5.0) * (radius + 5.0));
                if (clearOfLandmarks) pools.add(new Pool(hazard, 0.0, radius, false));
            }
        }

        ArrayList<CourseGrid.GridPoint> guards = new ArrayList<>();
        // Guard points are placed as a pair, one each side of the fairway, at half the span for
        // GAP_SHOT or 80% for GUARDIAN_GREEN, following the straight tee-to-basket line across z
        // and set the rounded-up width plus 7 out from it.
        if (woodlandHole == null && !straightShowcase &&
                (archetype == HoleArchetype.GAP_SHOT || archetype == HoleArchetype.GUARDIAN_GREEN)) {
            int guardAt = archetype == HoleArchetype.GAP_SHOT ? span / 2 : span * 4 / 5;
            int guardOffset = (int) Math.ceil(width) + 7;
            for (int adjacent : new int[]{-1, 1})
                guards.add(orient(index, rotation, startX + guardAt,
                        startZ + lateral * guardAt / span + adjacent * guardOffset));
        }

        int elevationRange = settings.elevation();
        // noise stays within -1..1, so the tee lies within 45% of the elevation range of the
        // terrain altitude.
        int teeHeight = settings.terrain().altitude + (int) Math.round(noise(start.x(), start.z()) * elevationRange * 0.45);
        // The basket differs by up to 62.5% of the range either way; short holes clamp this to ±7
        // and CLIFFSIDE adds a quarter of the range toward its bend side.
        int basketDifference = (int) Math.round((random.nextDouble() - 0.5) * elevationRange * 1.25);
        if (shortHoles) basketDifference = Bounds.clamp(basketDifference, -7, 7);
        else if (archetype == HoleArchetype.CLIFFSIDE && elevationRange > 0) basketDifference += side * (elevationRange / 4);
        // ELEVATED_BASKET always rises at least 4: e.g. a difference of -10 becomes 10 / 2 + 4 =
        // 9.
        if (archetype == HoleArchetype.ELEVATED_BASKET)
            basketDifference = Math.max(4, Math.abs(basketDifference) / 2 + 4);
        int basketHeight = teeHeight + basketDifference;
        if (settings.terrain() == CourseTerrain.ISLAND) {
            teeHeight = Math.max(waterline + 3, teeHeight);
            basketHeight = Math.max(waterline + 3, basketHeight);
        }

        double routeLength = pathLength(route);
        // Par counts route length plus height change: above 110 is par 5, above 78 par 4, else 3,
        // e.g. 90 + 5 = 95 gives 4; every short hole is par 1.
        int par = shortHoles ? 1 : routeLength + Math.abs(basketDifference) > 110 ? 5 : routeLength + Math.abs(basketDifference) > 78 ? 4 : 3;

        CanyonArch arch = null;
        List<SkyIsland> islands = List.of();
        // Showcase art uses a third seeded stream, kept separate from the shared random and the
        // woodland landmark stream.
        if (showcase != null && settings.obstacleDensity() > 0.0) {
            Random artRandom = new Random(seed ^ ((index + 1L) * 0x1EF1565BD5L));
            if (showcase == TerrainShowcase.SANDSTONE_GATE) {
                // The arch stands 47..61% of the way along the tee line; its half span is the
                // rounded-up width plus 5..7 so the legs stay off the fairway, and it springs 5
                // blocks above the higher of tee and basket.
                CourseGrid.GridPoint apex = orient(index, rotation,
                        startX + span * artRandom.nextInt(47, 62) / 100, startZ);
                arch = new CanyonArch(apex, start.z() == basket.z(),
                        (int) Math.ceil(width) + artRandom.nextInt(5, 8),
                        Math.max(teeHeight, basketHeight) + 5, artRandom.nextInt(17, 21));
            } else if (settings.terrain() == CourseTerrain.SKY) {
                islands = skyIslands(index, rotation, startX, span, route,
                        (teeHeight + basketHeight) / 2, artRandom);
            }
        }
        return new Hole(archetype, route, alternative, List.copyOf(guards), List.copyOf(pools), teeHeight,
                basketHeight, width, par, woodlandHole, landmarks, showcase, arch, islands);
    }

    /**
     * Tries four islands, one on each side of the cell at 25% and 73% of the span, each within
     * 11..17 blocks of the cell's z edge.
     */
    private List<SkyIsland> skyIslands(int index, int rotation, int startX, int span,
                                       List<CourseGrid.GridPoint> route, int height, Random random) {
        List<SkyIsland> generated = new ArrayList<>();
        // 18 = 13 + 5 matches the largest sky land radius in sample, because noise is at most 1,
        // so islands only fill space the route's land never covers.
        double playable = 18.0 + settings.fairwayWidth() * 0.42;
        for (int sign : new int[]{-1, 1}) {
            for (int percent : new int[]{25, 73}) {
                int localX = startX + span * percent / 100 + random.nextInt(-5, 6);
                int radius = random.nextInt(5, 10);
                int localZ = sign < 0 ? random.nextInt(11, 18) : CELL - random.nextInt(11, 18);
                CourseGrid.GridPoint center = orient(index, rotation, localX, localZ);
                // Candidates too close to the route or within 4 blocks of an earlier island are
                // skipped after their position draws, so later candidates still see the same
                // random values.
                if (routeDistance(route, center.x(), center.z()) <= playable + radius + 3.0) continue;
                boolean separated = generated.stream().allMatch(existing ->
                        squared(existing.center(), center.x(), center.z()) >=
                                Math.pow(existing.radius() + radius + 4, 2));
                if (!separated) continue;
                // Island tops vary up to 13 blocks around the mean of tee and basket heights;
                // shape becomes the ripple phase.
                CourseGrid.GridPoint islandCenter = new CourseGrid.GridPoint(center.x(),
                        height + random.nextInt(-13, 13), center.z());
                generated.add(new SkyIsland(islandCenter, radius, random.nextInt(6, 15), random.nextInt(64)));
            }
        }
        return List.copyOf(generated);
    }

    /** Seeded terrain landmark candidates for a showcase hole. */
    private List<TerrainLandmark> planTerrainLandmarks(int index) {
        // Only showcases whose kind has a landmark get one, and none are placed when the obstacle
        // density is zero.
        Hole hole = hole(index);
        if (hole.showcase() == null || settings.obstacleDensity() == 0.0) return List.of();
        TerrainLandmark.Kind kind = TerrainLandmark.Kind.forShowcase(hole.showcase());
        if (kind == null) return List.of();

        Random random = new Random(seed ^ ((index + 1L) * 0x632BE59BD9B4E019L));
        // The starting segment sets where the search begins: LIGHTHOUSE from the tee leg, CAIRN
        // and KEEP from the leg to the basket, others from the middle leg.
        int segment = kind == TerrainLandmark.Kind.LIGHTHOUSE ? 0 :
                kind == TerrainLandmark.Kind.CAIRN || kind == TerrainLandmark.Kind.KEEP ? 2 : 1;
        int sign = random.nextBoolean() ? 1 : -1;
        List<TerrainLandmark> generated = new ArrayList<>(2);
        tryLandmark(index, hole, kind, segment, sign, random, generated);
        // A second attempt on the opposite side runs when the first failed, or always for GLACIER,
        // BASALT and PALM, which are meant as pairs; showcaseHint checks for two of the glacier
        // and basalt pieces.
        if (generated.isEmpty() || kind == TerrainLandmark.Kind.GLACIER ||
                kind == TerrainLandmark.Kind.BASALT || kind == TerrainLandmark.Kind.PALM) {
            tryLandmark(index, hole, kind, segment, -sign, random, generated);
        }
        return List.copyOf(generated);
    }

    private void tryLandmark(int index, Hole hole, TerrainLandmark.Kind kind, int segment,
                             int sign, Random random, List<TerrainLandmark> result) {
        // Setback puts the landmark's footprint one block past the fairway edge.
        int setback = (int) Math.ceil(hole.width()) + kind.radius + 1;
        double primaryFraction = random.nextDouble(0.36, 0.65);
        // Searches up to 3 legs, 3 fractions along each and 7 offsets outward in steps of 2, at
        // most 63 candidates, keeping the first that passes landmarkFootprint.
        for (int step = 0; step < 3; step++) {
            int candidateSegment = (segment + step) % 3;
            CourseGrid.GridPoint a = hole.route().get(candidateSegment);
            CourseGrid.GridPoint b = hole.route().get(candidateSegment + 1);
            int along = b.x() - a.x(), across = b.z() - a.z();
            double length = Math.hypot(along, across);
            for (double fraction : new double[]{primaryFraction, 0.25, 0.75}) {
                for (int offset = setback; offset <= setback + 12; offset += 2) {
                    // (-across, along) / length is the leg's left-hand normal, so sign picks the
                    // side and offset the distance from the centre line.
                    int x = (int) Math.round(a.x() + along * fraction - across / length * sign * offset);
                    int z = (int) Math.round(a.z() + across * fraction + along / length * sign * offset);
                    if (!landmarkFootprint(index, hole, x, z, kind.radius)) continue;
                    int base = sample(x, z, true).height();
                    // Quarter-turn facing taken from the leg's dominant axis, turned half way
                    // round for landmarks on the negative side.
                    int axisRotation = Math.abs(along) >= Math.abs(across)
                            ? (along >= 0 ? 0 : 2) : (across >= 0 ? 1 : 3);
                    if (sign < 0) axisRotation = (axisRotation + 2) % 4;
                    result.add(new TerrainLandmark(kind, new CourseGrid.GridPoint(x, base, z),
                            random.nextInt(kind.minHeight, kind.maxHeight), axisRotation));
                    return;
                }
            }
        }
    }

    private boolean landmarkFootprint(int index, Hole hole, int x, int z, int radius) {
        // Cells are axis-aligned squares, so checking two opposite corners of the footprint, one
        // block out, shows the whole footprint lies in this hole's cell.
        if (holeIndexAt(x - radius - 1, z - radius - 1) != index ||
                holeIndexAt(x + radius + 1, z + radius + 1) != index) return false;
        if (hole.distance(x, z) < hole.width() + radius || hole.nearAnchor(x, z, 9 + radius)) return false;
        // Every column of the square footprint must avoid the protected lane and any hazard tile.
        for (int ox = -radius; ox <= radius; ox++) {
            for (int oz = -radius; oz <= radius; oz++) {
                int sampleX = x + ox, sampleZ = z + oz;
                if (protectedLane(sampleX, sampleZ) || sample(sampleX, sampleZ, true).type().isHazard())
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns the hint line for a hole's feature, or null when it has none; present tells the hint
     * whether the promised feature was actually built.
     */
    String showcaseHint(int index) {
        Hole hole = hole(index);
        if (hole.woodlandHole() != null) return hole.woodlandHole().hint(hole.route());
        if (hole.showcase() == null) return null;
        boolean present = switch (hole.showcase()) {
            // Water and lava showcases count as present only with a fairway-crossing pool, which
            // plan builds only for ISLAND_GREEN, AIR_SHOT and RISK_REWARD holes with a non-zero
            // hazard density.
            case DRIFTWOOD_GREEN, WRECK_LAGOON, LANTERN_CAY, CLOUD_CROSSING, EMBER_CROSSING ->
                    hole.pools().stream().anyMatch(Pool::crossesFairway);
            case SANDSTONE_GATE -> hole.arch() != null;
            case GLACIER_PASS, BASALT_GATE -> terrainLandmarks.get(index).size() == 2;
            case ASHEN_KEEP -> !terrainLandmarks.get(index).isEmpty();
            default -> true;
        };
        return hole.showcase().hint(present);
    }

    /** The gate a hole's throw must pass through, with a landing pad past it, or null when none fits. */
    MandatoryGate mandatoryGate(int index) {
        Hole hole = hole(index);
        CourseGrid.GridPoint center;
        int halfWidth;
        // The arch's gate is narrowed 4 blocks inside its span and capped at 7 each side; a
        // MOSSGATE gate is the midpoint between its two posts with half-width 5.
        if (hole.arch() != null) {
            center = hole.arch().center();
            halfWidth = Math.min(7, hole.arch().span() - 4);
        } else if (hole.woodlandHole() == WoodlandHole.MOSSGATE && hole.landmarks().size() == 2) {
            CourseGrid.GridPoint a = hole.landmarks().get(0).position();
            CourseGrid.GridPoint b = hole.landmarks().get(1).position();
            center = interpolate(a, b, 0.50);
            halfWidth = 5;
        } else {
            return null;
        }

        // Sign of the tee-to-basket direction on each axis; (-towardZ, towardX) then runs across
        // the throw.
        int towardX = Integer.signum(hole.basket().x() - hole.tee().x());
        int towardZ = Integer.signum(hole.basket().z() - hole.tee().z());
        int ground = sample(center.x(), center.z(), true).height();
        // The opening starts 8 blocks tall and is lowered to one block under any arch column above
        // it.
        int bottom = ground, top = ground + 8;
        for (int offset = -halfWidth; offset <= halfWidth; offset++) {
            int x = center.x() - towardZ * offset, z = center.z() + towardX * offset;
            CourseGrid.TerrainColumn column = sample(x, z, true);
            // Any hazard or any column more than 3 above the centre ground rejects the gate, and
            // so does an opening under 5 blocks.
            if (column.type().isHazard() || column.height() > ground + 3) return null;
            bottom = Math.min(bottom, column.height());
            ArchColumn arch = archColumn(x, z, column.height());
            if (arch != null) top = Math.min(top, arch.bottom() - 1);
        }
        if (top < ground + 5) return null;

        // Look for a landing pad a few blocks past the gate.
        for (int ahead = 7; ahead <= 11; ahead++) {
            // Prefers a pad 3 blocks to either side before one straight ahead, trying 7 to 11
            // blocks past the gate.
            for (int side : new int[]{3, -3, 0}) {
                int dropX = center.x() + towardX * ahead - towardZ * side;
                int dropZ = center.z() + towardZ * ahead + towardX * side;
                CourseGrid.GridPoint drop = dropPad(index, dropX, dropZ);
                if (drop != null) return new MandatoryGate(center, towardX, towardZ, halfWidth, bottom, top, drop);
            }
        }
        return null;
    }

    /** A flat 3x3 landing pad inside the same hole and away from the basket, or null. */
    private CourseGrid.GridPoint dropPad(int index, int centerX, int centerZ) {
        // At least 7 blocks from the basket, and all nine columns must be in this hole's cell,
        // non-hazard, within 1 block of the centre height, off any landmark and not under the
        // arch.
        CourseGrid.GridPoint basket = hole(index).basket();
        if (Math.hypot(basket.x() - centerX, basket.z() - centerZ) < 7.0) return null;
        int ground = sample(centerX, centerZ, true).height();
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int x = centerX + dx, z = centerZ + dz;
            CourseGrid.TerrainColumn column = sample(x, z, true);
            if (holeIndexAt(x, z) != index || column.type().isHazard() ||
                    Math.abs(column.height() - ground) > 1 || nearLandmark(x, z, 1) ||
                    archColumn(x, z, column.height()) != null) return null;
        }
        // Y is one above the centre ground, the block a dropped disc would land on.
        return new CourseGrid.GridPoint(centerX, ground + 1, centerZ);
    }

    /** The canyon arch span over this column, or null when there is none. */
    ArchColumn archColumn(int x, int z, int ground) {
        // Only the hole whose cell contains the column can supply an arch.
        Hole hole = at(x, z);
        return hole == null || hole.arch() == null ? null : hole.arch().column(x, z, ground);
    }

    /** A point inside the hole's showcase feature, or null when it has none. */
    CourseGrid.GridPoint showcaseFocus(int index) {
        CanyonArch arch = hole(index).arch();
        // The arch focus is half way up the arch above its spring; otherwise two thirds up the
        // first terrain landmark.
        if (arch != null) return new CourseGrid.GridPoint(
                arch.center().x(), arch.spring() + arch.rise() / 2, arch.center().z());
        List<TerrainLandmark> landmarks = terrainLandmarks.get(index);
        if (landmarks.isEmpty()) return null;
        TerrainLandmark first = landmarks.get(0);
        return new CourseGrid.GridPoint(first.base().x(),
                first.base().y() + first.height() * 2 / 3, first.base().z());
    }

    TerrainLandmark terrainLandmarkAt(int x, int z, int extraClearance) {
        // Only the landmarks of the cell containing the point are checked.
        int index = holeIndexAt(x, z);
        if (index < 0) return null;
        for (TerrainLandmark landmark : terrainLandmarks.get(index))
            if (landmark.covers(x, z, extraClearance)) return landmark;
        return null;
    }

    /**
     * Places the woodland hole's landmarks in local coordinates; setback keeps them 4 blocks past
     * the lane width.
     */
    private static List<WoodlandHole.Landmark> landmarks(WoodlandHole hole, int index, int rotation,
                                                         int startX, int startZ, int span, int side,
                                                         double lane, List<CourseGrid.GridPoint> route,
                                                         Random random) {
        int setback = (int) Math.ceil(lane) + 3 + 1;
        ArrayList<WoodlandHole.Landmark> result = new ArrayList<>();
        switch (hole) {
            case CATHEDRAL_RUN -> {
                for (int sign : new int[]{-1, 1}) for (int percent : new int[]{3, 7}) {
                    // Four pines at 30% and 70% of the span on both sides, each jittered 2 blocks
                    // and kept 15 blocks from tee and basket, e.g. span 60 puts the 30% pair near
                    // x + 18.
                    int x = startX + Bounds.clamp(span * percent / 10 + random.nextInt(-2, 3), 15, span - 15);
                    CourseGrid.GridPoint tree = orient(index, rotation,
                            x, startZ + sign * (setback + random.nextInt(2)));
                    result.add(new WoodlandHole.Landmark(WoodlandHole.LandmarkType.OLD_GROWTH_PINE,
                            tree, random.nextInt(9, 13)));
                }
            }
            case FERNBEND -> {
                // One boulder on the inside of the bend near 60% of the span, stepping outward up
                // to 14 blocks until it is 6 blocks inside the cell and 5 past the lane; if none
                // fits the list stays empty.
                int inside = side;
                int x = startX + span * 3 / 5 - 3;
                for (int offset = setback; offset <= setback + 14; offset++) {
                    int z = startZ + inside * offset;
                    if (z < 6 || z >= CELL - 6) continue;
                    CourseGrid.GridPoint boulder = orient(index, rotation, x, z);
                    if (routeDistance(route, boulder.x(), boulder.z()) < lane + 5.0) continue;
                    result.add(new WoodlandHole.Landmark(WoodlandHole.LandmarkType.MOSSY_BOULDER,
                            boulder, random.nextInt(4, 7)));
                    break;
                }
            }
            case MOSSGATE -> {
                // Two posts at the same x, one each side; mandatoryGate uses their midpoint as the
                // gate.
                int x = startX + span * random.nextInt(47, 60) / 100;
                for (int sign : new int[]{-1, 1}) {
                    CourseGrid.GridPoint post = orient(index, rotation, x, startZ + sign * setback);
                    result.add(new WoodlandHole.Landmark(WoodlandHole.LandmarkType.RUINED_GATEPOST,
                            post, random.nextInt(4, 7)));
                }
            }
            default -> {
            }
        }
        return List.copyOf(result);
    }

    boolean nearLandmark(int x, int z, int clearance) {
        Hole hole = at(x, z);
        if (hole == null) return false;
        // Woodland landmarks use a square reach of 3 plus clearance around their position; terrain
        // landmarks use their own covers test.
        int reach = 3 + clearance;
        return terrainLandmarkAt(x, z, clearance) != null || hole.landmarks().stream().anyMatch(landmark ->
                Math.abs(x - landmark.position().x()) <= reach &&
                        Math.abs(z - landmark.position().z()) <= reach);
    }

    /**
     * Mirrors x for rotations 4..7, then quarter-turns the local square inside its cell; y is
     * always 0. Example: index 4 has origin (128, 128); rotation 1 maps local (20, 50) to (190,
     * 148).
     */
    private static CourseGrid.GridPoint orient(int index, int rotation, int localX, int localZ) {
        if (rotation >= 4) localX = CELL - localX;
        int originX = MARGIN + index % COLUMNS * CELL;
        int originZ = MARGIN + index / COLUMNS * CELL;
        return switch (rotation % 4) {
            case 1 -> new CourseGrid.GridPoint(originX + CELL - localZ, 0, originZ + localX);
            case 2 -> new CourseGrid.GridPoint(originX + CELL - localX, 0, originZ + CELL - localZ);
            case 3 -> new CourseGrid.GridPoint(originX + localZ, 0, originZ + CELL - localX);
            default -> new CourseGrid.GridPoint(originX + localX, 0, originZ + localZ);
        };
    }

    Hole hole(int index) {
        return holes.get(index);
    }

    CourseGenerationSettings settings() {
        return settings;
    }

    private int holeIndexAt(int x, int z) {
        // floorDiv sends points left of or above the margin to a negative column or row, which
        // returns -1.
        int column = Math.floorDiv(x - MARGIN, CELL), row = Math.floorDiv(z - MARGIN, CELL);
        // The row count rounds up, e.g. 7 holes give 3 rows; the index check then rejects empty
        // cells in the last row.
        if (column < 0 || column >= COLUMNS || row < 0 || row >= (holes.size() + COLUMNS - 1) / COLUMNS) return -1;
        int index = row * COLUMNS + column;
        return index < holes.size() ? index : -1;
    }

    private Hole at(int x, int z) {
        int index = holeIndexAt(x, z);
        return index < 0 ? null : holes.get(index);
    }

    double routeDistance(double x, double z) {
        // Fractional points are floored to their block to find the cell; points outside every cell
        // are infinitely far.
        Hole hole = at((int) Math.floor(x), (int) Math.floor(z));
        return hole == null ? Double.POSITIVE_INFINITY : hole.distance(x, z);
    }

    boolean protectedLane(int x, int z) {
        Hole hole = at(x, z);
        // Protected means within 9 blocks of tee or basket or inside the fairway width.
        return hole != null && (hole.nearAnchor(x, z, 9.0) || hole.distance(x, z) < hole.width());
    }

    /**
     * Builds the column for a world x,z; inside false marks it out of bounds. The order of the
     * checks below sets which wins: sky air or islands, then sea or pool, then land.
     */
    CourseGrid.TerrainColumn sample(int x, int z, boolean inside) {
        CourseTerrain terrain = settings.terrain();
        Hole hole = at(x, z);
        double distance = hole == null ? Double.POSITIVE_INFINITY : hole.distance(x, z);
        double noise = noise(x, z);

        // No pool may form within 9 blocks of the tee or basket.
        boolean anchor = hole != null && hole.nearAnchor(x, z, 9.0);
        // ISLAND and SKY keep land only within a noisy radius of the route; other terrains have
        // land everywhere.
        double landRadius = switch (terrain) {
            case ISLAND -> 20.0 + settings.fairwayWidth() * 0.50 + noise * 8.0;
            case SKY -> 13.0 + settings.fairwayWidth() * 0.42 + noise * 5.0;
            default -> Double.POSITIVE_INFINITY;
        };
        boolean exposed = !anchor && distance > landRadius;
        boolean lane = anchor || (hole != null && distance < hole.width());
        Pool pool = hole == null || anchor ? null : poolAt(hole, x, z, lane);
        // On sky terrain, pools become gaps of air rather than liquid; exposed columns may still
        // fall inside a floating island.
        if (terrain == CourseTerrain.SKY && (exposed || pool != null || !inside)) {
            if (exposed && inside && hole != null) {
                for (SkyIsland island : hole.islands()) {
                    CourseGrid.TerrainColumn column = island.column(x, z);
                    if (column != null) return column;
                }
            }
            return new CourseGrid.TerrainColumn(65, TileTypes.OUT_OF_BOUNDS, Material.AIR, 0, 0);
        }

        if ((terrain == CourseTerrain.ISLAND && (exposed || !inside)) || pool != null) {
            Material liquid = terrain == CourseTerrain.NETHER ? Material.LAVA : Material.WATER;
            // Island sea always sits at the waterline; other pools use one level for the whole
            // pool from poolLevel, with lava only on NETHER terrain.
            int waterHeight = terrain == CourseTerrain.ISLAND || pool == null
                    ? waterline : poolLevel(hole, pool);
            TileTypes type = !inside ? TileTypes.OUT_OF_BOUNDS
                    : liquid == Material.LAVA ? TileTypes.LAVA : TileTypes.WATER;
            return new CourseGrid.TerrainColumn(waterHeight, type, liquid,
                    terrain == CourseTerrain.ISLAND ? 14 : 12, 5);
        }

        int height = surfaceHeight(hole, x, z, distance, noise);
        // Sky land thins with distance from the route, e.g. land radius 30 at distance 10 gives
        // 15, clamped to 4..20.
        int depth = terrain == CourseTerrain.SKY ? Bounds.clamp((int) Math.round((landRadius - distance) * 0.77), 4, 20) :
                terrain == CourseTerrain.MOUNTAIN ? 32 : 16;
        // Squared distance under 24 makes a green about 4.9 blocks in radius around the basket.
        boolean basketPad = hole != null && squared(hole.basket(), x, z) < 24.0;
        TileTypes type = !inside ? TileTypes.OUT_OF_BOUNDS :
                basketPad ? TileTypes.PIN : lane ? TileTypes.FAIRWAY : TileTypes.HEAVY_ROUGH;
        Material surface = basketPad ? terrain.green :
                top(terrain, height, x, z, noise, lane, landRadius - distance);
        return new CourseGrid.TerrainColumn(height, type, surface, depth, 0);
    }

    private int poolLevel(Hole hole, Pool pool) {
        // The level is 5 below the surface at the pool's centre, so the whole pool is flat.
        CourseGrid.GridPoint center = pool.center();
        return surfaceHeight(hole, center.x(), center.z(), hole.distance(center.x(), center.z()),
                noise(center.x(), center.z())) - 5;
    }

    private Pool poolAt(Hole hole, int x, int z, boolean lane) {
        // Returns the first matching pool in list order; pools that do not cross the fairway are
        // ignored on lane columns.
        for (Pool pool : hole.pools()) {
            if (lane && !pool.crossesFairway()) continue;
            double distance = squared(pool.center(), x, z);
            if (distance >= pool.innerRadius() * pool.innerRadius() && distance < pool.radius() * pool.radius())
                return pool;
        }
        return null;
    }

    private int surfaceHeight(Hole hole, int x, int z, double distance, double noise) {
        CourseTerrain terrain = settings.terrain();
        double terrainHeight = terrain.altitude + noise * settings.elevation();
        if (hole == null) return (int) Math.round(terrainHeight);

        double start = squared(hole.tee(), x, z), end = squared(hole.basket(), x, z);
        // Flat pads: within 7 blocks (49 squared) of the tee or basket the height is fixed.
        if (start <= 49.0) return hole.teeY();
        if (end <= 49.0) return hole.basketY();

        // blend is 0 near the route and 1 fifteen blocks past 65% of the width: width 6 at
        // distance 11.4 gives (11.4 - 3.9) / 15 = 0.5, half way to natural terrain.
        double blend = Bounds.clamp((distance - hole.width() * 0.65) / 15.0, 0.0, 1.0);
        // routed projects the point onto the tee-to-basket line, 0 at the tee and 1 at the basket;
        // height ramps between them from 12% to 88% of the way.
        double routeX = hole.basket().x() - hole.tee().x(), routeZ = hole.basket().z() - hole.tee().z();
        double routed = ((x - hole.tee().x()) * routeX + (z - hole.tee().z()) * routeZ) /
                (routeX * routeX + routeZ * routeZ);
        double progress = Bounds.clamp((routed - 0.12) / 0.76, 0.0, 1.0);
        double height = hole.teeY() + (hole.basketY() - hole.teeY()) * progress;
        height += blend * (terrainHeight - height);
        if (hole.archetype() == HoleArchetype.CLIFFSIDE && distance > hole.width()) {
            // The cross product's sign gives the side of the line; on the negative side CLIFFSIDE
            // drops by up to half the elevation range over 11 blocks past the fairway.
            double side = (x - hole.tee().x()) * routeZ - (z - hole.tee().z()) * routeX;
            if (side < 0.0) height -= Math.min(1.0, (distance - hole.width()) / 11.0) * (settings.elevation() * 0.50);
        }
        if (hole.showcase() == TerrainShowcase.SPLIT_MESA ||
                hole.showcase() == TerrainShowcase.PAINTED_RIM) {
            // Mesa showcases add five stepped terraces, each 0.26 of the elevation range, starting
            // 2 blocks past the fairway.
            double rim = Bounds.clamp((distance - hole.width() - 2.0 + noise * 2.0) / 15.0, 0.0, 1.0);
            height += Math.floor(rim * 5.0) * settings.elevation() * 0.26;
        }
        if (terrain == CourseTerrain.ISLAND) height = Math.max(waterline + 1, height);
        // Sky land sags half a block per block beyond 15 from the route, at most 6.
        if (terrain == CourseTerrain.SKY && !hole.nearAnchor(x, z, 9.0) && distance > 15.0)
            height -= Math.min(6.0, (distance - 15.0) * 0.5);
        return (int) Math.round(height);
    }

    private static Material top(CourseTerrain terrain, int height, int x, int z, double noise, boolean lane, double rim) {
        return switch (terrain) {
            // Desert lanes get diagonal smooth sandstone bands where sin((x - z) / 8) exceeds 0.4;
            // mountains turn to snow above altitude + 8.
            case DESERT -> lane && Math.sin((x - z) / 8.0) > 0.4 ? Material.SMOOTH_SANDSTONE :
                    noise > 0.23 ? terrain.accent : terrain.surface;
            case MOUNTAIN -> lane ? Material.GRASS_BLOCK : height > terrain.altitude + 8 ? Material.SNOW_BLOCK :
                    noise > -0.15 ? Material.STONE : Material.COARSE_DIRT;
            // rim is the land radius minus the distance, so island land within 5 blocks of its
            // edge, or low land, is sand.
            case ISLAND -> rim < 5 || height < terrain.altitude - 3 ? Material.SAND :
                    lane || noise <= 0.24 ? terrain.surface : Material.PODZOL;
            default -> lane || noise <= 0.16 ? terrain.surface : terrain.accent;
        };
    }

    private double noise(int x, int z) {
        double a = x + phaseX;
        double b = z + phaseZ;
        // Three waves weighted 0.41, 0.36 and 0.23 sum to at most 1, so the result stays within
        // -1..1.
        return Math.sin(a / 30.0) * 0.41 + Math.cos(b / 37.0) * 0.36 + Math.sin((a + b) / 22.0) * 0.23;
    }

    int difficulty() {
        double total = 0.0;
        for (Hole hole : holes) {
            // Each hole scores 8 plus length, climb, narrowness below 12, obstacle density, 5 per
            // pool, minus 4 for a second path, plus 8 on sky or island terrain. Example: length
            // 80, climb 4, width 5, density 0.5, one pool gives 8 + 22.4 + 4.2 + 16.1 + 10.5 + 5 =
            // 66.2.
            total += 8 + pathLength(hole.route()) * 0.28 + Math.abs(hole.teeY() - hole.basketY()) * 1.05 +
                    Math.max(0.0, 12.0 - hole.width()) * 2.3 + settings.obstacleDensity() * 21.0 +
                    hole.pools().size() * 5 - (hole.alternative().isEmpty() ? 0 : 4) +
                    (settings.terrain() == CourseTerrain.SKY || settings.terrain() == CourseTerrain.ISLAND ? 8 : 0);
        }
        // The per-hole average is rounded and clamped to 1..100.
        return Bounds.clamp((int) Math.round(total / holes.size()), 1, 100);
    }

    private static CourseGrid.GridPoint interpolate(CourseGrid.GridPoint a, CourseGrid.GridPoint b, double fraction) {
        // Rounds to the nearest block and sets y to 0, like orient's points.
        return new CourseGrid.GridPoint((int) Math.round(a.x() + (b.x() - a.x()) * fraction), 0,
                (int) Math.round(a.z() + (b.z() - a.z()) * fraction));
    }

    private static double squared(CourseGrid.GridPoint point, double x, double z) {
        double dx = x - point.x(), dz = z - point.z();
        return dx * dx + dz * dz;
    }

    private static double routeDistance(List<CourseGrid.GridPoint> route, double x, double z) {
        double best = Double.POSITIVE_INFINITY;
        // Lists with fewer than two points have no segment and return positive infinity.
        for (int i = 1; i < route.size(); i++) {
            CourseGrid.GridPoint a = route.get(i - 1), b = route.get(i);
            best = Math.min(best, CourseGrid.segmentDistance(x, z, a.x(), a.z(), b.x(), b.z()));
        }
        return best;
    }

    private static double pathLength(List<CourseGrid.GridPoint> route) {
        double total = 0.0;
        // Straight-line length of the polyline.
        for (int i = 1; i < route.size(); i++)
            total += Math.sqrt(squared(route.get(i - 1), route.get(i).x(), route.get(i).z()));
        return total;
    }
}
