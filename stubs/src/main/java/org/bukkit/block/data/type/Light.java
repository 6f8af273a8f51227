// Stand-in for the server API (org.bukkit.block.data.type): the invisible light block.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Waterlogged;

public interface Light extends Levelled, Waterlogged {
}
