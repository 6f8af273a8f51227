// Stand-in for the server API (not the real Bukkit): a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
