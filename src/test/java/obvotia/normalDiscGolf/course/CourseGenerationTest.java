/*
 * Builds a generated course for every terrain and for ace_race, with the Settings fixing 3 holes
 * and seed 5. For each one, Alice is queued, the hole preview is skipped and the round's world is
 * inspected. The world must be named after the round, Alice must stand on the first tee, and every
 * hole must have a standable tee, a basket marker and a lie near the basket. Each round is
 * cancelled before the next command. The woodland world's sampled blocks are kept and compared
 * with a second woodland round, which shows that the same terrain and seed rebuild the same
 * blocks.
 */
package obvotia.normalDiscGolf.course;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;
import obvotia.normalDiscGolf.impl.round.RoundImpl;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;

/** A queued round gets a generated course in a world of its own, built as the generators say. */
@PluginTest.Settings("course:\n  holes: 3\n  seed-mode: fixed\n  seed: 5\n"
        + "  enabled-terrains: [parkland, woodland, mountain, desert, island, nether, sky]")
class CourseGenerationTest extends PluginTest {
    /** Queues Alice and lets the course build until her round is active. */
    static RoundImpl play(String command) {
        run("Alice /ndg " + command);
        // The round is taken as soon as it is active, before the skip runs.
        RoundImpl round = activeRound("Alice");
        // Skipping the hole preview puts her back on the tee.
        run("Alice /ndg skip", "tick 1");
        return round;
    }

    /** Blocks from the ground to six above it, every fourth column of the grid: terrain and decor. */
    static List<Material> blocks(World world, CourseGrid grid) {
        // Grid width and depth are counted in 16-block cells. A 2 by 3 grid gives 8 by 12 sampled
        // columns with 7 heights each, so 672 entries. The fixed x-then-z order makes two lists
        // comparable position by position.
        List<Material> blocks = new ArrayList<>();
        for (int x = 0; x < grid.getWidth() * 16; x += 4) {
            for (int z = 0; z < grid.getDepth() * 16; z += 4) {
                int y = grid.surfaceHeight(x, z);
                for (int dy = 0; dy <= 6; dy++) blocks.add(world.getBlockAt(x, y + dy, z).getType());
            }
        }
        return blocks;
    }

    @Test
    void everyTerrainBuildsTeesAndReachableBasketsInTheRoundsOwnWorld() {
        join("Alice");
        List<Material> woodland = null;
        List<String> commands = new ArrayList<>();
        // One free-for-all per terrain, each forced with "new", plus one ace_race.
        for (CourseTerrain terrain : CourseTerrain.values()) commands.add("queue ffa new " + terrain.id());
        commands.add("queue ace_race");
        for (String command : commands) {
            RoundImpl round = play(command);
            CourseImpl course = round.getCourse();
            World world = round.world();
            // Each round has a world of its own, named by its round id.
            assertEquals(round.getId(), world.getName(), command);
            // After the skip, Alice stands within 1.5 blocks of the first hole's tee.
            assertTrue(player("Alice").getLocation().distance(course.tee(world, 0)) < 1.5, command);
            // The fixed seed from the settings reaches the course unchanged.
            assertEquals(5, course.seed(), command);
            for (int h = 0; h < course.holes(); h++) {
                String where = command + " hole " + (h + 1);
                Block tee = course.tee(world, h).getBlock();
                // Two passable blocks over a solid one leave room for a player to stand on the
                // tee.
                assertTrue(tee.isPassable() && tee.getRelative(0, 1, 0).isPassable(), where);
                assertTrue(tee.getRelative(0, -1, 0).getType().isSolid(), where);
                Location basket = course.basket(world, h);
                // The basket is marked with iron bars at the basket point and yellow concrete two
                // blocks above it.
                assertEquals(Material.IRON_BARS, basket.getBlock().getType(), where);
                assertEquals(Material.YELLOW_CONCRETE, basket.getBlock().getRelative(0, 2, 0).getType(), where);
                // Somewhere within three blocks of the basket a player can stand to putt.
                assertNotEquals(course.tee(world, h), course.safeLie(basket, course.tee(world, h)), where);
            }
            // Only the woodland sample is kept, for the rebuild check at the end.
            if (command.endsWith("woodland")) woodland = blocks(world, course.grid());
            // The round is cancelled and a few ticks pass before the next command queues again.
            run("Alice /ndg cancel", "tick 5");
        }
        // The same terrain and seed build the same blocks again.
        RoundImpl again = play("queue ffa new woodland");
        assertNotNull(woodland);
        // The blocks come from a new world but the same terrain and seed, so the lists must match
        // entry for entry.
        assertEquals(woodland, blocks(again.world(), again.getCourse().grid()));
        // The round announcement names the terrain, the hole count and the seed.
        assertTrue(chat("Alice").contains("Woodland • 3 holes • Seed 5"), chat("Alice"));
    }
}
