// Stand-in for the server API (org.bukkit.block.data): block data with a level (e.g. light).
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    void setLevel(int level);
}
