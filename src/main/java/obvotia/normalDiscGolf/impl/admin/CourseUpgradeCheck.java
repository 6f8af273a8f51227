/*
 * Rebuilds a saved course recipe for the junior division and checks that every hole regenerated
 * with a usable tee, basket, route and par, and that the summed par matches the saved par. It then
 * hashes the per-hole data and sampled terrain into a SHA-256 hex signature. verify returns a
 * Result carrying either that signature or a problem message, turning read and generation
 * exceptions into problem text.
 */
package obvotia.normalDiscGolf.impl.admin;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import obvotia.normalDiscGolf.common.division.Division;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.course.library.FileCourseLibraryStore;
import obvotia.normalDiscGolf.impl.course.library.SavedCourse;

final class CourseUpgradeCheck {
    /**
     * verify fills exactly one of signature or problem, so passed is true only on success.
     */
    record Result(String signature, String problem) {
        boolean passed() {
            return signature != null;
        }
    }

    private CourseUpgradeCheck() {}

    static Result verify(String filename, Reader recipe) {
        try {
            SavedCourse saved = FileCourseLibraryStore.readRecipe(filename, recipe).course();
            CourseGrid grid = saved.instantiate(Division.JUNIOR, "upgrade-check").grid();
            // The grid is generated with the same division it was instantiated for.
            grid.generate(Division.JUNIOR);
            int par = 0;
            Map<Integer, List<CourseGrid.GridPoint>> routes = grid.getHoleRoutePoints();
            MessageDigest fingerprint = sha256();
            for (int hole = 0; hole < saved.holes(); hole++) {
                CourseGrid.GridPoint tee = grid.getTeePoints().get(hole);
                CourseGrid.GridPoint basket = grid.getHolePoints().get(hole);
                List<CourseGrid.GridPoint> route = routes.get(hole);
                Integer holePar = grid.getHolePars().get(hole);
                // Any missing piece, a route under two points, par below 1, a tee or basket
                // outside its hole cell or on a hazard, or a tee equal to its basket fails the
                // hole; the message numbers holes from 1.
                if (tee == null || basket == null || route == null || route.size() < 2
                        || holePar == null || holePar < 1
                        || !grid.inHoleCell(hole, tee.x(), tee.z())
                        || !grid.inHoleCell(hole, basket.x(), basket.z())
                        || tee.equals(basket)
                        || grid.surfaceType(tee.x(), tee.z()).isHazard()
                        || grid.surfaceType(basket.x(), basket.z()).isHazard()) {
                    return new Result(null, "Hole " + (hole + 1) + " did not regenerate with valid tee, basket, route, and par.");
                }
                par += holePar;
                add(fingerprint, tee + "|" + basket + "|" + holePar + "|" + route + "|" + grid.openingTarget(hole));
            }
            // For example, hole pars 3, 4 and 3 sum to 10, so a saved par of 11 is rejected.
            if (par != saved.par()) {
                return new Result(null, "Generated par " + par + " differs from saved par " + saved.par() + ".");
            }
            // Sample the centre of every tile to fingerprint the generated terrain.
            int tileSize = 16;
            // Samples tile centres, so a grid two tiles wide is read at x = 8 and 24.
            for (int x = tileSize / 2; x < grid.getWidth() * tileSize; x += tileSize) {
                for (int z = tileSize / 2; z < grid.getDepth() * tileSize; z += tileSize) {
                    // Themed grids hash the whole terrain column; others hash only surface height
                    // and type.
                    add(fingerprint, grid.isThemed()
                            ? grid.terrainColumn(x, z).toString()
                            : grid.surfaceHeight(x, z) + "|" + grid.surfaceType(x, z));
                }
            }
            return new Result(HexFormat.of().formatHex(fingerprint.digest()), null);
        } catch (IOException unreadable) {
            return new Result(null, unreadable.getMessage());
        } catch (RuntimeException invalid) {
            // Only the exception's simple class name is reported.
            return new Result(null, "The course generator could not rebuild this layout (" + invalid.getClass().getSimpleName() + ").");
        }
    }

    private static void add(MessageDigest digest, String line) {
        // The trailing newline keeps adjacent lines from running together in the digest.
        digest.update((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception is rethrown unchecked.
     */
    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
