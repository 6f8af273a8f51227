// Stand-in for the server API (org.bukkit.block): one block position in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    /** A copy of the block's data; changing it does not change the block. */
    BlockData getBlockData();

    BlockState getState();

    Block getRelative(BlockFace face);

    Block getRelative(int modX, int modY, int modZ);

    boolean isEmpty();

    boolean isLiquid();

    boolean isPassable();

    void setType(Material type, boolean applyPhysics);

    void setBlockData(BlockData data, boolean applyPhysics);
}
