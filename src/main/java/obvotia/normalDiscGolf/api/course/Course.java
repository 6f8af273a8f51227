/*
 * Describes a course by its number of holes and a par for each hole index; the turn manager reads
 * holes() to decide when a round ends.
 */
package obvotia.normalDiscGolf.api.course;

import java.util.Map;

/**
 * What a round needs to know about any course it is played on. CourseImpl implements it, so a
 * round's course can still be tested with instanceof CourseImpl.
 */
public interface Course {

    int holes();

    /**
     * Keyed by the zero-based hole index. An unknown hole gives null.
     */
    Map<Integer, Integer> holePars();

}
