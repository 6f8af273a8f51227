// Stand-in server (not the real server API): the server's main scoreboard and new empty ones.
package standin;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public final class StandInScoreboardManager implements ScoreboardManager {
    private final Scoreboard main = new StandInScoreboard();

    @Override
    public Scoreboard getMainScoreboard() {
        return main;
    }

    @Override
    public Scoreboard getNewScoreboard() {
        return new StandInScoreboard();
    }
}
