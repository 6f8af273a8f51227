/*
 * Keeps a team as an ordered list of player ids, with the owner put in by the constructor as the
 * first member. addPlayer refuses a player already listed and any join once the list reaches
 * maximumPlayers. removePlayer hands ownership to the earliest remaining member when the owner
 * leaves.
 */
package obvotia.normalDiscGolf.impl.team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import obvotia.normalDiscGolf.api.team.Team;

/**
 * Starts with the owner as its only member. equals and hashCode stay those of Object.
 */
public class TeamImpl implements Team {
    private final List<UUID> members = new ArrayList<>();
    private final int maximumPlayers;
    private UUID owner;

    public TeamImpl(UUID owner, int maximumPlayers) {
        this.owner = owner;
        this.maximumPlayers = maximumPlayers;
        members.add(owner);
    }

    @Override
    public UUID getOwner() {
        return owner;
    }

    @Override
    public List<UUID> getTeamMembers() {
        // Callers get a read-only view, so every change has to go through addPlayer and
        // removePlayer; the view still shows later changes to the list.
        return Collections.unmodifiableList(members);
    }

    @Override
    public boolean contains(UUID player) {
        return members.contains(player);
    }

    @Override
    public int getMaximumPlayers() {
        return maximumPlayers;
    }

    @Override
    public boolean isFull() {
        // The owner counts toward the cap, so with maximumPlayers 1 the team is full from the
        // start and addPlayer refuses everyone.
        return members.size() >= maximumPlayers;
    }

    @Override
    public boolean addPlayer(UUID player) {
        if (isFull() || members.contains(player)) return false;
        return members.add(player);
    }

    @Override
    public boolean removePlayer(UUID player) {
        // remove drops only the first match, which is enough because addPlayer never lets a
        // duplicate in.
        if (!members.remove(player)) return false;
        // The owner of an emptied team is kept, so the team can still be named.
        if (player.equals(owner) && !members.isEmpty()) owner = members.get(0);
        return true;
    }
}
