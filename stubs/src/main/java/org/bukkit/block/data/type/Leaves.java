// Stand-in for the server API (org.bukkit.block.data.type): leaves; persistent ones never decay.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Leaves extends Waterlogged {
    void setPersistent(boolean persistent);
}
