// Stand-in for the server API (org.bukkit.scoreboard): objectives, scores and teams.
package org.bukkit.scoreboard;

public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, String displayName);

    Team registerNewTeam(String name);

    Team getTeam(String name);

    void resetScores(String entry);
}
