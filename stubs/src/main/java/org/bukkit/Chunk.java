// Stand-in for the server API (not the real Bukkit): a 16x16 column of a world, by chunk
// coordinates (block coordinates divided by 16).
package org.bukkit;

public interface Chunk {
    World getWorld();

    int getX();

    int getZ();
}
