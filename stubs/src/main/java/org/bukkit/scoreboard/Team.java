// Stand-in for the server API (org.bukkit.scoreboard): entries sharing a prefix.
package org.bukkit.scoreboard;

public interface Team {

    String getPrefix();

    void setPrefix(String prefix);

    void addEntry(String entry);
}
