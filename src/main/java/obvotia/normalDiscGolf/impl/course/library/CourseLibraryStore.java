package obvotia.normalDiscGolf.impl.course.library;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Each player's saved courses, their share codes and the server's Featured Courses shelf.
 * Lookups are per owner and by course id; share codes match whatever their case.
 */
public interface CourseLibraryStore {
    /** A shelf entry: the active share code it was pinned with and the shared entry. */
    record FeaturedCourse(String code, CourseLibraryEntry entry) {
    }

    enum PinResult {
        /** The code is not an active share code. */
        UNAVAILABLE,
        ALREADY_PINNED,
        PINNED
    }

    List<CourseLibraryEntry> list(UUID owner) throws IOException;

    Optional<CourseLibraryEntry> find(UUID owner, UUID courseId) throws IOException;

    /** True when the course was added, false when the owner already has it. */
    boolean save(UUID owner, SavedCourse course) throws IOException;

    /** Saves a shared entry under its name. True when added, false when already there. */
    boolean save(UUID owner, CourseLibraryEntry entry) throws IOException;

    /** The updated entry, or empty when it is not in the library. */
    Optional<CourseLibraryEntry> setFavorite(UUID owner, UUID courseId, boolean favorite) throws IOException;

    boolean rename(UUID owner, UUID courseId, String name) throws IOException;

    /** The course's share code, created on first use; empty when it is not in the library. */
    Optional<String> share(UUID owner, UUID courseId) throws IOException;

    /** The existing share code; empty when the course is not shared. */
    Optional<String> shareCode(UUID owner, UUID courseId) throws IOException;

    /** Disables the code for every later lookup and takes it off the shelf. */
    boolean revokeShare(UUID owner, UUID courseId) throws IOException;

    Optional<CourseLibraryEntry> resolveShare(String code) throws IOException;

    /** Shelf entries in pin order. */
    List<FeaturedCourse> featuredCourses() throws IOException;

    /** Resolves only codes that are on the shelf. */
    Optional<CourseLibraryEntry> resolveFeatured(String code) throws IOException;

    PinResult pin(String code) throws IOException;

    boolean unpin(String code) throws IOException;
}
