/*
 * Builds the CourseImpl for a round from a grid that has not been planned yet, always as a fresh
 * course rather than a library replay.
 */
package obvotia.normalDiscGolf.impl.course.creator;

import obvotia.normalDiscGolf.common.division.Division;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;

/** Wraps a freshly built, not yet generated grid as the course a queued round will play. */
public class CourseCreator {
    /**
     * Nothing is generated here; CourseGridWorldCreator does that when the world is made.
     * presetLabel is null for the server default profile.
     */
    public CourseImpl create(Division division, CourseGrid grid, String worldName, String presetLabel) {
        // The null final argument marks the course as not a library replay.
        return new CourseImpl(division, grid, worldName, presetLabel, null);
    }
}
