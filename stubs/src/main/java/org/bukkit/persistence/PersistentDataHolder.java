// Stand-in for the server API (org.bukkit.persistence): something carrying plug-in data.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
