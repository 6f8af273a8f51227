// Stand-in for the server API (org.bukkit.scoreboard): where an objective is shown.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR
}
