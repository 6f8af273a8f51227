/*
 * Checks two round formats that limit discs, on a fixed-seed one-hole course, through the round
 * bag menu and /throwdisc. In One Disc the first bag click locks a disc for the whole round, and
 * later picks or throws of another disc are refused. In Disc Roulette each turn draws one disc,
 * which is the only throwable disc until the throw spends the draw. The current thrower, the
 * throws and the play-out come from the base class helpers.
 */
package obvotia.normalDiscGolf.round;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.round.RoundImpl;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** One Disc and Disc Roulette: rounds that limit which disc a player may throw. */
@PluginTest.Settings("course:\n  holes: 1\n  seed-mode: fixed\n  seed: 7\n  terrain: parkland")
class DiscRuleRoundTest extends PluginTest {
    @Test
    void oneDiscLocksTheFirstChoiceForTheRound() {
        queue("one-disc", "Alice", "Bob");
        RoundImpl round = activeRound("Alice");
        skipFlyover(round);
        // The player whose team holds the turn is taken as the first thrower, because queue order
        // does not decide it.
        Player first = server.getPlayer(round.play().thrower(round.play().currentTeam()));
        String name = first.getName(), other = name.equals("Alice") ? "Bob" : "Alice";
        clear(name);
        run(name + " /throwdisc putter backhand");
        // A throw before any disc is chosen is refused with this exact single reply.
        assertEquals("Choose your disc in /ndg bag before throwing.", chat(name));
        // The round bag lists the packed discs from slot 9; the first click locks.
        for (String player : new String[] {name, other}) run(player + " /ndg bag", "click " + player + " 9", "tick 1");
        // The later click on slot 11 and the driver throw are both refused with the lock message,
        // which is why it ends the chat twice.
        run(name + " /ndg bag", "click " + name + " 11", "tick 1", name + " /throwdisc driver backhand");
        assertTrue(chat(name).endsWith("Locked Starter Putter for this One Disc Challenge.\n"
                + "Your disc is locked to Starter Putter for this round.\n"
                + "Your disc is locked to Starter Putter for this round."), chat(name));
        assertEquals(DiscModel.starter(obvotia.normalDiscGolf.api.disc.DiscType.PUTTER),
                round.play().lockedDisc(first.getUniqueId()));
        // After the lock, hotbar slot 1 is expected to be empty.
        assertNull(first.getInventory().getItem(1));
        playOut(round, 40);
        assertTrue(chat(name).contains("Round summary - One Disc Challenge"), chat(name));
    }

    @Test
    void rouletteDrawsADiscForEachThrow() {
        queue("disc-roulette", "Carol", "Dave");
        RoundImpl round = activeRound("Carol");
        // The loop ends when nextThrower returns null.
        for (Player player = nextThrower(round); player != null; player = nextThrower(round)) {
            UUID id = player.getUniqueId();
            DiscModel drawn = round.play().rouletteDisc(id);
            assertNotNull(drawn);
            assertTrue(chat(player.getName()).contains("Disc Roulette drew " + drawn.displayName() + "."));
            // The drawn disc must be the only throwable disc for this turn.
            assertEquals(java.util.List.of(drawn), round.play().throwableDiscs(id));
            clear(player.getName());
            // Opening the bag and clicking does not choose a disc; it only reports the draw.
            run(player.getName() + " /ndg bag", "click " + player.getName() + " 9", "tick 1");
            assertEquals("Disc Roulette assigned " + drawn.displayName() + " for this throw.", chat(player.getName()));
            run("close " + player.getName());
            throwDisc(round, player);
            // The draw is spent by the throw.
            if (!round.isOver()) assertTrue(round.play().rouletteDisc(id) == null || round.play().currentTeam() == round.play().team(id));
        }
        assertTrue(chat("Dave").contains("Round summary - Disc Roulette"), chat("Dave"));
    }
}
