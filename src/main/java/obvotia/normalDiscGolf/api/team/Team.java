/*
 * Models a group of player ids with a fixed capacity and an owner taken from join order. Its add
 * and remove calls report whether membership changed, and identity equality lets a team stay the
 * same map key while players come and go.
 */
package obvotia.normalDiscGolf.api.team;

import java.util.List;
import java.util.UUID;

/**
 * A round team or a party. Teams are compared by identity, since they are map keys while their
 * members change. Members keep the order they joined in.
 */
public interface Team {

    /**
     * The first member. When the owner leaves, the next member takes over.
     */
    UUID getOwner();

    /**
     * A read-only live view in join order.
     */
    List<UUID> getTeamMembers();

    boolean contains(UUID player);

    /**
     * The capacity given at creation, not the current member count.
     */
    int getMaximumPlayers();

    boolean isFull();

    /**
     * Returns false when the team is full or already holds the player.
     */
    boolean addPlayer(UUID player);

    boolean removePlayer(UUID player);

}
