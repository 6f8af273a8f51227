/*
 * Keeps an in-memory map of courses by id; adding under an existing id replaces the old course,
 * and an unknown id gives null on lookup and no change on removal.
 */
package obvotia.normalDiscGolf.impl.manager.course;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import obvotia.normalDiscGolf.impl.course.CourseImpl;

public class CourseManager {

    private final Map<String, CourseImpl> courses = new HashMap<>();

    public void addCourse(String courseId, CourseImpl course) {
        courses.put(courseId, course);
    }

    public void removeCourse(String courseId) {
        courses.remove(courseId);
    }

    public CourseImpl getCourse(String courseId) {
        return courses.get(courseId);
    }

    public Map<String, CourseImpl> getCourses() {
        // The view is read-only but live, so callers see later additions and removals without
        // being able to make them.
        return Collections.unmodifiableMap(courses);
    }
}
