/*
 * Static helpers that keep a number inside a range and round a division up; the private
 * constructor stops anyone from creating an instance.
 */
package obvotia.normalDiscGolf.impl.util;

/**
 * Range helpers. Each clamp has its own primitive overload, so mixed calls such as a double value
 * with int bounds resolve without boxing. Callers filter NaN themselves.
 */
public final class Bounds {
    private Bounds() {
    }

    /** Returns min below the range, max above it, and the value otherwise. */
    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    public static double clamp(double value, double min, double max) {
        // A NaN value fails both comparisons and comes back unchanged, which is why callers must
        // filter it out.
        return value < min ? min : value > max ? max : value;
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Ceiling division for a non-negative dividend and a positive divisor; ceilDiv(0, n) is 0.
     * Callers add any "at least one page" rule themselves.
     */
    public static int ceilDiv(int dividend, int divisor) {
        // For 25 items at 12 per page this is (25 + 11) / 12 = 3; the sum dividend + divisor - 1
        // must still fit in an int.
        return (dividend + divisor - 1) / divisor;
    }
}
