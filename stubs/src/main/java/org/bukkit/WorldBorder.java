// Stand-in for the server API (org.bukkit): the square edge of a world.
package org.bukkit;

public interface WorldBorder {
    boolean isInside(Location location);
}
