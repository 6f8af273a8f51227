/*
 * Tests the Course Library, share codes, the Featured Courses shelf and its weekly challenge,
 * course records and the backup upgrade check on one layout. The Settings fix a two-hole parkland
 * course with seed 11. Before all tests, Alice plays her first round and saves it from the summary
 * menu. Its id, plan and sampled blocks are kept in static fields. The tests then replay, rename,
 * share, record and back up that same saved layout with Bob and Carol, and compare what they get
 * against the kept originals. share() pulls the eight-character code out of Alice's chat so other
 * players can use it.
 */
package obvotia.normalDiscGolf.course;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.course.library.CourseLibraryEntry;
import obvotia.normalDiscGolf.impl.course.library.FileCourseLibraryStore;
import obvotia.normalDiscGolf.impl.round.FeaturedChallengeRound;
import obvotia.normalDiscGolf.impl.round.RoundImpl;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Course Library, share codes, the Featured Courses shelf and challenge, and course records,
 * on a layout Alice saves from her first round.
 */
@PluginTest.Settings("course:\n  holes: 2\n  terrain: parkland\n  seed-mode: fixed\n  seed: 11")
class CourseLibraryTest extends PluginTest {
    /**
     * The saved course's UUID as a string. It appears in file paths and commands.
     */
    static String id;
    /**
     * The plan and blocks of the first round, used to show that a replay rebuilds the same course.
     */
    static List<Object> originalPlan;
    static List<Material> originalBlocks;

    @BeforeAll
    static void saveAliceFirstCourse() throws Exception {
        join("Alice", "Bob", "Carol");
        run("Alice /ndg queue ffa");
        RoundImpl first = activeRound("Alice");
        originalPlan = CourseGridTest.plan(first.getCourse().grid());
        originalBlocks = CourseGenerationTest.blocks(first.world(), first.getCourse().grid());
        // An empty map finishes the round with 2 strokes over the two holes.
        holeOut(activeRound("Alice"), Map.of());
        // The summary is opened, slot 33 is clicked to save the layout, and the library is checked
        // for exactly one entry.
        run("Alice /ndg summary", "click Alice 33", "tick 1");
        List<CourseLibraryEntry> library = manager().getCourseLibrary().list(player("Alice").getUniqueId());
        assertEquals(1, library.size(), chat("Alice"));
        id = library.get(0).course().id().toString();
        clear("Alice");
    }

    static String share() {
        clear("Alice");
        run("Alice /ndg library share " + id);
        // The greedy pattern keeps the last eight word characters that follow ": " and end a line.
        // If nothing matches, the whole chat is returned unchanged.
        return chat("Alice").replaceAll("(?s).*: (\\w{8})\n.*", "$1");
    }

    @Test
    void savedRecipeIsReadBackAndPlaysTheSameCourse() throws Exception {
        // Recipes are stored as course-library/<owner UUID>/<course id>.yml.
        Path file = plugin.getDataFolder().toPath().resolve("course-library/" + player("Alice").getUniqueId() + "/" + id + ".yml");
        CourseLibraryEntry readBack;
        try (Reader reader = Files.newBufferedReader(file)) {
            // Parsing the file directly must give the same entry the library serves.
            readBack = FileCourseLibraryStore.readRecipe(id + ".yml", reader);
        }
        assertEquals(manager().getCourseLibrary().find(player("Alice").getUniqueId(), UUID.fromString(id)).orElseThrow(), readBack);
        assertEquals(11, readBack.course().seed());
        run("Alice /ndg library play " + id);
        RoundImpl replay = activeRound("Alice");
        // The replay is flagged as a library replay, keeps the saved course, and regenerates the
        // same plan and blocks.
        assertTrue(replay.getCourse().isLibraryReplay());
        assertEquals(readBack.course(), replay.getCourse().libraryCourse());
        assertEquals(originalPlan, CourseGridTest.plan(replay.getCourse().grid()));
        assertEquals(originalBlocks, CourseGenerationTest.blocks(replay.world(), replay.getCourse().grid()));
        assertTrue(chat("Alice").contains(" from the Course Library.\n"), chat("Alice"));
        assertTrue(chat("Alice").contains("Saved layout Parkland • 2 holes • Par " + readBack.course().par() + " • Seed 11"), chat("Alice"));
        run("Alice /ndg cancel", "tick 5");
    }

    @Test
    void ownerManagesTheLayoutAndAFriendOpensItByCode() throws Exception {
        clear("Alice");
        // In order: a name with a double space is kept as given, a rename with no name gets the
        // usage, 33 characters is over the 32 limit, a favourite is set, an unknown UUID and a
        // non-UUID are both unavailable, and Carol cannot manage Alice's course.
        run("Alice /ndg library rename " + id + " River  Bend", "Alice /ndg library rename " + id,
                "Alice /ndg library rename " + id + " " + "y".repeat(33), "Alice /ndg library favorite " + id,
                "Alice /ndg library manage " + UUID.randomUUID(), "Alice /ndg library manage nonsense",
                "Carol /ndg library manage " + id);
        assertEquals("Course renamed to River  Bend.\nUse /ndg library to browse courses or /ndg library code <code> "
                + "to open a shared layout.\nChoose a course name of up to 32 characters.\nAdded to your favorites.\n"
                + "That course is unavailable in your library.\nThat course is unavailable in your library.", chat("Alice"));
        assertTrue(chat("Carol").endsWith("That course is unavailable in your library."));
        // The library lists favourites first; its filter keeps only them, and a right click manages.
        run("Alice /ndg library", "click Alice 51", "tick 1");
        // With the favourites filter on, the renamed course fills slot 9.
        assertTrue(player("Alice").getOpenInventory().getTopInventory().getItem(9).getItemMeta().getDisplayName().contains("River  Bend"));
        run("click Alice 9 right", "tick 1");
        assertTrue(player("Alice").getOpenInventory().getTitle().contains("Manage Saved Course"));

        String code = share();
        // Sharing again returns the same code.
        assertEquals(code, share());
        clear("Carol");
        // A lowercase code still opens the preview. Saving the same code twice reports the
        // duplicate.
        run("Carol /ndg library code " + code.toLowerCase(), "Carol /ndg library save-code " + code,
                "Carol /ndg library save-code " + code);
        assertTrue(player("Carol").getOpenInventory().getTitle().contains("Shared Course Preview"));
        assertTrue(chat("Carol").contains("Shared course saved to your Course Library.\nThis layout is already in your Course Library."));
        // Carol's copy keeps the course id and Alice's new name.
        assertEquals("River  Bend", manager().getCourseLibrary().find(player("Carol").getUniqueId(), UUID.fromString(id))
                .map(CourseLibraryEntry::displayName).orElse(null));
        clear("Carol");
        // Revoking makes the code invalid for everyone.
        run("Alice /ndg library revoke " + id, "Carol /ndg library code " + code);
        assertTrue(chat("Alice").endsWith("Course share code revoked."));
        assertEquals("That course share code is invalid or unavailable.", chat("Carol"));
    }

    @Test
    void recordsKeepEachPlayersBestCompletedCard() {
        String code = share();
        // Bob saves the layout from the code first, and plays its record round by code further on.
        run("Bob /ndg library save-code " + code, "Alice /ndg library play-record " + id);
        holeOut(activeRound("Alice"), Map.of());
        run("Bob /ndg library record-code " + code);
        // Bob's card, with 1 in the map, ends at 4 strokes against 2 for an empty map.
        holeOut(activeRound("Bob"), Map.of("Bob", 1));
        // A slower card and a card with a conceded hole leave Alice's best alone.
        run("Alice /ndg library play-record " + id);
        holeOut(activeRound("Alice"), Map.of("Alice", 1));
        // This run concedes a hole, which the chat check below shows blocks posting a record.
        run("Alice /ndg library play-record " + id, "tick 100", "Alice /ndg skip", "Alice /ndg concede", "tick 100");
        holeOut(activeRound("Alice"), Map.of());
        assertTrue(chat("Alice").contains("Hole out on every hole to post a course record."), chat("Alice"));
        clear("Alice");
        clear("Bob");
        run("Alice /ndg library records " + id, "Bob /ndg library records-code " + code);
        // Two holes with a total par of 9: Alice's 2 strokes give 2 - 9 = -7, and Bob's 4 give -5.
        assertTrue(chat("Alice").endsWith("1. Alice - -7 (2 strokes)\n2. Bob - -5 (4 strokes)\nYour course best: -7 (2 strokes) • Place 1"), chat("Alice"));
        assertTrue(chat("Bob").endsWith("Your course best: -5 (4 strokes) • Place 2"), chat("Bob"));
        run("Alice /ndg library board " + id, "Bob /ndg library ghost");
        assertTrue(player("Alice").getOpenInventory().getTitle().contains("Course Records"));
        // Ghosts are refused outside a saved-layout stroke round.
        assertTrue(chat("Bob").endsWith("Course ghosts are available while playing a saved-layout stroke round."), chat("Bob"));
    }

    @Test
    void featuredShelfFeedsTheWeeklyChallenge() {
        String code = share();
        clear("Bob");
        // A lowercase code is treated as the same course. An unknown code is refused.
        run("Bob /ndg featured pin " + code, "Bob /ndg featured pin " + code.toLowerCase(), "Bob /ndg featured pin ZZZZZZZZ",
                "Bob /ndg featured preview " + code.toLowerCase());
        assertEquals("Course pinned to Featured Courses.\nThat course is already featured.\n"
                + "That course share code is invalid or unavailable.", chat("Bob"));
        assertTrue(player("Bob").getOpenInventory().getTitle().contains("Featured Course Preview"));
        run("Bob /ndg featured challenge play");
        // The weekly challenge plays as a FeaturedChallengeRound.
        assertTrue(activeRound("Bob") instanceof FeaturedChallengeRound);
        holeOut(activeRound("Bob"), Map.of());
        clear("Bob");
        run("Bob /ndg featured challenge records", "/ndg featured unpin " + code, "Bob /ndg featured preview " + code,
                "Bob /ndg featured challenge archive 6/1/26");
        assertTrue(chat("Bob").contains("1. Bob - -7 (2 strokes)\nYour weekly best: -7 (2 strokes)"), chat("Bob"));
        assertTrue(chat("Bob").endsWith("That course is no longer on the Featured Courses shelf.\n"
                + "Enter the Monday date of a past challenge in YYYY-MM-DD format."), chat("Bob"));
        // The week keeps its layout after the shelf changes.
        run("Bob /ndg featured challenge");
        assertTrue(player("Bob").getOpenInventory().getTitle().contains("Featured Challenge"));
    }

    @Test
    void upgradeCheckMatchesTheBackedUpFingerprintUntilTheLayoutChanges() throws Exception {
        // The ticks give the backup time to write its archive.
        run("Alice /ndg admin backup create", "tick 40");
        String archive;
        // The first .zip in the backups folder is the archive to check against.
        try (var files = Files.list(plugin.getDataFolder().toPath().resolve("backups"))) {
            archive = files.map(path -> path.getFileName().toString()).filter(name -> name.endsWith(".zip")).findFirst().orElseThrow();
        }
        // The report row that names this recipe, followed by its verdict.
        String row = player("Alice").getUniqueId() + "/" + id + ".yml • ";
        Path file = plugin.getDataFolder().toPath().resolve("course-library/" + player("Alice").getUniqueId() + "/" + id + ".yml");
        String recipe = Files.readString(file);
        clear("Alice");
        run("Alice /ndg admin upgrade check " + archive, "tick 40");
        assertTrue(chat("Alice").contains(row + "Matches backup layout."), chat("Alice"));
        try {
            // Changing the recipe's elevation value alters the regenerated layout, so the check
            // reports a difference.
            Files.writeString(file, recipe.replace("elevation: 4", "elevation: 9"));
            clear("Alice");
            run("Alice /ndg admin upgrade check " + archive, "tick 40");
            assertTrue(chat("Alice").contains(row + "Regenerated anchors, routes, or sampled terrain differ from the backup."), chat("Alice"));
        } finally {
            // The original recipe is written back even when the assertion fails, so the saved
            // course stays as it was.
            Files.writeString(file, recipe);
        }
    }
}
