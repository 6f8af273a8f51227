/*
 * Keeps a generated course as the inputs that rebuild its grid, plus par, difficulty, label and
 * the format to replay it in. capture turns a just-played CourseImpl into a record, and
 * instantiate turns a record back into a new CourseImpl that carries the record with it. The
 * compact constructor rejects a null id, layout, settings or replay format and stores its own copy
 * of the tile types.
 */
package obvotia.normalDiscGolf.impl.course.library;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import obvotia.normalDiscGolf.common.division.Division;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.course.grid.CourseGenerationSettings;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.course.tile.TileTypes;
import obvotia.normalDiscGolf.impl.round.RoundFormat;

/**
 * A played generated course kept as a recipe: the CourseGrid inputs (seed, layout, size,
 * settings, tile types, mandatory routes) rebuild the same layout, and par, difficulty, preset,
 * replay format and label describe it. Records and ghosts are keyed by id, which every copy in
 * every library shares.
 */
public record SavedCourse(UUID id, String label, long seed, CourseGrid.Layout layout, int width, int depth,
                          CourseGenerationSettings settings, List<TileTypes> tileTypes, boolean mandatoryRoutes,
                          int holes, int par, int difficulty, String preset, RoundFormat replayFormat) {
    public SavedCourse {
        Objects.requireNonNull(id);
        Objects.requireNonNull(layout);
        Objects.requireNonNull(settings);
        Objects.requireNonNull(replayFormat);
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list never
        // reach the record; it throws NullPointerException on a null list or a null entry.
        tileTypes = List.copyOf(tileTypes);
    }

    /**
     * The replay of a course that was just played, or null when there is nothing to replay:
     * custom courses have no grid. A library replay gives back the saved course it replays, so
     * the summary sees it as already saved.
     */
    public static SavedCourse capture(CourseImpl course, RoundFormat format) {
        if (course == null || course.isCustom()) return null;
        if (course.isLibraryReplay()) return course.libraryCourse();
        CourseGrid grid = course.grid();
        // Par is the sum of the per-hole pars: holes with pars 3, 4 and 3 give 10, and an empty
        // map gives 0.
        int par = grid.getHolePars().values().stream().mapToInt(Integer::intValue).sum();
        int holes = grid.getNumHoles();
        // For a terrain labelled "Forest" with short holes and one hole, this gives "Forest Short
        // • 1 hole"; with nine normal holes it gives "Forest • 9 holes".
        String label = grid.terrain().label() + (grid.layout().shortHoles() ? " Short" : "")
                + " • " + holes + (holes == 1 ? " hole" : " holes");
        // Every capture of a freshly generated course gets a new random id, so two plays of the
        // same seed are two separate entries.
        return new SavedCourse(UUID.randomUUID(), label, grid.seed(), grid.layout(), grid.getWidth(),
                grid.getDepth(), grid.terrainSettings(), grid.tileTypes(), grid.mandatoryRoutesEnabled(),
                holes, par, grid.difficultyRating(), course.generationPreset(), replayFormat(format));
    }

    /**
     * Competition formats cannot be queued again, so they and unknown formats replay as FFA.
     */
    private static RoundFormat replayFormat(RoundFormat format) {
        // A null format, one that cannot be queued directly, or DAILY all become FFA; DAILY does
        // so even when canQueueDirectly would allow it.
        return format == null || !format.canQueueDirectly() || format == RoundFormat.DAILY ? RoundFormat.FFA : format;
    }

    /** A fresh, ungenerated course for this layout that reports itself as a library replay. */
    public CourseImpl instantiate(Division division, String worldName) {
        CourseGrid grid = new CourseGrid(width, depth, tileTypes, holes, seed, layout, settings, mandatoryRoutes);
        // Passing this record makes the new course a library replay, so capturing it later returns
        // this record rather than a new one.
        return new CourseImpl(division, grid, worldName, preset, this);
    }
}
