/*
 * Turns the course-events config section into an immutable selector and picks one event per hole.
 * It uses a repeating sequence when one is set, and otherwise a seeded chance roll followed by a
 * weighted draw. A given seed and hole index always give the same event.
 */
package obvotia.normalDiscGolf.impl.course.event;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SplittableRandom;

import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.configuration.ConfigurationSection;

/** Validated course-event selector. */
public record CourseEventSettings(boolean enabled, boolean includeRated, int chance,
                                  Map<CourseEvent, Integer> weights, List<CourseEvent> sequence,
                                  double stormWindScale, boolean lightningFlashes) {
    public static CourseEventSettings read(ConfigurationSection config) {
        String root = "course-events.";
        EnumMap<CourseEvent, Integer> weights = new EnumMap<>(CourseEvent.class);
        for (CourseEvent event : CourseEvent.values()) {
            if (event == CourseEvent.CLEAR) {
                continue;
            }
            // CLEAR is never weighted, so the draw cannot pick it; other weights default to 1 and
            // are clamped to 0..100.
            weights.put(event, Bounds.clamp(config.getInt(root + "weights." + event.id(), 1), 0, 100));
        }
        List<CourseEvent> sequence = config.getStringList(root + "sequence").stream()
                .map(CourseEvent::parse).filter(Objects::nonNull).toList();
        double scale = config.getDouble(root + "thunderstorm.wind-scale", 1.0);
        return new CourseEventSettings(
                config.getBoolean(root + "enabled", true),
                config.getBoolean(root + "include-rated", false),
                Bounds.clamp(config.getInt(root + "chance-percent", 25), 0, 100),
                Map.copyOf(weights), sequence,
                Double.isFinite(scale) ? Bounds.clamp(scale, 0.0, 3.0) : 1.0,
                config.getBoolean(root + "thunderstorm.lightning-flashes", true));
    }

    public CourseEvent forHole(long seed, int holeIndex, boolean rated) {
        if (!enabled || rated && !includeRated) {
            return CourseEvent.CLEAR;
        }
        if (!sequence.isEmpty()) {
            // The sequence bypasses chance and weights: with fog, night-golf, hole 3 gives index 3
            // % 2 = 1, which is NIGHT_GOLF.
            return sequence.get(holeIndex % sequence.size());
        }
        int total = weights.values().stream().mapToInt(Integer::intValue).sum();
        // The hole is offset by one so hole 0 still alters the seed instead of multiplying to
        // zero.
        SplittableRandom random = new SplittableRandom(seed ^ (holeIndex + 1L) * 0xd1b54a32d192ed03L);
        // nextInt(100) yields 0..99, so chance 25 lets about a quarter of holes through; a zero
        // total weight always means CLEAR.
        if (total == 0 || random.nextInt(100) >= chance) {
            return CourseEvent.CLEAR;
        }
        // Subtracts weights in declaration order: with storm 1, fog 1, night 2 and choice 2, the
        // value becomes 1, then 0, then -2, giving NIGHT_GOLF.
        int choice = random.nextInt(total);
        for (CourseEvent event : CourseEvent.values()) {
            choice -= weights.getOrDefault(event, 0);
            if (choice < 0) {
                return event;
            }
        }
        return CourseEvent.CLEAR;
    }
}
