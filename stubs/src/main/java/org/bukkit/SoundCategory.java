// Stand-in for the server API (org.bukkit): the volume slider a sound plays under.
package org.bukkit;

public enum SoundCategory {
    PLAYERS
}
