// Stand-in for the server API (org.bukkit): a world of blocks, entities, weather and time. The
// one implementation is standin.StandInWorld.
package org.bukkit;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World extends WorldInfo {
    Block getBlockAt(int x, int y, int z);

    int getHighestBlockYAt(int x, int z, HeightMap heightMap);

    boolean isChunkLoaded(int x, int z);

    /** Loads the chunk and keeps it loaded for the plug-in; false if the plug-in already had it. */
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);

    void removePluginChunkTickets(Plugin plugin);

    Location getSpawnLocation();

    WorldBorder getWorldBorder();

    List<Player> getPlayers();

    List<Entity> getEntities();

    /** Creates the entity, runs function on it, then returns it. */
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    /**
     * The first block the ray hits within maxDistance; fluids count by fluidCollisionMode and
     * blocks nothing collides with are skipped when ignorePassableBlocks is true.
     */
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                  FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data);

    <T> void spawnParticle(Particle particle, Location location, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force);

    /**
     * A harmless lightning flash. Returns nothing here: the stand-in has no lightning entity and
     * the plug-in ignores the strike the real server returns.
     */
    void strikeLightningEffect(Location location);

    void setStorm(boolean hasStorm);

    void setThundering(boolean thundering);

    void setWeatherDuration(int duration);

    void setThunderDuration(int duration);

    void setClearWeatherDuration(int duration);

    void setTime(long time);

    void setKeepSpawnInMemory(boolean keepLoaded);

    enum Environment {
        NORMAL, NETHER
    }
}
