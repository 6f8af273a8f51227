/*
 * A tree obstacle that only forwards its placement and name to ObstacleImpl.
 */
package obvotia.normalDiscGolf.impl.course.obstacle.obstacles;

import obvotia.normalDiscGolf.impl.course.obstacle.ObstacleImpl;

import org.bukkit.Location;

public class Tree extends ObstacleImpl {
    public Tree(Location placement, String name) {
        super(placement, name);
    }
}
