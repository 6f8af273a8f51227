/*
 * A bush obstacle that only forwards its placement and schematic name to ObstacleImpl.
 */
package obvotia.normalDiscGolf.impl.course.obstacle.obstacles;

import obvotia.normalDiscGolf.impl.course.obstacle.ObstacleImpl;

import org.bukkit.Location;

public class Bush extends ObstacleImpl {
    public Bush(Location placement, String schematicName) {
        super(placement, schematicName);
    }
}
