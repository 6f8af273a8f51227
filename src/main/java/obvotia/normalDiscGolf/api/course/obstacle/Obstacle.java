/*
 * A course obstacle with a movable location, a schematic name, and generate for a given location.
 */
package obvotia.normalDiscGolf.api.course.obstacle;

import org.bukkit.Location;

public interface Obstacle {
    Location getLocation();
    String getSchematicName();
    void setLocation(Location newLocation);
    void generate(Location location);
}
