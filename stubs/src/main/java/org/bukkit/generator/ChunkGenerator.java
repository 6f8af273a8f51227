// Stand-in for the server API (org.bukkit.generator): a plug-in's world generator. The stand-in
// world calls generateSurface once for each chunk, the first time the chunk is touched; it has no
// vanilla noise, caves, decorations, mobs or structures, so the shouldGenerate answers only
// record the generator's wish.
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public abstract class ChunkGenerator {
    /** Writes the chunk's surface blocks; the default writes nothing. */
    public void generateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    /** Null lets the server choose the spawn. */
    public Location getFixedSpawnLocation(World world, Random random) {
        return null;
    }

    public boolean shouldGenerateNoise() {
        return false;
    }

    public boolean shouldGenerateCaves() {
        return false;
    }

    public boolean shouldGenerateDecorations() {
        return false;
    }

    public boolean shouldGenerateMobs() {
        return false;
    }

    public boolean shouldGenerateStructures() {
        return false;
    }

    /**
     * The blocks of one chunk while it is generated. x and z are 0..15 within the chunk; writes
     * outside the chunk or the world's height are ignored.
     */
    public interface ChunkData {
        /**
         * Only writes and the min height are offered; Bukkit's ChunkData also gives getMaxHeight
         * and reads blocks back.
         */
        int getMinHeight();

        void setBlock(int x, int y, int z, Material material);

        void setBlock(int x, int y, int z, BlockData blockData);
    }
}
