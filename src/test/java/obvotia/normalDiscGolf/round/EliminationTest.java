/*
 * Plays a three-player elimination round on a fixed one-hole course. play() takes turns until a
 * condition holds, conceding for the named players and throwing for the rest. The test follows
 * hole 1 through a tie for the highest card, a shootout between the tied players, an elimination,
 * and replays between the last two players. It then checks the results, the places and each
 * player's summary.
 */
package obvotia.normalDiscGolf.round;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.round.EliminationRound;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * With a single hole, every stage replays hole 1.
 */
@PluginTest.Settings("course:\n  holes: 1\n  seed-mode: fixed\n  seed: 7\n  terrain: parkland")
class EliminationTest extends PluginTest {
    /** Plays turns until done: the named players concede their turns, the others throw. */
    static void play(EliminationRound round, Set<String> conceding, BooleanSupplier done) {
        for (int turn = 0; !done.getAsBoolean(); turn++) {
            // A cap of 100 turns fails the test instead of looping forever, with Alice's chat as
            // the failure message.
            assertTrue(turn < 100, chat("Alice"));
            Player player = nextThrower(round);
            // Waiting for the throw may itself have finished the stage.
            if (player == null || done.getAsBoolean()) return;
            // A concede ends the player's hole at the stroke limit, which is 12 here as the tie
            // message shows.
            if (conceding.contains(player.getName())) run(player.getName() + " /ndg concede");
            else throwDisc(round, player);
        }
    }

    @Test
    void theHighestCardGoesOutEachHoleAndTiesReplayIt() {
        queue("elimination", "Alice", "Bob", "Carol");
        EliminationRound round = (EliminationRound) activeRound("Alice");
        // Alice holes out while Bob and Carol concede: both are recorded at the stroke limit, tie
        // for the highest card and replay the hole while Alice is safe.
        play(round, Set.of("Bob", "Carol"), () -> chat("Alice").contains("Shootout"));
        assertTrue(chat("Alice").contains("Hole 1 tied at 12 strokes. Shootout 1: Bob, Carol replay this hole."), chat("Alice"));
        assertTrue(round.isSafe(team(round, "Alice")));
        clear("Alice");
        // A safe player's aim is refused while the shootout runs.
        run("hold Alice 0", "right Alice");
        assertEquals("You are safe this hole. Wait for the shootout to finish.", chat("Alice"));

        // In the shootout Bob holes out and Carol concedes again, so Carol goes out.
        play(round, Set.of("Carol"), () -> round.getTeams().size() == 2);
        assertTrue(chat("Alice").contains("Carol was eliminated on hole 1 (12 strokes)."), chat("Alice"));
        assertNull(team(round, "Carol"));
        assertFalse(round.isSafe(team(round, "Alice")));

        // The last two play the hole again until one is left.
        play(round, Set.of(), round::isOver);
        // The first remaining team is taken as the winner.
        String winner = round.getTeams().get(0).getOwner().equals(player("Alice").getUniqueId()) ? "Alice" : "Bob";
        String second = winner.equals("Alice") ? "Bob" : "Alice";
        assertEquals(List.of("Elimination winner: " + winner + "!", "Final standings:", "1. " + winner,
                "2. " + second, "3. Carol"), round.results());
        for (String name : List.of("Alice", "Bob", "Carol")) {
            clear(name);
            run(name + " /ndg summary text");
            // Each player's summary must report the place the round gives them.
            assertTrue(chat(name).contains("Score: place " + round.place(player(name).getUniqueId()) + " of 3"), chat(name));
        }
        assertEquals(3, round.place(player("Carol").getUniqueId()));
    }
}
