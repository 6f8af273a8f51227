/*
 * Maps a rating to one of six ascending skill divisions, each with its minimum rating and display
 * label.
 */
package obvotia.normalDiscGolf.impl.player.score;

/** Career skill divisions, each reached at a minimum rating. */
public enum CareerDivision {
    MA4(0, "MA4 — Novice"),
    MA3(800, "MA3 — Recreational"),
    MA2(850, "MA2 — Intermediate"),
    MA1(900, "MA1 — Advanced"),
    MPO(950, "MPO — Professional"),
    ELITE(1000, "Elite Professional");

    /**
     * Cached because values() copies the array on each call; next and forRating rely on it being
     * in ascending minimum order.
     */
    private static final CareerDivision[] DIVISIONS = values();

    private final int minimum;
    private final String label;

    CareerDivision(int minimum, String label) {
        this.minimum = minimum;
        this.label = label;
    }

    public int minimum() {
        return minimum;
    }

    public String label() {
        return label;
    }

    /** The next attainable division, or null at the top. */
    public CareerDivision next() {
        return this == ELITE ? null : DIVISIONS[ordinal() + 1];
    }

    public static CareerDivision forRating(int rating) {
        // Stops before index 0, so 872 returns MA2, and any rating under 800, negatives included,
        // falls through to MA4.
        for (int i = DIVISIONS.length - 1; i > 0; --i)
            if (rating >= DIVISIONS[i].minimum) return DIVISIONS[i];
        return MA4;
    }
}
