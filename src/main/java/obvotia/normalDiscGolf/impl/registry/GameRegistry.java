/*
 * Generic keyed store backed by a HashMap and exposed read-only through an unmodifiable view.
 * While frozen, register, unregister and clearEntries throw UnsupportedOperationException. A null
 * id or entry is rejected with NullPointerException.
 */
package obvotia.normalDiscGolf.impl.registry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class GameRegistry<K, V> {
    private final Map<K, V> entries = new HashMap<>();
    /**
     * The view wraps the map rather than copying it, so it reflects later changes to entries.
     */
    private final Map<K, V> view = Collections.unmodifiableMap(this.entries);
    private boolean frozen;

    public Map<K, V> getBackingMap(){
        return this.view;
    }

    public V get(K id){
        return this.entries.get(id);
    }

    public boolean isFrozen(){
        return this.frozen;
    }

    public void freeze(){
        this.frozen = true;
    }

    public void unfreeze(){
        this.frozen = false;
    }

    public void register(K id, V entry){
        requireMutable();
        this.entries.put(Objects.requireNonNull(id), Objects.requireNonNull(entry));
    }

    public void unregister(K id){
        requireMutable();
        this.entries.remove(Objects.requireNonNull(id));
    }

    public void clearEntries(){
        requireMutable();
        this.entries.clear();
    }

    public void set(Map<K, V> newEntries){
        // Copies first because newEntries may be this registry's own view. Without the copy,
        // clearing entries would empty that view before putAll reads it.
        Map<K, V> copy = new HashMap<>(newEntries);
        this.entries.clear();
        this.entries.putAll(copy);
    }

    private void requireMutable(){
        if (this.frozen){
            throw new UnsupportedOperationException("This registry is frozen");
        }
    }

}
