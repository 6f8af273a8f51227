package obvotia.normalDiscGolf.impl.course.library;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.competition.FlightGhost;
import obvotia.normalDiscGolf.impl.competition.StrokeStandings;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Stroke records per saved course: one best card per player, fewer strokes being better, and the
 * ghost of the round that set it. Files live in one directory: &lt;course&gt;.yml for the records
 * and &lt;course&gt;/&lt;player&gt;.yml for each ghost.
 */
public class CourseRecords {
    /** Every stored best for the course, and the players whose best this submit created or lowered. */
    public record Update(Map<UUID, StrokeStandings.Entry> best, Set<UUID> improved) {
    }

    private final Path directory;

    /** The general course records, in course-library/records. */
    public CourseRecords(NormalDiscGolfPlugin plugin) {
        this(plugin.getDataFolder().toPath().resolve("course-library").resolve("records"));
    }

    CourseRecords(Path directory) {
        this.directory = directory;
    }

    private Path recordsFile(SavedCourse course) {
        return directory.resolve(course.id() + ".yml");
    }

    private Path ghostFile(SavedCourse course, UUID player) {
        return directory.resolve(course.id().toString()).resolve(player + ".yml");
    }

    public synchronized Map<UUID, StrokeStandings.Entry> scores(SavedCourse course) throws IOException {
        YamlConfiguration yaml = FileCourseLibraryStore.readYaml(recordsFile(course));
        Map<UUID, StrokeStandings.Entry> scores = new HashMap<>();
        ConfigurationSection records = yaml.getConfigurationSection("records");
        if (records == null) return scores;
        for (String key : records.getKeys(false)) {
            try {
                UUID player = UUID.fromString(key);
                scores.put(player, new StrokeStandings.Entry(player, records.getString(key + ".name", "?"),
                        records.getInt(key + ".strokes", 0), records.getInt(key + ".to-par", 0)));
            } catch (IllegalArgumentException invalid) {
                throw new IOException("Course records for " + course.id() + " hold an invalid player " + key, invalid);
            }
        }
        return scores;
    }

    /**
     * Keeps each player's best: a card replaces the stored one only with fewer strokes, and a tie
     * keeps the earlier card. The file is written only when something changed.
     */
    public synchronized Update submit(SavedCourse course, List<StrokeStandings.Entry> scores) throws IOException {
        Map<UUID, StrokeStandings.Entry> best = scores(course);
        Set<UUID> improved = new HashSet<>();
        for (StrokeStandings.Entry score : scores) {
            StrokeStandings.Entry stored = best.get(score.player());
            if (stored != null && stored.strokes() <= score.strokes()) continue;
            best.put(score.player(), score);
            improved.add(score.player());
        }
        if (!improved.isEmpty()) {
            YamlConfiguration yaml = new YamlConfiguration();
            for (StrokeStandings.Entry entry : best.values()) {
                String key = "records." + entry.player();
                yaml.set(key + ".name", entry.name());
                yaml.set(key + ".strokes", entry.strokes());
                yaml.set(key + ".to-par", entry.toPar());
            }
            FileCourseLibraryStore.writeYaml(recordsFile(course), yaml);
        }
        return new Update(Map.copyOf(best), Set.copyOf(improved));
    }

    /**
     * The ghost of the round that set this record, or null when there is none. A ghost saved for
     * an older, slower record no longer matches and is not returned.
     */
    public synchronized FlightGhost ghost(SavedCourse course, StrokeStandings.Entry entry) throws IOException {
        Path file = ghostFile(course, entry.player());
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return null;
        YamlConfiguration yaml = FileCourseLibraryStore.readYaml(file);
        if (yaml.getInt("strokes", -1) != entry.strokes()) return null;
        try {
            return FlightGhost.decode(yaml.getStringList("holes"));
        } catch (IllegalArgumentException malformed) {
            throw new IOException("Ghost " + file.getFileName() + " is damaged.", malformed);
        }
    }

    /**
     * Saves the ghost only while it belongs to the stored record, that is the player's stored best
     * still has the record's strokes. Returns whether it was saved.
     */
    public synchronized boolean saveGhost(SavedCourse course, StrokeStandings.Entry record, FlightGhost ghost) throws IOException {
        StrokeStandings.Entry stored = scores(course).get(record.player());
        if (stored == null || stored.strokes() != record.strokes()) return false;
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("strokes", record.strokes());
        yaml.set("holes", ghost.encode());
        FileCourseLibraryStore.writeYaml(ghostFile(course, record.player()), yaml);
        return true;
    }
}
