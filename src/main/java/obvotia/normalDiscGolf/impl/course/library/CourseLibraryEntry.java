package obvotia.normalDiscGolf.impl.course.library;

import java.util.Objects;

/** A saved course in one player's library, with the player's own name for it (or null). */
public record CourseLibraryEntry(SavedCourse course, String name, boolean favorite) {
    private static final int MAX_NAME = 32;

    public CourseLibraryEntry {
        Objects.requireNonNull(course);
    }

    /** The entry's own name when it has one, otherwise the course label. */
    public String displayName() {
        return name == null ? course.label() : name;
    }

    /**
     * Trims the name and checks it is plain text of 1 to 32 characters. '§' is refused because it
     * starts a Minecraft formatting code. The message is shown to the player.
     */
    public static String validateName(String name) {
        String trimmed = name == null ? "" : name.strip();
        if (trimmed.isEmpty() || trimmed.length() > MAX_NAME || trimmed.indexOf('§') >= 0
                || trimmed.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Choose a course name of up to " + MAX_NAME + " characters.");
        }
        return trimmed;
    }
}
