/*
 * Keeps custom courses in memory, backed by YAML files, and the per-player drafts that edit them.
 * The constructor reads every file once, and save writes a single course. save uses an identity
 * check against the draft's starting course so that two editors cannot silently overwrite each
 * other. Each Draft holds its own mutable copy of the holes and yields immutable CustomCourse
 * snapshots. Those snapshots are what save receives, together with the draft's previous course.
 */
package obvotia.normalDiscGolf.impl.course.custom;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.course.library.FileCourseLibraryStore;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Saved custom courses, one file per course at custom-courses/&lt;id&gt;.yml, and the open drafts,
 * at most one per player. All courses are read at start; get hands out the same instance for an
 * id until a save replaces it, which queues rely on and the save check compares against.
 */
public class CustomCourseStore {
    /**
     * Also used to check the id read from a file, so an id can never carry path separators into a
     * file name.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9-]{1,32}");

    /** A player's editable copy of a course. Nothing is stored until the store saves it. */
    public static class Draft {
        private final String id;
        private final String name;
        private final UUID owner;
        private final String worldName;
        private final UUID worldId;
        /**
         * The instance the draft was opened from; save compares it by identity with the stored
         * course.
         */
        private final CustomCourse previous;
        /**
         * Mutable and sorted by zero-based index. It is copied from the course's layout, so edits
         * never reach the stored course.
         */
        private final TreeMap<Integer, CustomCourse.Hole> holes;

        /** Edits an existing course. */
        public Draft(CustomCourse course) {
            this(course.id(), course.name(), course.owner(), course.worldName(), course.worldId(), course, course.layout());
        }

        /** Starts a new course in the given world. */
        public Draft(String id, String name, UUID owner, World world) {
            // A new course keeps both the world's name and its UID, and has no previous course.
            this(id, name, owner, world.getName(), world.getUID(), null, Map.of());
        }

        private Draft(String id, String name, UUID owner, String worldName, UUID worldId, CustomCourse previous,
                      Map<Integer, CustomCourse.Hole> holes) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            this.worldName = worldName;
            this.worldId = worldId;
            this.previous = previous;
            this.holes = new TreeMap<>(holes);
        }

        public String id() {
            return id;
        }

        public UUID worldId() {
            return worldId;
        }

        /** The course this draft started from, or null for a new course. */
        public CustomCourse previous() {
            return previous;
        }

        /** The hole at a zero-based index, empty when unset. */
        public CustomCourse.Hole hole(int index) {
            return holes.getOrDefault(index, CustomCourse.Hole.EMPTY);
        }

        public void set(int index, CustomCourse.Hole hole) {
            // Replaces any hole already at that index.
            holes.put(index, hole);
        }

        public boolean remove(int index) {
            // True only when an entry was actually there to remove.
            return holes.remove(index) != null;
        }

        public CustomCourse snapshot() {
            // The CustomCourse constructor copies the map again, so the draft stays editable after
            // a snapshot.
            return new CustomCourse(id, name, owner, worldName, worldId, holes);
        }
    }

    private final Path directory;
    /**
     * A TreeMap, so courses() lists courses in id order.
     */
    private final TreeMap<String, CustomCourse> courses = new TreeMap<>();
    /**
     * At most one draft per player; openDraft replaces any earlier one without saving it.
     */
    private final Map<UUID, Draft> drafts = new HashMap<>();

    public CustomCourseStore(NormalDiscGolfPlugin plugin) {
        this.directory = plugin.getDataFolder().toPath().resolve("custom-courses");
        load(plugin.getLogger());
    }

    /** One unreadable file is logged and left out rather than losing every course. */
    private void load(Logger logger) {
        // A missing folder just means no saved courses. A symbolic link in place of the folder is
        // not followed, so it also loads nothing.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) return;
        List<Path> files;
        try (Stream<Path> paths = Files.list(directory)) {
            // The try-with-resources closes the directory listing once the .yml names have been
            // collected.
            files = paths.filter(path -> path.getFileName().toString().endsWith(".yml")).toList();
        } catch (IOException failure) {
            logger.log(Level.WARNING, "Could not list custom courses", failure);
            return;
        }
        for (Path file : files) {
            try {
                CustomCourse course = read(file);
                courses.put(course.id(), course);
            } catch (IOException | RuntimeException failure) {
                logger.log(Level.WARNING, "Skipping unreadable custom course " + file.getFileName(), failure);
            }
        }
    }

    /** Lower-case letters, digits and hyphens, 1 to 32 of them. */
    public static boolean validId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    public CustomCourse get(String id) {
        return courses.get(id);
    }

    /** Sorted by id. */
    public Collection<CustomCourse> courses() {
        return Collections.unmodifiableCollection(courses.values());
    }

    public Draft draft(UUID player) {
        return drafts.get(player);
    }

    public void openDraft(UUID player, Draft draft) {
        drafts.put(player, draft);
    }

    public void closeDraft(UUID player) {
        drafts.remove(player);
    }

    /**
     * Writes the course and makes it the stored version, but only while the stored course is
     * still the one the draft started from (none, for a new course). Returns false otherwise.
     */
    public boolean save(CustomCourse course, CustomCourse previous) throws IOException {
        // The comparison is by reference. If two drafts start from the same course, the first save
        // replaces the stored instance and the second save returns false. A new course, with
        // previous null, fails when the id is already taken.
        if (courses.get(course.id()) != previous) return false;
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("id", course.id());
        yaml.set("name", course.name());
        yaml.set("owner", course.owner().toString());
        yaml.set("world", course.worldName());
        yaml.set("world-id", course.worldId().toString());
        // Unset parts are written as null. Bukkit's set removes the key for null, so an unset par
        // is simply absent and reads back as null.
        course.layout().forEach((index, hole) -> {
            String path = "holes." + index + ".";
            yaml.set(path + "tee", point(hole.tee()));
            yaml.set(path + "basket", point(hole.basket()));
            yaml.set(path + "par", hole.par());
        });
        // The in-memory course is replaced only after the write returns; if writing throws, the
        // stored version stays as it was.
        FileCourseLibraryStore.writeYaml(directory.resolve(course.id() + ".yml"), yaml);
        courses.put(course.id(), course);
        return true;
    }

    private static String point(CourseGrid.GridPoint point) {
        // A point is stored as "x,y,z", for example "10,64,-3".
        return point == null ? null : point.x() + "," + point.y() + "," + point.z();
    }

    private static CourseGrid.GridPoint point(String text) {
        if (text == null) return null;
        // The -1 limit keeps trailing empty fields, so "1,2," splits into three parts and fails in
        // parseInt instead of being read as two.
        String[] xyz = text.split(",", -1);
        if (xyz.length != 3) throw new IllegalArgumentException("Invalid point " + text);
        return new CourseGrid.GridPoint(Integer.parseInt(xyz[0].strip()), Integer.parseInt(xyz[1].strip()),
                Integer.parseInt(xyz[2].strip()));
    }

    private CustomCourse read(Path file) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        // Course files are small; a large one is not a course.
        if (Files.size(file) > 65536L) throw new IOException("The file is too large");
        try {
            yaml.load(file.toFile());
        } catch (InvalidConfigurationException invalid) {
            throw new IOException("The file is not valid YAML", invalid);
        }
        String id = yaml.getString("id", "");
        // The id must be valid and equal to the file name, so "old.yml" holding id "new" is
        // rejected.
        if (!validId(id) || !file.getFileName().toString().equals(id + ".yml")) {
            throw new IOException("The course id does not match the file name");
        }
        Map<Integer, CustomCourse.Hole> holes = new TreeMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("holes");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                String path = key + ".";
                // contains separates a missing par, which stays null, from one set to 0. A
                // non-numeric par reads as 0.
                Integer par = section.contains(path + "par") ? section.getInt(path + "par", 0) : null;
                // Hole keys must be integers; any other key throws, and load then skips the whole
                // file.
                holes.put(Integer.parseInt(key), new CustomCourse.Hole(point(section.getString(path + "tee", null)),
                        point(section.getString(path + "basket", null)), par));
            }
        }
        // The name falls back to the id. A missing owner or world-id gives an empty string, which
        // UUID.fromString rejects, so such a file is skipped.
        return new CustomCourse(id, yaml.getString("name", id), UUID.fromString(yaml.getString("owner", "")),
                yaml.getString("world", ""), UUID.fromString(yaml.getString("world-id", "")), holes);
    }
}
