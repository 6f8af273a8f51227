/*
 * A tee obstacle that forwards its placement, which may be null, and its name to ObstacleImpl.
 */
package obvotia.normalDiscGolf.impl.course.obstacle.obstacles;

import obvotia.normalDiscGolf.impl.course.obstacle.ObstacleImpl;

import org.bukkit.Location;
import org.jetbrains.annotations.Nullable;

public class Tee extends ObstacleImpl {
    public Tee(@Nullable Location placement, String name) {
        super(placement, name);
    }
}
