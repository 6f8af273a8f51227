// Stand-in server (not the real server API): plug-in data kept in memory, each value under its
// namespaced key and checked against the type it is read with.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandInPersistentDataContainer implements PersistentDataContainer {
    // Values are immutable primitives (strings and the like), so copies can share them.
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "The key cannot be null");
        Objects.requireNonNull(type, "The type cannot be null");
        Objects.requireNonNull(value, "The value cannot be null");
        // The value is kept as given; the server stores type.toPrimitive of it and get runs
        // fromPrimitive, so a custom data type's conversion never runs here.
        values.put(key, type.getComplexType().cast(value));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if(value == null) return null;
        if(!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The found value " + value.getClass().getSimpleName()
                    + " under " + key + " cannot be read as " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** An independent container with the same values. */
    public StandInPersistentDataContainer copy() {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInPersistentDataContainer container && values.equals(container.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
