/*
 * Builds the hole grid for one weekly event's course and keeps the event definition, the wind flag
 * and the per-hole stroke limit for the round to read. The hole count comes from the definition;
 * the constructor only stores the other values.
 */
package obvotia.normalDiscGolf.impl.competition;

import java.util.SplittableRandom;

import obvotia.normalDiscGolf.common.division.Division;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;

/** The generated course of one weekly event; its seed comes from the event date. */
public class WeeklyCourse extends CourseImpl {
    private final WeeklyTournament.Definition event;
    private final boolean wind;
    private final int strokeLimit;

    public WeeklyCourse(WeeklyTournament.Definition event, CourseTerrain terrain, boolean wind, int strokeLimit,
                        Division division, String worldName) {
        // The seed depends only on the event's epoch day XORed with a fixed constant, so building
        // the course again for the same date passes the same seed to the grid.
        super(division, DailyCourse.grid(event.holes(),
                new SplittableRandom(event.date().toEpochDay() ^ 0x2545F4914F6CDD1DL).nextLong(), terrain), worldName);
        this.event = event;
        this.wind = wind;
        this.strokeLimit = strokeLimit;
    }

    public boolean wind() {
        return wind;
    }

    /** The most strokes a player may take on one hole. */
    public int strokeLimit() {
        return strokeLimit;
    }

    public WeeklyTournament.Definition event() {
        return event;
    }
}
