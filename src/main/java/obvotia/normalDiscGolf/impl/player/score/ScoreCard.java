/*
 * Keeps one team's per-hole results and the running stroke count of the hole being played. A
 * finished hole goes through recordBasket or recordHoleScore, which store strokes and par side by
 * side so totals and par-relative scores can be derived later. Only baskets extend the streak; any
 * other finish resets it. Participation is tracked separately by player, and completedBy combines
 * it with the basket map to decide whether a player's card covers every hole.
 */
package obvotia.normalDiscGolf.impl.player.score;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * One team's card for one round. Holes are keyed by their zero-based index, and each hole is
 * recorded once, either in the basket or at the stroke limit.
 */
public class ScoreCard {

    /**
     * A hole finished in the basket. The distance is that of the holing throw and may be
     * non-finite.
     */
    public record Basket(int strokes, int par, UUID player, double distance) {
        /**
         * Strokes of 1 count as an ace whatever the par.
         */
        public boolean ace() { return strokes == 1; }
        public boolean underPar() { return strokes < par; }
    }

    // Tree maps keep the holes in playing order for anything that walks them.
    private final Map<Integer, Integer> holeScores = new TreeMap<>();
    /**
     * Filled together with holeScores in both record methods, so every scored hole has a par and
     * getTotalScore never reads a missing one.
     */
    private final Map<Integer, Integer> holePars = new HashMap<>();
    private final Map<Integer, Basket> baskets = new TreeMap<>();
    private final Set<UUID> participants = new HashSet<>();
    /**
     * Strokes on the hole still in play. getTotalStrokes and getTotalScore ignore it until the
     * hole is recorded.
     */
    private int currentStrokes;
    private int basketStreak;
    private int bestBasketStreak;

    /** Strokes per recorded hole, penalties included. Read-only. */
    public Map<Integer, Integer> getHoleScores() {
        return Collections.unmodifiableMap(holeScores);
    }

    /** The holes finished in the basket. Read-only. */
    public Map<Integer, Basket> getBaskets() {
        return Collections.unmodifiableMap(baskets);
    }

    /** Records a holed-out hole and extends the basket streak. */
    public void recordBasket(int hole, int strokes, int par, UUID player, double distance) {
        // Recording a hole a second time replaces its score, par and basket, but the streak still
        // grows by one.
        holeScores.put(hole, strokes);
        holePars.put(hole, par);
        baskets.put(hole, new Basket(strokes, par, player, distance));
        basketStreak++;
        // Kept as a high-water mark; breaking the streak never lowers it.
        bestBasketStreak = Math.max(bestBasketStreak, basketStreak);
    }

    /** Records a hole that ended without a basket, which breaks the streak. */
    public void recordHoleScore(int hole, int strokes, int par) {
        holeScores.put(hole, strokes);
        holePars.put(hole, par);
        breakBasketStreak();
    }

    public int getCurrentStrokes() { return currentStrokes; }

    public void trackStroke() { currentStrokes++; }

    public void addPenalty(int strokes) { currentStrokes += strokes; }

    public void resetCurrentStrokes() { currentStrokes = 0; }

    public int getTotalStrokes() {
        return holeScores.values().stream().mapToInt(Integer::intValue).sum();
    }

    /** The total relative to par over the recorded holes; negative is under par. */
    public int getTotalScore() {
        // Sums strokes minus par per hole: 4 on a par 3 and 2 on a par 3 give +1 and -1, so 0.
        int score = 0;
        for (Map.Entry<Integer, Integer> hole : holeScores.entrySet())
            score += hole.getValue() - holePars.get(hole.getKey());
        return score;
    }

    public int getHoledOutCount() { return baskets.size(); }

    public int getBasketStreak() { return basketStreak; }

    public int getBestBasketStreak() { return bestBasketStreak; }

    public void breakBasketStreak() { basketStreak = 0; }

    /** Marks that the player threw at least once on this card. */
    public void recordParticipation(UUID player) { participants.add(player); }

    public boolean participated(UUID player) { return participants.contains(player); }

    /**
     * True when the player threw on this card and every hole from 0 to holes - 1 was holed out.
     */
    public boolean completedBy(UUID player, int holes) {
        if (!participated(player)) return false;
        // With holes at 0 the loop is skipped, and any participant counts as complete.
        for (int hole = 0; hole < holes; hole++)
            if (!baskets.containsKey(hole)) return false;
        return true;
    }
}
