/*
 * Builds the world for one course. The constructor generates the course grid for a division and
 * takes the world seed from it. For a themed grid it also sets the environment and a single-biome
 * provider from the grid's terrain. Chunk content comes from a generator built over the same grid.
 */
package obvotia.normalDiscGolf.impl.course.grid;

import java.util.List;
import java.util.Objects;

import obvotia.normalDiscGolf.common.division.Division;
import obvotia.normalDiscGolf.impl.course.CourseImpl;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Biome;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CourseGridWorldCreator extends WorldCreator {

    private final CourseImpl course;

    public CourseGridWorldCreator(@NotNull String name, CourseImpl course, Division division) {
        super(name);
        this.course = course;
        this.generateStructures(false);
        // Generation runs first, and the seed and terrain reads below come after it.
        course.grid().generate(division);
        this.seed(course.grid().seed());
        if (course.grid().isThemed()) {
            if (course.grid().terrain() == CourseTerrain.NETHER) this.environment(World.Environment.NETHER);
            NamespacedKey key = NamespacedKey.minecraft(course.grid().terrain().biome());
            // A biome key that is missing from the registry stops world creation with a
            // NullPointerException that names the key.
            Biome b = Objects.requireNonNull(Registry.BIOME.get(key), () -> "Missing biome " + key);
            // Every position, and the full biome list, report the one biome, so the whole world
            // shares it.
            this.biomeProvider(new BiomeProvider() {
                @Override
                public Biome getBiome(WorldInfo worldInfo, int x, int y, int z) {
                    return b;
                }

                @Override
                public List<Biome> getBiomes(WorldInfo worldInfo) {
                    return List.of(b);
                }
            });
        }
    }

    @Override
    public @Nullable ChunkGenerator generator() {
        // Each call makes a new generator, and every one of them wraps the same grid object.
        return new CourseGridChunkGenerator(course.grid());
    }
}
