package obvotia.normalDiscGolf.impl.disc;

import java.util.Locale;
import java.util.SplittableRandom;

import org.bukkit.util.Vector;

/** Wind for one hole, including calm. */
public record HoleWind(double heading, double strength, double gustPhase, double gustAmplitude,
                       double swayDegrees) {
    /**
     * Zero strength gives zero acceleration, and both descriptions report calm.
     */
    public static final HoleWind CALM = new HoleWind(0.0, 0.0, 0.0);

    /** Wind with the default gust amplitude and no heading sway. */
    public HoleWind(double heading, double strength, double gustPhase) {
        this(heading, strength, gustPhase, 0.22, 0.0);
    }

    public static HoleWind forHole(long seed, int hole) {
        // The same seed and hole always give the same wind. The +1 keeps hole 0 from leaving the
        // seed unchanged.
        SplittableRandom random = new SplittableRandom(seed + 0x9E3779B97F4A7C15L * (hole + 1L));
        return new HoleWind(random.nextDouble(360.0), random.nextDouble(0.25, 2.75),
                random.nextDouble(Math.PI * 2.0));
    }

    /** Strong storm wind for one hole, with large gusts and a swaying heading. */
    public static HoleWind thunderstorm(long seed, int hole, double scale) {
        // Multiplication binds before XOR here.
        SplittableRandom random = new SplittableRandom(seed ^ 7146057691288625177L * (hole + 1L));
        return new HoleWind(random.nextDouble(360.0), random.nextDouble(4.0, 5.5) * scale,
                random.nextDouble(Math.PI * 2.0), 0.55, 35.0);
    }

    /** Sine-based heading sway and gusts keep the wind continuous between adjacent ticks. */
    Vector acceleration(int tick) {
        // Heading 0 pushes toward +Z (south), and 90 pushes toward −X. Storms sway the heading up
        // to ±35 degrees.
        double direction = Math.toRadians(heading + swayDegrees
                * Math.sin(gustPhase + tick * 0.09));
        // Strength 2 with gust 0.22 gives 0.004 × (0.78 to 1.22), that is 0.00312 to 0.00488 per
        // tick.
        double force = strength * 0.002
                * (1.0 + gustAmplitude * Math.sin(gustPhase + tick * 0.17));
        return new Vector(-Math.sin(direction) * force, 0.0, Math.cos(direction) * force);
    }

    public String description() {
        return description(1);
    }

    /** Describes the wind as tailwind, headwind or crosswind relative to the aim yaw. */
    public String relativeDirection(float aimYaw) {
        if (strength == 0.0) return "calm";
        // Result lies in −180..180. For example, heading 10 with yaw 350 gives 20, a tailwind.
        double relative = Math.IEEEremainder(heading - aimYaw, 360.0);
        double magnitude = Math.abs(relative);
        String wind = magnitude < 45.0 ? "tailwind"
                : magnitude >= 135.0 ? "headwind"
                : relative > 0.0 ? "left-to-right crosswind" : "right-to-left crosswind";
        return swayDegrees > 0.0 ? "shifting " + wind : wind;
    }

    /** Higher reading levels show a finer compass and, from level 4, the exact strength. */
    public String description(int readingLevel) {
        if (strength == 0.0) return "Wind: calm";
        String[] compass = readingLevel >= 2
                ? new String[]{"S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW",
                "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE"}
                : new String[]{"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
        // The modulo wraps the top end. Heading 350 with 16 points rounds to 16 and shows as "S".
        int index = (int) Math.round(heading * compass.length / 360.0) % compass.length;
        String known = readingLevel >= 4 ? String.format(Locale.ROOT, " (strength %.1f)", strength) : "";
        if (swayDegrees > 0.0) {
            return "Wind: shifting storm gusts, generally toward " + compass[index] + known;
        }
        // Below 1.0 is light, below 2.0 is steady, and anything stronger is gusty.
        String stability = strength < 1.0 ? "light" : strength < 2.0 ? "steady" : "gusty";
        return "Wind: " + stability + " toward " + compass[index] + known;
    }
}
