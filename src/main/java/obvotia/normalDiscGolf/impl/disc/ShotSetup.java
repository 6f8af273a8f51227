/*
 * Holds a player's throw configuration as an immutable record of release angle, stance, whether
 * timing is used and whether a preview shows. Each with-method returns a fresh copy with one field
 * replaced. The nested enums give an angle's bank and cycle order, and a stance's label, id and
 * trick-shot grouping. timingError turns a release position into an error fraction.
 */
package obvotia.normalDiscGolf.impl.disc;

import java.util.Locale;

public record ShotSetup(Angle angle, Stance stance, boolean timing, boolean preview) {
    public static final ShotSetup DEFAULT = new ShotSetup(Angle.FLAT, Stance.NORMAL, false, true);
    public static final double PUTTING_RANGE = 15.0D;

    public enum Angle {
        FLAT(0),
        HYZER(1),
        ANHYZER(-1);

        private final int bank;

        Angle(int bank) {
            this.bank = bank;
        }

        public int bank() {
            return bank;
        }

        /**
         * A backhand negates the bank: DiscTrajectory's side push bends against a positive
         * rotation, so a hyzer bends either throw toward its fade side.
         */
        int signedBank(boolean forehand) {
            return forehand ? bank : -bank;
        }

        /**
         * Cycles FLAT, HYZER, ANHYZER, and the modulo on the ordinal wraps back to FLAT.
         */
        public Angle next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    public enum Stance {
        NORMAL("Throw"),
        PUTT("Putt"),
        ROLLER("Roller"),
        FLEX("Flex"),
        TOMAHAWK("Tomahawk"),
        THUMBER("Thumber");

        private final String label;

        Stance(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * FLEX, TOMAHAWK and THUMBER count as trick shots, but only the last two are overhand.
         */
        public boolean isTrickShot() {
            return this == FLEX || isOverhand();
        }

        public boolean isOverhand() {
            return this == TOMAHAWK || this == THUMBER;
        }
    }

    public ShotSetup withAngle(Angle value) {
        return new ShotSetup(value, stance, timing, preview);
    }

    public ShotSetup withStance(Stance value) {
        return new ShotSetup(angle, value, timing, preview);
    }

    public ShotSetup withTiming(boolean value) {
        return new ShotSetup(angle, stance, value, preview);
    }

    public ShotSetup withPreview(boolean value) {
        return new ShotSetup(angle, stance, timing, value);
    }

    /**
     * All three must hold: a putter, a distance of at most 15 blocks (inclusive), and the PUTT
     * stance.
     */
    public boolean usesPutting(boolean putter, double distance) {
        return putter && distance <= PUTTING_RANGE && stance == Stance.PUTT;
    }

    public static double timingError(double position, int accuracyLevel) {
        return timingError(position, accuracyLevel, 0.0D);
    }

    /**
     * Returns 0 inside a clean window around a perfect release at 0.5, then rises linearly to 1 at
     * position 0 or 1. At accuracy level 1 or below the window is 0.08, and each extra level adds
     * 0.025, up to 0.18. The situational window widens this to at most 0.22. For example, level 3
     * at position 0.8 gives a window of 0.13 and an error of (0.3-0.13)/0.37 ≈ 0.46.
     */
    public static double timingError(double position, int accuracyLevel, double situationalWindow) {
        double accuracyWindow = Math.min(0.18D, 0.08D + 0.025D * Math.max(0, accuracyLevel - 1));
        double cleanWindow = Math.min(0.22D, accuracyWindow + situationalWindow);
        return Math.max(0.0D, (Math.abs(position - 0.5D) - cleanWindow) / (0.5D - cleanWindow));
    }
}
