/*
 * Holds a finished round's label, score line, throw stats, whether fairways were marked, and an
 * optional featured weekly result, and renders them as chat text. sendTo sends the header in gold
 * and each detail line in gray. detailLines puts the score line first, then the three
 * featured-result lines when present, then each metric as "name: value".
 */
package obvotia.normalDiscGolf.impl.player.score;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;

import obvotia.normalDiscGolf.impl.course.library.SavedCourse;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Data for one completed round, with chat rendering for a player.
 */
public record RoundSummary(
        String roundLabel,
        String scoreLine,
        RoundAnalytics.Stats stats,
        boolean markedFairways,
        SavedCourse generatedCourse,
        RoundSummary.FeaturedResult featuredResult) {
    /** Creates a summary without a generated course or featured result. */
    public RoundSummary(final String roundLabel, final String scoreLine,
                        final RoundAnalytics.Stats stats, final boolean markedFairways) {
        this(roundLabel, scoreLine, stats, markedFairways, null, null);
    }

    public record Metric(String name, String value) {}

    public record FeaturedResult(LocalDate week, String weeklyResult, String personalResult) {}

    public void sendTo(final Player player) {
        player.sendMessage(ChatColor.GOLD + header());
        for (final String line : detailLines()) player.sendMessage(ChatColor.GRAY + line);
    }

    public String header() {
        return "Round summary - " + this.roundLabel;
    }

    public List<String> detailLines() {
        final List<String> lines = new ArrayList<>();
        lines.add(this.scoreLine);
        if (this.featuredResult != null) {
            lines.add("Challenge week of " + this.featuredResult.week() + " UTC");
            lines.add(this.featuredResult.weeklyResult());
            lines.add(this.featuredResult.personalResult());
        }
        for (final Metric metric : metrics()) lines.add(metric.name() + ": " + metric.value());
        // List.copyOf returns an unmodifiable list and throws on null elements, so a null score
        // line or null featured-result text fails here.
        return List.copyOf(lines);
    }

    public List<Metric> metrics() {
        return List.of(
                new Metric("Longest drive", distance(this.stats.longestDrive())),
                new Metric("Longest putt", distance(this.stats.longestPutt())),
                new Metric("Fairway hits", this.markedFairways
                        ? rate(this.stats.fairwayHits(), this.stats.drives(), "no drives")
                        : "— (no marked fairways)"),
                new Metric("Putting accuracy", rate(this.stats.puttsMade(), this.stats.puttAttempts(), "no putts")),
                new Metric("OB penalties", Integer.toString(this.stats.obPenalties())));
    }

    private static String distance(final OptionalDouble distance) {
        return distance.isPresent()
                ? String.format(Locale.ROOT, "%.1f blocks", distance.getAsDouble())
                : "—";
    }

    private static String rate(final int successes, final int attempts, final String noAttempts) {
        // Zero attempts gives a dash and the note instead of dividing by zero. Otherwise 7 of 9
        // gives "7/9 (78%)", since 77.8 rounds to 78.
        return attempts == 0 ? "— (" + noAttempts + ")"
                : successes + "/" + attempts + " (" + Math.round(100d * successes / attempts) + "%)";
    }
}
