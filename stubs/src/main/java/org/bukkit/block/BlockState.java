// Stand-in for the server API (org.bukkit.block): a snapshot of a block.
package org.bukkit.block;

public interface BlockState {
}
