// Stand-in for the server API (org.bukkit.inventory): a player's main hand.
package org.bukkit.inventory;

public enum MainHand {
    LEFT,
    RIGHT
}
