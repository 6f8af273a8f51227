/*
 * Fixed parkland hole layouts on a 7 by 7 cell grid, with coordinates 0 to 6. Each layout has a
 * title, a par, a route of [x, z] waypoints, and one hazard cell with its tile type. Four layouts
 * also have a shorter route, and transform places any cell under one of eight orientations.
 */
package obvotia.normalDiscGolf.impl.course.grid;

import java.util.List;

import obvotia.normalDiscGolf.impl.course.tile.TileTypes;

public enum ParklandHole {
    MEADOW("Meadow", 3, new int[][]{{2, 2}, {4, 3}}, 3, 4, TileTypes.SAND),
    RIDGE("Ridge Run", 4, new int[][]{{0, 1}, {6, 5}}, 3, 2, TileTypes.SAND),
    GROVE("Birch Grove", 3, new int[][]{{1, 3}, {5, 3}}, 4, 2, TileTypes.SAND),
    POND("Pond Bend", 4, new int[][]{{1, 1}, {1, 4}, {3, 5}, {5, 5}}, 3, 3, TileTypes.WATER),
    QUARRY("Quarry Approach", 3, new int[][]{{1, 1}, {4, 1}, {5, 2}}, 4, 2, TileTypes.SAND),
    PINES("Pine Switchback", 5, new int[][]{{0, 1}, {2, 5}, {4, 5}, {6, 2}}, 4, 3, TileTypes.WATER);

    /**
     * Only these four have a case in shortWaypoints; RIDGE and PINES throw there.
     */
    static final List<ParklandHole> SHORT_ROTATION = List.of(MEADOW, GROVE, QUARRY, POND);

    final String title;
    final int par;
    final int[][] waypoints;
    final int hazardX;
    final int hazardZ;
    final TileTypes hazard;

    ParklandHole(String title, int par, int[][] waypoints, int hazardX, int hazardZ, TileTypes hazard) {
        this.title = title;
        this.par = par;
        this.waypoints = waypoints;
        this.hazardX = hazardX;
        this.hazardZ = hazardZ;
        this.hazard = hazard;
    }

    int[][] shortWaypoints() {
        return switch (this) {
            // Returns the constant's own waypoints array, not a copy.
            case MEADOW -> waypoints;
            case GROVE -> new int[][]{{2, 3}, {3, 4}};
            case QUARRY -> new int[][]{{2, 1}, {4, 1}};
            case POND -> new int[][]{{1, 2}, {4, 2}};
            default -> throw new IllegalStateException("No short route for " + title);
        };
    }

    static int[] transform(int x, int z, int orientation) {
        // Orientations 4 to 7 mirror x first, and then every orientation rotates by orientation %
        // 4 quarter turns. For example, (0, 1) gives (5, 0) under orientation 1 and (5, 6) under
        // orientation 5.
        if (orientation >= 4) x = 6 - x;
        return switch (orientation % 4) {
            case 1 -> new int[]{6 - z, x};
            case 2 -> new int[]{6 - x, 6 - z};
            case 3 -> new int[]{z, 6 - x};
            default -> new int[]{x, z};
        };
    }
}
