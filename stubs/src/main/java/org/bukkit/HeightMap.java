// Stand-in for the server API (org.bukkit): which blocks count when finding a column's top.
package org.bukkit;

/**
 * Lacks OCEAN_FLOOR and others.
 */
public enum HeightMap {
    /** The highest block that blocks movement or holds a fluid. */
    MOTION_BLOCKING,
    /** The highest block that is not air. */
    WORLD_SURFACE
}
