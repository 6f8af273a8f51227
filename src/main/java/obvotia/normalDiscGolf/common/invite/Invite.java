/*
 * Holds one invite's sender, recipient and deadline.
 */
package obvotia.normalDiscGolf.common.invite;

import java.time.Instant;
import java.util.UUID;

/**
 * A pending party invite from inviter to invitee, valid until expiresAt.
 */
public record Invite(UUID inviter, UUID invitee, Instant expiresAt) {
    /**
     * The deadline instant itself already counts as expired.
     */
    public boolean expired(Instant now) {
        return !now.isBefore(expiresAt);
    }
}
