package obvotia.normalDiscGolf.impl.course.grid;

import java.util.List;

/**
 * Feature holes of woodland courses. ThemedCourse plans their routes and landmarks;
 * WoodlandLandmarks builds the landmarks from blocks.
 */
public enum WoodlandHole {
    /** A straight, narrow aisle lined with old-growth pines. */
    CATHEDRAL_RUN("Cathedral Run"),
    /** The one bending woodland hole, with a mossy boulder inside the bend. */
    FERNBEND("Fernbend"),
    /** Two ruined gateposts across the fairway, with a gate between them. */
    MOSSGATE("Mossgate");

    public enum LandmarkType {
        OLD_GROWTH_PINE,
        MOSSY_BOULDER,
        RUINED_GATEPOST
    }

    /** position is the landmark's base column; height counts blocks above the ground. */
    public record Landmark(LandmarkType type, CourseGrid.GridPoint position, int height) {
    }

    private final String title;

    WoodlandHole(String title) {
        this.title = title;
    }

    String title() {
        return title;
    }

    /**
     * The narrowest lane becomes the pine aisle, the dogleg the bend and the gap shot the gate.
     * Every other archetype has no woodland feature and gives null.
     */
    public static WoodlandHole forArchetype(HoleArchetype archetype) {
        return switch (archetype) {
            case TUNNEL -> CATHEDRAL_RUN;
            case DOGLEG -> FERNBEND;
            case GAP_SHOT -> MOSSGATE;
            default -> null;
        };
    }

    /**
     * The aiming tip for the tee sign and flyover. The bend side comes from the route: a
     * positive cross product of the first leg and the rest of the hole turns right when facing
     * along the first leg.
     */
    public String hint(List<CourseGrid.GridPoint> route) {
        return switch (this) {
            case CATHEDRAL_RUN -> "Thread the aisle between the old pines.";
            case FERNBEND -> {
                CourseGrid.GridPoint tee = route.get(0), turn = route.get(1), basket = route.get(route.size() - 1);
                long cross = (long) (turn.x() - tee.x()) * (basket.z() - turn.z())
                        - (long) (turn.z() - tee.z()) * (basket.x() - turn.x());
                yield "Play to the bend, then turn " + (cross >= 0 ? "right" : "left") + " past the boulder.";
            }
            case MOSSGATE -> "Split the ruined gateposts.";
        };
    }
}
