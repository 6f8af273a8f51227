/*
 * Covers practice throws from the green tees and the two lanes, the shop's range trial that
 * compares a loaner with a bag disc, and the timed putting lesson with its join reminder. Each
 * test drives a joined fake player through commands, clicks, left-clicks and ticks, then reads
 * chat or the open menu title. The last test checks that a queued round ends practice and blocks
 * both practice and clubhouse visits.
 */
package obvotia.normalDiscGolf.clubhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obvotia.normalDiscGolf.PluginTest;

import org.junit.jupiter.api.Test;

/** Practice throws from the green and lanes, the range trial and the putting lesson. */
@PluginTest.Settings("course:\n  holes: 1")
class PracticeTest extends PluginTest {
    /**
     * Captures a distance with exactly one decimal before " blocks", so "12.3 blocks" yields
     * "12.3".
     */
    private static final Pattern DISTANCE = Pattern.compile("(\\d+\\.\\d) blocks");

    /**
     * Returns every matched distance in text order, which lets the two throws be compared position
     * by position.
     */
    private static List<String> distances(String text) {
        List<String> found = new ArrayList<>();
        Matcher matcher = DISTANCE.matcher(text);
        while (matcher.find()) found.add(matcher.group(1));
        return found;
    }

    private static String menuTitle(String name) {
        return ClubhouseTest.menuTitle(name);
    }

    @Test
    void greenThrowsAreScoredRepeatedAndCompared() {
        run("tick 1", "join Alice", "Alice /ndg practice tee 8");
        assertTrue(chat("Alice").contains("Aiming Starter Putter • 8-block Putt"), chat("Alice"));
        // Repeat is refused while the first disc is still in the air.
        run("tick 10", "left Alice", "Alice /ndg practice repeat");
        assertTrue(chat("Alice").contains("Wait for your practice disc to land."), chat("Alice"));
        // After 200 ticks the disc has landed, but a single throw is not enough to compare.
        run("tick 200", "Alice /ndg practice compare");
        assertTrue(chat("Alice").endsWith("\nTake two throws from the same tee to compare them."), chat("Alice"));
        run("Alice /ndg practice repeat", "tick 16", "left Alice", "tick 200");
        // Joins only the "Throw result" lines, so the distances taken from them belong to the two
        // scored throws.
        String results = chat("Alice").lines().filter(line -> line.startsWith("Throw result")).reduce("", String::concat);
        clear("Alice");
        run("Alice /ndg practice compare");
        String compared = chat("Alice");
        assertTrue(compared.startsWith("Earlier path · Starter Putter") && compared.contains("\nLatest path"), compared);
        // Both throws were scored, and the comparison keeps them in order.
        List<String> thrown = distances(results);
        // The comparison lists the earlier throw first, so its two distances must match the
        // results in throw order.
        assertEquals(List.of(thrown.get(0), thrown.get(1)), distances(compared));
        clear("Alice");
        // Only the first leave ends practice; the second leave and the repeat find no session and
        // both answer with the trial-disc hint.
        run("Alice /ndg practice leave", "Alice /ndg practice leave", "Alice /ndg practice repeat");
        assertEquals("Practice ended.\nChoose a trial disc with /ndg practice.\nChoose a trial disc with /ndg practice.",
                chat("Alice"));
    }

    @Test
    void wrongWordsGetTheUsage() {
        run("tick 1", "join Bob");
        clear("Bob");
        // 20 is not one of the offered tees, fly is not a practice word, and foo is not a guide
        // word, so each gets its command's usage line.
        run("Bob /ndg practice tee 20", "Bob /ndg practice fly", "Bob /ndg guide foo");
        assertEquals("Use /ndg practice [tee <4|8|12|drive|gap>|repeat|compare|leave].\n"
                + "Use /ndg practice [tee <4|8|12|drive|gap>|repeat|compare|leave].\n"
                + "Use /ndg guide [lesson|retry|skip].", chat("Bob"));
    }

    @Test
    void rangeTrialComparesTheShopLoanerWithABagDisc() {
        // The two shop clicks lead to the range trial menu.
        run("tick 1", "join Cai", "Cai /ndg shop", "click Cai 11", "tick 1", "click Cai 34", "tick 1");
        assertEquals("Try on the Range", menuTitle("Cai"));
        var menu = player("Cai").getOpenInventory().getTopInventory();
        // The loaner's display name, stripped of colour codes, is what the aiming line and the
        // comparison must repeat.
        String loaner = menu.getItem(22).getItemMeta().getDisplayName().replaceAll("\u00a7.", "");
        run("click Cai 22", "tick 1");
        assertTrue(chat("Cai").contains("Aiming " + loaner + " • Driving Lane"), chat("Cai"));
        // The tick of 300 lets the loaner throw land, which reopens the range menu.
        run("tick 20", "left Cai", "tick 300");
        // The landing hands back to the range menu for the bag disc.
        assertEquals("Try on the Range", menuTitle("Cai"));
        // Slot 36 throws the bag disc, which the comparison names as Starter Putter, and slot 49
        // asks for the comparison.
        run("click Cai 36", "tick 15", "left Cai", "tick 300");
        clear("Cai");
        run("click Cai 49", "tick 1");
        String compared = chat("Cai");
        assertTrue(compared.startsWith("Shop path · " + loaner + " · ") && compared.contains("\nBag path · Starter Putter"),
                compared);
        assertTrue(compared.contains("from the basket"), compared);
        run("Cai /ndg practice leave");
    }

    @Test
    void lessonIsATimedPuttThatEndsTheReminder() {
        run("tick 1", "join Dee");
        // A new player is reminded of the lesson on joining.
        assertTrue(chat("Dee").contains("Take a first putt with /ndg guide lesson."), chat("Dee"));
        run("Dee /ndg guide lesson", "tick 1");
        assertEquals("First Putt", menuTitle("Dee"));
        run("click Dee 20", "tick 1");
        assertTrue(chat("Dee").contains("Aiming Starter Putter • 4-block Putt • Left-click to lock power, then again"),
                chat("Dee"));
        // Two left-clicks follow the prompt, locking power and then the second step, and 200 ticks
        // let the putt land and open the result menu.
        run("tick 10", "left Dee", "tick 8", "left Dee", "tick 200");
        assertEquals("Putting Lesson Result", menuTitle("Dee"));
        assertTrue(manager().getPlayerDataManager().getOrCreatePlayerData(player("Dee").getUniqueId())
                .isPuttingLessonDismissed());
        clear("Dee");
        // Rejoining after the lesson no longer shows the reminder, because the dismissal is kept
        // in the player data.
        run("quit Dee", "join Dee");
        assertFalse(chat("Dee").contains("/ndg guide lesson"), chat("Dee"));

        // Skipping instead of finishing dismisses the reminder the same way.
        run("join Eve", "Eve /ndg guide skip");
        assertTrue(chat("Eve").contains("Putting lesson skipped."), chat("Eve"));
        clear("Eve");
        run("quit Eve", "join Eve");
        assertFalse(chat("Eve").contains("/ndg guide lesson"), chat("Eve"));
    }

    @Test
    void aRoundStartEndsPracticeAndBarsIt() {
        run("tick 1", "join Fay", "pack Fay successfully_loaded", "Fay /ndg practice tee 4", "Fay /ndg queue ffa");
        assertTrue(chat("Fay").contains("You have been queued for FFA."), chat("Fay"));
        // Waits in ten-tick steps, up to 400 ticks, until the queue has started a round.
        for (int i = 0; i < 40 && manager().getRoundHandler().getActiveRounds().isEmpty(); i++) run("tick 10");
        clear("Fay");
        // Leave finds no practice because the round start already ended it; the tee and the visit
        // are then refused for the round.
        run("Fay /ndg practice leave", "Fay /ndg practice tee 8", "Fay /ndg clubhouse visit");
        assertEquals("Choose a trial disc with /ndg practice.\nFinish your round before practicing.\n"
                + "Finish your round before visiting the clubhouse.", chat("Fay"));
        // Quits the round so it does not stay active after the test.
        run("Fay /ndg quit", "tick 5");
    }
}
