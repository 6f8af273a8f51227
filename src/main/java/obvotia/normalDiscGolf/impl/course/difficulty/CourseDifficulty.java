/*
 * Three difficulty levels, each holding a fixed density factor that rises from 1.2 for EASY to 1.8
 * for HARD.
 */
package obvotia.normalDiscGolf.impl.course.difficulty;

public enum CourseDifficulty {
    EASY(1.2),
    MEDIUM(1.5),
    HARD(1.8);

    private final double densityFactor;

    CourseDifficulty(double densityFactor) {
        this.densityFactor = densityFactor;
    }

    public double getDensityFactor() {
        return densityFactor;
    }
}
