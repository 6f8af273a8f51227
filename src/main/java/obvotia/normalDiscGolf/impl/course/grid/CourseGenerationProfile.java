/*
 * Resolves course-generation values from a config, letting a named profile under course.profiles
 * override keys of the base course section one key at a time. serverDefault uses the profile named
 * by course.profile, and selectable lists the profiles offered in the lobby. settings turns the
 * merged values into CourseGenerationSettings for a terrain chosen from the seed.
 */
package obvotia.normalDiscGolf.impl.course.grid;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;

public final class CourseGenerationProfile {
    /**
     * Used when a section is absent, so every lookup on it returns its default.
     */
    private static final ConfigurationSection EMPTY = new MemoryConfiguration();
    /**
     * Ids are limited to letters, digits, underscore and hyphen, so an id cannot add dots and
     * reach a deeper config path.
     */
    private static final Pattern ID = Pattern.compile("[a-zA-Z0-9_-]+");
    private static final Pattern WORD_SEPARATOR = Pattern.compile("[-_]+");
    private final ConfigurationSection base;
    private final ConfigurationSection overrides;
    private final String id;

    private CourseGenerationProfile(ConfigurationSection config, ConfigurationSection selected, String id) {
        ConfigurationSection section = config.getConfigurationSection("course");
        this.base = section == null ? EMPTY : section;
        this.overrides = selected == null ? EMPTY : selected;
        this.id = id;
    }

    public static CourseGenerationProfile serverDefault(ConfigurationSection config) {
        return new CourseGenerationProfile(config, activeSection(config), null);
    }

    public static ConfigurationSection activeSection(ConfigurationSection config) {
        // A blank or invalid name yields null, so only the base section applies.
        String active = config.getString("course.profile", "").trim();
        return ID.matcher(active).matches() ? config.getConfigurationSection("course.profiles." + active) : null;
    }

    public static List<CourseGenerationProfile> selectable(ConfigurationSection config) {
        if (!config.contains("course.profiles", true)) return List.of();
        ConfigurationSection profiles = config.getConfigurationSection("course.profiles");
        if (profiles == null) return List.of();
        // Keys are sorted for a stable order; invalid ids and profiles with lobby-selectable false
        // are dropped.
        return profiles.getKeys(false).stream().sorted().map(id -> selectable(config, id))
                .filter(Objects::nonNull).toList();
    }

    public static CourseGenerationProfile selectable(ConfigurationSection config, String id) {
        if (id == null || !ID.matcher(id).matches()) return null;
        String path = "course.profiles." + id;
        if (!config.contains(path, true)) return null;
        ConfigurationSection section = config.getConfigurationSection(path);
        return section != null && section.getBoolean("lobby-selectable", true)
                ? new CourseGenerationProfile(config, section, id) : null;
    }

    public String id() {
        return id;
    }

    public String label() {
        if (id == null) return "Server Default";
        // Words split on hyphens and underscores are capitalised, so night_links-pro becomes Night
        // Links Pro; an id made only of separators keeps the raw id.
        String label = WORD_SEPARATOR.splitAsStream(id).filter(part -> !part.isEmpty())
                .map(part -> part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1))
                .collect(Collectors.joining(" "));
        return label.isEmpty() ? id : label;
    }

    public int holes() {
        return Bounds.clamp(source("holes").getInt("holes", 18), 1, 18);
    }

    public Long fixedSeed() {
        // Mode and seed are looked up separately, so a profile may set fixed mode and inherit the
        // seed value from base.
        return "fixed".equalsIgnoreCase(source("seed-mode").getString("seed-mode", "random"))
                ? Long.valueOf(source("seed").getLong("seed", 2026L)) : null;
    }

    public long nextSeed() {
        Long seed = fixedSeed();
        return seed == null ? ThreadLocalRandom.current().nextLong() : seed.longValue();
    }

    public List<CourseTerrain> terrains() {
        CourseTerrain fixed = CourseTerrain.parse(source("terrain").getString("terrain", "random"));
        if (fixed != null) return List.of(fixed);
        // Used only when no single terrain parses; unknown names and duplicates are removed, and
        // an empty result means every environment terrain.
        List<CourseTerrain> terrains = source("enabled-terrains").getStringList("enabled-terrains")
                .stream().map(CourseTerrain::parse).filter(Objects::nonNull).distinct().toList();
        return terrains.isEmpty() ? CourseTerrain.environments() : terrains;
    }

    public CourseGenerationSettings settings(long seed) {
        List<CourseTerrain> terrains = terrains();
        // The seed is mixed with a constant before picking, so one seed always maps to the same
        // terrain, and a one-terrain list always yields that terrain.
        return settings(terrains.get(new Random(seed ^ 0x6A09E667F3BCC909L).nextInt(terrains.size())));
    }

    public CourseGenerationSettings settings(CourseTerrain terrain) {
        String prefix = "terrains." + terrain.id() + ".";
        // Archetypes come from the first non-empty list, in this order: profile terrain key,
        // profile general key, base terrain key, base general key.
        List<String> choices = overrides.getStringList(prefix + "archetypes");
        if (choices.isEmpty()) choices = overrides.getStringList("archetypes");
        if (choices.isEmpty()) choices = base.getStringList(prefix + "archetypes");
        if (choices.isEmpty()) choices = base.getStringList("archetypes");
        return new CourseGenerationSettings(terrain,
                source(prefix + "elevation").getInt(prefix + "elevation", terrain.elevation),
                source(prefix + "fairway-width").getInt(prefix + "fairway-width", terrain.fairwayWidth),
                source(prefix + "obstacle-density").getDouble(prefix + "obstacle-density", terrain.obstacles),
                source(prefix + "hazard-density").getDouble(prefix + "hazard-density", terrain.hazards),
                choices.stream().map(HoleArchetype::parse).filter(Objects::nonNull).distinct().toList());
    }

    private ConfigurationSection source(String path) {
        // A key the profile contains wins, while other keys still fall through to base.
        return overrides.contains(path) ? overrides : base;
    }
}
