/*
 * Defines the course terrain themes. Each theme bundles a display label, a vanilla biome key,
 * three integer and two fractional shaping values, and five block materials. The shaping values
 * and materials are package-private fields that other grid code reads directly, while id, label
 * and biome have accessors. parse maps text back to a constant.
 */
package obvotia.normalDiscGolf.impl.course.grid;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;

public enum CourseTerrain {
    PARKLAND("Parkland", "plains", 65, 4, 14, 0.24, 0.25,
            Material.GRASS_BLOCK, Material.DIRT, Material.STONE, Material.PODZOL, Material.MOSS_BLOCK),
    WOODLAND("Woodland", "old_growth_pine_taiga", 70, 7, 13, 0.68, 0.24,
            Material.GRASS_BLOCK, Material.DIRT, Material.STONE, Material.PODZOL, Material.MOSS_BLOCK),
    MOUNTAIN("Mountain", "windswept_hills", 104, 24, 15, 0.43, 0.24,
            Material.STONE, Material.ANDESITE, Material.STONE, Material.SNOW_BLOCK, Material.GRASS_BLOCK),
    DESERT("Desert", "badlands", 76, 11, 17, 0.33, 0.37,
            Material.SAND, Material.SANDSTONE, Material.TERRACOTTA, Material.RED_SAND, Material.SMOOTH_SANDSTONE),
    ISLAND("Island", "beach", 68, 5, 17, 0.46, 0.50,
            Material.GRASS_BLOCK, Material.SANDSTONE, Material.STONE, Material.SAND, Material.MOSS_BLOCK),
    NETHER("Nether", "crimson_forest", 72, 12, 15, 0.53, 0.55,
            Material.CRIMSON_NYLIUM, Material.NETHERRACK, Material.BLACKSTONE, Material.BASALT, Material.WARPED_NYLIUM),
    SKY("Sky", "end_highlands", 138, 11, 16, 0.32, 0.38,
            Material.GRASS_BLOCK, Material.TUFF, Material.CALCITE, Material.MOSS_BLOCK, Material.MOSS_BLOCK);

    private final String label;
    /**
     * The world creator passes this to NamespacedKey.minecraft, so it has to name a biome in the
     * minecraft namespace, or world creation fails.
     */
    private final String biome;
    final int altitude;
    final int elevation;
    final int fairwayWidth;
    /**
     * obstacles and hazards are fractions, and every constant sets them between 0.24 and 0.68.
     */
    final double obstacles;
    final double hazards;
    final Material surface;
    final Material fill;
    final Material rock;
    final Material accent;
    final Material green;

    CourseTerrain(String label, String biome, int altitude, int elevation, int fairwayWidth,
                  double obstacles, double hazards, Material surface, Material fill, Material rock,
                  Material accent, Material green) {
        this.label = label;
        this.biome = biome;
        this.altitude = altitude;
        this.elevation = elevation;
        this.fairwayWidth = fairwayWidth;
        this.obstacles = obstacles;
        this.hazards = hazards;
        this.surface = surface;
        this.fill = fill;
        this.rock = rock;
        this.accent = accent;
        this.green = green;
    }

    public String id() {
        // The constant name in lowercase, so DESERT gives "desert"; parse compares input against
        // this.
        return name().toLowerCase(Locale.ROOT);
    }

    public String label() {
        return label;
    }

    public String biome() {
        return biome;
    }

    /**
     * Trims the input and compares it with each id, ignoring case, so " Nether " yields NETHER.
     * Unmatched text gives null, and a null argument throws.
     */
    public static CourseTerrain parse(String value) {
        return Arrays.stream(values())
                .filter(terrain -> terrain.id().equalsIgnoreCase(value.trim()))
                .findFirst()
                .orElse(null);
    }

    /**
     * The themed terrains: every constant except PARKLAND.
     */
    public static List<CourseTerrain> environments() {
        return List.of(WOODLAND, MOUNTAIN, DESERT, ISLAND, NETHER, SKY);
    }
}
