// Stand-in for the server API (org.bukkit.persistence): typed plug-in values under namespaced keys.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** Null when the key is absent; throws when the stored value is of another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
