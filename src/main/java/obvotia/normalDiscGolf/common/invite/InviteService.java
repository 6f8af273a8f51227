/*
 * Keeps party invites in memory, one per invitee. Accepting and rejecting both remove the invite,
 * and expiry is checked only at that moment.
 */
package obvotia.normalDiscGolf.common.invite;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Pending invites, at most one per invitee: a newer invite replaces an older one. Expired invites
 * count as absent and are dropped when they are looked at.
 */
public class InviteService {
    /**
     * Keying by invitee is what caps each player at one pending invite.
     */
    private final Map<UUID, Invite> pending = new HashMap<>();

    public Invite createInvite(UUID inviter, UUID invitee, Duration ttl) {
        Invite invite = new Invite(inviter, invitee, Instant.now().plus(ttl));
        // put overwrites any earlier invite to the same invitee, whoever sent it.
        pending.put(invitee, invite);
        return invite;
    }

    /**
     * Removes the invitee's invite and returns it, or empty when there is none or it has expired.
     */
    public Optional<Invite> consumeInvite(UUID invitee) {
        // Removing before the expiry check drops an expired invite on this call instead of keeping
        // it.
        Invite invite = pending.remove(invitee);
        if (invite == null || invite.expired(Instant.now())) {
            return Optional.empty();
        }
        return Optional.of(invite);
    }

    /**
     * True when a live invite was pending and is now dropped.
     */
    public boolean rejectInvite(UUID invitee) {
        // Rejecting consumes the invite, so it cannot be accepted afterwards.
        return consumeInvite(invitee).isPresent();
    }
}
