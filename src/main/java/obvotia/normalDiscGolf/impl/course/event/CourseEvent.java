/*
 * Maps config ids to event constants and builds the status line shown to players.
 */
package obvotia.normalDiscGolf.impl.course.event;

import java.util.Locale;

/** Weather and lighting applied to one generated hole. */
public enum CourseEvent {
    CLEAR("clear", "Clear"),
    THUNDERSTORM("thunderstorm", "Thunderstorm"),
    FOG("fog", "Fog"),
    NIGHT_GOLF("night-golf", "Night Golf");

    private final String id;
    private final String label;

    CourseEvent(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String id() {
        return id;
    }

    public String status() {
        return "Course event: " + label;
    }

    /**
     * Trims and lowercases with the root locale before matching ids, so " Night-Golf " gives
     * NIGHT_GOLF. Unknown text returns null, and a null argument throws NullPointerException.
     */
    public static CourseEvent parse(String value) {
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (CourseEvent event : values()) {
            if (event.id.equals(normalized)) {
                return event;
            }
        }
        return null;
    }
}
