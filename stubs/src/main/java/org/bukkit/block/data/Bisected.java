// Stand-in for the server API (org.bukkit.block.data): block data with a top and bottom half.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
}
