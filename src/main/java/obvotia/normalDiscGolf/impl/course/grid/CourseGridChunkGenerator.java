/*
 * Builds every chunk of a course world from a CourseGrid, writing each block column itself with
 * vanilla noise, caves, decorations, mobs and structures all turned off. Themed grids supply
 * column heights, liquid and surface materials, plus desert arches and landmarks. Other grids get
 * a layered column whose top depends on the tile type, the distance from the route and a
 * sine-based patch pattern. Themed worlds spawn at the first tee.
 */
package obvotia.normalDiscGolf.impl.course.grid;

import java.util.Random;

import obvotia.normalDiscGolf.impl.course.tile.TileTypes;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

public final class CourseGridChunkGenerator extends ChunkGenerator {
    private final CourseGrid grid;

    public CourseGridChunkGenerator(CourseGrid grid) {
        this.grid = grid;
    }

    @Override
    public void generateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData data) {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = chunkX * 16 + x;
                int wz = chunkZ * 16 + z;
                if (grid.isThemed()) {
                    CourseGrid.TerrainColumn column = grid.terrainColumn(wx, wz);
                    writeThemedColumn(data, x, z, column);
                    if (grid.terrain() == CourseTerrain.DESERT) {
                        ThemedCourse.ArchColumn arch = grid.archColumn(wx, wz, column.height());
                        // Desert arches overwrite the column from their bottom to their top with
                        // the same bands as the canyon walls.
                        if (arch != null)
                            for (int y = arch.bottom(); y <= arch.top(); y++) data.setBlock(x, y, z, canyonLayer(y));
                    }
                    TerrainLandmark landmark = grid.terrainLandmarkAt(wx, wz);
                    if (landmark != null) writeLandmark(data, x, z, wx, wz, column.height(), landmark);
                    // Themed columns skip the flat-course layering below.
                    continue;
                }
                int y = grid.surfaceHeight(wx, wz);
                TileTypes type = grid.surfaceType(wx, wz);
                double route = grid.routeDistance(wx + 0.5, wz + 0.5);
                // edge ranges about -1.6..1.6 and roughens the route-distance borders. At wx 0, wz
                // 0 it is 0.8 and patch is 0.45, so the top stays grass unless the tile type
                // overrides it.
                double edge = Math.sin(wx * 0.37) * 0.8 + Math.cos(wz * 0.29) * 0.8;
                double patch = Math.sin(wx / 5.7) * 0.55 + Math.cos(wz / 6.3) * 0.45
                        + Math.sin((wx + wz) / 14.0) * 0.3;
                Material surface = route > 8.0 + edge && patch > 0.65 ? Material.PODZOL
                        : route > 10.0 + edge && patch < -0.8 ? Material.COARSE_DIRT : Material.GRASS_BLOCK;
                if (type == TileTypes.WATER) {
                    // Water sits one block below the normal surface, and the layers below follow
                    // it down.
                    y--;
                    surface = Material.WATER;
                }
                if (type == TileTypes.SAND) surface = Material.SAND;
                if (type == TileTypes.TEE) surface = Material.GRASS_BLOCK;
                if (type == TileTypes.PIN
                        && Math.hypot(Math.floorMod(wx, 16) - 8, Math.floorMod(wz, 16) - 8) < 5.0 + edge * 0.4) {
                    surface = Material.MOSS_BLOCK;
                }
                // From the bottom the column is bedrock at y-6, stone at y-5..y-3 and dirt at
                // y-2..y-1, with clay at y-1 under water, then the surface block.
                data.setBlock(x, y - 6, z, Material.BEDROCK);
                for (int layerY = y - 5; layerY < y; layerY++) {
                    Material below = layerY < y - 2 ? Material.STONE : Material.DIRT;
                    if (type == TileTypes.WATER && layerY == y - 1) below = Material.CLAY;
                    data.setBlock(x, layerY, z, below);
                }
                data.setBlock(x, y, z, surface);
            }
        }
    }

    private static void writeLandmark(ChunkData data, int x, int z, int wx, int wz, int ground,
                                      TerrainLandmark landmark) {
        int top = landmark.base().y() + landmark.height();
        for (int y = ground + 1; y <= top; y++) {
            Material material = landmark.materialAt(wx, y, wz);
            // Leaves are made persistent so they do not decay; null materials write nothing.
            if (material == Material.JUNGLE_LEAVES) {
                Leaves leaves = (Leaves) material.createBlockData();
                leaves.setPersistent(true);
                data.setBlock(x, y, z, leaves);
            } else if (material != null) data.setBlock(x, y, z, material);
        }
    }

    private void writeThemedColumn(ChunkData data, int x, int z, CourseGrid.TerrainColumn column) {
        // A zero-depth column is left empty.
        if (column.depth() == 0) return;
        CourseTerrain terrain = grid.terrain();
        int surface = column.height();
        int liquid = surface - column.liquidDepth();
        // Example: surface 70, no liquid and depth 10 give rock at 60..66, fill at 67..69 and the
        // surface block at 70, while desert uses canyon bands for 60..68. The bottom never goes
        // below the world minimum.
        int bottom = Math.max(data.getMinHeight(), surface - column.depth());
        for (int y = bottom; y < liquid; y++) {
            Material material = terrain == CourseTerrain.DESERT && y < liquid - 1
                    ? canyonLayer(y)
                    : y < liquid - 3 ? terrain.rock : terrain.fill;
            data.setBlock(x, y, z, material);
        }
        // With liquid, the liquid level gets fill, and the blocks above it up to the surface get
        // the column's surface material.
        data.setBlock(x, liquid, z, column.liquidDepth() == 0 ? column.surface() : terrain.fill);
        for (int y = liquid + 1; y <= surface; y++) data.setBlock(x, y, z, column.surface());
    }

    private static Material canyonLayer(int y) {
        // A 13-block repeating band: 0-1 terracotta, 2-4 red sandstone, 8-9 orange terracotta, the
        // rest sandstone; floorMod maps y -1 to 12.
        int band = Math.floorMod(y, 13);
        return band == 0 || band == 1 ? Material.TERRACOTTA
                : band >= 2 && band <= 4 ? Material.RED_SANDSTONE
                : band == 8 || band == 9 ? Material.ORANGE_TERRACOTTA : Material.SANDSTONE;
    }

    @Override
    public Location getFixedSpawnLocation(World world, Random random) {
        if (!grid.isThemed()) return super.getFixedSpawnLocation(world, random);
        CourseGrid.GridPoint tee = grid.getTeePoints().get(0);
        return new Location(world, tee.x() + 0.5, tee.y(), tee.z() + 0.5);
    }

    @Override
    public boolean shouldGenerateNoise() { return false; }
    @Override
    public boolean shouldGenerateCaves() { return false; }
    @Override
    public boolean shouldGenerateDecorations() { return false; }
    @Override
    public boolean shouldGenerateMobs() { return false; }
    @Override
    public boolean shouldGenerateStructures() { return false; }
}
