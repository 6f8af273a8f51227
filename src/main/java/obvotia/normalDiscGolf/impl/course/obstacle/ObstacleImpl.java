/*
 * Holds an obstacle's schematic name, which is fixed at construction, and a location that can
 * change. Both setLocation and generate only replace that location.
 */
package obvotia.normalDiscGolf.impl.course.obstacle;

import obvotia.normalDiscGolf.api.course.obstacle.Obstacle;

import org.bukkit.Location;

/**
 * An obstacle named by its schematic. Tree, Bush, Rock, Pin and Tee differ only in that name.
 */
public class ObstacleImpl implements Obstacle {
    private final String schematicName;
    private Location location;

    /** Placement may be null until the obstacle is generated somewhere. */
    public ObstacleImpl(Location placement, String schematicName) {
        this.location = placement;
        this.schematicName = schematicName;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public String getSchematicName() {
        return schematicName;
    }

    @Override
    public void setLocation(Location newLocation) {
        this.location = newLocation;
    }

    /**
     * Only moves the obstacle: course decor is built block by block by ObstacleGenerator, and
     * nothing places obstacles from schematics.
     */
    @Override
    public void generate(Location location) {
        // Generate keeps its own clone, so later changes to the caller's Location do not move the
        // obstacle, while setLocation stores the reference it is given; a null location throws
        // here.
        this.location = location.clone();
    }
}
