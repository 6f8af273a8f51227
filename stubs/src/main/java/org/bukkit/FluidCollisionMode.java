// Stand-in for the server API (org.bukkit): whether ray traces stop at fluids.
package org.bukkit;

public enum FluidCollisionMode {
    /**
     * Lacks Bukkit's SOURCE_ONLY.
     */
    NEVER, ALWAYS
}
