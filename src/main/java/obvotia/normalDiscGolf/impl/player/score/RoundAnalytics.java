/*
 * Counts one round's drives, fairway hits, putts made and attempted, and OB penalties, along with
 * the longest drive and the longest made putt. snapshot copies these into a Stats record.
 */
package obvotia.normalDiscGolf.impl.player.score;

import java.util.HashSet;
import java.util.OptionalDouble;
import java.util.Set;

/**
 * Tracks per-round throwing metrics.
 */
public final class RoundAnalytics {
    public enum Finish { BASKET, FAIRWAY, OTHER, FAULT }
    private final Set<Integer> playedTees = new HashSet<>();
    private int drives, fairwayHits, puttAttempts, puttsMade, obPenalties;
    /**
     * -1 means no distance yet; snapshot turns any negative value into an empty OptionalDouble.
     */
    private double longestDrive = -1, longestPutt = -1;

    public void recordThrow(final int hole, final boolean atTee, final boolean putting,
                            final Finish finish, final double distance) {
        // Only the first tee throw on each hole counts as a drive. The hole is marked even when
        // that throw is a putt, so later tee throws on that hole are ignored.
        final boolean firstTee = atTee && this.playedTees.add(hole);
        if (putting) {
            this.puttAttempts += 1;
            if (finish == Finish.BASKET) {
                this.puttsMade += 1;
                this.longestPutt = Math.max(this.longestPutt, distance);
            }
        } else if (firstTee) {
            this.drives += 1;
            if (finish == Finish.BASKET || finish == Finish.FAIRWAY) this.fairwayHits += 1;
            // Faulted drives still count as drives but never set the longest distance.
            if (finish != Finish.FAULT) this.longestDrive = Math.max(this.longestDrive, distance);
        }
    }

    public void recordPenalty() { this.obPenalties += 1; }

    public Stats snapshot() {
        return new Stats(distance(this.longestDrive), distance(this.longestPutt), this.drives,
                this.fairwayHits, this.puttAttempts, this.puttsMade, this.obPenalties);
    }

    private static OptionalDouble distance(final double value) {
        return value < 0 ? OptionalDouble.empty() : OptionalDouble.of(value);
    }

    public record Stats(OptionalDouble longestDrive, OptionalDouble longestPutt, int drives,
                        int fairwayHits, int puttAttempts, int puttsMade, int obPenalties) {
        public static final Stats EMPTY = new Stats(OptionalDouble.empty(), OptionalDouble.empty(),
                0, 0, 0, 0, 0);
    }
}
