// Stand-in server (not the real server API): a scoreboard held in memory, with objectives, their
// scores per entry and teams.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class StandInScoreboard implements Scoreboard {
    private final Map<String, Column> objectives = new LinkedHashMap<>();
    private final Map<String, Group> teams = new LinkedHashMap<>();

    @Override
    public Objective registerNewObjective(String name, Criteria criteria, String displayName) {
        // Criteria and display name are neither checked nor kept here, while the real server
        // rejects null for both.
        if(objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Column column = new Column();
        objectives.put(name, column);
        return column;
    }

    @Override
    public Team registerNewTeam(String name) {
        if(teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Group group = new Group();
        teams.put(name, group);
        return group;
    }

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public void resetScores(String entry) {
        for(Column column : objectives.values()) column.scores.remove(entry);
    }

    /** A criteria known by name only. */
    public record NamedCriteria(String name) implements Criteria {
    }

    private final class Column implements Objective {
        private final Map<String, Integer> scores = new LinkedHashMap<>();
        private DisplaySlot slot;

        /** The title is drawn by the client only, so it is not kept. */
        @Override
        public void setDisplayName(String displayName) {
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            // A slot shows one objective; taking it clears it from the one that had it.
            if(slot != null) for(Column other : objectives.values()) if(other.slot == slot) other.slot = null;
            this.slot = slot;
        }

        @Override
        public Score getScore(String entry) {
            return new Cell(this, entry);
        }
    }

    private record Cell(Column column, String entry) implements Score {

        @Override
        public void setScore(int score) {
            column.scores.put(entry, score);
        }
    }

    private final class Group implements Team {
        private final Set<String> entries = new LinkedHashSet<>();
        private String prefix = "";

        @Override
        public String getPrefix() {
            return prefix;
        }

        @Override
        public void setPrefix(String prefix) {
            if(prefix == null) throw new IllegalArgumentException("Prefix cannot be null");
            this.prefix = prefix;
        }

        @Override
        public void addEntry(String entry) {
            // An entry belongs to one team per scoreboard, so it leaves any other team.
            for(Group group : teams.values()) group.entries.remove(entry);
            entries.add(entry);
        }
    }
}
