// Stand-in for the server API (org.bukkit): something named by a namespaced key.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
