/*
 * Keeps a two-player match-play tally in which holes are appended strictly in order, each decided
 * by strokes or awarded by concession. Wins, halved holes, margin, leader and winner are all
 * recomputed from that list on every call. Recording stops once the match is decided or a player
 * forfeits.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Finite, deterministic hole-by-hole match-play score. */
public final class MatchPlayScore {
    public record Hole(int index, UUID winner, int firstStrokes, int secondStrokes, String awardReason) {}

    private final UUID first;
    private final UUID second;
    private final int totalHoles;
    private final List<Hole> holes = new ArrayList<>();
    private UUID forfeiter;

    public MatchPlayScore(UUID first, UUID second, int totalHoles) {
        if (first.equals(second) || totalHoles < 1) throw new IllegalArgumentException("Invalid match");
        this.first = first;
        this.second = second;
        this.totalHoles = totalHoles;
    }

    public UUID first() {return first;}
    public UUID second() {return second;}
    public UUID forfeiter() {return forfeiter;}
    public List<Hole> holes() {return List.copyOf(holes);}
    public int holesRemaining() {return totalHoles - holes.size();}
    public int wins(UUID player) {
        return (int) holes.stream().filter(hole -> player.equals(hole.winner())).count();
    }
    /**
     * Awarded holes carry a winner, so only stroke ties count as halved.
     */
    public int halved() {return holes.size() - wins(first) - wins(second);}
    public int margin() {return Math.abs(wins(first) - wins(second));}

    /** Null when the match is all square, including after a full round of halved holes. */
    public UUID leader() {
        final int comparison = Integer.compare(wins(first), wins(second));
        return comparison > 0 ? first : comparison < 0 ? second : null;
    }

    public UUID winner() {
        if (!isComplete()) return null;
        return forfeiter == null ? leader() : opponent(forfeiter);
    }

    public boolean isComplete() {
        // The match is decided early once the lead exceeds the holes left: 3 up with 2 to play
        // ends it, but 2 up with 2 to play does not.
        return forfeiter != null || holesRemaining() == 0 || margin() > holesRemaining();
    }

    private UUID opponent(UUID player) {
        if (first.equals(player)) return second;
        if (second.equals(player)) return first;
        throw new IllegalArgumentException("Player is outside this match");
    }

    public Hole recordStrokes(int index, int firstStrokes, int secondStrokes) {
        if (firstStrokes < 1 || secondStrokes < 1) throw new IllegalArgumentException("Invalid strokes");
        // Fewer strokes wins the hole: 3 against 4 goes to first, and 4 against 4 is halved.
        final UUID winner = firstStrokes < secondStrokes ? first : firstStrokes > secondStrokes ? second : null;
        return record(new Hole(index, winner, firstStrokes, secondStrokes, null));
    }

    public Hole award(int index, UUID conceding, String reason) {
        // Zero strokes mark an awarded hole, which skips the stroke check; opponent throws for a
        // player outside the match.
        return record(new Hole(index, opponent(conceding), 0, 0, reason));
    }

    private Hole record(Hole result) {
        // Rejects a hole once the match is decided, or when its index is not the next one, e.g.
        // index 2 while only hole 0 is recorded.
        if (isComplete() || result.index() != holes.size()) throw new IllegalStateException("Unexpected match hole");
        holes.add(result);
        return result;
    }

    public void forfeit(UUID player) {
        // Called only for its check, which throws for a player outside the match; a decided match
        // keeps its result.
        opponent(player);
        if (!isComplete()) forfeiter = player;
    }
}
