/*
 * Keeps a capacity-limited list of a round's teams and refuses duplicates. tick prunes offline
 * players from it before the round starts.
 */
package obvotia.normalDiscGolf.common.round;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import obvotia.normalDiscGolf.api.team.Team;

import org.bukkit.Bukkit;

/**
 * Holds a round's teams in the order they were added.
 */
public class DefaultRoundTeamManager {
    private final List<Team> teams = new ArrayList<>();
    private final int maxTeams;

    public DefaultRoundTeamManager(int maxTeams) {
        this.maxTeams = maxTeams;
    }

    /** A copy, so callers may remove teams while walking it. */
    public List<Team> getTeams() {
        return new ArrayList<>(teams);
    }

    public boolean isFull() {
        // With maxTeams zero or less, the manager is always full and accepts no team.
        return teams.size() >= maxTeams;
    }

    public boolean addTeam(Team team) {
        // contains uses equals, which compares teams by identity.
        if (isFull() || teams.contains(team)) return false;
        return teams.add(team);
    }

    public void removeTeam(Team team) {
        teams.remove(team);
    }

    /**
     * Drops members who went offline while the round waits to start, and the teams they empty.
     */
    public void tick() {
        for (Team team : getTeams()) {
            // Members are copied first, because removePlayer changes the live list being read.
            for (UUID id : List.copyOf(team.getTeamMembers()))
                if (Bukkit.getPlayer(id) == null) team.removePlayer(id);
            // Removes from the real list while the loop walks a copy, so the iteration is not
            // disturbed.
            if (team.getTeamMembers().isEmpty()) teams.remove(team);
        }
    }
}
