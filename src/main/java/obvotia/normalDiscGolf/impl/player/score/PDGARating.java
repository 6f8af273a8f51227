/*
 * Keeps one player's career rating, peak, last round rating, running average of par-relative
 * scores per 18 holes, and PDGA division. recordRound rates a round and blends it into the rating
 * through setRating, which raises the peak. It then reports the before and after values and career
 * divisions. restore reloads saved state without any blending.
 */
package obvotia.normalDiscGolf.impl.player.score;

import obvotia.normalDiscGolf.common.division.Division;
import obvotia.normalDiscGolf.impl.util.Bounds;

/**
 * The career rating and PDGA division.
 */
public class PDGARating {
    private static final int STARTING_RATING = 775;
    private int totalRounds = 0;
    private double totalScore = 0d;
    private double averageScore = 0d;
    private int rating = 0;
    /**
     * Starts at 0 and only rises in setRating; restore may set it directly but never below the
     * rating.
     */
    private int peakRating;
    private int lastRoundRating;
    private Division division = Division.JUNIOR;

    /** A player-facing change produced by one rated round. */
    public record Change(int before, int after, int roundRating,
                         CareerDivision previousDivision, CareerDivision division) {}

    public Change recordRound(final int scoreToPar, final int holes, final int difficulty) {
        if (holes < 1 || holes > 18) throw new IllegalArgumentException("Rated rounds need 1–18 holes.");
        final int before = this.rating;
        // Read before the rating changes so the Change can show a promotion or demotion.
        final CareerDivision previousDivision = getCareerDivision();
        // Scales the score to 18 holes, so -3 over 9 holes becomes -6.
        final double normalizedScore = scoreToPar * 18.0 / holes;
        // A difficulty of 0 means unset and uses the neutral 50, which adds nothing to the round
        // rating.
        final int courseDifficulty = difficulty == 0 ? 50 : Bounds.clamp(difficulty, 1, 100);
        this.lastRoundRating = (int) Math.round(Bounds.clamp(
                900.0 + (courseDifficulty - 50) * 1.5 - normalizedScore * 6.0, 600.0, 1200.0));
        // The weight grows with round length: 1/7 for one hole, reaching the 0.6 cap at 9 holes,
        // so 18 holes also weigh 0.6.
        final double weight = Math.min(0.6, holes / (double) (holes + 6));
        // A rating of 0 counts as unrated, so the first round blends from 775. For example, -3
        // over 9 holes at difficulty 50 rates 936, giving 775 + 161 × 0.6 = 871.6, rounded to 872.
        final int baseline = before == 0 ? STARTING_RATING : before;
        this.setRating((int) Math.round(baseline + (this.lastRoundRating - baseline) * weight));
        this.totalScore += normalizedScore;
        this.totalRounds += 1;
        this.averageScore = this.totalScore / this.totalRounds;
        return new Change(before, this.rating, this.lastRoundRating,
                previousDivision, getCareerDivision());
    }

    /**
     * Updates the PDGA division.
     * @param division The new division
     */
    public void setDivision(Division division) {
        this.division = division;
    }

    public void setRating(final int rating) {
        // Rejects negatives; the peak then keeps the highest rating ever set.
        if (rating < 0) throw new IllegalArgumentException("Rating must be nonnegative.");
        this.rating = rating;
        this.peakRating = Math.max(this.peakRating, rating);
    }

    /** Restores without peak or last-round data; the peak defaults to the rating. */
    public void restore(final int totalRounds, final double totalScore, final double averageScore,
                        final int rating, final Division division) {
        restore(totalRounds, totalScore, averageScore, rating, division, rating, 0);
    }

    public void restore(final int totalRounds, final double totalScore, final double averageScore,
                        final int rating, final Division division, final int peakRating,
                        final int lastRoundRating) {
        this.totalRounds = Math.max(0, totalRounds);
        this.totalScore = Double.isFinite(totalScore) ? totalScore : 0d;
        this.averageScore = this.totalRounds == 0 || !Double.isFinite(averageScore) ? 0d : averageScore;
        this.rating = Math.max(0, rating);
        this.peakRating = Math.max(this.rating, peakRating);
        this.lastRoundRating = Bounds.clamp(lastRoundRating, 0, 1200);
        this.division = division == null ? Division.JUNIOR : division;
    }

    public CareerDivision getCareerDivision() {
        return CareerDivision.forRating(this.rating);
    }

    public int getPeakRating() {
        return this.peakRating;
    }

    public int getLastRoundRating() {
        return this.lastRoundRating;
    }

    public double getAverageScore() {
        return this.averageScore;
    }

    public double getTotalScore() {
        return this.totalScore;
    }

    public int getRating() {
        return this.rating;
    }

    public int getTotalRounds() {
        return this.totalRounds;
    }

    public Division getDivision() {
        return this.division;
    }
}
