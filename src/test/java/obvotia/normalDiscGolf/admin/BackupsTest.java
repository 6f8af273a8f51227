/*
 * Tests the backup and upgrade-check commands against a local OffsiteStore HTTP server started
 * once for the class. A command first answers with a work notice, and its result shows up in chat
 * after one tick, so the helpers run the line plus a tick and then read the player's chat. One
 * player joins in @BeforeAll and stays for every test. config.yml is copied at that point and
 * written back after each test. Archive names and confirmation codes are pulled out of chat with
 * regular expressions.
 */
package obvotia.normalDiscGolf.admin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.course.library.SavedCourse;
import obvotia.normalDiscGolf.impl.round.RoundFormat;
import obvotia.normalDiscGolf.impl.round.RoundImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.OffsiteStore;

/** /ndg admin backup and upgrade check: archives, restore on restart, off-server copies, the timer. */
@PluginTest.Settings("course:\n  holes: 1")
class BackupsTest extends PluginTest {
    private static OffsiteStore store;
    private static String started;

    @BeforeAll
    static void startStore() throws IOException {
        // Port 0 lets the store pick a free port; null stands where the locked store later
        // receives the authorization value it expects.
        store = new OffsiteStore(0, null).start();
        // Copied after the plug-in has written the Settings lines, so every test starts from one
        // hole.
        started = Files.readString(configFile());
        run("tick 1", "join Alice", "pack Alice successfully_loaded");
    }

    @AfterAll
    static void stopStore() {
        store.stop();
    }

    @AfterEach
    void restoreConfig() throws IOException {
        Files.writeString(configFile(), started);
        plugin.reloadConfig();
    }

    private static Path configFile() {
        return plugin.getDataFolder().toPath().resolve("config.yml");
    }

    private static Path backups() {
        return plugin.getDataFolder().toPath().resolve("backups");
    }

    /** Runs a backup job as Alice and returns what it answered once done. */
    private static String job(String line) {
        clear("Alice");
        run("Alice " + line, "tick 1");
        return chat("Alice");
    }

    /** Creates a backup as Alice and returns its file name. */
    private static String create() {
        run("Alice /ndg admin backup create", "tick 1");
        String said = chat("Alice");
        assertTrue(said.contains("Backup created • "), said);
        // The leading greedy match with (?s) spans lines, so this keeps the name after the last
        // Backup created • in the chat.
        return said.replaceAll("(?s).*Backup created • (\\S+).*", "$1");
    }

    private static List<String> automatic() throws IOException {
        try (Stream<Path> files = Files.list(backups())) {
            // Only automatic backups carry the ndg-auto- prefix; sorting gives a stable order so
            // two listings can be compared.
            return files.map(file -> file.getFileName().toString()).filter(name -> name.startsWith("ndg-auto-")).sorted().toList();
        }
    }

    private static void useStore(OffsiteStore target, String authorizationEnv) {
        run("Alice /ndg admin set backups.offsite.url " + target.url(),
                "Alice /ndg admin set backups.offsite.authorization-env " + authorizationEnv);
        // apply must succeed here, so the store is active before the caller's next job runs.
        assertEquals("Saved settings are now active.", says("Alice", "/ndg admin apply"));
    }

    @Test
    void aBackupIsTakenListedAndRestoredOnRestart() throws IOException {
        run("Alice /ndg admin set course.holes 3");
        clear("Alice");
        // All three lines run in the same tick, so create answers with the work notice, list is
        // refused while it runs and apply waits too.
        run("Alice /ndg admin backup create", "Alice /ndg admin backup list", "Alice /ndg admin apply");
        assertEquals("Working on NDG data…\nA backup or upgrade check is already running.\n"
                + "Apply again when the backup operation finishes.", chat("Alice"));
        run("tick 1");
        // One tick later the result is in chat, and the archive name is taken from it.
        String archive = chat("Alice").replaceAll("(?s).*Backup created • (\\S+).*", "$1");
        assertTrue(job("/ndg admin backup list").contains("\n" + archive + "\n"));

        // Saving 7 after the backup means the restore has to bring back 3.
        run("Alice /ndg admin set course.holes 7");
        // Index 1 skips the work notice and keeps only the answer.
        assertEquals("Backup nope.zip is unavailable.", job("/ndg admin backup preview nope.zip").split("\n")[1]);
        assertEquals("Choose a ZIP filename from /ndg admin backup list.",
                job("/ndg admin backup preview notes.txt").split("\n")[1]);
        // A restore without a fresh preview is refused whatever code is given.
        assertEquals("Open a fresh restore preview for this backup and use its confirmation code.",
                says("Alice", "/ndg admin backup restore " + archive + " 12345678"));
        // Each preview gives a code for one restore, and a new one is taken after the cancel
        // below.
        String code = preview(archive);
        run("Alice /ndg admin backup restore " + archive + " " + code, "tick 1");
        assertTrue(job("/ndg admin backup list").contains("Restore scheduled for next restart: " + archive));
        // The first cancel removes the scheduled restore, and the second finds nothing to cancel.
        run("Alice /ndg admin backup cancel", "tick 1");
        assertTrue(chat("Alice").endsWith("Scheduled restore canceled."), chat("Alice"));
        run("Alice /ndg admin backup cancel", "tick 1");
        assertTrue(chat("Alice").endsWith("No restore is scheduled."), chat("Alice"));

        code = preview(archive);
        run("Alice /ndg admin backup restore " + archive + " " + code, "tick 1");
        assertTrue(chat("Alice").contains("Restore scheduled for next restart: " + archive), chat("Alice"));
        // Counted before the restore so the extra backup it makes can be checked.
        long before = plugin.dataBackups().list().size();
        // What onEnable runs first on the next start.
        plugin.dataRestore().applyOnStartup(plugin.getLogger());
        // course.holes is back to 3, the value the archive was taken with, and no restore is left
        // pending.
        assertEquals(3, plugin.adminSettings().read().getInt("course.holes"));
        assertEquals(null, plugin.dataRestore().pendingArchive());
        // The restore kept the data it replaced in a backup of its own.
        assertEquals(before + 1, plugin.dataBackups().list().size());
        assertEquals("Choose a positive page number.", says("Alice", "/ndg admin backup list 0"));
        assertTrue(says("Alice", "/ndg admin backup frob").startsWith("Use /ndg admin backup status, create, "));
    }

    /** Previews a restore that replaces config.yml and returns its confirmation code. */
    private static String preview(String archive) {
        run("Alice /ndg admin backup preview " + archive, "tick 1");
        String said = chat("Alice");
        assertTrue(said.contains("replace • config.yml"), said);
        // The code is the eight word characters after the restore command for this archive; dots
        // in the name are escaped so they match only themselves.
        return said.replaceAll("(?s).*/ndg admin backup restore " + archive.replace(".", "\\.") + " (\\w{8}).*", "$1");
    }

    @Test
    void offServerCopiesAreVerifiedAndNeverReplaced() throws Exception {
        // probe needs an off-server URL that is both saved and applied.
        assertEquals("Set backups.offsite.url and apply the settings first.", says("Alice", "/ndg admin backup probe"));
        assertEquals("Use an HTTPS URL. Plain HTTP is accepted only for localhost.",
                says("Alice", "/ndg admin set backups.offsite.url http://example.com/backups/"));
        clear("Alice");
        String taken = create();
        // Something else already stored under that name is never replaced.
        byte[] other = {1, 2, 3};
        // The store is filled over HTTP PUT before the plug-in is pointed at it, and 201 shows the
        // file was created.
        HttpResponse<Void> put = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(store.url() + taken))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(other)).build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(201, put.statusCode());
        useStore(store, "NDG_BACKUP_AUTHORIZATION");
        // Uploading under a name that already holds different bytes is refused, and the store
        // keeps its own bytes.
        run("Alice /ndg admin backup upload " + taken, "tick 1");
        assertTrue(chat("Alice").endsWith("An off-server file named " + taken + " already exists with other contents."),
                chat("Alice"));
        assertArrayEquals(other, store.file("/backups/" + taken));

        clear("Alice");
        // With the store active, create also copies the new archive off-server and verifies the
        // copy.
        String mirrored = create();
        assertTrue(chat("Alice").contains("Off-server backup verified: " + mirrored), chat("Alice"));
        byte[] local = Files.readAllBytes(backups().resolve(mirrored));
        assertArrayEquals(local, store.file("/backups/" + mirrored));
        // verify must print the SHA-256 of the local archive in lower-case hex.
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(local));
        run("Alice /ndg admin backup verify " + mirrored, "tick 1");
        assertTrue(chat("Alice").endsWith("Off-server backup verified: " + mirrored + "\nSHA-256 " + digest), chat("Alice"));
        // download is refused while the local copy exists; once it is deleted, download brings
        // back identical bytes.
        run("Alice /ndg admin backup download " + mirrored, "tick 1");
        assertTrue(chat("Alice").endsWith("The local backup already exists or the backup directory is unavailable."));
        Files.delete(backups().resolve(mirrored));
        run("Alice /ndg admin backup download " + mirrored, "tick 1");
        assertTrue(chat("Alice").contains("Off-server backup downloaded and verified: " + mirrored), chat("Alice"));
        assertArrayEquals(local, Files.readAllBytes(backups().resolve(mirrored)));
        // The copy put there by hand has no .sha256 file beside it, so verify reports that.
        run("Alice /ndg admin backup verify " + taken, "tick 1");
        assertTrue(chat("Alice").endsWith("No off-server SHA-256 file for " + taken + "."), chat("Alice"));

        run("Alice /ndg admin backup probe", "tick 1");
        assertTrue(chat("Alice").contains("Off-server probe passed."), chat("Alice"));
        // The probe leaves an ndg-probe- archive's .sha256 file in the store.
        assertTrue(store.paths().stream().anyMatch(path -> path.startsWith("/backups/ndg-probe-") && path.endsWith(".zip.sha256")));

        // The Authorization header is the value of the environment variable the settings name.
        OffsiteStore locked = new OffsiteStore(0, System.getenv("PATH")).start();
        try {
            // With PATH named, the header carries that variable's value, which the locked store
            // expects; a variable that is not set fails authorization.
            useStore(locked, "PATH");
            run("Alice /ndg admin backup probe", "tick 1");
            assertTrue(chat("Alice").contains("Off-server probe passed."), chat("Alice"));
            useStore(locked, "NDG_TEST_UNSET_AUTHORIZATION");
            run("Alice /ndg admin backup probe", "tick 1");
            assertTrue(chat("Alice").endsWith("The off-server store refused the authorization. "
                    + "Check the environment variable NDG_TEST_UNSET_AUTHORIZATION."), chat("Alice"));
        } finally {
            locked.stop();
        }
    }

    @Test
    void automaticBackupsRunOnTheirTimer() throws Exception {
        // The click at slot 22 of the backup menu reports the automatic backup settings, with an
        // interval of 21600 seconds and 10 kept.
        run("Alice /ndg admin backup", "tick 1", "click Alice 22", "tick 1");
        assertTrue(chat("Alice").contains("Automatic backups • Enabled\nInterval 21600 seconds • Keep 10 automatic backups"),
                chat("Alice"));
        // An interval of 1 second and keep 1 mean each timer pass makes one automatic backup and
        // removes the older one.
        run("Alice /ndg admin set backups.interval-seconds 1", "Alice /ndg admin set backups.keep 1");
        useStore(store, "NDG_BACKUP_AUTHORIZATION");
        run("tick 1201");
        List<String> first = automatic();
        assertEquals(1, first.size(), first.toString());
        assertTrue(store.paths().contains("/backups/" + first.get(0) + ".sha256"), "copied off-server too");
        // The interval is counted on the wall clock.
        Thread.sleep(1100);
        run("tick 1201");
        List<String> second = automatic();
        assertEquals(1, second.size(), "only the newest is kept");
        // A different name shows that a new backup replaced the old one, since only one is kept.
        assertTrue(!second.equals(first), second.toString());

        // Once backups are disabled and applied, the same wait and ticks leave the list exactly as
        // before.
        run("Alice /ndg admin set backups.enabled false", "Alice /ndg admin apply");
        assertTrue(says("Alice", "/ndg admin backup status").startsWith("Automatic backups • Disabled"));
        Thread.sleep(1100);
        run("tick 1201");
        assertEquals(second, automatic());
    }

    @Test
    void upgradeCheckRegeneratesSavedLayouts() throws IOException {
        assertEquals("Use /ndg admin upgrade check [archive.zip|current] [page].", says("Alice", "/ndg admin upgrade"));
        run("Alice /ndg admin upgrade check", "tick 1");
        // No layouts are saved yet, so both counts are zero.
        assertTrue(chat("Alice").endsWith("Compatible 0 • Review 0\nNo generated Course Library layouts found."), chat("Alice"));

        run("Alice /ndg queue ffa");
        var rounds = manager().getRoundHandler();
        // At most 40 waits of 10 ticks for the course to be generated and the round to start.
        for (int i = 0; i < 40 && rounds.getActiveRounds().isEmpty(); i++) run("tick 10");
        RoundImpl round = (RoundImpl) rounds.getActiveRounds().iterator().next();
        // The round's course is captured and saved to the library under the player, which gives
        // the check one layout.
        SavedCourse saved = SavedCourse.capture(round.getCourse(), RoundFormat.of(round));
        manager().getCourseLibrary().save(player("Alice").getUniqueId(), saved);
        run("Alice /ndg quit", "tick 2");

        run("Alice /ndg admin upgrade check current", "tick 1");
        assertTrue(chat("Alice").contains("Compatible 1 • Review 0"), chat("Alice"));
        clear("Alice");
        String archive = create();
        // The backup records that layout as a baseline, and the check against that archive finds
        // it compatible.
        assertTrue(chat("Alice").contains("Course baselines 1 • Courses to review 0"), chat("Alice"));
        run("Alice /ndg admin upgrade check " + archive, "tick 1");
        assertTrue(chat("Alice").contains("Backup baseline • Build 1.0.0\nCompatible 1 • Review 0"), chat("Alice"));
    }
}
