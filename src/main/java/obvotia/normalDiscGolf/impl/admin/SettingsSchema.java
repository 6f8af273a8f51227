/*
 * Validates and parses admin settings, using each bundled default value's runtime type as the
 * expected type for its key. sample resolves a key to that example value, and canonical maps
 * per-profile keys (course.profiles.<id>.<key>) and per-terrain keys
 * (course.terrains.<terrain>.<key>) onto one shared path so they share its type and rules. parse
 * turns typed admin text into a value and then runs the same problem check that check runs on
 * every key of a loaded config. problem dispatches to range, list and text rules by canonical
 * path. check adds cross-key rules and collects every error and warning instead of stopping at the
 * first.
 */
package obvotia.normalDiscGolf.impl.admin;

import java.net.URI;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import obvotia.normalDiscGolf.impl.course.event.CourseEvent;
import obvotia.normalDiscGolf.impl.course.grid.CourseGenerationProfile;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;
import obvotia.normalDiscGolf.impl.course.grid.HoleArchetype;

import org.bukkit.configuration.ConfigurationSection;

public final class SettingsSchema {
    private static final String COURSE = "course.";
    private static final String TERRAIN_SETTINGS = COURSE + "terrain-settings.";
    /**
     * Keys allowed directly under course.profiles.<id>., each mapped back to course.<key>.
     */
    private static final Set<String> PROFILE_KEYS = Set.of(
        "terrain", "seed-mode", "seed", "holes", "enabled-terrains", "archetypes", "lobby-selectable");
    /**
     * Keys allowed under course.terrains.<terrain>., all resolved to
     * course.terrain-settings.<key>, whose samples are hard-coded in sample rather than read from
     * defaults.
     */
    private static final Set<String> TERRAIN_KEYS = Set.of(
        "elevation", "fairway-width", "obstacle-density", "hazard-density", "archetypes");
    /**
     * Bundled configuration whose leaf values serve as type samples; it is only read here.
     */
    private final ConfigurationSection defaults;

    /**
     * Errors block a config; warnings are informational, so valid depends on errors alone.
     */
    public record Check(List<String> errors, List<String> warnings) {
        public boolean valid() { return errors.isEmpty(); }
    }

    public SettingsSchema(ConfigurationSection defaults) { this.defaults = defaults; }

    /** Known keys from the bundled defaults and the given config, in sorted order. */
    public Set<String> keys(ConfigurationSection config) {
        // The TreeSet sorts the keys and merges those that appear in both sections.
        TreeSet<String> keys = new TreeSet<>();
        for (ConfigurationSection section : List.of(defaults, config)) {
            // getKeys(true) also yields section paths; sample returns null for most of them, which
            // filters them out.
            for (String key : section.getKeys(true)) {
                if (sample(key) != null) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    public boolean known(String key) { return sample(key) != null; }

    /**
     * SetupWizard.save uses this to report that a change needs a restart instead of applying it
     * live.
     */
    public boolean restartOnly(String key) {
        return key.equals("resource-pack") || key.startsWith("resource-pack.")
            || key.startsWith("clubhouse.");
    }

    /**
     * A bundled leaf for the exact key wins over the canonical mapping; otherwise the canonical
     * path decides, e.g. course.profiles.pro.holes becomes course.holes and takes its default.
     * Returns null for unknown keys, and a section is never a sample.
     */
    private Object sample(String key) {
        // Hard-coded before the defaults are consulted; the Double makes it a decimal setting.
        if (key.equals("spectating.long-putt-blocks")) {
            return 10.0D;
        }
        Object bundled = defaults.get(key);
        if (bundled != null && !(bundled instanceof ConfigurationSection)) {
            return bundled;
        }
        String canonical = canonical(key);
        if (canonical == null) {
            return null;
        }
        if (canonical.equals(COURSE + "lobby-selectable")) {
            // The true sample makes this a boolean setting.
            return true;
        }
        if (canonical.startsWith(TERRAIN_SETTINGS)) {
            // The sample's class decides parsing: Integer 0 means a whole number, Double 0.0 a
            // decimal, and the List marks a list whose items listProblem checks by key.
            return switch (canonical.substring(TERRAIN_SETTINGS.length())) {
                case "elevation", "fairway-width" -> 0;
                case "obstacle-density", "hazard-density" -> 0.0D;
                case "archetypes" -> List.of("");
                default -> null;
            };
        }
        return defaults.get(canonical);
    }

    /** Maps profile and per-terrain keys back to their bundled schema path, or null if not recognized. */
    private static String canonical(String key) {
        // Example: course.profiles.pro.terrain splits into profiles, pro, terrain and maps to
        // course.terrain.
        if (!key.startsWith(COURSE)) return null;
        String suffix = key.substring(COURSE.length());
        if (suffix.startsWith("profiles.")) {
            // The limit of 3 keeps the remainder whole, and the profile id must be letters,
            // digits, underscore or hyphen.
            String[] parts = suffix.split("\\.", 3);
            if (parts.length != 3 || !parts[1].matches("[A-Za-z0-9_-]+")) {
                return null;
            }
            // A remainder outside PROFILE_KEYS falls through, so
            // course.profiles.pro.terrains.desert.elevation reaches the terrain branch and maps to
            // course.terrain-settings.elevation.
            suffix = parts[2];
            if (PROFILE_KEYS.contains(suffix)) {
                return COURSE + suffix;
            }
        }
        if (suffix.startsWith("terrains.")) {
            // The -1 limit keeps a trailing empty part, so course.terrains.desert. has three parts
            // but the empty key fails TERRAIN_KEYS.
            String[] parts = suffix.split("\\.", -1);
            CourseTerrain terrain = parts.length == 3 ? CourseTerrain.parse(parts[1]) : null;
            // The id must equal the terrain's own id exactly, so any variant spelling parse may
            // accept is rejected.
            if (terrain != null && terrain.id().equals(parts[1]) && TERRAIN_KEYS.contains(parts[2])) {
                return TERRAIN_SETTINGS + parts[2];
            }
        }
        return null;
    }

    /**
     * Example: course.holes with an Integer sample and input " 12 " gives 12, which then passes
     * the 1–18 range. Unknown keys and bad values throw IllegalArgumentException with a message
     * for the admin.
     */
    public Object parse(String key, String input) {
        Object type = sample(key);
        if (type == null) {
            throw new IllegalArgumentException("Unknown setting " + key + ".");
        }
        String value = input.strip();
        Object parsed;
        try {
            if (type instanceof Boolean) {
                // Strict, because Boolean.parseBoolean alone would turn any other text into false.
                if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                    throw new IllegalArgumentException("Use true or false.");
                }
                parsed = Boolean.parseBoolean(value);
            } else if (type instanceof List<?>) {
                // Brackets are optional: "[a, b]" and "a, b" both give [a, b], and "[]" or empty
                // input gives an empty list.
                String list = value.startsWith("[") && value.endsWith("]")
                    ? value.substring(1, value.length() - 1).strip() : value;
                // The -1 limit keeps empty entries such as the middle of "a,,b", which then fail
                // the list checks or Integer.parseInt.
                List<String> items = list.isEmpty() ? List.of() : List.of(list.split(",", -1)).stream()
                    .map(String::strip).toList();
                parsed = key.endsWith(".prizes") ? items.stream().map(Integer::parseInt).toList() : items;
            } else if (key.endsWith(".seed")) {
                parsed = Long.parseLong(value);
            } else if (type instanceof Integer) {
                parsed = Integer.parseInt(value);
            } else if (type instanceof Number) {
                parsed = Double.parseDouble(value);
            } else {
                parsed = value;
            }
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException("Enter a valid number or comma-separated list of numbers.");
        }
        // The same problem check as check, so typed input and YAML edits follow identical rules.
        String issue = problem(key, parsed);
        if (issue != null) {
            throw new IllegalArgumentException(issue);
        }
        return parsed;
    }

    /** Returns all blocking errors rather than stopping at the first mistake. */
    public Check check(ConfigurationSection config) {
        ArrayList<String> errors = new ArrayList<>();
        ArrayList<String> warnings = new ArrayList<>();
        for (String key : config.getKeys(true)) {
            // Passing true ignores configuration defaults, so only paths actually present in
            // config are checked.
            if (!config.contains(key, true)) continue;
            Object value = config.get(key);
            if (sample(key) != null) {
                String problem = problem(key, value);
                if (problem != null) errors.add(key + " — " + problem);
                continue;
            }
            // An unknown non-section value is only a warning, unless defaults expect a section
            // there or the path is a profile or terrain container such as course.profiles.pro or
            // course.profiles.pro.terrains.desert, where a scalar is an error. Unknown sections
            // are skipped.
            if (!(value instanceof ConfigurationSection)) {
                if (!defaults.isConfigurationSection(key)
                    && !key.matches("course\\.(?:profiles|terrains)\\.[A-Za-z0-9_-]+(?:\\.terrains(?:\\.[A-Za-z0-9_-]+)?)?")) {
                    warnings.add("Unknown setting " + key + ".");
                    continue;
                }
                errors.add(key + " — Expected a YAML section.");
            }
        }
        // A non-empty profile must resolve through CourseGenerationProfile.activeSection.
        String profile = config.getString(COURSE + "profile", "").strip();
        if (!profile.isEmpty() && CourseGenerationProfile.activeSection(config) == null) {
            errors.add(COURSE + "profile — Select a configured generation profile.");
        }
        // Missing values fall back to 2 and 8, so min 6 with max 4 is an error.
        if (config.getInt("weekly-tournament.min-players", 2) > config.getInt("weekly-tournament.max-players", 8)) {
            errors.add("weekly-tournament.min-players — Must be at most max-players.");
        }
        // With the pack enabled but no URL, requiring it is an error; otherwise the warning
        // depends on whether local auto-serving is on.
        if (config.getBoolean("resource-pack.enabled", true)
            && config.getString("resource-pack.url", "").isBlank()) {
            if (config.getBoolean("resource-pack.required", false)) {
                errors.add("resource-pack.url — Supply a delivery URL before requiring the pack for remote players.");
            } else if (config.getBoolean("resource-pack.serve", true)
                && config.getBoolean("resource-pack.local-auto", true)) {
                warnings.add("The pack is offered to local clients. Set resource-pack.url to offer it to remote players.");
            } else {
                warnings.add("A pack ZIP is exported. Set resource-pack.url to offer it to players.");
            }
        }
        return new Check(List.copyOf(errors), List.copyOf(warnings));
    }

    private String problem(String key, Object value) {
        // Rules are looked up by canonical path so profile and terrain variants share ranges and
        // lists; keys with no mapping use their own path.
        Object expected = sample(key);
        String canonical = canonical(key);
        if (canonical == null) {
            canonical = key;
        }
        if (expected instanceof Boolean) {
            return value instanceof Boolean ? null : "Use true or false.";
        }
        if (expected instanceof List<?>) {
            return listProblem(canonical, value);
        }
        if (expected instanceof Number) {
            // Rejects non-numbers, NaN and infinities, and binds number for the range check.
            if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
                return "Enter a finite number.";
            }
            // An Integer sample needs an Integer value, so YAML 12.0 is rejected; a Long passes
            // only for .seed keys.
            if (expected instanceof Integer
                && !(value instanceof Integer || key.endsWith(".seed") && value instanceof Long)) {
                return "Enter a whole number in range.";
            }
            return rangeProblem(canonical, number.doubleValue());
        }
        if (value instanceof String name) {
            // These two must carry no surrounding spaces, while other text is stripped before
            // textProblem.
            if ((canonical.equals(COURSE + "seed-mode")
                || canonical.equals("weekly-tournament.time-utc"))
                && !name.equals(name.strip())) {
                return "Remove the surrounding spaces.";
            }
            return textProblem(canonical, name.strip());
        }
        // Any other value type, such as a list where text is expected.
        return "Enter text.";
    }

    /**
     * Bounds are inclusive and keys without a rule get null; the .holes suffix covers
     * course.holes, and each course-events.weights entry gets 0–100.
     */
    private static String rangeProblem(String key, double value) {
        if (key.endsWith(".holes")) return range(value, 1, 18);
        if (key.startsWith("course-events.weights.")) return range(value, 0, 100);
        return switch (key) {
            case "turn-timeout-seconds" -> range(value, 10, Integer.MAX_VALUE);
            case "best-shot-choice-seconds" -> range(value, 5, Integer.MAX_VALUE);
            case "queue-countdown-seconds", "disc-shop.rotation-hours",
                "disc-shop.credits-per-basket" -> range(value, 0, Integer.MAX_VALUE);
            case "max-strokes-per-hole" -> range(value, 3, Integer.MAX_VALUE);
            case "ranked-seasons.minimum-rounds" -> range(value, 1, Integer.MAX_VALUE);
            case "ranked-seasons.length-days" -> range(value, 1, 365);
            case "weekly-tournament.signup-hours" -> range(value, 1, 168);
            case "weekly-tournament.min-players", "weekly-tournament.max-players" -> range(value, 2, 8);
            case "backups.interval-seconds", "backups.keep" -> range(value, 1, Integer.MAX_VALUE);
            case COURSE + "terrain-settings.elevation" -> range(value, 0, 32);
            case COURSE + "terrain-settings.fairway-width" -> range(value, 8, 28);
            case COURSE + "terrain-settings.obstacle-density",
                COURSE + "terrain-settings.hazard-density" -> range(value, 0, 1);
            case "course-events.chance-percent" -> range(value, 0, 100);
            case "course-events.thunderstorm.wind-scale" -> range(value, 0, 3);
            case "arcade.charges-per-disc" -> range(value, 0, 9);
            case "preview.seconds" -> range(value, 2, 10);
            case "spectating.long-putt-blocks" -> range(value, 1, 15);
            case "resource-pack.port" -> range(value, 1, 65_535);
            default -> null;
        };
    }

    private static String range(double value, int low, int high) {
        // Example: 18.5 holes fails because it exceeds 18, even though the message shows only
        // whole bounds.
        return value >= low && value <= high ? null : "Use a value from " + low + " to " + high + ".";
    }

    /**
     * Every item must pass: prizes need non-negative Integers, other lists need text their parser
     * accepts, and an unmatched list key rejects every item, so only an empty list passes.
     */
    private static String listProblem(String key, Object value) {
        if (!(value instanceof List<?> items)) return "Use a list.";
        for (Object item : items) {
            boolean valid = key.endsWith(".prizes")
                ? item instanceof Integer credits && credits >= 0
                : item instanceof String text && switch (key) {
                    case COURSE + "enabled-terrains" -> CourseTerrain.parse(text) != null;
                    case COURSE + "archetypes", TERRAIN_SETTINGS + "archetypes" -> HoleArchetype.parse(text) != null;
                    case "course-events.sequence" -> CourseEvent.parse(text) != null;
                    default -> false;
                };
            if (!valid) return "List contains an unsupported value.";
        }
        return null;
    }

    private static String textProblem(String key, String value) {
        // The value arrives stripped. An empty profile is allowed and means the base course
        // settings.
        return switch (key) {
            case COURSE + "profile" -> !value.isEmpty() && !value.matches("[A-Za-z0-9_-]+")
                ? "Use a profile ID." : null;
            case COURSE + "terrain" -> !value.equalsIgnoreCase("random")
                && CourseTerrain.parse(value) == null ? "Use random or a course terrain ID." : null;
            case COURSE + "seed-mode" -> !value.equalsIgnoreCase("random") && !value.equalsIgnoreCase("fixed")
                ? "Use random or fixed." : null;
            case "weekly-tournament.day" -> {
                // Case-insensitive DayOfWeek names, e.g. friday.
                try { DayOfWeek.valueOf(value.toUpperCase(Locale.ROOT)); yield null; }
                catch (IllegalArgumentException invalid) { yield "Enter a weekday."; }
            }
            case "weekly-tournament.time-utc" -> {
                // ISO local time such as 20:00 or 20:00:30.
                try { LocalTime.parse(value); yield null; }
                catch (DateTimeParseException invalid) { yield "Use a UTC time such as 20:00."; }
            }
            case "resource-pack.url" -> {
                // An empty URL is allowed; check handles a missing URL separately.
                if (value.isEmpty()) {
                    yield null;
                }
                try {
                    // URI.create throws IllegalArgumentException on bad syntax; beyond that a
                    // host, no user info and an http or https scheme, in any case, are required.
                    URI uri = URI.create(value);
                    if (uri.getHost() != null && uri.getUserInfo() == null
                        && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))) {
                        yield null;
                    }
                }
                catch (IllegalArgumentException ignored) {
                }
                yield "Use an absolute HTTP(S) URL.";
            }
            case "backups.offsite.url" -> {
                try {
                    OffsiteBackups.endpoint(value);
                    yield null;
                }
                catch (IllegalArgumentException invalid) {
                    // OffsiteBackups.endpoint's own exception message is shown as the problem.
                    yield invalid.getMessage();
                }
            }
            // Must look like an identifier: a letter or underscore, then letters, digits or
            // underscores.
            case "backups.offsite.authorization-env" -> value.matches("[A-Za-z_][A-Za-z0-9_]*")
                ? null : "Enter an environment variable name.";
            default -> null;
        };
    }
}
