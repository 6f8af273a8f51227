// Stand-in server (not the real server API): an in-memory world. Blocks are kept per chunk in
// 16-high sections, allocated when first written. A chunk is generated the first time anything
// touches it: by the world's ChunkGenerator (its generateSurface) when the creator names one,
// otherwise as flat grass land with the surface at y 64. Entities spawned here are tracked in a
// list; sounds, particles and weather are accepted but nothing is shown.
package standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StandInWorld implements World {
    /** Half the side of the vanilla default border, 59,999,968 blocks wide. */
    private static final double BORDER_RADIUS = 29_999_984;
    private static final int FLAT_SURFACE = 64;
    // Shared default data per material; never changed, since blocks hand out copies.
    private static final Map<Material, BlockData> DEFAULTS = new EnumMap<>(Material.class);

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final long seed;
    private final ChunkGenerator generator;
    private final int minHeight, maxHeight;
    /** Chunk key to sections; a null section or entry is air. */
    private final Map<Long, BlockData[][]> chunks = new HashMap<>();
    private final Map<Plugin, Set<Long>> tickets = new HashMap<>();
    private final Set<Entity> entities = new LinkedHashSet<>();
    /**
     * Only the inside test works here, always against the default border around 0, 0, whereas the
     * real server's border can be resized and moved.
     */
    private final WorldBorder border = this::insideBorder;
    private Location spawn;

    public StandInWorld(WorldCreator creator) {
        this.name = creator.name();
        this.seed = creator.seed();
        this.generator = creator.generator();
        // Vanilla heights: the overworld spans y -64..319, the nether 0..255.
        boolean nether = creator.environment() == Environment.NETHER;
        // The End also gets the overworld's range here, whereas vanilla gives it 0..255 like the
        // nether.
        this.minHeight = nether ? 0 : -64;
        this.maxHeight = nether ? 256 : 320;
    }

    // ---- blocks ----

    static BlockData defaultData(Material material) {
        if (material.isAir()) return null;
        return DEFAULTS.computeIfAbsent(material, Material::createBlockData);
    }

    /** The stored data at a position, null for air; not a copy, so callers must not change it. */
    BlockData dataAt(int x, int y, int z) {
        if (y < minHeight || y >= maxHeight) return null;
        BlockData[] section = chunk(x >> 4, z >> 4)[(y - minHeight) >> 4];
        return section == null ? null : section[index(x, y, z)];
    }

    /** Writes data (kept as given, so callers pass a copy). */
    void store(int x, int y, int z, BlockData data) {
        if (y < minHeight || y >= maxHeight) return;
        write(chunk(x >> 4, z >> 4), x, y, z, data);
    }

    private void write(BlockData[][] sections, int x, int y, int z, BlockData data) {
        if (data != null && data.getMaterial().isAir()) data = null;
        int s = (y - minHeight) >> 4;
        if (sections[s] == null) {
            if (data == null) return;
            sections[s] = new BlockData[4096];
        }
        sections[s][index(x, y, z)] = data;
    }

    private int index(int x, int y, int z) {
        return ((y - minHeight) & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | (chunkZ & 0xFFFFFFFFL);
    }

    /** The chunk's sections, generating the chunk the first time it is touched. */
    private BlockData[][] chunk(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        BlockData[][] sections = chunks.get(key);
        if (sections != null) return sections;
        sections = new BlockData[(maxHeight - minHeight) >> 4][];
        // Stored before generating, so a generator that reads the world does not recurse.
        chunks.put(key, sections);
        ChunkData data = new ChunkData(sections, chunkX, chunkZ);
        if (generator != null) {
            // Seeded from the world seed and chunk position, so a chunk always comes out the same.
            Random random = new Random(seed ^ chunkX * 341873128712L ^ chunkZ * 132897987541L);
            // Only generateSurface runs here, whereas the real server also calls the generator's
            // noise, bedrock and cave stages and its populators.
            generator.generateSurface(this, random, chunkX, chunkZ, data);
        } else {
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                data.setBlock(x, minHeight, z, Material.BEDROCK);
                for (int y = minHeight + 1; y < FLAT_SURFACE; y++)
                    data.setBlock(x, y, z, y < FLAT_SURFACE - 3 ? Material.STONE : Material.DIRT);
                data.setBlock(x, FLAT_SURFACE, z, Material.GRASS_BLOCK);
            }
        }
        return sections;
    }

    /** One chunk under generation; x and z are 0..15 and writes outside the chunk are ignored. */
    private final class ChunkData implements ChunkGenerator.ChunkData {
        private final BlockData[][] sections;
        private final int chunkX, chunkZ;

        ChunkData(BlockData[][] sections, int chunkX, int chunkZ) {
            this.sections = sections;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        @Override
        public int getMinHeight() {
            return minHeight;
        }

        @Override
        public void setBlock(int x, int y, int z, Material material) {
            set(x, y, z, defaultData(material));
        }

        @Override
        public void setBlock(int x, int y, int z, BlockData blockData) {
            set(x, y, z, blockData.clone());
        }

        private void set(int x, int y, int z, BlockData data) {
            if (x < 0 || x > 15 || z < 0 || z > 15 || y < minHeight || y >= maxHeight) return;
            write(sections, chunkX * 16 + x, y, chunkZ * 16 + z, data);
        }
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    public int getHighestBlockYAt(int x, int z) {
        return getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING);
    }

    @Override
    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        // Every height map other than WORLD_SURFACE acts as MOTION_BLOCKING here, so OCEAN_FLOOR
        // still stops at water and the NO_LEAVES map at leaves, unlike the real server.
        for (int y = maxHeight - 1; y >= minHeight; y--) {
            BlockData data = dataAt(x, y, z);
            if (data == null) continue;
            Material type = data.getMaterial();
            if (heightMap == HeightMap.WORLD_SURFACE || type.isSolid() || type == Material.WATER || type == Material.LAVA)
                return y;
        }
        return minHeight - 1;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return chunks.containsKey(chunkKey(x, z));
    }

    @Override
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        chunk(x, z);
        return tickets.computeIfAbsent(plugin, ignored -> new HashSet<>()).add(chunkKey(x, z));
    }

    @Override
    public void removePluginChunkTickets(Plugin plugin) {
        // Chunks are never unloaded here, so dropping the tickets is all there is to do.
        tickets.remove(plugin);
    }

    // ---- ray traces ----

    /**
     * Walks the blocks along the ray in order (a voxel walk) and tests each one's box: full
     * cubes, with slabs as their lower half.
     */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        if (start.getWorld() != this) throw new IllegalArgumentException("Location start must be in this world");
        if (direction.lengthSquared() <= 0) throw new IllegalArgumentException("Direction's magnitude must be greater than 0");
        if (maxDistance < 0) return null;
        Vector origin = start.toVector();
        Vector dir = direction.clone().normalize();
        int bx = start.getBlockX(), by = start.getBlockY(), bz = start.getBlockZ();
        int stepX = (int) Math.signum(dir.getX()), stepY = (int) Math.signum(dir.getY()), stepZ = (int) Math.signum(dir.getZ());
        double deltaX = Math.abs(1 / dir.getX()), deltaY = Math.abs(1 / dir.getY()), deltaZ = Math.abs(1 / dir.getZ());
        double nextX = boundary(origin.getX(), bx, dir.getX()), nextY = boundary(origin.getY(), by, dir.getY()),
                nextZ = boundary(origin.getZ(), bz, dir.getZ());
        while (true) {
            RayTraceResult hit = hitBlock(bx, by, bz, origin, dir, maxDistance, fluidCollisionMode, ignorePassableBlocks);
            if (hit != null) return hit;
            double next = Math.min(nextX, Math.min(nextY, nextZ));
            if (next > maxDistance) return null;
            if (nextX == next) {
                bx += stepX;
                nextX += deltaX;
            } else if (nextY == next) {
                by += stepY;
                nextY += deltaY;
            } else {
                bz += stepZ;
                nextZ += deltaZ;
            }
            // Nothing lies beyond the world's height.
            if ((by < minHeight && stepY <= 0) || (by >= maxHeight && stepY >= 0)) return null;
        }
    }

    /** Distance along the ray to the first block boundary on one axis. */
    private static double boundary(double start, int block, double dir) {
        if (dir > 0) return (block + 1 - start) / dir;
        if (dir < 0) return (start - block) / -dir;
        return Double.POSITIVE_INFINITY;
    }

    private RayTraceResult hitBlock(int x, int y, int z, Vector origin, Vector dir, double maxDistance,
                                    FluidCollisionMode fluids, boolean ignorePassable) {
        BlockData data = dataAt(x, y, z);
        if (data == null) return null;
        Material type = data.getMaterial();
        if (type == Material.WATER || type == Material.LAVA) {
            // SOURCE_ONLY acts as ALWAYS here, so flowing water and lava stop the ray too, and
            // each fluid is hit as a full cube, whereas the real server hits only source blocks
            // with SOURCE_ONLY and uses the fluid's height.
            if (fluids == FluidCollisionMode.NEVER) return null;
        } else if (ignorePassable && !type.isSolid()) {
            return null;
        }
        // Chains and lone iron bars are thin posts, a closed bottom trapdoor a thin plate, as in
        // the game; other blocks are full cubes or bottom slabs.
        double post = type == Material.CHAIN ? 1.5 / 16 : type == Material.IRON_BARS ? 1.0 / 16 : 0.5;
        // Every slab, top and double ones included, is taken as a bottom half, and every trapdoor
        // as closed at the bottom whatever its state, whereas the real server uses each block's
        // own shape.
        double top = type.name().endsWith("_SLAB") ? 0.5 : type.name().endsWith("_TRAPDOOR") ? 3.0 / 16 : 1;
        BoundingBox box = new BoundingBox(x + 0.5 - post, y, z + 0.5 - post, x + 0.5 + post, y + top, z + 0.5 + post);
        Block block = new StandInBlock(this, x, y, z);
        // A ray starting inside the block hits it at once, on the face it points away from, as
        // in the game.
        if (box.contains(origin)) return new RayTraceResult(origin, block, facing(dir.clone().multiply(-1)));
        RayTraceResult hit = box.rayTrace(origin, dir, maxDistance);
        return hit == null ? null : new RayTraceResult(hit.getHitPosition(), block, hit.getHitBlockFace());
    }

    private static BlockFace facing(Vector dir) {
        BlockFace best = BlockFace.UP;
        for (BlockFace face : BlockFace.values()) {
            if (face.getDirection().dot(dir) > best.getDirection().dot(dir)) best = face;
        }
        return best;
    }

    // ---- entities and players ----

    /** Creates the entity through StandInEntities (which adds it here), then runs function on it. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        Location at = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        T entity = StandInEntities.create(clazz, at);
        if (function != null) function.accept(entity);
        return entity;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Spawned entities, then the players in this world. */
    @Override
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(getPlayers());
        return all;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) if (player.getWorld() == this) players.add(player);
        return players;
    }

    // ---- world info, spawn and border ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public int getMinHeight() {
        return minHeight;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * The generator's fixed spawn, on its block corner as the real server stores it; otherwise
     * the top of the column at 0, 0.
     */
    @Override
    public Location getSpawnLocation() {
        if (spawn == null) {
            Location fixed = generator == null ? null : generator.getFixedSpawnLocation(this, new Random(seed));
            spawn = fixed != null
                    ? new Location(this, fixed.getBlockX(), fixed.getBlockY(), fixed.getBlockZ(), fixed.getYaw(), 0)
                    : new Location(this, 0, getHighestBlockYAt(0, 0) + 1, 0);
        }
        return spawn.clone();
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    /** The default border around 0, 0, tested on the block the location is in. */
    private boolean insideBorder(Location location) {
        if (location.getWorld() != this) return false;
        int x = location.getBlockX(), z = location.getBlockZ();
        return x + 1 > -BORDER_RADIUS && x < BORDER_RADIUS && z + 1 > -BORDER_RADIUS && z < BORDER_RADIUS;
    }

    // ---- effects, weather and time: accepted, nothing is shown or kept ----

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /**
     * The real server sends these sounds, and the particles and lightning below, to nearby
     * players.
     */
    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force) {
    }

    @Override
    public void strikeLightningEffect(Location location) {
    }

    @Override
    public void setStorm(boolean hasStorm) {
    }

    @Override
    public void setThundering(boolean thundering) {
    }

    @Override
    public void setWeatherDuration(int duration) {
    }

    @Override
    public void setThunderDuration(int duration) {
    }

    @Override
    public void setClearWeatherDuration(int duration) {
    }

    @Override
    public void setTime(long time) {
    }

    @Override
    public void setKeepSpawnInMemory(boolean keepLoaded) {
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }
}
