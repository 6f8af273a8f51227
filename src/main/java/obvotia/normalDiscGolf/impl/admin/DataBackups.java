/*
 * Creates, lists, prunes, verifies and previews restores of ZIP archives holding a fixed set of
 * managed data files under the data directory. Work starts from inventory(), which stamps each
 * managed file with its size, modification time and file key. create, plan and check take a second
 * inventory at the end and throw if the stamps moved. Each archive carries a properties manifest
 * that maps every entry to a "size:digest" string from transfer(), plus layout signatures for
 * saved courses that passed verification. Every method that reads an archive's contents goes
 * through inspect(), which checks the manifest, the entry set and every checksum, and can stage
 * chosen entries to a target directory.
 */
package obvotia.normalDiscGolf.impl.admin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Portable whole-dataset ZIP backups. */
public final class DataBackups {
    private static final LinkOption NOFOLLOW = LinkOption.NOFOLLOW_LINKS;
    private static final String MANIFEST = "ndg-backup.properties";
    /**
     * Eight MiB, enforced both when writing a manifest in create and when reading one in inspect,
     * so any archive this class writes stays within the size it accepts.
     */
    static final int MANIFEST_LIMIT = 8 * 1024 * 1024;
    /**
     * The UTC zone lets format accept an Instant. STRICT resolving with the uuuu year rejects
     * impossible values such as month 13 when automaticTime parses a name. The fixed-width digits
     * also make names sort in time order as plain strings.
     */
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss").withResolverStyle(ResolverStyle.STRICT)
                    .withZone(ZoneOffset.UTC);
    private static final String MANUAL_PREFIX = "ndg-";
    private static final String AUTOMATIC_PREFIX = "ndg-auto-";
    /** Automatic archive names carry their UTC creation time to the second. */
    private static final Pattern AUTOMATIC_ARCHIVE =
            Pattern.compile(AUTOMATIC_PREFIX + "(\\d{8}-\\d{6})-[0-9a-f]{8}\\.zip");
    /**
     * The six managed folders, walked recursively by inventory. The backups folder is not among
     * them, so archives never end up inside other archives.
     */
    private static final Set<String> DIRECTORIES = Set.of("player-profiles", "course-library",
            "custom-courses", "custom-discs", "daily-courses", "obstacles");
    /**
     * The four managed top-level files; allowed accepts only these exact names outside the
     * folders.
     */
    private static final Set<String> ROOT_FILES =
            Set.of("config.yml", "clubhouse-site.yml", "ranked-seasons.yml", "weekly-tournaments.yml");
    private static final String UUID_TEXT =
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}";
    /**
     * Saved course recipes, course-library/<uuid>/<uuid>.yml in lower-case hex, are the only files
     * that get layout verification and baselines.
     */
    private static final Pattern SAVED_RECIPE = Pattern.compile(
            "course-library/" + UUID_TEXT + "/" + UUID_TEXT + "\\.yml");
    private final Path data;
    private final Path backups;
    private final String pluginVersion;

    /**
     * Declaration order is the display order of preview rows, because plan sorts rows by this
     * enum.
     */
    public enum RestoreAction { REPLACE, ADD, KEEP_CURRENT, IDENTICAL }

    /**
     * files counts the archived entries without the manifest. checkedCourses recipes received a
     * baseline; flaggedCourses failed verification and were archived without one.
     */
    public record Created(String filename, int files, int checkedCourses, int flaggedCourses) {}

    public record RestoreRow(RestoreAction action, String file) {}

    public record RestorePreview(String fromVersion, List<RestoreRow> rows, String fingerprint) {}

    public record CourseRow(String file, boolean compatible, String detail) {}

    public record UpgradeCheck(
            String baselineVersion, String currentVersion, List<CourseRow> rows) {}

    /**
     * Two inventories are equal only if every file keeps the same size, modification time and file
     * key, so a rewrite or replacement between them is noticed.
     */
    private record Stamp(long bytes, FileTime modified, Object key) {}
    private record Manifest(
            String pluginVersion, Map<String, String> files, Map<String, String> layouts) {}
    /**
     * Both values are hash strings in transfer() form; before is null when the file would be
     * added.
     */
    record RestoreChange(String before, String after) {}
    record RestorePlan(RestorePreview preview, Map<String, RestoreChange> changes) {}

    public DataBackups(Path data, String pluginVersion) {
        // Normalising once lets data.relativize in inventory produce plain relative names.
        this.data = data.toAbsolutePath().normalize();
        this.backups = this.data.resolve("backups");
        this.pluginVersion = pluginVersion;
    }

    public Created create() throws IOException {
        return create(MANUAL_PREFIX);
    }

    Created createAutomatic() throws IOException {
        return create(AUTOMATIC_PREFIX);
    }

    /**
     * The first inventory fixes the archive's contents. Each file is copied for exactly its
     * stamped size, so a file that grows or shrinks mid-copy makes transfer throw. Other changes
     * are caught by the second inventory before the archive is renamed into place.
     */
    private Created create(String prefix) throws IOException {
        // Any change to the data while copying rejects the backup instead of keeping a torn copy.
        Map<String, Stamp> files = inventory();
        Files.createDirectories(backups);
        if (!Files.isDirectory(backups, NOFOLLOW)) {
            throw new IOException("The backup directory must be a regular directory.");
        }
        // UTC time plus eight random hexadecimal digits keeps names unique.
        String filename = prefix + TIMESTAMP.format(Instant.now()) + "-"
                + UUID.randomUUID().toString().substring(0, 8) + ".zip";
        // The temp file sits in the backups folder, so the final move stays on one filesystem. Its
        // .tmp name fails archiveName, so list never shows a half-written archive.
        Path temp = Files.createTempFile(backups, "backup-", ".tmp");
        Properties manifest = new Properties();
        manifest.setProperty("format", "1");
        manifest.setProperty("plugin-version", pluginVersion);
        int checked = 0;
        int flagged = 0;
        try {
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temp))) {
                for (Map.Entry<String, Stamp> file : files.entrySet()) {
                    String name = file.getKey();
                    Path source = data.resolve(name);
                    zip.putNextEntry(new ZipEntry(name));
                    try (InputStream in = Files.newInputStream(source, NOFOLLOW)) {
                        // Each entry is hashed while it is written, giving a value like 1234:<hex
                        // digest> for a 1234-byte file.
                        manifest.setProperty("file." + name, transfer(in, zip, file.getValue().bytes()));
                    }
                    zip.closeEntry();
                    // The recipe is parsed again from the live file after copying. The later
                    // inventory comparison confirms that those bytes match the archived ones.
                    if (isRecipe(name)) {
                        // A recipe that fails verification never becomes a baseline.
                        CourseUpgradeCheck.Result proof = verifyRecipe(source);
                        if (proof.passed()) {
                            manifest.setProperty("layout." + name, proof.signature());
                            checked++;
                        } else {
                            flagged++;
                        }
                    }
                }
                // The manifest is buffered so its size can be checked before writing. It goes last
                // so that it already holds every entry's hash.
                ByteArrayOutputStream metadata = new ByteArrayOutputStream();
                manifest.store(metadata, "NormalDiscGolf backup");
                if (metadata.size() > MANIFEST_LIMIT) {
                    throw new IOException("The backup manifest exceeds the supported size.");
                }
                zip.putNextEntry(new ZipEntry(MANIFEST));
                metadata.writeTo(zip);
                zip.closeEntry();
            }
            // Map equality also covers additions and deletions, because the key sets must be
            // identical.
            if (!files.equals(inventory()))
                throw new IOException("NDG data changed during backup. Try again when the server is quieter.");
            Path destination = backups.resolve(filename);
            try {
                // An atomic rename makes the archive appear whole or not at all; the plain move is
                // the fallback on filesystems without it.
                Files.move(temp, destination, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unavailable) {
                Files.move(temp, destination);
            }
        } finally {
            // After a successful move the temp path no longer exists, so this step only cleans up
            // after failures.
            Files.deleteIfExists(temp);
        }
        return new Created(filename, files.size(), checked, flagged);
    }

    public List<String> list() throws IOException {
        // A missing folder just means there are no backups yet.
        if (Files.notExists(backups, NOFOLLOW)) return List.of();
        if (!Files.isDirectory(backups, NOFOLLOW))
            throw new IOException("The backup directory must be a regular directory.");
        try (Stream<Path> entries = Files.list(backups)) {
            // Only regular files with valid archive names are listed. This leaves out temp files,
            // downloads in progress and symlinks.
            return entries.filter(path -> Files.isRegularFile(path, NOFOLLOW))
                    .map(path -> path.getFileName().toString()).filter(DataBackups::archiveName)
                    // Automatic names sort as if they were manual, so both kinds interleave newest first.
                    .sorted(Comparator.comparing((String name) ->
                            name.startsWith(AUTOMATIC_PREFIX)
                                    ? MANUAL_PREFIX + name.substring(AUTOMATIC_PREFIX.length())
                                    : name).reversed())
                    .toList();
        }
    }

    /** The creation time of the newest automatic archive, or null if there is none. */
    Instant lastAutomatic() throws IOException {
        // list is newest first, so the first name that parses as automatic is the newest; manual
        // names yield null and drop out.
        return list().stream().map(DataBackups::automaticTime).filter(Objects::nonNull)
                .findFirst().orElse(null);
    }

    /** Retains the newest automatic archives and returns how many were deleted. */
    int pruneAutomatic(String fresh, int keep, String restoreSource) throws IOException {
        // Verify the fresh archive before deleting any older one.
        manifest(fresh);
        // Automatic archives arrive newest first. fresh is then moved to the front so it always
        // counts as a kept one. With keep 3 and five candidates, positions 3 and 4 are deleted.
        ArrayList<String> candidates = new ArrayList<>(list().stream()
                .filter(candidate -> automaticTime(candidate) != null).toList());
        candidates.remove(fresh);
        candidates.add(0, fresh);
        int removed = 0;
        for (int i = keep; i < candidates.size(); i++) {
            String name = candidates.get(i);
            Path file = backups.resolve(name);
            // The archive a restore reads from is skipped, which can leave one more automatic
            // archive than keep. removed counts only files actually deleted.
            if (!name.equals(restoreSource) && Files.isRegularFile(file, NOFOLLOW)
                    && Files.deleteIfExists(file)) removed++;
        }
        return removed;
    }

    /** Parses the UTC time stamp in the name, not a mutable filesystem timestamp. */
    private static Instant automaticTime(String filename) {
        Matcher parsed = AUTOMATIC_ARCHIVE.matcher(filename);
        // Manual archives and any name not in the automatic form return null.
        if (!parsed.matches()) return null;
        try {
            return LocalDateTime.parse(parsed.group(1), TIMESTAMP).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException invalid) {
            return null;
        }
    }

    public RestorePreview preview(String filename) throws IOException {
        return plan(filename).preview();
    }

    /** Verifies and diffs through a fixed-size digest, with no per-file content retained in memory. */
    RestorePlan plan(String filename) throws IOException {
        // Reading the manifest first checks every entry's checksum, so a damaged archive fails
        // before any diff.
        Manifest archive = manifest(filename);
        Map<String, Stamp> current = inventory();
        TreeSet<String> paths = new TreeSet<>(archive.files().keySet());
        paths.addAll(current.keySet());
        ArrayList<RestoreRow> rows = new ArrayList<>();
        TreeMap<String, RestoreChange> changes = new TreeMap<>();
        MessageDigest fingerprint = CourseUpgradeCheck.sha256();
        // Bind the fingerprint to the archive's plugin version as well as the file hashes.
        fingerprint.update((archive.pluginVersion() + "\n").getBytes(StandardCharsets.UTF_8));
        for (String path : paths) {
            String savedHash = archive.files().get(path);
            Stamp live = current.get(path);
            String liveHash = null;
            RestoreAction action;
            if (savedHash == null) {
                // Files absent from the archive are left in place.
                action = RestoreAction.KEEP_CURRENT;
            } else if (live == null) {
                action = RestoreAction.ADD;
            } else {
                // Only files present on both sides are hashed live, bounded by the inventoried
                // size, so a file resized since the inventory throws here.
                try (InputStream in = Files.newInputStream(data.resolve(path), NOFOLLOW)) {
                    liveHash = transfer(in, null, live.bytes());
                    action = savedHash.equals(liveHash) ? RestoreAction.IDENTICAL : RestoreAction.REPLACE;
                }
            }
            // Only changing rows enter the fingerprint, in sorted path order. For an ADD the null
            // live hash is concatenated as the text null. Two previews share a fingerprint only
            // when the same files would change between the same hashes.
            if (action == RestoreAction.REPLACE || action == RestoreAction.ADD) {
                changes.put(path, new RestoreChange(liveHash, savedHash));
                fingerprint.update((path + "\n" + liveHash + "\n" + savedHash + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            rows.add(new RestoreRow(action, path));
        }
        // A change during hashing would leave the plan describing data that no longer exists.
        if (!current.equals(inventory())) throw new IOException("NDG data changed during the preview. Open a fresh preview.");
        // Enum order puts REPLACE first, then ADD, KEEP_CURRENT and IDENTICAL, each group sorted
        // by path.
        rows.sort(Comparator.comparing(RestoreRow::action).thenComparing(RestoreRow::file));
        return new RestorePlan(new RestorePreview(archive.pluginVersion(), List.copyOf(rows),
                HexFormat.of().formatHex(fingerprint.digest())), Map.copyOf(changes));
    }

    public UpgradeCheck check(String filename) throws IOException {
        // A null filename checks the live recipes alone, with no baseline and a null
        // baselineVersion.
        Manifest baseline = filename == null ? null : manifest(filename);
        Map<String, Stamp> current = inventory();
        TreeSet<String> recipes = new TreeSet<>();
        current.keySet().stream().filter(DataBackups::isRecipe).forEach(recipes::add);
        if (baseline != null) baseline.files().keySet().stream()
                .filter(DataBackups::isRecipe).forEach(recipes::add);
        ArrayList<CourseRow> rows = new ArrayList<>();
        for (String name : recipes) {
            if (!current.containsKey(name)) {
                // A course in the archive but missing on the server is incompatible.
                rows.add(new CourseRow(name, false, "This archive's saved layout is missing on the server."));
                continue;
            }
            // Regeneration runs on the live file for every recipe present on the server.
            CourseUpgradeCheck.Result regenerated = verifyRecipe(data.resolve(name));
            if (!regenerated.passed()) {
                rows.add(new CourseRow(name, false, regenerated.problem()));
                continue;
            }
            String expected = baseline == null ? null : baseline.layouts().get(name);
            if (expected == null) {
                // A recipe archived without a layout is reported incompatible. A recipe absent
                // from the archive, or any recipe when there is no archive, passes once it
                // regenerates.
                boolean unverified = baseline != null && baseline.files().containsKey(name);
                rows.add(new CourseRow(name, !unverified, unverified
                        ? "Regenerated. The archive has no verified baseline for this course."
                        : "Regenerated."));
                continue;
            }
            if (expected.equals(regenerated.signature()))
                rows.add(new CourseRow(name, true, "Matches backup layout."));
            else rows.add(new CourseRow(name, false,
                    "Regenerated anchors, routes, or sampled terrain differ from the backup."));
        }
        // Reject the result if a saved course changed while checking.
        if (!recipeStamps(current).equals(recipeStamps(inventory()))) throw new IOException(
                "Saved courses changed during the check. Run it again.");
        // Boolean order puts incompatible rows, which are false, before compatible ones.
        rows.sort(Comparator.comparing(CourseRow::compatible)
                .thenComparing(CourseRow::file));
        return new UpgradeCheck(baseline == null ? null : baseline.pluginVersion(), pluginVersion,
                List.copyOf(rows));
    }

    /**
     * Restricting the comparison to recipes lets check tolerate edits to other data files while it
     * runs.
     */
    private static Map<String, Stamp> recipeStamps(Map<String, Stamp> files) {
        TreeMap<String, Stamp> recipes = new TreeMap<>();
        files.forEach((path, stamp) -> { if (isRecipe(path)) recipes.put(path, stamp); });
        return recipes;
    }

    private Manifest manifest(String filename) throws IOException {
        // With no staging target and no expected hashes, this is a full verification that writes
        // nothing.
        return inspect(filename, null, Map.of());
    }

    /** Verifies the named archive and returns its path. */
    Path verifiedArchive(String filename) throws IOException {
        manifest(filename);
        return backups.resolve(filename);
    }

    /** Creates a temporary file for a download after checking that the destination name is free. */
    Path downloadTemp(String filename) throws IOException {
        Path destination = downloadDestination(filename);
        // The temp file sits beside the destination, so importDownload's move is a rename within
        // one folder. Its .tmp name keeps it out of list.
        return Files.createTempFile(destination.getParent(), "download-", ".tmp");
    }

    /** Verifies a downloaded archive and moves it under its name. */
    void importDownload(String filename, Path temp) throws IOException {
        Path destination = downloadDestination(filename);
        // The temp path is inspected directly, since its name is not an archive name. The
        // destination is checked again first in case it appeared during the download.
        inspect(temp, null, Map.of());
        // Without REPLACE_EXISTING, the move throws if the name was taken in the meantime.
        Files.move(temp, destination);
    }

    private Path downloadDestination(String filename) throws IOException {
        if (!archiveName(filename)) throw new IOException("Enter a backup ZIP filename.");
        Files.createDirectories(backups);
        Path destination = backups.resolve(filename);
        // notExists with NOFOLLOW is false both when the file exists and when its existence cannot
        // be determined, so both cases are refused.
        if (!Files.isDirectory(backups, NOFOLLOW) || !Files.notExists(destination, NOFOLLOW)) {
            throw new IOException("The local backup already exists or the backup directory is unavailable.");
        }
        return destination;
    }

    /**
     * expected maps entry paths to hash strings taken from a restore plan. Any mismatch with the
     * manifest throws before the entries are read.
     */
    void verifyFiles(String filename, Map<String, String> expected) throws IOException {
        inspect(filename, null, expected);
    }

    /**
     * Writes the entries named in expected into target while verifying the whole archive; the
     * other entries are only hashed.
     */
    void stage(String filename, Path target, Map<String, String> expected) throws IOException {
        inspect(filename, target, expected);
    }

    private Manifest inspect(String filename, Path target, Map<String, String> expected)
            throws IOException {
        // archiveName allows only flat names, so filename cannot resolve outside the backups
        // folder.
        if (!archiveName(filename))
            throw new IOException("Choose a ZIP filename from /ndg admin backup list.");
        Path path = backups.resolve(filename);
        if (!Files.isDirectory(backups, NOFOLLOW) || !Files.isRegularFile(path, NOFOLLOW))
            throw new IOException("Backup " + filename + " is unavailable.");
        return inspect(path, target, expected);
    }

    private Manifest inspect(Path path, Path target, Map<String, String> expected) throws IOException {
        Properties properties = new Properties();
        TreeMap<String, String> files = new TreeMap<>();
        TreeMap<String, String> layouts = new TreeMap<>();
        try (ZipFile zip = new ZipFile(path.toFile())) {
            ZipEntry index = zip.getEntry(MANIFEST);
            // getSize gives an early rejection but can be -1 when unknown, so the bounded read
            // below is the real limit.
            if (index == null || index.getSize() > MANIFEST_LIMIT)
                throw new IOException("Backup manifest is missing or too large.");
            try (InputStream in = zip.getInputStream(index)) {
                // Reading one byte past the limit tells a manifest of exactly 8 MiB apart from a
                // larger one.
                byte[] bytes = in.readNBytes(MANIFEST_LIMIT + 1);
                if (bytes.length > MANIFEST_LIMIT) throw new IOException("Backup manifest is too large.");
                properties.load(new ByteArrayInputStream(bytes));
            }
            String version = properties.getProperty("plugin-version", "");
            // Format 1 is the only value create writes.
            if (!"1".equals(properties.getProperty("format"))
                    || !version.matches("[A-Za-z0-9.+_-]{1,80}"))
                throw new IOException("Unsupported backup manifest.");
            for (String key : properties.stringPropertyNames()) {
                // Offsets 5 and 7 strip the file. and layout. prefixes, leaving the entry path.
                if (key.startsWith("file.")) files.put(key.substring(5), properties.getProperty(key));
                if (key.startsWith("layout.")) layouts.put(key.substring(7), properties.getProperty(key));
            }
            for (Map.Entry<String, String> entry : expected.entrySet()) {
                // The manifest must still list the hashes that were expected.
                if (!entry.getValue().equals(files.get(entry.getKey())))
                    throw new IOException("Backup contents changed for " + entry.getKey() + ".");
            }
            for (Map.Entry<String, String> proof : layouts.entrySet()) {
                // Every baseline must belong to a saved course listed in the manifest.
                if (!isRecipe(proof.getKey()) || !files.containsKey(proof.getKey())
                        || !proof.getValue().matches("[0-9a-f]{64}"))
                    throw new IOException("Invalid course baseline in the backup.");
            }
            // The manifest is the extra entry, so an archive listing 3 files must hold exactly 4
            // entries. With the duplicate check and the membership check below, entries and
            // manifest keys then match one to one.
            if (zip.size() != files.size() + 1) throw new IOException("Backup contents differ from the manifest.");
            HashSet<String> names = new HashSet<>();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry item = entries.nextElement();
                String name = item.getName();
                // Lower-casing rejects names that differ only by case, since they would collide on
                // case-insensitive filesystems.
                if (!names.add(name.toLowerCase(Locale.ROOT))) throw new IOException("Duplicate entry in the backup.");
                if (name.equals(MANIFEST)) continue;
                // allowed limits names to the managed set. Segments such as .. fail because they
                // end in a dot, and a leading slash leaves an empty first segment that is not a
                // managed folder.
                if (item.isDirectory() || !allowed(name) || !files.containsKey(name))
                    throw new IOException("Unexpected file in the backup.");
                try (InputStream in = zip.getInputStream(item);
                        OutputStream out = target != null && expected.containsKey(name)
                                ? stagedFile(target.resolve(name)) : null) {
                    // Bytes reach the staged file as they are hashed, so the checksum verdict
                    // comes after the copy is complete. A size of -1 in the ZIP directory makes
                    // transfer throw.
                    if (!files.get(name).equals(transfer(in, out, item.getSize())))
                        throw new IOException("Backup contents failed the checksum for " + name + ".");
                }
            }
            return new Manifest(version, files, layouts);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid backup manifest.", invalid);
        }
    }

    private static OutputStream stagedFile(Path path) throws IOException {
        Files.createDirectories(path.getParent());
        // CREATE_NEW fails if anything already exists at the path.
        return Files.newOutputStream(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    }

    private Map<String, Stamp> inventory() throws IOException {
        TreeMap<String, Stamp> result = new TreeMap<>();
        for (String root : ROOT_FILES) {
            Path path = data.resolve(root);
            if (Files.notExists(path, NOFOLLOW)) continue;
            result.put(root, stamp(path));
        }
        for (String root : DIRECTORIES) {
            Path folder = data.resolve(root);
            if (Files.notExists(folder, NOFOLLOW)) continue;
            if (!Files.isDirectory(folder, NOFOLLOW))
                throw new IOException(root + " must be a regular directory.");
            // Files.walk does not follow links, and stamp rejects any non-regular file, so a
            // symlink inside a managed folder aborts the inventory.
            try (Stream<Path> paths = Files.walk(folder)) {
                for (Path path : paths.toList()) {
                    // Names ending in .tmp are skipped and never archived.
                    if (Files.isDirectory(path, NOFOLLOW)
                            || path.getFileName().toString().endsWith(".tmp")) continue;
                    // Separators become / so names match ZIP entry names and the allowed rules on
                    // every platform.
                    String relative = data.relativize(path).toString().replace('\\', '/');
                    if (!allowed(relative)) throw new IOException(
                            "A managed data file has a name that cannot be backed up safely.");
                    result.put(relative, stamp(path));
                }
            } catch (UncheckedIOException failure) {
                // Errors met while walking arrive wrapped; unwrapping keeps the method's
                // IOException contract.
                throw failure.getCause();
            }
        }
        // Two names differing only by case would be rejected as duplicates by inspect, so such
        // data is refused before an archive is made.
        HashSet<String> caseInsensitive = new HashSet<>();
        for (String name : result.keySet())
            if (!caseInsensitive.add(name.toLowerCase(Locale.ROOT)))
                throw new IOException("Managed data files differ only in capitalization.");
        return result;
    }

    private static Stamp stamp(Path path) throws IOException {
        BasicFileAttributes info = Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW);
        if (!info.isRegularFile())
            throw new IOException("Managed data must be a regular file: " + path.getFileName());
        // fileKey can be null where the platform offers none; size and time still take part in the
        // comparison.
        return new Stamp(info.size(), info.lastModifiedTime(), info.fileKey());
    }

    /**
     * Reads exactly size bytes, hashing them and copying them to out when it is not null. It fails
     * if the stream ends early or holds more. The result is the size, a colon and the hex digest.
     * A 0-byte file skips the loop and only checks that the stream is at its end.
     */
    static String transfer(InputStream in, OutputStream out, long size) throws IOException {
        if (size < 0) throw new IOException("Invalid file size in the backup.");
        MessageDigest digest = CourseUpgradeCheck.sha256();
        byte[] buffer = new byte[16 * 1024];
        for (long remaining = size; remaining > 0;) {
            // The minimum never exceeds the 16 KiB buffer, so the int cast cannot overflow.
            int count = in.read(buffer, 0, (int) Math.min(remaining, buffer.length));
            if (count < 0) throw new IOException("A data file changed length during the operation.");
            digest.update(buffer, 0, count);
            if (out != null) out.write(buffer, 0, count);
            remaining -= count;
        }
        // One extra read detects a file that grew past its stamped size.
        if (in.read() != -1) throw new IOException("A data file changed length during the operation.");
        return size + ":" + HexFormat.of().formatHex(digest.digest());
    }

    private static CourseUpgradeCheck.Result verifyRecipe(Path path) throws IOException {
        // Files.newBufferedReader decodes the recipe as UTF-8.
        try (BufferedReader in = Files.newBufferedReader(path)) {
            return CourseUpgradeCheck.verify(path.getFileName().toString(), in);
        }
    }

    private static boolean isRecipe(String name) {
        return SAVED_RECIPE.matcher(name).matches();
    }

    static boolean archiveName(String name) {
        // Only flat names pass: 1 to 80 letters, digits, hyphens or underscores, then .zip.
        // Generated names fit, for example ndg-auto- plus 15 timestamp characters, a hyphen, 8 hex
        // digits and .zip.
        return name != null && name.matches("[A-Za-z0-9_-]{1,80}\\.zip");
    }

    static boolean allowed(String path) {
        if (ROOT_FILES.contains(path)) return true;
        // The -1 limit keeps trailing empty parts, so obstacles/ splits into obstacles and an
        // empty part, which fails the length rule.
        String[] parts = path.split("/", -1);
        if (parts.length < 2 || !DIRECTORIES.contains(parts[0])) return false;
        // Each segment must be 1 to 180 of the listed characters and must not end in a dot or
        // space. It also must not be a reserved Windows device name, such as NUL or com1.txt, in
        // any letter case.
        for (String part : parts) if (!part.matches("[A-Za-z0-9_ .-]{1,180}") || part.endsWith(".")
                || part.endsWith(" ") || part.matches("(?i)(CON|PRN|AUX|NUL|COM[0-9]|LPT[0-9]) *(\\..*)?"))
            return false;
        return true;
    }

}
