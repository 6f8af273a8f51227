/*
 * Checks that turning the clubhouse off in the settings stops the site from being built, and that
 * every entry point refuses. The visit, practice and lesson commands reply that it is unavailable.
 * The clubhouse menu leaves its visit and practice slots empty, and the admin status lists it as
 * disabled.
 */
package obvotia.normalDiscGolf.clubhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import obvotia.normalDiscGolf.PluginTest;

import org.junit.jupiter.api.Test;

/** With clubhouse.enabled false nothing is built, and every way in says so. */
@PluginTest.Settings("clubhouse:\n  enabled: false")
class ClubhouseDisabledTest extends PluginTest {
    @Test
    void nothingIsBuiltAndEveryWayInSaysSo() {
        // Two ticks pass, and the site is placed on the first tick when enabled, so a missing site
        // file means placement was skipped rather than still pending.
        run("tick 2", "join Alice");
        assertFalse(new File(plugin.getDataFolder(), "clubhouse-site.yml").exists());
        run("Alice /ndg clubhouse visit", "Alice /ndg practice", "Alice /ndg guide lesson", "Alice /ndg practice tee drive");
        // The clubhouse visit, the practice menu and the lesson share one message, while the drive
        // tee gets its own wording.
        assertEquals("The clubhouse is unavailable on this server.\n".repeat(3)
                + "That practice tee is unavailable on this server.", chat("Alice"));
        run("Alice /ndg clubhouse");
        var menu = player("Alice").getOpenInventory().getTopInventory();
        assertNull(menu.getItem(37), "Visit");
        assertNull(menu.getItem(41), "Practice Lanes");
        // Clears the menu chat so the status check reads only the admin reply.
        clear("Alice");
        run("Alice /ndg admin status");
        assertTrue(chat("Alice").contains("\nClubhouse • Disabled\n"), chat("Alice"));
    }
}
