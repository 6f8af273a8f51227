// Stand-in for the server API (org.bukkit.generator): what a generator may know of its world.
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    /**
     * Bukkit's WorldInfo also gives getSeed and getEnvironment, which are absent here.
     */
    String getName();

    UUID getUID();

    /** The lowest block y, inclusive. */
    int getMinHeight();

    /** One above the highest block y. */
    int getMaxHeight();
}
