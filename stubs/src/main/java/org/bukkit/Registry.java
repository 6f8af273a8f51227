// Stand-in for the server API (org.bukkit): lookup of keyed server values by key.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.block.Biome;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Biome> BIOME = new SimpleRegistry<>(Biome.class);

    /** Null when no entry has the key. */
    T get(NamespacedKey key);

    /** A registry over every constant of a keyed enum. */
    final class SimpleRegistry<T extends Enum<T> & Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> map = new LinkedHashMap<>();

        SimpleRegistry(Class<T> type) {
            for (T value : type.getEnumConstants()) map.put(value.getKey(), value);
        }

        @Override
        public T get(NamespacedKey key) {
            return map.get(key);
        }

        @Override
        public Iterator<T> iterator() {
            return map.values().iterator();
        }
    }
}
