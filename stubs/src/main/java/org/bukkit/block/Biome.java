// Stand-in for the server API (org.bukkit.block): the biomes the course terrains name.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Biome implements Keyed {
    BADLANDS, BEACH, CRIMSON_FOREST, END_HIGHLANDS, OLD_GROWTH_PINE_TAIGA, PLAINS, WINDSWEPT_HILLS;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
