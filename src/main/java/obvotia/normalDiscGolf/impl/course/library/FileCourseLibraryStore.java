/*
 * Keeps the course library as YAML files, with the share and pin operations layered over the
 * per-owner recipes. Each recipe operation reads or rewrites a single file per call. Share codes
 * and pins are loaded into the shares map and pinned list on first use and kept in memory; every
 * change updates that cached collection and then rewrites the whole shares.yml or featured.yml. A
 * code maps to an owner and course whose recipe is re-read on each lookup, so a code whose recipe
 * is gone resolves to nothing. The static parse, readYaml, writeYaml and entry helpers are also
 * used by the records and weekly challenge code.
 */
package obvotia.normalDiscGolf.impl.course.library;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.course.grid.CourseGenerationSettings;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;
import obvotia.normalDiscGolf.impl.course.grid.HoleArchetype;
import obvotia.normalDiscGolf.impl.course.tile.TileTypes;
import obvotia.normalDiscGolf.impl.round.RoundFormat;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The library as YAML files under course-library/: one recipe per saved course at
 * &lt;owner&gt;/&lt;course&gt;.yml (lower-case UUIDs, which backups verify by rebuilding), share codes in
 * shares.yml and the Featured Courses shelf in featured.yml. Files are replaced through a
 * temporary file so a failed write never leaves half a recipe.
 */
public class FileCourseLibraryStore implements CourseLibraryStore {
    /** Recipes are small; anything larger is not a recipe. */
    private static final int MAX_FILE = 65536;
    /**
     * Matches only lower-case UUID file names, the form UUID.toString gives, so list skips any
     * other file in an owner's folder, including upper-case names and .tmp files.
     */
    private static final Pattern UUID_NAME = Pattern.compile("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}\\.yml");
    /** No 0/O or 1/I, so codes read back reliably from chat. */
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * Eight symbols from a 32-letter alphabet give 32^8, about 1.1 trillion, possible codes.
     */
    private static final int CODE_LENGTH = 8;

    /**
     * The owner and course a share code opens; record equality compares both UUIDs, which
     * shareCode relies on when searching by value.
     */
    private record Key(UUID owner, UUID course) {
    }

    private final Path directory;
    private final Logger logger;
    /**
     * Draws the characters of new share codes.
     */
    private final SecureRandom random = new SecureRandom();
    /** Loaded on first use; share code to the library entry it opens. */
    private Map<String, Key> shares;
    /** Loaded on first use; pinned codes in pin order. */
    private List<String> pinned;

    public FileCourseLibraryStore(NormalDiscGolfPlugin plugin) {
        this.directory = plugin.getDataFolder().toPath().resolve("course-library");
        this.logger = plugin.getLogger();
    }

    private Path recipe(UUID owner, UUID course) {
        return directory.resolve(owner.toString()).resolve(course + ".yml");
    }

    @Override
    public synchronized List<CourseLibraryEntry> list(UUID owner) throws IOException {
        Path folder = directory.resolve(owner.toString());
        // An owner who never saved anything has no folder and gets an empty list. A symlinked
        // folder is not followed.
        if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) return List.of();
        List<Path> files;
        try (Stream<Path> paths = Files.list(folder)) {
            // The list is built before any file is read, and sorting by path puts entries in
            // course-id order.
            files = paths.filter(path -> UUID_NAME.matcher(path.getFileName().toString()).matches()).sorted().toList();
        }
        List<CourseLibraryEntry> entries = new ArrayList<>(files.size());
        for (Path file : files) {
            // One unreadable recipe is logged and left out rather than hiding the whole library.
            try {
                entries.add(readRecipe(file));
            } catch (IOException failure) {
                logger.log(Level.WARNING, "Skipping unreadable course recipe " + file, failure);
            }
        }
        return entries;
    }

    @Override
    public synchronized Optional<CourseLibraryEntry> find(UUID owner, UUID courseId) throws IOException {
        Path file = recipe(owner, courseId);
        // With NOFOLLOW_LINKS a symlink at the recipe path counts as absent.
        return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) ? Optional.of(readRecipe(file)) : Optional.empty();
    }

    @Override
    public boolean save(UUID owner, SavedCourse course) throws IOException {
        // Not synchronized itself, but it only delegates to the synchronized overload.
        return save(owner, new CourseLibraryEntry(course, null, false));
    }

    /**
     * The shared name comes along, but not the sharer's favourite mark, which is their own.
     */
    @Override
    public synchronized boolean save(UUID owner, CourseLibraryEntry entry) throws IOException {
        Path file = recipe(owner, entry.course().id());
        // Anything already at the path, even a symlink or folder, counts as an existing course, so
        // nothing is overwritten.
        if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return false;
        // The favourite flag is always reset here, so a favourite mark never carries over to the
        // saved entry.
        writeRecipe(file, new CourseLibraryEntry(entry.course(), entry.name(), false));
        return true;
    }

    @Override
    public synchronized Optional<CourseLibraryEntry> setFavorite(UUID owner, UUID courseId, boolean favorite) throws IOException {
        Optional<CourseLibraryEntry> entry = find(owner, courseId);
        if (entry.isEmpty()) return entry;
        // Name and course are kept; only the flag changes, and the whole recipe is rewritten.
        CourseLibraryEntry updated = new CourseLibraryEntry(entry.get().course(), entry.get().name(), favorite);
        writeRecipe(recipe(owner, courseId), updated);
        return Optional.of(updated);
    }

    @Override
    public synchronized boolean rename(UUID owner, UUID courseId, String name) throws IOException {
        Optional<CourseLibraryEntry> entry = find(owner, courseId);
        if (entry.isEmpty()) return false;
        // The name is stored as given, and null clears it so displayName falls back to the course
        // label.
        writeRecipe(recipe(owner, courseId), new CourseLibraryEntry(entry.get().course(), name, entry.get().favorite()));
        return true;
    }

    @Override
    public synchronized Optional<String> share(UUID owner, UUID courseId) throws IOException {
        // A course must still be in the owner's library before a code is made or returned.
        if (find(owner, courseId).isEmpty()) return Optional.empty();
        Optional<String> existing = shareCode(owner, courseId);
        // Sharing twice returns the same code instead of minting a second one.
        if (existing.isPresent()) return existing;
        String code;
        do {
            StringBuilder text = new StringBuilder(CODE_LENGTH);
            // Codes are made only of upper-case letters and digits, which is why lookups
            // upper-case their input.
            for (int i = 0; i < CODE_LENGTH; i++) text.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
            code = text.toString();
        } while (shares().containsKey(code));
        // shares() has loaded the map by now, which saveShares needs because it reads the field
        // directly.
        shares().put(code, new Key(owner, courseId));
        saveShares();
        return Optional.of(code);
    }

    @Override
    public synchronized Optional<String> shareCode(UUID owner, UUID courseId) throws IOException {
        Key key = new Key(owner, courseId);
        // A linear scan over all codes; because share never mints a second code for the same key,
        // at most one matches.
        return shares().entrySet().stream().filter(share -> share.getValue().equals(key)).map(Map.Entry::getKey).findFirst();
    }

    @Override
    public synchronized boolean revokeShare(UUID owner, UUID courseId) throws IOException {
        Optional<String> code = shareCode(owner, courseId);
        if (code.isEmpty()) return false;
        shares().remove(code.get());
        // The shares file is rewritten before the pin is dropped, so the code stops resolving even
        // if the featured write then fails.
        saveShares();
        if (pinned().remove(code.get())) savePinned();
        return true;
    }

    @Override
    public synchronized Optional<CourseLibraryEntry> resolveShare(String code) throws IOException {
        // Lookups ignore surrounding spaces and case: " abcd2345 " finds the code ABCD2345. The
        // recipe is re-read each time, so renames show up at once.
        Key key = shares().get(code.strip().toUpperCase(Locale.ROOT));
        return key == null ? Optional.empty() : find(key.owner(), key.course());
    }

    @Override
    public synchronized List<FeaturedCourse> featuredCourses() throws IOException {
        List<FeaturedCourse> shelf = new ArrayList<>();
        for (String code : pinned()) {
            // A pinned code that no longer resolves is silently left off the shelf but stays in
            // the pinned list.
            resolveShare(code).ifPresent(found -> shelf.add(new FeaturedCourse(code, found)));
        }
        return shelf;
    }

    @Override
    public synchronized Optional<CourseLibraryEntry> resolveFeatured(String code) throws IOException {
        // Both the pin check and resolveShare normalize the code, so any case works here.
        return pinned().contains(code.strip().toUpperCase(Locale.ROOT)) ? resolveShare(code) : Optional.empty();
    }

    @Override
    public synchronized PinResult pin(String code) throws IOException {
        String normalized = code.strip().toUpperCase(Locale.ROOT);
        // UNAVAILABLE covers both an unknown code and one whose recipe was removed.
        if (resolveShare(normalized).isEmpty()) return PinResult.UNAVAILABLE;
        if (pinned().contains(normalized)) return PinResult.ALREADY_PINNED;
        // The normalized form is stored, so featured.yml holds upper-case codes only.
        pinned().add(normalized);
        savePinned();
        return PinResult.PINNED;
    }

    @Override
    public synchronized boolean unpin(String code) throws IOException {
        // Only an exact normalized match is removed; featured.yml is rewritten only when something
        // was removed.
        if (!pinned().remove(code.strip().toUpperCase(Locale.ROOT))) return false;
        savePinned();
        return true;
    }

    private Map<String, Key> shares() throws IOException {
        // The map is cached for the store's life; later changes go through the cached map, so
        // shares.yml is read at most once.
        if (shares != null) return shares;
        // A LinkedHashMap keeps the file's order when saveShares writes the codes back.
        LinkedHashMap<String, Key> loaded = new LinkedHashMap<>();
        YamlConfiguration yaml = readYaml(directory.resolve("shares.yml"));
        ConfigurationSection codes = yaml.getConfigurationSection("codes");
        if (codes != null) {
            for (String code : codes.getKeys(false)) {
                // Each value is "<owner>/<course>".
                String[] key = codes.getString(code, "").split("/", -1);
                try {
                    // A value without a slash fails on key[1] and one with a bad UUID fails in
                    // UUID.fromString; both are RuntimeExceptions, so the share is skipped and
                    // logged instead of failing the load.
                    loaded.put(code, new Key(UUID.fromString(key[0]), UUID.fromString(key[1])));
                } catch (RuntimeException invalid) {
                    logger.warning("Skipping malformed course share " + code);
                }
            }
        }
        shares = loaded;
        return shares;
    }

    private void saveShares() throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        // Writes every code in insertion order; a share dropped as malformed on load is not
        // written back.
        shares.forEach((code, key) -> yaml.set("codes." + code, key.owner() + "/" + key.course()));
        writeYaml(directory.resolve("shares.yml"), yaml);
    }

    private List<String> pinned() throws IOException {
        // A missing featured.yml reads as empty YAML and gives an empty shelf. The copy into an
        // ArrayList is needed because pin and unpin change the list.
        if (pinned == null) pinned = new ArrayList<>(readYaml(directory.resolve("featured.yml")).getStringList("pinned"));
        return pinned;
    }

    private void savePinned() throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        // Saves a snapshot of the pinned list, in pin order.
        yaml.set("pinned", List.copyOf(pinned));
        writeYaml(directory.resolve("featured.yml"), yaml);
    }

    private static CourseLibraryEntry readRecipe(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            // The file name is passed through so readRecipe can check it against the course id.
            return readRecipe(file.getFileName().toString(), reader);
        }
    }

    private static void writeRecipe(Path file, CourseLibraryEntry entry) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        // An empty path writes the entry's keys at the top level of the recipe.
        writeEntry(yaml, "", entry);
        writeYaml(file, yaml);
    }

    /**
     * Reads one recipe without a store or a server, as backup checks do. The file name must be
     * the course id, so a recipe copied under another name is refused.
     */
    public static CourseLibraryEntry readRecipe(String filename, Reader recipe) throws IOException {
        YamlConfiguration yaml = parse(recipe, filename);
        CourseLibraryEntry entry = readEntry(yaml, "", filename);
        // A recipe for course X stored as Y.yml fails here, so the file name and id always agree.
        if (!filename.equals(entry.course().id() + ".yml")) {
            throw new IOException("Course recipe " + filename + " does not match its course id.");
        }
        return entry;
    }

    /** Writes an entry's recipe below path, which is "" or ends with a dot. */
    static void writeEntry(ConfigurationSection yaml, String path, CourseLibraryEntry entry) {
        SavedCourse course = entry.course();
        CourseGenerationSettings settings = course.settings();
        // Ids are written with UUID.toString, the lower-case form that the recipe file names also
        // use.
        yaml.set(path + "id", course.id().toString());
        yaml.set(path + "name", entry.name());
        yaml.set(path + "favorite", entry.favorite());
        yaml.set(path + "label", course.label());
        // The seed is text so no reader can round it.
        yaml.set(path + "seed", Long.toString(course.seed()));
        // Enums are stored by name and read back with valueOf, so renaming an enum constant breaks
        // old recipes.
        yaml.set(path + "layout", course.layout().name());
        yaml.set(path + "width", course.width());
        yaml.set(path + "depth", course.depth());
        yaml.set(path + "holes", course.holes());
        yaml.set(path + "par", course.par());
        yaml.set(path + "difficulty", course.difficulty());
        yaml.set(path + "preset", course.preset());
        // The format and terrain use their own ids, read back through RoundFormat.parse and
        // CourseTerrain.parse.
        yaml.set(path + "replay-format", course.replayFormat().id());
        yaml.set(path + "mandatory-routes", course.mandatoryRoutes());
        yaml.set(path + "tile-types", course.tileTypes().stream().map(Enum::name).toList());
        yaml.set(path + "settings.terrain", settings.terrain().id());
        yaml.set(path + "settings.elevation", settings.elevation());
        yaml.set(path + "settings.fairway-width", settings.fairwayWidth());
        yaml.set(path + "settings.obstacle-density", settings.obstacleDensity());
        yaml.set(path + "settings.hazard-density", settings.hazardDensity());
        yaml.set(path + "settings.archetypes", settings.archetypes().stream().map(Enum::name).toList());
    }

    /** Reads what writeEntry wrote; source names the file in error messages. */
    static CourseLibraryEntry readEntry(ConfigurationSection yaml, String path, String source) throws IOException {
        try {
            // A missing id reads as "", which UUID.fromString rejects, so every missing required
            // key ends as the IOException below.
            UUID id = UUID.fromString(yaml.getString(path + "id", ""));
            CourseTerrain terrain = CourseTerrain.parse(yaml.getString(path + "settings.terrain", ""));
            // Terrain and format parsers give null for unknown ids, which the range check turns
            // into a failure.
            RoundFormat format = RoundFormat.parse(yaml.getString(path + "replay-format", ""));
            int width = yaml.getInt(path + "width", 0), depth = yaml.getInt(path + "depth", 0);
            int holes = yaml.getInt(path + "holes", 0);
            // The size bounds keep a damaged recipe from building an enormous grid.
            if (terrain == null || format == null || width < 1 || width > 64 || depth < 1 || depth > 64
                    || holes < 1 || holes > 18) {
                throw new IllegalArgumentException("out of range");
            }
            // An unknown tile name makes valueOf throw IllegalArgumentException, caught below like
            // any other invalid value.
            List<TileTypes> tiles = yaml.getStringList(path + "tile-types").stream().map(TileTypes::valueOf).toList();
            List<HoleArchetype> archetypes = new ArrayList<>();
            for (String name : yaml.getStringList(path + "settings.archetypes")) {
                HoleArchetype archetype = HoleArchetype.parse(name);
                if (archetype == null) throw new IllegalArgumentException(name);
                archetypes.add(archetype);
            }
            CourseGenerationSettings settings = new CourseGenerationSettings(terrain,
                    yaml.getInt(path + "settings.elevation", 0), yaml.getInt(path + "settings.fairway-width", 0),
                    yaml.getDouble(path + "settings.obstacle-density", Double.NaN),
                    yaml.getDouble(path + "settings.hazard-density", Double.NaN), archetypes);
            SavedCourse course = new SavedCourse(id, yaml.getString(path + "label", terrain.label()),
                    Long.parseLong(yaml.getString(path + "seed", "")),
                    CourseGrid.Layout.valueOf(yaml.getString(path + "layout", "")), width, depth, settings, tiles,
                    yaml.getBoolean(path + "mandatory-routes", true), holes, yaml.getInt(path + "par", 0),
                    yaml.getInt(path + "difficulty", 0), yaml.getString(path + "preset", null), format);
            return new CourseLibraryEntry(course, yaml.getString(path + "name", null), yaml.getBoolean(path + "favorite", false));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Course recipe " + source + " is incomplete or invalid.", invalid);
        }
    }

    /** Reads YAML text of at most 64 KiB. */
    static YamlConfiguration parse(Reader reader, String source) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        // The limit is checked after each chunk of up to 4096 characters, so reading stops shortly
        // past 65536 characters and never holds much more. It counts characters, not bytes.
        for (int count; (count = reader.read(buffer)) >= 0; ) {
            text.append(buffer, 0, count);
            if (text.length() > MAX_FILE) throw new IOException(source + " is too large.");
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            // The whole text is parsed at once, after the size check has passed.
            yaml.loadFromString(text.toString());
        } catch (InvalidConfigurationException invalid) {
            throw new IOException(source + " is not valid YAML.", invalid);
        }
        return yaml;
    }

    /** An absent file reads as empty YAML. */
    static YamlConfiguration readYaml(Path file) throws IOException {
        // A missing file gives empty YAML, which is how first use of shares.yml, featured.yml or a
        // records file works.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file)) {
            return parse(reader, file.getFileName().toString());
        }
    }

    /**
     * Writes beside the target under a .tmp name, which backups skip, then moves it into place.
     */
    public static void writeYaml(Path file, YamlConfiguration yaml) throws IOException {
        Files.createDirectories(file.getParent());
        // The temporary file sits in the target's folder, so the move stays on one file system and
        // can be atomic.
        Path pending = Files.createTempFile(file.getParent(), "write-", ".tmp");
        try {
            Files.writeString(pending, yaml.saveToString());
            try {
                Files.move(pending, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // Where an atomic move is not supported it falls back to a plain replace, which
                // still never leaves a partly written target.
                Files.move(pending, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failed write or move it removes the leftover.
            Files.deleteIfExists(pending);
        }
    }
}
