/*
 * Stores parties as Teams in a list and finds a player's party by scanning every party's current
 * members. Leaving depends on ownership: the owner's departure drops the whole Team from the list,
 * while anyone else is removed from the Team itself.
 */
package obvotia.normalDiscGolf.impl.manager.party;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import obvotia.normalDiscGolf.api.team.Team;

/**
 * Holds the parties. A party is a Team whose owner is the leader; members are changed directly
 * on the Team, so lookups always search the current members.
 */
public class PartyManager {
    private final List<Team> parties = new ArrayList<>();

    /**
     * The party the player belongs to as leader or member, or null.
     */
    public Team getPartyById(UUID playerId) {
        // The first party that contains the player wins, so a player in two parties is only ever
        // found in the earlier one.
        for (Team party : parties) {
            if (party.contains(playerId)) {
                return party;
            }
        }
        return null;
    }

    public void addParty(Team party) {
        parties.add(party);
    }

    /**
     * A leaving leader disbands the party. The Team keeps its member list, so the caller can still
     * tell the former members. A leaving member is only removed from the party.
     */
    public void leaveParty(UUID playerId) {
        Team party = getPartyById(playerId);
        if (party == null) {
            return;
        }
        if (party.getOwner().equals(playerId)) {
            parties.remove(party);
        } else {
            party.removePlayer(playerId);
        }
    }
}
