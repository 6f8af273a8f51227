// Stand-in for the server API (org.bukkit.scoreboard): what an objective counts.
package org.bukkit.scoreboard;

import standin.StandInScoreboard;

public interface Criteria {
    /** Scores change only when a plug-in sets them. */
    Criteria DUMMY = new StandInScoreboard.NamedCriteria("dummy");
}
