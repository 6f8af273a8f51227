/*
 * Keeps a player's lifetime clubhouse statistics as an immutable value and advances it one round
 * at a time. recordRound checks that the round qualifies and folds the player's baskets into the
 * totals. It then updates best cards, medals and the daily challenge, and returns a new progress
 * plus the credits earned in a Result. The caller must store Result.progress to keep the change.
 * Daily progress is tied to dailyDate, so it restarts from 0 when a round is recorded on a
 * different day.
 */
package obvotia.normalDiscGolf.impl.player.clubhouse;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import obvotia.normalDiscGolf.impl.player.score.ScoreCard;

public record ClubhouseProgress(long baskets, long underPar, long aces, double longestBasket,
                                int bestStreak, long qualifyingRounds,
                                Map<String, Integer> bestCards, Set<ClubhouseMedal> medals,
                                LocalDate dailyDate, int dailyCount) {
    /**
     * Copies the collections into unmodifiable ones, so later changes to the passed map or set do
     * not reach stored progress, and raises a negative dailyCount to 0.
     */
    public ClubhouseProgress {
        bestCards = Map.copyOf(bestCards);
        medals = Set.copyOf(medals);
        dailyCount = Math.max(0, dailyCount);
    }

    /**
     * Fresh progress: dailyDate is null, so dailyProgress returns 0 for any day.
     */
    public ClubhouseProgress() {
        this(0, 0, 0, 0, 0, 0, Map.of(), Set.of(), null, 0);
    }

    public record Result(ClubhouseProgress progress, int streakCredits, int dailyCredits,
                         List<ClubhouseMedal> newMedals, boolean bestCard) {
        /**
         * Example: a streak of 5 pays 20, finishing the daily challenge pays its credits, and a
         * new First Chains adds 15; a new best card pays nothing here.
         */
        public int bonusCredits() {
            return streakCredits + dailyCredits + newMedals.stream().mapToInt(ClubhouseMedal::credits).sum();
        }
    }

    /**
     * Counts only when the stored date is the asked day, capped at that day's target.
     */
    public int dailyProgress(LocalDate day) {
        return day.equals(dailyDate) ? Math.min(dailyCount, DailyChallenge.forDay(day).target()) : 0;
    }

    /**
     * A round counts only when every hole was scored, at least one basket was
     * sunk and the player took part; otherwise the progress is returned unchanged.
     */
    public Result recordRound(ScoreCard card, UUID player, String format, int holes, LocalDate day) {
        if (card.getHoleScores().size() != holes || card.getHoledOutCount() == 0 || !card.participated(player)) {
            return new Result(this, 0, 0, List.of(), false);
        }
        long newBaskets = baskets;
        long newUnderPar = underPar;
        long newAces = aces;
        double newLongest = longestBasket;
        // Only baskets whose player matches add to the totals; a non-finite distance still counts
        // as a basket but cannot set the longest.
        for (var basket : card.getBaskets().values()) {
            if (!player.equals(basket.player())) continue;
            newBaskets++;
            if (basket.underPar()) newUnderPar++;
            if (basket.ace()) newAces++;
            if (Double.isFinite(basket.distance())) newLongest = Math.max(newLongest, basket.distance());
        }
        int streak = card.getBestBasketStreak();
        boolean complete = card.getHoledOutCount() == holes;
        var cards = new HashMap<>(bestCards);
        // Best cards are kept per format and hole count, so a format of doubles over 18 holes uses
        // the key doubles-18.
        String key = format + "-" + holes;
        int score = card.getTotalScore();
        // A lower score wins; a tie keeps the old best.
        boolean bestCard = complete && (cards.get(key) == null || score < cards.get(key));
        if (bestCard) cards.put(key, score);

        // Conditions are checked against running totals, so medals already held are earned again.
        // The loop reports only unheld ones as new, and merging the old set keeps every medal held
        // before.
        var earned = EnumSet.noneOf(ClubhouseMedal.class);
        if (newBaskets > 0) earned.add(ClubhouseMedal.FIRST_CHAINS);
        if (streak >= 3) earned.add(ClubhouseMedal.HOT_HAND);
        if (newAces > 0) earned.add(ClubhouseMedal.ACE_CARD);
        if (newLongest >= 40) earned.add(ClubhouseMedal.DISTANCE_MAKER);
        if (newBaskets >= 25) earned.add(ClubhouseMedal.PARKLAND_REGULAR);
        if (complete && holes >= 9) earned.add(ClubhouseMedal.CLEAN_NINE);
        var newMedals = new ArrayList<ClubhouseMedal>();
        for (var medal : earned) if (!medals.contains(medal)) newMedals.add(medal);
        earned.addAll(medals);

        var daily = DailyChallenge.forDay(day);
        // Example: Basket Hunt needs 5; with 3 already today and a card worth 4, progress caps at
        // 5 and pays 35 credits, while a later round the same day finds 5 and pays nothing.
        int oldDaily = dailyProgress(day);
        int newDaily = Math.min(daily.target(), oldDaily + daily.contribution(card));
        int dailyCredits = oldDaily < daily.target() && newDaily == daily.target() ? daily.credits() : 0;

        var next = new ClubhouseProgress(newBaskets, newUnderPar, newAces, newLongest,
                Math.max(bestStreak, streak), qualifyingRounds + 1, cards, earned, day, newDaily);
        // The streak bonus is paid in every qualifying round, not only on a new best streak.
        return new Result(next, streakBonus(streak), dailyCredits, List.copyOf(newMedals), bestCard);
    }

    /**
     * Tiers: a streak of 3 to 4 pays 10, 5 to 7 pays 20, and 8 or more pays 35.
     */
    private static int streakBonus(int streak) {
        return streak >= 8 ? 35 : streak >= 5 ? 20 : streak >= 3 ? 10 : 0;
    }
}
