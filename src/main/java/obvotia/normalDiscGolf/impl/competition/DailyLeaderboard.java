package obvotia.normalDiscGolf.impl.competition;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** One day's board: the course definition and each player's stored best. */
public record DailyLeaderboard(DailyCourse.Definition course, Map<UUID, StrokeStandings.Entry> entries) {
    public DailyLeaderboard {
        entries = Map.copyOf(entries);
    }

    public List<StrokeStandings.Standing> standings() {
        return StrokeStandings.rank(entries.values());
    }
}
