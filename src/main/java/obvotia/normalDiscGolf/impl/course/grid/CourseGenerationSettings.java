/*
 * Holds the generation parameters for one terrain and normalises them on construction; the static
 * helpers read everything through the server-default profile.
 */
package obvotia.normalDiscGolf.impl.course.grid;

import java.util.List;
import java.util.Objects;

import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.configuration.ConfigurationSection;

/** Validated course generation parameters. */
public record CourseGenerationSettings(CourseTerrain terrain, int elevation, int fairwayWidth,
                                       double obstacleDensity, double hazardDensity,
                                       List<HoleArchetype> archetypes) {
    /**
     * Out-of-range values are clamped: elevation 40 becomes 32, width 5 becomes 8, density 1.7
     * becomes 1.0. A NaN or infinite density takes the terrain's default instead.
     */
    public CourseGenerationSettings {
        Objects.requireNonNull(terrain);
        elevation = Bounds.clamp(elevation, 0, 32);
        fairwayWidth = Bounds.clamp(fairwayWidth, 8, 28);
        obstacleDensity = normalize(obstacleDensity, terrain.obstacles);
        hazardDensity = normalize(hazardDensity, terrain.hazards);
        // An empty list means every archetype is allowed; otherwise the list is stored as an
        // immutable copy.
        archetypes = archetypes.isEmpty()
                ? List.of(HoleArchetype.values())
                : List.copyOf(archetypes);
    }

    private static double normalize(double value, double fallback) {
        return Double.isFinite(value) ? Bounds.clamp(value, 0.0, 1.0) : fallback;
    }

    public static CourseGenerationSettings defaults(CourseTerrain terrain) {
        return new CourseGenerationSettings(terrain, terrain.elevation, terrain.fairwayWidth,
                terrain.obstacles, terrain.hazards, List.of());
    }

    /**
     * Builds a fresh profile on each call, so without a fixed seed two calls return different
     * seeds.
     */
    public static long seed(ConfigurationSection config) {
        return CourseGenerationProfile.serverDefault(config).nextSeed();
    }

    public static int holes(ConfigurationSection config) {
        return CourseGenerationProfile.serverDefault(config).holes();
    }

    public static ConfigurationSection activeProfile(ConfigurationSection config) {
        return CourseGenerationProfile.activeSection(config);
    }

    /**
     * The terrain is picked from the seed, so the same seed gives the same terrain.
     */
    public static CourseGenerationSettings read(ConfigurationSection config, long seed) {
        return CourseGenerationProfile.serverDefault(config).settings(seed);
    }

    public static List<CourseTerrain> availableTerrains(ConfigurationSection config) {
        return CourseGenerationProfile.serverDefault(config).terrains();
    }

    public static CourseGenerationSettings read(ConfigurationSection config, CourseTerrain terrain) {
        return CourseGenerationProfile.serverDefault(config).settings(terrain);
    }
}
