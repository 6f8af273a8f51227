/*
 * Builds the disc list at startup: the built-ins first, then each valid custom folder under root
 * in sorted name order, read from its disc.yml, with optional custom art. A bad folder is logged
 * and skipped rather than failing the load, and if root cannot be listed only the built-ins
 * remain. The result is frozen: models keeps insertion order, while find looks ids up lowercased.
 */
package obvotia.normalDiscGolf.impl.disc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;

import obvotia.normalDiscGolf.api.disc.DiscType;
import obvotia.normalDiscGolf.impl.resourcepack.CustomDiscAssets;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Immutable flight and art definitions assembled from the built-ins and any
 * valid custom disc folders at plugin startup.
 */
public final class DiscCatalog {
    /**
     * Folder names that may not be used as custom ids, checked along with arcade ids and ids
     * already loaded.
     */
    private static final Set<String> RESERVED_IDS = Set.of("putter", "mid", "midrange", "driver");
    private static final String EXAMPLE_PATH = "custom-discs/_example/";
    private final List<DiscModel> models;
    private final Map<String, DiscModel> byId;
    private final Map<String, CustomDiscAssets> customAssets;

    /**
     * Map.copyOf does not keep iteration order, so the ordered list is stored separately.
     */
    private DiscCatalog(Map<String, DiscModel> models, Map<String, CustomDiscAssets> assets) {
        this.models = List.copyOf(models.values());
        this.byId = Map.copyOf(models);
        this.customAssets = Map.copyOf(assets);
    }

    public static DiscCatalog load(Path root, Logger logger) {
        Map<String, DiscModel> models = new LinkedHashMap<>();
        for (DiscModel model : DiscModel.builtIns()) {
            models.put(model.id(), model);
        }
        Map<String, CustomDiscAssets> assets = new LinkedHashMap<>();

        try {
            Files.createDirectories(root);
            try {
                // A failure here is only logged, and loading continues.
                writeExample(root);
            } catch (IOException failure) {
                logger.warning("Could not create the custom disc example: " + failure.getMessage());
            }
            try (Stream<Path> folders = Files.list(root)) {
                // Symlinked folders are ignored, and sorting fixes the order, so when two folders
                // claim the same display name the one that sorts first wins.
                for (Path folder : folders.filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                        .sorted().toList()) {
                    String id = folder.getFileName().toString();
                    // Hidden and example folders are not discs
                    if (id.startsWith("_") || id.startsWith(".")) {
                        continue;
                    }
                    // The id must start with a lowercase letter or digit and be at most 40
                    // characters, letters, digits and hyphens only: "my-disc" passes, "My_Disc" is
                    // skipped.
                    if (!id.matches("[a-z0-9][a-z0-9-]{0,39}") || RESERVED_IDS.contains(id)
                            || ArcadeDisc.find(id) != null || models.containsKey(id)) {
                        logger.warning("Skipping custom disc folder " + id
                                + ": use a unique lowercase ID with letters, digits and hyphens.");
                        continue;
                    }
                    try {
                        DiscModel disc = readDisc(folder, id);
                        // Names are compared case-insensitively against every disc accepted so
                        // far, built-ins included.
                        if (models.values().stream()
                                .anyMatch(other -> other.displayName().equalsIgnoreCase(disc.displayName()))) {
                            throw new IllegalArgumentException("name is already used by another disc");
                        }
                        // The disc is kept even if its art fails to load; in that case only a
                        // warning is logged.
                        models.put(id, disc);
                        try {
                            CustomDiscAssets art = CustomDiscAssets.load(folder, id);
                            if (art != null) {
                                assets.put(id, art);
                            }
                        } catch (IOException failure) {
                            logger.warning("Using the generated model for " + id + ": " + failure.getMessage());
                        }
                    } catch (IOException | InvalidConfigurationException | IllegalArgumentException failure) {
                        logger.warning("Skipping custom disc " + id + ": " + failure.getMessage());
                    }
                }
            }
        } catch (IOException failure) {
            logger.warning("Could not read custom-discs: " + failure.getMessage());
        }
        if (models.size() > DiscModel.builtIns().size()) {
            logger.info("Loaded " + (models.size() - DiscModel.builtIns().size()) + " custom disc(s).");
        }
        return new DiscCatalog(models, assets);
    }

    /**
     * Refuses a symlinked _example folder, and copies each template from the classpath only when
     * the file is absent, so existing files are left untouched.
     */
    private static void writeExample(Path root) throws IOException {
        Path example = root.resolve("_example");
        if (Files.isSymbolicLink(example)) {
            throw new IOException("_example must be a regular folder");
        }
        Files.createDirectories(example);
        for (String name : List.of("disc.yml", "model.json.example")) {
            Path target = example.resolve(name);
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            try (InputStream template = DiscCatalog.class.getClassLoader()
                    .getResourceAsStream(EXAMPLE_PATH + name)) {
                if (template == null) {
                    throw new IOException("missing example " + name);
                }
                Files.copy(template, target);
            }
        }
    }

    private static DiscModel readDisc(Path folder, String id) throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        Path file = folder.resolve("disc.yml");
        // Requires a real, non-link file of at most 32768 bytes before parsing it.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 32768L) {
            throw new IOException("disc.yml is missing or too large");
        }
        yaml.load(file.toFile());
        // The name is trimmed and must be 1 to 48 characters, with no control characters and no
        // section sign, which is Minecraft's formatting-code prefix.
        String name = yaml.getString("name", "").trim();
        if (name.isEmpty() || name.length() > 48 || name.chars().anyMatch(Character::isISOControl)
                || name.contains("\u00a7")) {
            throw new IllegalArgumentException("name must be plain text of 1\u201348 characters");
        }
        // "mid-range" becomes MID_RANGE, and "midrange" is mapped specially below. A missing type
        // becomes "" and fails valueOf, which yields the type error.
        String category = yaml.getString("type", "").toUpperCase(Locale.ROOT).replace("-", "_");
        DiscType type;
        try {
            type = category.equals("MIDRANGE") ? DiscType.MID_RANGE : DiscType.valueOf(category);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("type must be putter, midrange or driver");
        }
        DiscModel starter = DiscModel.starter(type);
        DiscAppearance base = starter.appearance();
        // The shape defaults to the starter's shape; hyphens and case are normalised the same way
        // as for the type.
        DiscAppearance.Shape shape = DiscAppearance.Shape.valueOf(yaml.getString("appearance.shape",
                base.shape().name()).toUpperCase(Locale.ROOT).replace("-", "_"));
        DiscAppearance appearance = new DiscAppearance(shape, color(yaml, "plate", base.plate()),
                color(yaml, "rim", base.rim()), color(yaml, "accent", base.accent()));
        // Fields left out fall back to the starter's values, and price to 100; any field that is
        // given must lie within the bounds passed here.
        return new DiscModel(id, name, type, integer(yaml, "price", 100, 0, 1000000),
                integer(yaml, "speed", starter.speed(), 1, 14), integer(yaml, "glide", starter.glide(), 1, 7),
                integer(yaml, "turn", starter.turn(), -5, 2), integer(yaml, "fade", starter.fade(), 0, 5),
                appearance);
    }

    /**
     * Returns the fallback only when the key is absent; a present value that is not an integer,
     * such as 7.5, or that lies out of range throws.
     */
    private static int integer(YamlConfiguration yaml, String key, int fallback, int min, int max) {
        if (!yaml.contains(key)) {
            return fallback;
        }
        int value = yaml.getInt(key);
        if (yaml.isInt(key) && value >= min && value <= max) {
            return value;
        }
        throw new IllegalArgumentException(key + " must be an integer from " + min + " to " + max);
    }

    /**
     * Accepts six hex digits with an optional leading '#': "#FF8040" becomes 0xFF8040. An unquoted
     * '#' would start a YAML comment.
     */
    private static int color(YamlConfiguration yaml, String key, int fallback) {
        String path = "appearance." + key;
        if (!yaml.contains(path)) {
            return fallback;
        }
        String rgb = yaml.getString(path, "");
        if (!rgb.matches("#?[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException(path + " must be a quoted hex color");
        }
        return Integer.parseInt(rgb.replace("#", ""), 16);
    }

    public List<DiscModel> models() {
        return models;
    }

    /**
     * A null id returns null, and the id is lowercased, so "My-Disc" finds "my-disc".
     */
    public DiscModel find(String id) {
        return id == null ? null : byId.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns null for any disc without stored custom art, the built-ins included.
     */
    public CustomDiscAssets assets(DiscModel model) {
        return customAssets.get(model.id());
    }
}
