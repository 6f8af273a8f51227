package obvotia.normalDiscGolf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.UUID;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.common.invite.InviteService;

import org.junit.jupiter.api.Test;

/** /ndg party: invites, the party's own queue and leave, and the refusals on the way. */
class PartyTest extends PluginTest {
    private static String said(String name, String line) {
        clear(name);
        run(name + " /ndg " + line);
        return chat(name);
    }

    @Test
    void partyFormsQueuesTogetherAndDisbands() {
        run("join Alice", "join Bob", "join Carol", "pack Alice successfully_loaded", "pack Bob successfully_loaded");
        clear("Bob");
        assertEquals("Party invite sent to Bob.", said("Alice", "party invite Bob"));
        assertTrue(chat("Bob").startsWith("Alice invited you to a disc golf party."), chat("Bob"));
        run("Alice /ndg party invite Carol");
        assertEquals("Bob joined the party.", said("Bob", "party accept"));
        assertEquals("Party invite declined.", said("Carol", "party reject"));
        assertEquals("You do not have a pending party invite.", said("Carol", "party accept"));
        assertEquals("Only the party leader can invite players.", said("Bob", "party invite Carol"));
        assertEquals("Party\nLeader: Alice\nMembers: Alice, Bob", said("Bob", "party"));

        assertEquals("Only the party leader can queue the party.", said("Bob", "queue doubles"));
        run("Alice /ndg party invite Carol");
        clear("Bob");
        assertEquals("Your party has been queued for Doubles.", said("Alice", "queue doubles"));
        assertEquals("Your party has been queued for Doubles.", chat("Bob"));
        assertEquals("Party invites must be accepted before queueing or starting a round.", said("Carol", "party accept"));
        assertEquals("Party invites are only available before queueing or starting a round.", said("Alice", "party invite Carol"));
        assertEquals("Party invites are only available before queueing or starting a round.", said("Carol", "party invite Bob"));
        clear("Bob");
        assertEquals("Your party left the disc golf queue.", said("Alice", "leave"));
        assertEquals("Your party left the disc golf queue.", chat("Bob"));
        assertFalse(manager().getRoundQueueManager().getQueuedRoundFormat(player("Bob").getUniqueId()).isPresent());

        clear("Alice");
        assertEquals("You left the party.", said("Bob", "party leave"));
        assertEquals("Bob left the party.", chat("Alice"));
        run("Alice /ndg party invite Bob", "Bob /ndg party accept");
        clear("Bob");
        assertEquals("The party was disbanded.", said("Alice", "party leave"));
        assertEquals("The party was disbanded.", chat("Bob"));
        assertNull(manager().getPartyManager().getPartyById(player("Bob").getUniqueId()));
        assertTrue(said("Bob", "party status").startsWith("You are not in a party."));
    }

    @Test
    void invitesRefuseBadTargetsFullPartiesAndGoneInviters() {
        run("join Dan", "join Eve", "join Fay", "join Gus", "join Hal");
        assertEquals("Use /ndg party invite <player>.", said("Dan", "party invite"));
        assertEquals("That player is not online.", said("Dan", "party invite Nobody"));
        assertEquals("You cannot invite yourself.", said("Dan", "party invite Dan"));
        for (String member : new String[]{"Eve", "Fay", "Gus"}) {
            run("Dan /ndg party invite " + member, member + " /ndg party accept");
        }
        assertEquals("Your party is full.", said("Dan", "party invite Hal"));
        assertEquals("Eve is already in a party.", said("Hal", "party invite Eve"));
        assertTrue(said("Eve", "party bogus").contains("/ndg party status - Show your party."));

        run("Dan /ndg party leave", "Hal /ndg party invite Eve", "quit Hal");
        assertEquals("The player who invited you is no longer online.", said("Eve", "party accept"));
        assertEquals("You do not have a pending party invite.", said("Eve", "party accept"));
    }

    @Test
    void inviteServiceKeepsTheNewestLiveInvite() {
        InviteService invites = new InviteService();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        UUID invitee = UUID.randomUUID();
        invites.createInvite(first, invitee, Duration.ofSeconds(60));
        invites.createInvite(second, invitee, Duration.ofSeconds(60));
        assertEquals(second, invites.consumeInvite(invitee).orElseThrow().inviter());
        assertTrue(invites.consumeInvite(invitee).isEmpty());
        invites.createInvite(first, invitee, Duration.ZERO);
        assertFalse(invites.rejectInvite(invitee), "an expired invite counts as absent");
    }
}
