// Stand-in for the server API (org.bukkit): the settings a new world is created from.
package org.bukkit;

import java.util.Random;

import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private long seed = new Random().nextLong();
    private World.Environment environment = World.Environment.NORMAL;

    public WorldCreator(String name) {
        if (name == null) throw new IllegalArgumentException("World name cannot be null");
        this.name = name;
    }

    public String name() {
        return name;
    }

    public long seed() {
        return seed;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    public World.Environment environment() {
        return environment;
    }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    /** Not kept: the stand-in world has no structures. */
    public WorldCreator generateStructures(boolean generate) {
        return this;
    }

    /** Not kept: the stand-in world has no biome lookups. */
    public WorldCreator biomeProvider(BiomeProvider biomeProvider) {
        return this;
    }

    /** The world's generator; null gives the server's own (in the stand-in, flat grass land). */
    public ChunkGenerator generator() {
        return null;
    }
}
