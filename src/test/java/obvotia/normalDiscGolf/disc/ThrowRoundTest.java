/*
 * Plays real throws inside rounds through player inputs: hold a hotbar slot, right-click to aim,
 * let ticks pass, and left-click to release. It reads the outcome from chat, titles, score cards,
 * item lore and the round's play state. start() queues the named players, takes the round the
 * first one is in and skips its flyover, so every test begins on the first tee of the same
 * fixed-seed two-hole parkland course. face() turns a player toward the current basket and returns
 * the flat distance to it, which sets how many ticks the power meter runs. The tests cover the
 * power and timing meter, skill XP, putting out, refusals and aborts that keep the turn, shot
 * setup, and spending arcade charges.
 */
package obvotia.normalDiscGolf.disc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.disc.ShotSetup;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.skill.Skill;

import org.bukkit.Location;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Throws in rounds as a player makes them: a hotbar disc, right-click, the meter in the title,
 * left-clicks, and the flight's result. Every test plays its own round on the same fixed course.
 */
@PluginTest.Settings("course:\n  holes: 2\n  seed-mode: fixed\n  seed: 7\n  terrain: parkland\narcade:\n  charges-per-disc: 1")
class ThrowRoundTest extends PluginTest {

    /** The players join with the pack loaded and queue together; returns their started round, flyover skipped. */
    static RoundImpl start(String format, String... names) {
        queue(format, names);
        // All named players are queued together, so the first name's round is the round for all of
        // them.
        RoundImpl round = activeRound(names[0]);
        skipFlyover(round);
        return round;
    }

    /** Turns the player toward the basket, the aim raised by the given degrees. */
    static double face(String name, RoundImpl round, float raise) {
        StandInPlayer player = player(name);
        Location at = player.getLocation();
        Location basket = round.getCourse().basket(at.getWorld(), round.getCurrentHole());
        // Aims from the eye at a point 0.5 above the basket block, so the pitch comes from that
        // vector before the extra raise is added.
        at.setDirection(basket.toVector().add(new Vector(0, 0.5, 0))
                .subtract(player.getEyeLocation().toVector()));
        // A lower pitch value looks further up in Minecraft, so subtracting raise tilts the aim up
        // by that many degrees.
        at.setPitch(at.getPitch() - raise);
        player.teleport(at);
        // Only x and z count, which gives the flat distance from the player's feet to the basket.
        return Math.hypot(basket.getX() - at.getX(), basket.getZ() - at.getZ());
    }

    static String lastTitle(String name) {
        List<String> titles = player(name).titles();
        // Strips each section sign and the character after it, so titles compare as plain text.
        return titles.get(titles.size() - 1).replaceAll("\u00a7.", "");
    }

    static ScoreCard card(RoundImpl round, String name) {
        return round.getScoreCardById(player(name).getUniqueId());
    }

    @Test
    void teeThrowLeavesALieAndPuttsReachTheBasket() {
        RoundImpl round = start("ffa", "Alice");
        // Before the first throw the lie is the tee, kept to show that the throw moved it.
        Location tee = round.play().lie(round.play().team(player("Alice").getUniqueId()));
        // Backhand is set to level 1 with 98 XP, 2 short of the 100 XP that the next level needs.
        run("Alice /ndg profile skill Alice backhand 1 98");
        double distance = face("Alice", round, 9);
        run("hold Alice 1", "right Alice", "tick 10");
        assertTrue(chat("Alice").contains("Aiming Starter Midrange • backhand • Left-click at your chosen power."), chat("Alice"));
        // After 10 ticks the meter reads 45%, which is 5% plus 4% for each of 10 ticks.
        assertTrue(lastTitle("Alice").startsWith(" / Power") && lastTitle("Alice").endsWith(" 45%"), lastTitle("Alice"));
        // Runs the meter for distance/41 of the 24 ticks to full power, less the 10 already run. A
        // 50-block hole gives 50/41 × 24 − 10 ≈ 19 more ticks. Then 160 ticks let the flight
        // finish and the new lie be set.
        run("tick " + (int) (distance / 41 * 24 - 10), "left Alice", "tick 160");
        String first = chat("Alice");
        // Timing mode is off here, so the result reads "Timing off" and not a release grade.
        assertTrue(first.contains("Throw result • Timing off • ") && first.contains("New lie: "), first);
        assertEquals(1, card(round, "Alice").getCurrentStrokes());
        Location lie = round.play().lie(round.play().team(player("Alice").getUniqueId()));
        assertNotEquals(tee, lie);
        assertTrue(player("Alice").getLocation().distance(lie) < 1.5, "the thrower stands on the new lie");
        // Skill XP from the throw, with a level at 100 XP: 98 + 5 crosses it and 3 carry over.
        assertTrue(first.contains("Level up! backhand is now level 2.") && first.contains("Skill XP: backhand +5"), first);
        run("Alice /ndg career");
        // Level 2 needs 200 XP, and the 3 XP carried over show as 3/200.
        assertTrue(chat("Alice").contains("- Backhand: 2/5 (3/200 XP)"), chat("Alice"));
        // Putts from the lie until one is holed; the card records the hole with every stroke.
        // Putts are backhand too: 399 + 5 reaches the cap, which drops the rest.
        run("Alice /ndg profile skill Alice backhand 4 399", "Alice /ndg shot stance putt", "hold Alice 0");
        // Stops after six putts, or as soon as the current hole index moves past hole 0.
        for (int putt = 0; putt < 6 && round.getCurrentHole() == 0; putt++) {
            clear("Alice");
            double left = face("Alice", round, 0);
            // The meter runs 8 ticks plus 2 for each block left, capped at 38. For 5 blocks that
            // is 18 ticks, or 5% + 4 × 18 = 77% on the rising sweep.
            run("right Alice", "tick " + (int) Math.min(38, 8 + left * 2), "left Alice", "tick 120");
        }
        assertTrue(chat("Alice").contains("• Basket • Hole complete"), chat("Alice"));
        assertEquals(1, round.getCurrentHole());
        // The hole score is at least 2: the tee throw plus at least one putt.
        assertTrue(card(round, "Alice").getHoleScores().get(0) >= 2);
        Skill backhand = manager().getPlayerDataManager().getDataByPlayer(player("Alice").getUniqueId()).getSkills().asMap().get("backhand");
        // Level 5 is the cap here, so XP reads 0 after the putt crosses it, with no carry-over.
        assertEquals(5, backhand.getLevel());
        assertEquals(0.0, backhand.getXp());
    }

    @Test
    void meterSweepsPowerAndTimingGradesTheRelease() {
        RoundImpl round = start("ffa", "Bob");
        // With timing on, a throw takes two left-clicks, the first for power and the second for
        // release.
        run("Bob /ndg shot timing on", "hold Bob 0", "right Bob");
        assertTrue(chat("Bob").contains("Left-click to lock power, then again when the timing bar turns green."), chat("Bob"));
        // 5% plus 4% a tick reaches full at tick 24, then sweeps back down.
        run("tick 24");
        // At tick 24, 5% + 4 × 24 reaches the top, and the title shows 100%.
        assertTrue(lastTitle("Bob").endsWith(" 100%"), lastTitle("Bob"));
        run("tick 2");
        // Two ticks on the way back down take 4% each, so 100 − 8 = 92%.
        assertTrue(lastTitle("Bob").endsWith(" 92%"), lastTitle("Bob"));
        // The first click locks power; the marker crosses the bar in 25 ticks and is green mid-way.
        run("left Bob", "tick 12");
        // After the lock the power stays at 92% while the title shows the timing bar, and no shot
        // exists until the second click.
        assertTrue(lastTitle("Bob").startsWith(" / Timing") && lastTitle("Bob").endsWith(" 92%"), lastTitle("Bob"));
        assertNull(round.play().shot());
        // The second click, 12 ticks into the 25-tick bar, lands mid-way and grades as clean.
        run("left Bob", "tick 100");
        assertTrue(chat("Bob").contains("Throw result • Clean release"), chat("Bob"));
        // /ndg lie returns Bob to his lie. Releasing only 3 ticks after the lock is well before
        // mid-bar, so it grades as early.
        run("Bob /ndg lie", "right Bob", "tick 6", "left Bob", "tick 3", "left Bob", "tick 100");
        assertTrue(chat("Bob").contains("Throw result • Early release"), chat("Bob"));
        // Left alone, the marker runs off the end of the bar and the disc leaves late by itself.
        run("Bob /ndg lie", "right Bob", "tick 6", "left Bob", "tick 26");
        assertTrue(round.play().inFlight(), "the throw released when the bar ran out");
        run("tick 100");
        assertTrue(chat("Bob").contains("Throw result • Late release"), chat("Bob"));
        // A hand swap throws forehand, and forehand practice earns forehand XP.
        clear("Bob");
        // With timing off again, the hand swap before aiming switches the throw to forehand.
        run("Bob /ndg shot timing off", "Bob /ndg lie", "swap Bob", "right Bob", "tick 8", "left Bob", "tick 100");
        String bob = chat("Bob");
        assertTrue(bob.contains("Throw technique: forehand") && bob.contains("• forehand • Left-click"), bob);
        assertTrue(bob.contains("Skill XP: forehand +"), bob);
        assertTrue(bob.contains("Throw result • Timing off"), bob);
    }

    @Test
    void throwsOutOfTurnOrOutsideTheKitAreRefusedAndAbortsKeepTheTurn() {
        RoundImpl round = start("ffa", "Carol", "Dave");
        UUID carol = player("Carol").getUniqueId();
        // The test reads who has the turn, because the names do not fix the throwing order.
        String thrower = round.isTurn(round.play().team(carol)) ? "Carol" : "Dave";
        String other = thrower.equals("Carol") ? "Dave" : "Carol";
        run(other + " /throwdisc putter backhand", "hold " + other + " 0", "right " + other);
        // Both the command and the right-click are refused, so the message appears twice. split
        // with limit -1 keeps trailing empty pieces, so the count is pieces − 1.
        assertEquals(2, chat(other).split("It is not your team's turn.", -1).length - 1, chat(other));
        // Each command fails differently: skylark is not in the round bag, nosuch is unknown,
        // sidearm is not a technique, /tdisc without a technique gets the usage line, and the
        // arcade disc is refused in this FFA round.
        run(thrower + " /throwdisc skylark backhand", thrower + " /throwdisc nosuch backhand",
                thrower + " /throwdisc putter sidearm", thrower + " /tdisc putter",
                thrower + " /throwdisc arcade-sticky backhand");
        String refusals = chat(thrower);
        assertTrue(refusals.contains("That disc is not in your round bag.") && refusals.contains("Unknown disc nosuch.")
                && refusals.contains("Throw with backhand or forehand.") && refusals.contains("Use /throwdisc <disc> <backhand|forehand>.")
                && refusals.contains("Arcade discs are only thrown in Arcade rounds."), refusals);
        // Each way out of an aim closes the meter; the clicks after it throw nothing.
        clear(thrower);
        // Dropping an item while aiming cancels the aim, so the left-click after it throws
        // nothing.
        run("hold " + thrower + " 2", "right " + thrower, "tick 5", "drop " + thrower, "left " + thrower);
        assertTrue(chat(thrower).contains("Aim cancelled. Your lie and turn are unchanged."), chat(thrower));
        // Each abort here is a change of held slot, hand, stance or timing mode. The /ndg shot
        // cancel that follows must find no aim left.
        for (String abort : List.of("hold " + thrower + " 1", "swap " + thrower, thrower + " /ndg shot stance roller",
                thrower + " /ndg shot timing on")) {
            clear(thrower);
            run("right " + thrower, "tick 3", abort, thrower + " /ndg shot cancel");
            assertTrue(chat(thrower).contains("You are not aiming a throw."), abort + ": " + chat(thrower));
        }
        // Only the angle may change while aiming; the Shot Setup panel closes the aim.
        clear(thrower);
        // The angle change keeps the aim, so the first cancellation comes from the explicit cancel
        // and the second from opening the menu.
        run("right " + thrower, thrower + " /ndg shot angle hyzer", thrower + " /ndg shot cancel",
                "right " + thrower, thrower + " /ndg shot menu");
        assertEquals(2, chat(thrower).split("Aim cancelled. Your lie and turn are unchanged.", -1).length - 1, chat(thrower));
        // After the panel closes, a left-click must throw nothing: no shot, no stroke, and the
        // same team keeps the turn.
        run("close " + thrower, "left " + thrower, "tick 40");
        assertNull(round.play().shot());
        assertEquals(0, card(round, thrower).getCurrentStrokes());
        assertTrue(round.isTurn(round.play().team(player(thrower).getUniqueId())));
        // Erin joined but never queued, so she has no round to throw in.
        run("join Erin", "Erin /throwdisc putter backhand");
        assertTrue(chat("Erin").contains("Throws are only possible in an active round."), chat("Erin"));
    }

    @Test
    void shotSetupCommandsAndPanelChangeTheSetup() {
        run("join Finn", "Finn /ndg shot");
        assertTrue(chat("Finn").contains("Shot settings are available during a round."), chat("Finn"));
        RoundImpl round = start("ffa", "Finn");
        UUID id = player("Finn").getUniqueId();
        // The asserted setup keeps tomahawk, so the later sidearm stance command leaves the stance
        // unchanged.
        run("Finn /ndg shot stance tomahawk", "Finn /ndg shot angle anhyzer", "Finn /ndg shot timing on",
                "Finn /ndg shot preview off", "Finn /ndg shot stance sidearm", "Finn /ndg shot");
        assertEquals(new ShotSetup(ShotSetup.Angle.ANHYZER, ShotSetup.Stance.TOMAHAWK, true, false), round.play().setup(id));
        assertTrue(chat("Finn").contains("Shot setup · anhyzer · tomahawk stance · timing on · preview off")
                && chat("Finn").contains("Use /ndg shot for the available settings."), chat("Finn"));
        // Panel: angle cycles to flat, timing and preview toggle, slot 12 picks the putt stance.
        run("Finn /ndg shot menu", "click Finn 1", "click Finn 3", "click Finn 5", "click Finn 12");
        // ShotSetup takes angle, stance, timing and preview in that order: the panel clicks give
        // flat, putt, timing off and preview on.
        assertEquals(new ShotSetup(ShotSetup.Angle.FLAT, ShotSetup.Stance.PUTT, false, true), round.play().setup(id));
        run("click Finn 26", "tick 1", "sneak Finn", "swap Finn", "sneak Finn", "Finn /ndg shot wind");
        // After slot 26, the sneak and swap inputs and the wind command, the angle is expected to
        // be hyzer.
        assertEquals(ShotSetup.Angle.HYZER, round.play().setup(id).angle());
        assertTrue(chat("Finn").contains("Release angle: hyzer") && chat("Finn").contains("Wind: "), chat("Finn"));
    }

    @Test
    void arcadeDiscsSpendAChargeOnlyWhenTheyFly() {
        RoundImpl round = start("arcade", "Gail");
        // Slot 5 holds the arcade disc, whose lore tracks charges, and the settings give one
        // charge per disc.
        run("hold Gail 5", "right Gail", "tick 5");
        // Walking off the lie before the release refuses the throw and refunds the charge.
        Location off = player("Gail").getLocation().add(4, 0, 0);
        // Moves Gail 4 blocks along x, off her lie, before the release click.
        run("tp Gail " + off.getX() + " " + off.getY() + " " + off.getZ(), "left Gail");
        assertTrue(chat("Gail").contains("Return to your lie with /ndg lie."), chat("Gail"));
        assertTrue(lore("Gail", 5).contains("1/1 charges remaining"), lore("Gail", 5));
        // Back on the lie, this throw flies and spends the only charge.
        run("Gail /ndg lie", "right Gail", "tick 8", "left Gail", "tick 120");
        assertTrue(chat("Gail").contains("Throw result • "), chat("Gail"));
        assertTrue(lore("Gail", 5).contains("0/1 charges remaining"), lore("Gail", 5));
        assertEquals(1, card(round, "Gail").getCurrentStrokes());
        run("Gail /throwdisc arcade-sticky backhand");
        assertTrue(chat("Gail").contains("No Sticky Disc charges left."), chat("Gail"));
        // With no charge left the command starts no flight.
        assertFalse(round.play().inFlight());
    }

    static String lore(String name, int slot) {
        // Joins the lore lines with " | " and strips color codes, so a single contains check
        // covers all the lines.
        return String.join(" | ", player(name).getInventory().getItem(slot).getItemMeta().getLore()).replaceAll("\u00a7.", "");
    }
}
