/*
 * Tests the clubhouse site, which is placed on the first server tick and stored in
 * clubhouse-site.yml. They click every station hitbox and lane panel through the console "near"
 * and "use" commands and classify what each one opens. They also walk the clubhouse menu into
 * practice, and read the daily board display after a score is stored. The site test is ordered
 * first because it must observe the clubhouse before any tick has placed it.
 */
package obvotia.normalDiscGolf.clubhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.clubhouse.Clubhouse;
import obvotia.normalDiscGolf.impl.competition.StrokeStandings;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The clubhouse site near spawn, kept in clubhouse-site.yml, its menu, visit and station panels. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClubhouseTest extends PluginTest {
    /**
     * Strips the section sign and the following character from the open inventory's title, so
     * colour codes never affect a comparison; PracticeTest reuses this.
     */
    static String menuTitle(String name) {
        return player(name).getOpenInventory().getTitle().replaceAll("\u00a7.", "");
    }

    @Test
    @Order(1)
    void siteIsPlacedOnTheFirstTickRecordedAndReused() throws Exception {
        Clubhouse clubhouse = manager().getClubhouse();
        // Only valid while no earlier test has run a tick, which is why this test carries the
        // first order.
        assertFalse(clubhouse.available(), "placed on the first tick, not while enabling");
        run("tick 1");
        assertTrue(clubhouse.available());
        File file = new File(plugin.getDataFolder(), "clubhouse-site.yml");
        YamlConfiguration site = YamlConfiguration.loadConfiguration(file);
        assertEquals("world", site.getString("world"));
        // Both practice lanes must be stored with integer x coordinates, so a restart can rebuild
        // them without searching.
        for (String lane : List.of("drive", "gap")) assertTrue(site.isInt("lanes." + lane + ".x"), lane);

        run("join Alice", "Alice /ndg clubhouse visit");
        assertTrue(chat("Alice").contains("Welcome to the clubhouse."), chat("Alice"));
        Location at = player("Alice").getLocation();
        // The visit lands at the block centre in x (+0.5) and one and a half blocks along z from
        // the stored site corner.
        assertEquals(site.getInt("x") + .5, at.getX(), 1e-9);
        assertEquals(site.getInt("z") + 1.5, at.getZ(), 1e-9);

        // A later start builds where the file says instead of looking for a spot again.
        String kept = java.nio.file.Files.readString(file.toPath());
        // Moving x by 64 makes the later landing prove the restarted clubhouse read the file; a
        // fresh search would not land on that shifted spot.
        site.set("x", site.getInt("x") + 64);
        site.save(file);
        // A second clubhouse runs beside the plugin's own; stopping it and restoring the original
        // file text in finally keeps later tests on the unmodified site.
        Clubhouse restarted = new Clubhouse(plugin);
        try {
            restarted.start();
            restarted.visit(player("Alice"));
            assertEquals(site.getInt("x") + .5, player("Alice").getLocation().getX(), 1e-9);
        } finally {
            restarted.stop();
            java.nio.file.Files.writeString(file.toPath(), kept);
        }
    }

    /** The near-list numbers of the click hitboxes around the player. */
    private static List<Integer> hitboxes(String name) {
        // Each console line naming an Interaction entity starts with its list number after
        // trimming, and that number is what the "use" command targets.
        List<Integer> found = new ArrayList<>();
        for (String line : console("near " + name).split("\n")) {
            if (line.contains(" Interaction ")) found.add(Integer.parseInt(line.trim().split(" ")[0]));
        }
        return found;
    }

    @Test
    void stationPanelsOpenTheirScreens() {
        run("tick 1", "join Bea", "Bea /ndg clubhouse visit");
        List<Integer> hitboxes = hitboxes("Bea");
        Set<String> reached = new HashSet<>();
        // Each hitbox is tried from a fresh visit, so one station's screen or teleport never
        // carries over to the next.
        for (int index : hitboxes) {
            clear("Bea");
            run("Bea /ndg clubhouse visit", "use Bea " + index, "tick 1");
            String title = menuTitle("Bea");
            String said = chat("Bea");
            // A "Crafting" title means no menu opened, so the chat decides instead: a putting tee
            // yields its distance (e.g. "8-block"), a daily reply yields "daily", and anything
            // else stays as the raw chat so a failure shows it.
            reached.add(!title.equals("Crafting") ? title
                    : said.contains("Aiming") ? said.replaceAll("(?s).*Aiming Starter Putter • (\\d+-block) Putt.*", "$1")
                    : said.contains("Daily leaderboard") ? "daily" : said);
            // Closing the screen and leaving practice returns the player to the plain site before
            // the next click.
            run("close Bea", "Bea /ndg practice leave");
        }
        assertEquals(Set.of("Parkland Pro Shop", "Practice Lanes", "Course Library", "Round Picker", "daily",
                "4-block", "8-block", "12-block"), reached);
    }

    @Test
    void lanePanelsAimFromTheirLane() {
        run("tick 1", "join Dot");
        for (String lane : List.of("drive", "gap")) {
            // Taking and leaving a lane tee leaves the player standing at that lane, where exactly
            // one hitbox must be in range.
            run("Dot /ndg practice tee " + lane, "Dot /ndg practice leave");
            List<Integer> hitboxes = hitboxes("Dot");
            assertEquals(1, hitboxes.size(), lane);
            clear("Dot");
            run("use Dot " + hitboxes.get(0));
            assertTrue(chat("Dot").contains(lane.equals("drive") ? "Aiming Starter Driver • Driving Lane"
                    : "Aiming Starter Midrange • Wooded Gap"), chat("Dot"));
            run("Dot /ndg practice leave");
        }
    }

    @Test
    void menuLinksToTheSiteAndPracticeWhileItStands() {
        run("tick 1", "join Cai", "Cai /ndg clubhouse");
        var menu = player("Cai").getOpenInventory().getTopInventory();
        assertEquals("Parkland Clubhouse", menuTitle("Cai"));
        assertNotNull(menu.getItem(37), "Visit");
        assertNotNull(menu.getItem(41), "Practice Lanes");
        // Slot 37 is the visit and slot 41 is practice; the tick lets the click's action run
        // before chat is read.
        run("click Cai 37", "tick 1");
        assertTrue(chat("Cai").contains("Welcome to the clubhouse."), chat("Cai"));
        run("Cai /ndg clubhouse", "click Cai 41", "tick 1");
        assertEquals("Practice Lanes", menuTitle("Cai"));
        // A click in the practice menu aims from the selected lane.
        run("click Cai 40", "click Cai 28", "tick 1");
        assertTrue(chat("Cai").contains("Aiming Starter Driver • Driving Lane"), chat("Cai"));
        run("Cai /ndg practice leave");
    }

    @Test
    void dailyPanelShowsTheTopScores() throws Exception {
        run("tick 1", "join Eda");
        var daily = manager().getDailyCompetition();
        daily.submit(daily.today().course(), List.of(new StrokeStandings.Entry(player("Eda").getUniqueId(), "Eda", 30, 3)));
        // What the round end runs once a Daily Course score is stored.
        manager().getClubhouse().refreshBoard();
        // The board is the text display carrying the standings hint; orElseThrow fails the test if
        // no such display exists.
        String board = player("Eda").getWorld().getEntities().stream()
                .filter(TextDisplay.class::isInstance).map(entity -> ((TextDisplay) entity).getText())
                .filter(text -> text.contains("Right-click for standings")).findFirst().orElseThrow();
        // The entry's last value, 3, shows as "+3", while the 30 strokes do not lead the line.
        assertTrue(board.replaceAll("\u00a7.", "").startsWith("1. Eda - +3"), board);
    }
}
