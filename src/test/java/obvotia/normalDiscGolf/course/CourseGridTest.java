/*
 * Builds and generates CourseGrid layouts directly, without a server. It checks that seeds change
 * a layout and that every hole of every terrain and layout is playable. grid() sizes the grid from
 * the hole count and generates it for the junior division. plan() flattens everything read back
 * from a generated grid into one comparable list, and other tests reuse it to compare a replayed
 * course with the original.
 */
package obvotia.normalDiscGolf.course;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import obvotia.normalDiscGolf.common.division.Division;
import obvotia.normalDiscGolf.impl.course.grid.CourseGenerationSettings;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;
import obvotia.normalDiscGolf.impl.course.tile.TileTypes;

import org.junit.jupiter.api.Test;

/** Course layouts without a server: the plan a generated world and a saved recipe are built from. */
class CourseGridTest {
    static CourseGrid grid(CourseTerrain terrain, CourseGrid.Layout layout, int holes, long seed) {
        // Depth grows by 7 cells for every three holes, rounded up, plus 2. Six holes give 7 * (8
        // / 3) + 2 = 16, and 18 holes give 7 * 6 + 2 = 44. The width is always 23.
        CourseGrid grid = new CourseGrid(23, 7 * ((holes + 2) / 3) + 2, List.of(TileTypes.values()), holes, seed,
                layout, CourseGenerationSettings.defaults(terrain), layout == CourseGrid.Layout.PARKLAND);
        grid.generate(Division.JUNIOR);
        return grid;
    }

    /** Everything a round, the world and the upgrade fingerprint read from a plan. */
    static List<Object> plan(CourseGrid grid) {
        // Lists and the rating are added as whole objects, so equals compares them element by
        // element.
        List<Object> plan = new ArrayList<>(List.of(grid.getTeePoints(), grid.getHolePoints(), grid.getHolePars(),
                grid.getHoleRoutePoints(), grid.difficultyRating()));
        for (int h = 0; h < grid.getNumHoles(); h++) plan.add(grid.holeName(h) + grid.openingTarget(h) + grid.alternateLane(h));
        // One terrain column per cell, taken at its center, 8 blocks into each 16-block cell.
        for (int x = 8; x < grid.getWidth() * 16; x += 16)
            for (int z = 8; z < grid.getDepth() * 16; z += 16) plan.add(grid.terrainColumn(x, z));
        return plan;
    }

    @Test
    void anotherSeedGivesAnotherLayout() {
        for (CourseTerrain terrain : CourseTerrain.values()) {
            // Neighbouring seeds 42 and 43 must give different plans for every terrain.
            assertNotEquals(plan(grid(terrain, CourseGrid.Layout.PARKLAND, 6, 42)),
                    plan(grid(terrain, CourseGrid.Layout.PARKLAND, 6, 43)), terrain.name());
        }
    }

    @Test
    void everyHoleHasATeeAndABasketOnPlayableGroundInItsCell() {
        for (CourseTerrain terrain : CourseTerrain.values()) {
            for (CourseGrid.Layout layout : CourseGrid.Layout.values()) {
                // Eight seeds, multiplied by 7919, are each run across every terrain and layout at
                // 18 holes.
                for (long seed = 1; seed <= 8; seed++) {
                    CourseGrid grid = grid(terrain, layout, 18, seed * 7919);
                    for (int h = 0; h < 18; h++) {
                        String where = terrain + " " + layout + " seed " + seed + " hole " + (h + 1);
                        CourseGrid.GridPoint tee = grid.getTeePoints().get(h), basket = grid.getHolePoints().get(h);
                        List<CourseGrid.GridPoint> route = grid.centerline(h);
                        // Tee and basket both lie inside their own hole's cell and off hazard
                        // surfaces.
                        assertTrue(grid.inHoleCell(h, tee.x(), tee.z()) && grid.inHoleCell(h, basket.x(), basket.z()), where);
                        assertFalse(grid.surfaceType(tee.x(), tee.z()).isHazard(), where);
                        assertFalse(grid.surfaceType(basket.x(), basket.z()).isHazard(), where);
                        // Anchors carry the standing height, one above the ground the pads are built on.
                        assertEquals(grid.surfaceHeight(tee.x(), tee.z()) + 1, tee.y(), where);
                        assertEquals(grid.surfaceHeight(basket.x(), basket.z()) + 1, basket.y(), where);
                        // Holes are longer than 16 blocks in a straight line, and each route has
                        // at least two points.
                        assertTrue(route.size() >= 2 && Math.hypot(basket.x() - tee.x(), basket.z() - tee.z()) > 16, where);
                        CourseGrid.GridPoint opening = grid.openingTarget(h);
                        // The opening target differs from the tee in x or z.
                        assertTrue(opening.x() != tee.x() || opening.z() != tee.z(), where);
                        int par = grid.getHolePars().get(h);
                        // Short-hole layouts are always par 1. All others are par 3 to 5.
                        assertTrue(layout.shortHoles() ? par == 1 : par >= 3 && par <= 5, where + " par " + par);
                    }
                }
            }
        }
    }
}
