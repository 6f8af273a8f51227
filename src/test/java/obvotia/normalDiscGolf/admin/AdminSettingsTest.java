/*
 * Tests the admin settings commands, starting with a two-hole course. A value is saved to
 * config.yml first and becomes active only through apply, a reload or a restart. Each test types a
 * player's command lines and checks the exact answers, the saved file and plugin.getConfig().
 * config.yml is copied once before any test and written back after each one, once every online
 * player has left, so one test's saved changes never reach the next.
 */
package obvotia.normalDiscGolf.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import obvotia.normalDiscGolf.PluginTest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /ndg admin status, check, list, get, set, reset, apply, the settings menu, wizard and diagnostics. */
@PluginTest.Settings("course:\n  holes: 2")
class AdminSettingsTest extends PluginTest {
    /**
     * config.yml as it stood before any test ran, including the lines from Settings.
     */
    private static String started;

    private static Path configFile() {
        return plugin.getDataFolder().toPath().resolve("config.yml");
    }

    @BeforeAll
    static void keepConfig() throws IOException {
        started = Files.readString(configFile());
    }

    /** Each test starts from the saved and active settings the class started with. */
    @AfterEach
    void restoreConfig() throws IOException {
        // Every online player leaves first, so a queued round from one test cannot block the next
        // test's apply.
        for (var online : List.copyOf(server.getOnlinePlayers())) run(online.getName() + " /ndg leave");
        run("tick 2");
        Files.writeString(configFile(), started);
        // reloadConfig makes the restored file the active settings again, which undoes any apply
        // the test ran.
        plugin.reloadConfig();
    }

    @Test
    void aSettingIsStagedAppliedAndReset() {
        run("join Alice");
        // A missing value gets the usage line, 40 is outside 1 to 18, and an unknown key is named
        // back.
        assertEquals("Use /ndg admin set <setting> <value>. Use reset to remove an override.",
                says("Alice", "/ndg admin set course.holes"));
        assertEquals("Use a value from 1 to 18.", says("Alice", "/ndg admin set course.holes 40"));
        assertEquals("Unknown setting nope.", says("Alice", "/ndg admin get nope"));
        // YAML reads the bundled seed back as an Integer while a staged one is a Long.
        assertEquals("The saved value is already set that way.", says("Alice", "/ndg admin set course.seed 2026"));
        assertEquals("Saved course.holes to config.yml.\nUse /ndg admin apply when disc golf is idle.",
                says("Alice", "/ndg admin set course.holes 5"));
        // Setting the same saved value a second time changes nothing and gets its own answer.
        assertEquals("The saved value is already set that way.", says("Alice", "/ndg admin set course.holes 5"));
        // After set, get still shows Active 2 from the class settings while Saved is already 5.
        assertEquals("course.holes\nActive 2 • Saved 5", says("Alice", "/ndg admin get course.holes"));
        // The admin status counts the one saved change that is not yet active.
        assertTrue(console("/ndg admin").contains("Saved changes pending • 1"));
        assertEquals("Saved settings are now active.", says("Alice", "/ndg admin apply"));
        assertEquals(5, plugin.getConfig().getInt("course.holes"));
        assertEquals("The saved settings are already active.", says("Alice", "/ndg admin apply"));
        // Reset removes the override, so the saved value falls back to 18 while 5 stays active
        // until the next apply.
        assertTrue(says("Alice", "/ndg admin reset course.holes").startsWith("Saved course.holes"));
        assertEquals("course.holes\nActive 5 • Saved 18", says("Alice", "/ndg admin get course.holes"));
        assertEquals("Saved settings are now active.", says("Alice", "/ndg admin apply"));
        // A second reset finds no override, so nothing changes.
        assertEquals("The saved value is already set that way.", says("Alice", "/ndg admin reset course.holes"));
        assertEquals("Check the syntax with /ndg admin.", says("Alice", "/ndg admin reset"));
        assertEquals("Use /ndg admin [wizard|backup|upgrade|diagnostics|status|check|list|get|set|reset|apply].",
                says("Alice", "/ndg admin frob"));
    }

    @Test
    void listPagesThroughSavedValues() {
        run("join Bea");
        String first = says("Bea", "/ndg admin list course");
        assertTrue(first.startsWith("NormalDiscGolf settings • Page 1/"), first);
        assertEquals(13, first.lines().count(), "a header and 12 keys");
        String second = says("Bea", "/ndg admin list course 2");
        assertTrue(second.startsWith("NormalDiscGolf settings • Page 2/"), second);
        // The two pages are joined with newlines so the exact course.holes line can be found
        // wherever the listing puts it.
        assertTrue((first + "\n" + second + "\n").contains("\ncourse.holes = 2\n"));
        // A page that is not a number is answered with the message of the number parse failure.
        assertEquals("For input string: \"x\"", says("Bea", "/ndg admin list course x"));
        // Page 99 is past the last page, so the answer names the valid range.
        assertTrue(says("Bea", "/ndg admin list course 99").startsWith("Choose a page from 1 to "));
        assertTrue(says("Bea", "/ndg admin list zzz").endsWith("No settings match that prefix."));
        assertEquals("Use /ndg admin list [prefix] [page].", says("Bea", "/ndg admin list a b c"));
    }

    @Test
    void startupSettingsWaitForARestart() {
        run("join Cai");
        // PluginTest wrote this port, so port + 1 is always a real change to the saved value.
        int port = plugin.getConfig().getInt("resource-pack.port");
        assertEquals("Saved resource-pack.port to config.yml.\nRestart the server to apply this startup setting.",
                says("Cai", "/ndg admin set resource-pack.port " + (port + 1)));
        // apply will not switch startup settings, so the active port must stay where it was.
        assertEquals("Saved changes include startup settings. Restart the server to apply them together.",
                says("Cai", "/ndg admin apply"));
        // The active value is unchanged because only a server restart would apply it.
        assertEquals(port, plugin.getConfig().getInt("resource-pack.port"));
        assertTrue(console("/ndg admin status").contains("Server restart required"));
        // Setting the port back makes the saved value match the active one, so apply has nothing
        // left to do.
        run("Cai /ndg admin set resource-pack.port " + port);
        assertEquals("The saved settings are already active.", says("Cai", "/ndg admin apply"));
    }

    @Test
    void applyWaitsForIdleRoundsAndRefusesAnInvalidFile() throws IOException {
        // The queued round keeps apply waiting, and the saved value 3 does not become active.
        run("join Dan", "pack Dan successfully_loaded", "Dan /ndg queue ffa", "Dan /ndg admin set course.holes 3");
        assertEquals("Apply again when disc golf has no active, queued, or preparing rounds.",
                says("Dan", "/ndg admin apply"));
        assertEquals(2, plugin.getConfig().getInt("course.holes"));
        // Leaving and saving 2 again clears the pending change before the file itself is edited.
        run("Dan /ndg leave", "tick 2", "Dan /ndg admin set course.holes 2");

        String kept = Files.readString(configFile());
        // The file is edited directly to an out-of-range value, and the finally block puts the
        // original back even if an assertion fails.
        Files.writeString(configFile(), kept.replace("holes: 2", "holes: 40"));
        try {
            String check = says("Dan", "/ndg admin check");
            assertTrue(check.startsWith("Config check failed.") && check.contains("course.holes — Use a value from 1 to 18."),
                    check);
            assertTrue(says("Dan", "/ndg admin apply").startsWith("Config check failed."));
            assertEquals(2, plugin.getConfig().getInt("course.holes"));
        } finally {
            Files.writeString(configFile(), kept);
        }
        assertTrue(says("Dan", "/ndg admin check").startsWith("Config check passed."));
        assertEquals("Check the syntax with /ndg admin.", says("Dan", "/ndg admin check now"));
    }

    @Test
    void onlySettingsAdminsGetIn() {
        run("join Eli");
        // Without operator status the player is refused the command and gets no tab completions
        // under ndg admin.
        player("Eli").setOp(false);
        assertEquals("You do not have permission to manage NormalDiscGolf settings.", says("Eli", "/ndg admin status"));
        assertEquals(List.of(), server.getCommandMap().tabComplete(player("Eli"), "ndg admin "));
    }

    @Test
    void settingsMenuEditsAndResetsKeys() {
        // Slot 4 of the menu shows the pending count, and a click on slot 21 opens the list of
        // keys.
        run("join Fin", "Fin /ndg admin set course.holes 4", "Fin /ndg admin", "tick 1");
        var top = player("Fin").getOpenInventory().getTopInventory();
        assertTrue(top.getItem(4).getItemMeta().getLore().toString().contains("Saved changes pending • 1"));
        run("click Fin 21", "tick 1");
        // Key entries start at slot 9; the loop finds course.holes by its display name, so the
        // test does not depend on its position.
        int slot = 9;
        while (!top.getItem(slot).getItemMeta().getDisplayName().endsWith("course.holes")) slot++;
        run("click Fin " + slot, "tick 1");
        assertTrue(chat("Fin").contains("Saved value • 4\n[Edit course.holes]"), chat("Fin"));
        run("Fin /ndg admin", "tick 1", "click Fin 21", "tick 1");
        clear("Fin");
        // A right click on the key resets it, as the later get showing Saved 18 confirms.
        run("click Fin " + slot + " right", "tick 1");
        assertTrue(chat("Fin").startsWith("Saved course.holes to config.yml."), chat("Fin"));
        assertEquals("course.holes\nActive 2 • Saved 18", says("Fin", "/ndg admin get course.holes"));
    }

    @Test
    void wizardSavesDefaultsTheHttpsPackUrlAndStartsATestRound() throws IOException {
        run("join Gus", "pack Gus successfully_loaded");
        // The clicks at 10 and 13 come before clear, so only what the click at 14 answers is
        // checked.
        run("Gus /ndg admin wizard", "tick 1", "click Gus 10", "tick 1", "click Gus 13", "tick 1");
        clear("Gus");
        run("click Gus 14", "tick 1");
        assertEquals("Course defaults saved and active.", chat("Gus"));
        assertEquals(5, plugin.getConfig().getInt("course.holes"));
        // The click at 24 in the wizard queues a private one-hole test round.
        run("Gus /ndg admin wizard", "tick 1", "click Gus 24", "tick 1");
        assertTrue(chat("Gus").contains("Your private one-hole setup test is queued."), chat("Gus"));

        // From the console the wizard only points to the in-game menu.
        assertTrue(console("/ndg admin wizard").contains("Open /ndg admin wizard in game."));
        assertEquals("Set the HTTPS pack URL first.", says("Gus", "/ndg admin wizard verify"));
        // Plain HTTP is refused for the pack URL.
        assertEquals("Use an HTTPS URL with a host name and no user name, password, or fragment.",
                says("Gus", "/ndg admin wizard url http://localhost/pack.zip"));
        int closed;
        // The port is opened and closed again so nothing listens there, which makes the download
        // check fail.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String url = "https://localhost:" + closed + "/pack.zip";
        assertTrue(says("Gus", "/ndg admin wizard url " + url).startsWith("Saved the HTTPS pack URL."));
        assertEquals(url, plugin.adminSettings().read().getString("resource-pack.url"));
        run("close Gus");
        assertEquals("Checking the HTTPS download…", says("Gus", "/ndg admin wizard verify"));
        // verify answers at once, and the failure arrives one tick later.
        run("tick 1");
        assertTrue(chat("Gus").contains("Could not download the pack URL."), chat("Gus"));
    }

    @Test
    void diagnosticsAreWrittenAsJson() throws IOException {
        run("join Hal", "tick 1");
        assertEquals("Check the syntax with /ndg admin.", says("Hal", "/ndg admin diagnostics now"));
        run("Hal /ndg admin diagnostics", "tick 1");
        String said = chat("Hal");
        assertTrue(said.contains("Diagnostics saved to "), said);
        // 21 is the length of "Diagnostics saved to ", so the path is whatever follows; it is
        // resolved against the server root.
        Path report = Path.of(said.substring(said.indexOf("Diagnostics saved to ") + 21).strip());
        String json = Files.readString(root.resolve(report));
        assertTrue(json.contains("\"clubhouse\": \"ready\""), json);
    }
}
