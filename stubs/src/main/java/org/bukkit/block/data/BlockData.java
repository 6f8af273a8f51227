// Stand-in for the server API (org.bukkit.block.data): a block's material and state.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    BlockData clone();
}
