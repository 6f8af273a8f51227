// Stand-in for the server API (org.bukkit.block): the snapshot of a block with extra data.
package org.bukkit.block;

public interface TileState extends BlockState {
}
