// Stand-in for the server API (org.bukkit.block): a sign's four lines of text.
package org.bukkit.block;

public interface Sign extends TileState {
    String getLine(int index);
}
