package obvotia.normalDiscGolf.impl.competition;

import java.time.LocalDate;
import java.util.List;

import obvotia.normalDiscGolf.common.division.Division;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.course.grid.CourseGenerationSettings;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;
import obvotia.normalDiscGolf.impl.course.tile.TileTypes;

/** The course everyone plays on one UTC day; the definition alone decides its layout. */
public class DailyCourse extends CourseImpl {
    private final Definition definition;

    public DailyCourse(Definition daily, Division division, String worldName) {
        super(division, grid(daily.holes(), daily.seed(), daily.terrain()), worldName);
        this.definition = daily;
    }

    public Definition definition() {
        return definition;
    }

    /**
     * Terrain, seed and hole count fix the course, and the terrain's default generation settings
     * are used so a settings change during the day cannot alter it. Equal definitions therefore
     * give the same course, which is what lets daily lobbies be shared.
     */
    public record Definition(LocalDate date, CourseTerrain terrain, long seed, int holes,
                             boolean wind, int strokeLimit) {
        public String description() {
            return "Daily Course • " + date + " UTC • " + terrain.label() + " • " + holes
                    + (holes == 1 ? " hole" : " holes") + " • " + (wind ? "Wind" : "Calm")
                    + " • Limit " + strokeLimit + " strokes per hole";
        }
    }

    /**
     * Same grid shape as queued lobbies: rows = ceil(holes / 3), height 7 * rows + 2, parkland
     * layout with mandatory routes. Shared with the weekly course.
     */
    static CourseGrid grid(int holes, long seed, CourseTerrain terrain) {
        int rows = (holes + 2) / 3;
        return new CourseGrid(23, 7 * rows + 2, List.of(TileTypes.values()), holes, seed,
                CourseGrid.Layout.PARKLAND, CourseGenerationSettings.defaults(terrain), true);
    }
}
