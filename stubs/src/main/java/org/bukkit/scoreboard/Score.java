// Stand-in for the server API (org.bukkit.scoreboard): one entry's score in one objective.
package org.bukkit.scoreboard;

public interface Score {

    void setScore(int score);
}
