/*
 * Drives the custom course editor end to end through the chat commands of test players. A draft is
 * anchored by teleporting a player onto tee and basket blocks, then validated, saved, read back by
 * a fresh store, listed and played as a round. The class settings give two holes. The three
 * players joined in players() are shared by every test, so each test uses its own course IDs and
 * clears chat before it compares exact output. The other tests check that saving a draft of a
 * course that changed meanwhile is refused, and the refusal messages for bad input and for editing
 * inside a round's generated world.
 */
package obvotia.normalDiscGolf.course;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.course.custom.CustomCourse;
import obvotia.normalDiscGolf.impl.course.custom.CustomCourseStore;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.round.RoundImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /ndg course: drafts built by standing on tees and baskets, saved, listed and played. */
@PluginTest.Settings("course:\n  holes: 2")
class CustomCourseTest extends PluginTest {
    @BeforeAll
    static void players() {
        // Runs once for the whole class, so all tests share these players and their state; tests
        // that compare exact chat clear it first.
        join("Alice", "Bob", "Carol");
    }

    @Test
    void draftIsBuiltSavedReadBackAndPlayed() {
        // Every anchor is taken from where Alice stands, so tee 1 is 0,65,0 and basket 1 is
        // 20,65,0. Holes 1 and 2 get a tee, a basket and a par, but hole 4 gets only a tee, so the
        // save at the end must fail.
        run("Alice /ndg course create park Sunny Park", "tp Alice 0 65 0", "Alice /ndg course tee 1",
                "tp Alice 20 65 0", "Alice /ndg course basket 1", "Alice /ndg course par 1 3",
                "tp Alice 0 65 30", "Alice /ndg course tee 2", "tp Alice 0 65 60", "Alice /ndg course basket 2",
                "Alice /ndg course par 2 4", "Alice /ndg course tee 4", "Alice /ndg course preview", "Alice /ndg course save");
        // Validation reports every problem at once: hole 3 leaves a gap between 2 and 4, and hole
        // 4 lacks a basket and a par, which makes three problems.
        assertTrue(chat("Alice").contains("Course validation found 3 problem(s).\nHole 3 is missing. Number the holes"
                + " from 1 without gaps.\nHole 4 needs a basket.\nHole 4 needs a par."), chat("Alice"));
        assertTrue(chat("Alice").contains("Draft markers shown."), chat("Alice"));
        clear("Alice");
        // The second remove of hole 4 must fail because the first already dropped it. The save
        // then passes because holes 1 and 2 are complete with no gap.
        run("Alice /ndg course remove 4", "Alice /ndg course remove 4", "Alice /ndg course save",
                "Alice /ndg course list", "Alice /ndg course info park", "Alice /ndg course validate park");
        // Par 7 in the list, info and validate output is 3 + 4 from the two par commands, and info
        // prints each anchor as the block Alice stood on.
        assertEquals("Removed hole 4 from the draft.\nThat hole is not in the draft.\n"
                + "Saved custom course park. Play with /ndg course play park.\n"
                + "Saved courses (1/1)\npark • Sunny Park • 2 hole(s), par 7\n"
                + "Sunny Park (park) in world\nHole 1 • Par 3 • Tee 0, 65, 0 • Basket 20, 65, 0\n"
                + "Hole 2 • Par 4 • Tee 0, 65, 30 • Basket 0, 65, 60\nCourse is valid. 2 hole(s), par 7.", chat("Alice"));

        // The file holds the same course a fresh store reads at the next start.
        CustomCourse saved = new CustomCourseStore(plugin).get("park");
        assertNotNull(saved);
        // The saved layout is keyed from 0, so hole 1 of the commands is key 0 and hole 2 is key
        // 1.
        assertEquals(Map.of(0, new CustomCourse.Hole(new CourseGrid.GridPoint(0, 65, 0), new CourseGrid.GridPoint(20, 65, 0), 3),
                1, new CustomCourse.Hole(new CourseGrid.GridPoint(0, 65, 30), new CourseGrid.GridPoint(0, 65, 60), 4)), saved.layout());

        clear("Alice");
        run("Alice /ndg course play park");
        RoundImpl round = activeRound("Alice");
        // One tick passes before Carol asks to play. Alice's round still holds the course, so
        // Carol's request must be refused.
        run("Alice /ndg skip", "tick 1", "Carol /ndg course play park");
        assertTrue(chat("Carol").contains("A round is already using that course."), chat("Carol"));
        CourseImpl course = round.getCourse();
        assertTrue(course.isCustom());
        assertEquals("world", player("Alice").getWorld().getName());
        // A custom round keeps Alice in the permanent world where the course was built, and places
        // her within 0.01 blocks of hole 1's tee.
        assertTrue(player("Alice").getLocation().distance(course.tee(player("Alice").getWorld(), 0)) < 0.01);
        // The first tee faces its basket, which lies toward +X.
        assertEquals(-90f, course.tee(player("Alice").getWorld(), 0).getYaw(), 0.01);
        // Alice concedes both holes. The 24 strokes checked below are two conceded holes at 12
        // each, the same per-hole count that the elimination shootout message shows.
        run("Alice /ndg concede", "tick 100", "Alice /ndg skip", "Alice /ndg concede", "tick 100");
        assertTrue(chat("Alice").contains("Custom course Sunny Park • 2 holes • Par 7"), chat("Alice"));
        assertTrue(chat("Alice").contains("Round complete!"), chat("Alice"));
        assertTrue(chat("Alice").contains("(24 strokes, par 7) • 2/2 holes"), chat("Alice"));
    }

    @Test
    void saveOfAStaleDraftIsRefusedAndTheDraftStaysOpen() {
        // Bob saves a one-hole course, and then both Bob and Carol open drafts of it. Carol saves
        // first, so Bob's later save is based on an older saved version.
        run("tp Bob 0 65 0", "Bob /ndg course create stale", "Bob /ndg course tee 1", "tp Bob 0 65 20",
                "Bob /ndg course basket 1", "Bob /ndg course par 1 3", "Bob /ndg course save",
                "Bob /ndg course edit stale", "Carol /ndg course edit stale", "Carol /ndg course par 1 5",
                "Carol /ndg course save", "Bob /ndg course par 1 2", "Bob /ndg course save", "Bob /ndg course info");
        assertTrue(chat("Carol").contains("Saved custom course stale."), chat("Carol"));
        // The refused save leaves Bob's draft open, so info with no ID still shows his unsaved par
        // 2 and not the stored par 5.
        assertTrue(chat("Bob").contains("This course changed since you opened the draft. Cancel it and open the latest course.\n"
                + "stale (stale) in world\nHole 1 • Par 2"), chat("Bob"));
        // holePars is indexed from 0, so index 0 is hole 1 with Carol's par 5.
        assertEquals(5, manager().getCustomCourses().get("stale").holePars().get(0));
        run("Bob /ndg course cancel", "Bob /ndg course info");
        // After cancel there is no draft, so info with no ID can only print its usage hint.
        assertTrue(chat("Bob").endsWith("Course draft closed. Saved courses are still available.\nUse /ndg course info <id>."), chat("Bob"));
    }

    @Test
    void editorMistakesAreRefused() {
        clear("Carol");
        // Bad_Id is refused for its underscore, and a name of 41 x's is one over the 40-character
        // limit. Tee 0 is below the 1–18 range and par 9 is above 2–6. At y 70 Carol no longer
        // stands on the block she stood on at y 65, so the tee anchor is refused.
        run("tp Carol 3 65 3", "Carol /ndg course create Bad_Id", "Carol /ndg course tee 1",
                "Carol /ndg course create long " + "x".repeat(41), "Carol /ndg course create draft",
                "Carol /ndg course create other", "Carol /ndg course tee 0", "Carol /ndg course par 1 9",
                "Carol /ndg course par 1", "tp Carol 3 70 3", "Carol /ndg course tee 1",
                "Carol /ndg course info nope", "Carol /ndg course frobnicate");
        // The exact text fixes the order of the replies. The first create fails, so tee 1 finds no
        // draft. Creating "draft" succeeds, so creating "other" is refused while that draft is
        // open.
        assertEquals("Use an ID with 1–32 letters, digits, or hyphens.\nOpen a draft with /ndg course create or edit.\n"
                + "Use a plain course name of 1–40 characters.\nStarted course draft draft.\n"
                + "Save or cancel your current draft first.\nUse /ndg course tee <hole 1–18>.\nPar must be from 2 to 6.\n"
                + "Use /ndg course par <hole 1–18> <2–6>.\nStand on the block where the tee should go.\n"
                + "No saved course uses that ID. See /ndg course list.\nUse /ndg course for available commands.", chat("Carol"));
        // In a round's generated world nothing may be anchored or created.
        run("Carol /ndg queue ffa");
        activeRound("Carol");
        clear("Carol");
        // Carol's draft still belongs to the permanent world, so basket and preview are refused
        // while she stands in the round's world. After cancel, create is refused because she is
        // still in that generated world. /ndg cancel then leaves the round.
        run("Carol /ndg course basket 1", "Carol /ndg course preview", "Carol /ndg course cancel",
                "Carol /ndg course create inround", "Carol /ndg cancel", "tick 5");
        assertTrue(chat("Carol").startsWith("Place anchors in the draft's world.\n"
                + "Return to the course world to preview its markers.\n"
                + "Course draft closed. Saved courses are still available.\n"
                + "Create custom courses in a permanent world."), chat("Carol"));
    }
}
