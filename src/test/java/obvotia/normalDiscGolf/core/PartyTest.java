/*
 * Drives the party commands as several chat players and checks each reply, plus what teammates
 * receive without typing. The first test takes one party through its whole life in order: invites,
 * an accept and a reject, leader-only actions, queueing for Doubles, leaving the queue, a member
 * leaving and the leader disbanding. Each step relies on the state the step before left behind.
 * The second test checks the refusals for a missing, offline or self target, a member of another
 * party, a full party and an inviter who has gone offline.
 */
package obvotia.normalDiscGolf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvotia.normalDiscGolf.PluginTest;

import org.junit.jupiter.api.Test;

/** /ndg party: invites, the party's own queue and leave, and the refusals on the way. */
class PartyTest extends PluginTest {
    @Test
    void partyFormsQueuesTogetherAndDisbands() {
        run("join Alice", "join Bob", "join Carol", "pack Alice successfully_loaded", "pack Bob successfully_loaded");
        // Clearing Bob first means chat("Bob") holds only the invite notice.
        clear("Bob");
        assertEquals("Party invite sent to Bob.", says("Alice", "/ndg party invite Bob"));
        assertTrue(chat("Bob").startsWith("Alice invited you to a disc golf party."), chat("Bob"));
        // Carol's invite is left pending so she can reject it two lines down.
        run("Alice /ndg party invite Carol");
        assertEquals("Bob joined the party.", says("Bob", "/ndg party accept"));
        assertEquals("Party invite declined.", says("Carol", "/ndg party reject"));
        // The reject used up the invite, so a second answer finds nothing.
        assertEquals("You do not have a pending party invite.", says("Carol", "/ndg party accept"));
        assertEquals("Only the party leader can invite players.", says("Bob", "/ndg party invite Carol"));
        // The leader is named first, and the members list includes the leader.
        assertEquals("Party\nLeader: Alice\nMembers: Alice, Bob", says("Bob", "/ndg party"));

        // Once a player is in a party, only its leader may queue.
        assertEquals("Only the party leader can queue the party.", says("Bob", "/ndg queue doubles"));
        // Carol gets a fresh pending invite so that the accept below can be refused while the
        // party is queued.
        run("Alice /ndg party invite Carol");
        clear("Bob");
        assertEquals("Your party has been queued for Doubles.", says("Alice", "/ndg queue doubles"));
        // Bob receives the queue notice although only Alice typed.
        assertEquals("Your party has been queued for Doubles.", chat("Bob"));
        assertEquals("Party invites must be accepted before queueing or starting a round.", says("Carol", "/ndg party accept"));
        assertEquals("Party invites are only available before queueing or starting a round.", says("Alice", "/ndg party invite Carol"));
        // Carol still holds the invite from the queued party, and her own invite is refused with
        // the same message.
        assertEquals("Party invites are only available before queueing or starting a round.", says("Carol", "/ndg party invite Bob"));
        clear("Bob");
        assertEquals("Your party left the disc golf queue.", says("Alice", "/ndg leave"));
        assertEquals("Your party left the disc golf queue.", chat("Bob"));
        // Leaving is checked in the queue manager as well as in chat: Bob's queued format is gone.
        assertFalse(manager().getRoundQueueManager().getQueuedRoundFormat(player("Bob").getUniqueId()).isPresent());

        clear("Alice");
        // A non-leader leaving keeps the party and tells the leader.
        assertEquals("You left the party.", says("Bob", "/ndg party leave"));
        assertEquals("Bob left the party.", chat("Alice"));
        run("Alice /ndg party invite Bob", "Bob /ndg party accept");
        clear("Bob");
        // When the leader leaves, the party is disbanded, and leadership does not pass to Bob.
        assertEquals("The party was disbanded.", says("Alice", "/ndg party leave"));
        assertEquals("The party was disbanded.", chat("Bob"));
        // Looked up with Bob's UUID, the party manager finds no party.
        assertNull(manager().getPartyManager().getPartyById(player("Bob").getUniqueId()));
        assertTrue(says("Bob", "/ndg party status").startsWith("You are not in a party."));
    }

    @Test
    void invitesRefuseBadTargetsFullPartiesAndGoneInviters() {
        // Hal is spare, so he can be the invite that meets a full party.
        run("join Dan", "join Eve", "join Fay", "join Gus", "join Hal");
        assertEquals("Use /ndg party invite <player>.", says("Dan", "/ndg party invite"));
        assertEquals("That player is not online.", says("Dan", "/ndg party invite Nobody"));
        assertEquals("You cannot invite yourself.", says("Dan", "/ndg party invite Dan"));
        for (String member : new String[]{"Eve", "Fay", "Gus"}) {
            run("Dan /ndg party invite " + member, member + " /ndg party accept");
        }
        // Dan plus the three who accepted makes four members, and the party counts as full.
        assertEquals("Your party is full.", says("Dan", "/ndg party invite Hal"));
        assertEquals("Eve is already in a party.", says("Hal", "/ndg party invite Eve"));
        // An unknown subcommand is answered with the help listing.
        assertTrue(says("Eve", "/ndg party bogus").contains("/ndg party status - Show your party."));

        // Hal's newer invite replaces Gus's, so Eve's accept answers Hal's.
        run("Dan /ndg party leave", "Gus /ndg party invite Eve", "Hal /ndg party invite Eve", "quit Hal");
        assertEquals("The player who invited you is no longer online.", says("Eve", "/ndg party accept"));
        // The accept that failed still used up the invite.
        assertEquals("You do not have a pending party invite.", says("Eve", "/ndg party accept"));
    }
}
