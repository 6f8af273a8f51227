// Stand-in for the server API (org.bukkit.block): a snapshot of a block, written back by update.
package org.bukkit.block;

public interface BlockState {
    /** Writes the snapshot back; false when the block has since changed to another type. */
    boolean update();
}
