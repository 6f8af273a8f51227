package obvotia.normalDiscGolf.impl.course.library;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.competition.StrokeStandings;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The weekly Featured Challenge. Each week runs from Monday 00:00 UTC and plays one layout drawn
 * from the Featured Courses shelf. The first lookup in a week fixes its layout in
 * course-library/featured-challenge/weeks/&lt;monday&gt;.yml, a copy of the entry, so later shelf
 * changes or revoked codes never alter a running or archived week. Each week keeps its own
 * board; personal bests are kept per layout, apart from the general course records.
 */
public class FeaturedChallenge {
    public record Definition(LocalDate week, CourseLibraryEntry entry) {
        public SavedCourse course() {
            return entry.course();
        }

        public LocalDate nextWeek() {
            return week.plusDays(7);
        }

        public String description() {
            return "Featured Challenge • " + entry.displayName() + " • Week of " + week + " UTC";
        }
    }

    /** score is null when the player has no completed card on the layout. */
    public record PersonalBest(StrokeStandings.Entry score, boolean hasGhost) {
    }

    private final Path directory;
    private final CourseRecords personalBests;

    public FeaturedChallenge(NormalDiscGolfPlugin plugin) {
        this.directory = plugin.getDataFolder().toPath().resolve("course-library").resolve("featured-challenge");
        this.personalBests = new CourseRecords(directory.resolve("personal-bests"));
    }

    private static LocalDate currentWeek() {
        return LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }

    private Path weekFile(LocalDate week) {
        return directory.resolve("weeks").resolve(week + ".yml");
    }

    /**
     * This week's challenge, fixed on first use, or null when no week is fixed yet and the shelf
     * is empty. The shelf is walked in pin order, one step per week since the epoch.
     */
    public synchronized Definition current() throws IOException {
        LocalDate week = currentWeek();
        Optional<Definition> fixed = read(week);
        if (fixed.isPresent()) return fixed.get();
        List<CourseLibraryStore.FeaturedCourse> shelf = NDGManager.getInstance().getCourseLibrary().featuredCourses();
        if (shelf.isEmpty()) return null;
        long index = ChronoUnit.WEEKS.between(LocalDate.EPOCH.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)), week);
        CourseLibraryEntry pinned = shelf.get(Math.floorMod(index, shelf.size())).entry();
        // The sharer's favourite mark is their own, so the week keeps only the layout and its name.
        Definition definition = new Definition(week, new CourseLibraryEntry(pinned.course(), pinned.name(), false));
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("week", week.toString());
        FileCourseLibraryStore.writeEntry(yaml, "entry.", definition.entry());
        FileCourseLibraryStore.writeYaml(weekFile(week), yaml);
        return definition;
    }

    /** A past week's challenge; the running week is not archived yet. */
    public synchronized Optional<Definition> archived(LocalDate week) throws IOException {
        return week.isBefore(currentWeek()) ? read(week) : Optional.empty();
    }

    /** Past weeks with a challenge, newest first. */
    public synchronized List<LocalDate> archivedWeeks() throws IOException {
        Path weeks = directory.resolve("weeks");
        if (!Files.isDirectory(weeks, LinkOption.NOFOLLOW_LINKS)) return List.of();
        LocalDate current = currentWeek();
        List<LocalDate> result = new ArrayList<>();
        try (Stream<Path> files = Files.list(weeks)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                if (!name.endsWith(".yml")) continue;
                try {
                    LocalDate week = LocalDate.parse(name.substring(0, name.length() - 4));
                    if (week.isBefore(current)) result.add(week);
                } catch (DateTimeParseException notAWeek) {
                    // Other files in the folder are not weeks.
                }
            }
        }
        result.sort(Comparator.reverseOrder());
        return result;
    }

    private Optional<Definition> read(LocalDate week) throws IOException {
        Path file = weekFile(week);
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return Optional.empty();
        YamlConfiguration yaml = FileCourseLibraryStore.readYaml(file);
        return Optional.of(new Definition(week, FileCourseLibraryStore.readEntry(yaml, "entry.", file.getFileName().toString())));
    }

    /** The board of the definition's own week. */
    public CourseRecords leaderboard(Definition definition) {
        return new CourseRecords(directory.resolve("weeks").resolve(definition.week().toString()));
    }

    public CourseRecords personalBests() {
        return personalBests;
    }

    public PersonalBest personalBest(Definition definition, UUID player) throws IOException {
        StrokeStandings.Entry score = personalBests.scores(definition.course()).get(player);
        return new PersonalBest(score, score != null && personalBests.ghost(definition.course(), score) != null);
    }

    public boolean isCurrentWeek(LocalDate week) {
        return currentWeek().equals(week);
    }
}
