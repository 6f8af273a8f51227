/*
 * Exercises /ndg and /throwdisc on a two-hole course with one course profile, river, whose terrain
 * is woodland. Tests send command lines as joined players or as the console and compare the chat
 * that comes back. tab asks the server's command map to complete a partial line. Operator status
 * changes what is shown, so a test that revokes it either grants it back or uses a player that no
 * other test relies on.
 */
package obvotia.normalDiscGolf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;

import org.junit.jupiter.api.Test;

/** Registration of /ndg and /throwdisc with their aliases, dispatch of words, tab completion. */
@PluginTest.Settings("course:\n  holes: 2\n  profiles:\n    river:\n      terrain: woodland")
class CommandTest extends PluginTest {
    /**
     * The line has no leading slash, and the completions are for its last, possibly partial, word.
     */
    private static List<String> tab(String name, String line) {
        return server.getCommandMap().tabComplete(player(name), line);
    }

    @Test
    void everyLabelReachesItsCommand() {
        run("join Alice");
        // All four labels must reach the same command: 'leave' gives the same not-queued reply
        // through each one.
        for (String label : List.of("ndg", "dg", "discGolf", "normaldiscgolf")) {
            clear("Alice");
            run("Alice /" + label + " leave");
            assertEquals("You are not currently queued.", chat("Alice"), label);
        }
        for (String label : List.of("throwdisc", "tdisc")) {
            clear("Alice");
            run("Alice /" + label);
            // With no arguments, both labels answer with the usage line.
            assertEquals("Use /throwdisc <disc> <backhand|forehand>.", chat("Alice"), label);
        }
    }

    @Test
    void unknownWordsGetHelpAndTheConsoleOnlyItsOwnWords() {
        run("join Bob", "Bob /ndg foo");
        assertTrue(chat("Bob").contains("/ndg queue <ffa|doubles|"), chat("Bob"));
        assertTrue(chat("Bob").contains("/ndg profile save"), "operators see the profile lines");
        // Revoked so the non-operator help can be checked, then granted back for the console
        // checks that follow.
        player("Bob").setOp(false);
        clear("Bob");
        run("Bob /ndg");
        assertTrue(chat("Bob").contains("/throwdisc <putter|midrange|driver>"), chat("Bob"));
        assertFalse(chat("Bob").contains("/ndg profile"), chat("Bob"));
        player("Bob").setOp(true);

        // The console is refused gameplay words but still gets the help lines.
        assertTrue(console("/ndg foo").contains("[console] Only players can use disc golf gameplay commands."));
        assertTrue(console("/ndg help").contains("[console] /ndg leave - Leave the queue."));
    }

    @Test
    void queueAndRoundWordsRefuseWithoutARound() {
        run("join Carol");
        // Each row holds the words after /ndg and the one reply expected. A word other than new
        // after ffa, an unknown terrain, and extra words all get the same terrain refusal.
        String[][] cases = {
                {"queue golf", "Unknown round format. Available formats: ffa, doubles, match, best-shot, worst-shot, "
                        + "one-disc, disc-roulette, elimination, ace-race, closest-to-pin, arcade, daily."},
                {"queue weekly", "Use /ndg tournament signup for the weekly tournament."},
                {"queue featured", "Use /ndg tournament signup for the weekly tournament."},
                {"queue ffa abc woodland", "That terrain is unavailable for this mode or course preset."},
                {"queue ffa new lava", "That terrain is unavailable for this mode or course preset."},
                {"queue ffa new woodland river extra", "That terrain is unavailable for this mode or course preset."},
                {"status", "You are not in a round or queue."},
                {"dequeue", "You are not currently queued."},
                {"scorecard", "You are not in an active round."},
                {"summary", "Finish a round to see a round summary."},
                {"cancel", "You are not in an active or preparing round."},
        };
        for (String[] each : cases) {
            clear("Carol");
            run("Carol /ndg " + each[0]);
            assertEquals(each[1], chat("Carol"), each[0]);
        }
        // None of the refused queue words may leave a queued round behind.
        assertTrue(manager().getRoundQueueManager().getQueuedRounds().isEmpty());
    }

    @Test
    void queueNeedsTheLoadedPackAndRefusesTheSameFormatTwice() {
        run("join Dave", "Dave /ndg queue ffa");
        // Queueing is refused until the pack has loaded.
        assertTrue(chat("Dave").contains("Accept the server resource pack"), chat("Dave"));
        run("pack Dave successfully_loaded");
        clear("Dave");
        run("Dave /ndg join", "Dave /ndg queue FFA");
        // '/ndg join' already queues FFA, and format names ignore case, so 'FFA' is then refused
        // as a duplicate.
        assertEquals("You have been queued for FFA.\nYou are already queued for FFA.", chat("Dave"));
        clear("Dave");
        run("Dave /ndg leave");
        assertEquals("You left the disc golf queue.", chat("Dave"));
    }

    @Test
    void tabCompletesEachWordFromWhatTheCodeAccepts() {
        run("join Erin", "join Frank");
        List<String> first = tab("Erin", "ndg ");
        // The first word offers the main words and leaves out join, dequeue and play, which the
        // dispatcher still accepts elsewhere.
        assertTrue(first.containsAll(List.of("queue", "party", "shop", "decals", "pack", "help", "admin")), first.toString());
        assertFalse(first.contains("join") || first.contains("dequeue") || first.contains("play"), first.toString());
        assertEquals(List.of("queue", "quit"), tab("Erin", "dg q"));
        // Results follow the order of the code's format list, not alphabetical order.
        assertEquals(List.of("doubles", "disc-roulette", "daily"), tab("Erin", "ndg queue d"));
        assertEquals(List.of("new"), tab("Erin", "ndg queue ffa "));
        // After 'new' come the ids of every terrain the queue manager reports as available.
        assertEquals(manager().getRoundQueueManager().availableTerrains().stream().map(CourseTerrain::id).toList(),
                tab("Erin", "ndg queue ffa new "));
        // Next come the profiles whose terrain matches, so woodland gives river. Desert has no
        // profile, and daily takes no terrain at all.
        assertEquals(List.of("river"), tab("Erin", "ndg queue ffa new woodland "));
        assertEquals(List.of(), tab("Erin", "ndg queue ffa new desert "));
        assertEquals(List.of(), tab("Erin", "ndg queue daily new "));
        assertEquals(List.of("Frank"), tab("Erin", "ndg party invite f"));
        // Matching ignores case, so 'TA' gives tailwind.
        assertEquals(List.of("tailwind"), tab("Erin", "ndg shop buy TA"));
        assertEquals(List.of("none", "gold-ring", "aurora-spiral", "ember-bloom"), tab("Erin", "ndg decals equip "));
        assertEquals(List.of("status", "retry"), tab("Erin", "ndg pack "));
        player("Frank").setOp(false);
        // Non-operators are not offered admin.
        assertFalse(tab("Frank", "ndg a").contains("admin"));
    }
}
