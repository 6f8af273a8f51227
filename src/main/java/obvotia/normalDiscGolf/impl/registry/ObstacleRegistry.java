/*
 * Starts with five obstacle prototypes keyed by their lower-case names, each built with a null
 * first argument. The registry is left unfrozen, so entries can still be added, removed or
 * cleared.
 */
package obvotia.normalDiscGolf.impl.registry;

import obvotia.normalDiscGolf.impl.course.obstacle.ObstacleImpl;
import obvotia.normalDiscGolf.impl.course.obstacle.obstacles.Bush;
import obvotia.normalDiscGolf.impl.course.obstacle.obstacles.Pin;
import obvotia.normalDiscGolf.impl.course.obstacle.obstacles.Rock;
import obvotia.normalDiscGolf.impl.course.obstacle.obstacles.Tee;
import obvotia.normalDiscGolf.impl.course.obstacle.obstacles.Tree;

public class ObstacleRegistry extends GameRegistry<String, ObstacleImpl> {
    public ObstacleRegistry() {
        register("tree", new Tree(null, "tree"));
        register("bush", new Bush(null, "bush"));
        register("rock", new Rock(null, "rock"));
        register("pin", new Pin(null, "pin"));
        register("tee", new Tee(null, "tee"));
    }
}
