/*
 * Defines three daily goals, each with a target count and a credit reward; ClubhouseProgress asks
 * forDay for the day's goal and adds each qualifying card's contribution until the target is
 * reached.
 */
package obvotia.normalDiscGolf.impl.player.clubhouse;

import java.time.LocalDate;

import obvotia.normalDiscGolf.impl.player.score.ScoreCard;

/**
 * Rotates by the given date. Progress is derived from completed rounds.
 */
public enum DailyChallenge {
    BASKET_HUNT("Basket Hunt", "Sink 5 baskets across completed rounds.", 5, 35),
    UNDER_PAR("Under Par", "Hole out under par twice across completed rounds.", 2, 45),
    BACK_FOR_MORE("Back for More", "Finish 2 rounds with at least one basket each.", 2, 30);

    private final String title;
    private final String description;
    private final int target;
    private final int credits;

    DailyChallenge(String title, String description, int target, int credits) {
        this.title = title;
        this.description = description;
        this.target = target;
        this.credits = credits;
    }

    /**
     * Cycles in declaration order by epoch day; floorMod keeps the index non-negative for negative
     * epoch days, so day 7 gives UNDER_PAR and day -1 gives BACK_FOR_MORE.
     */
    public static DailyChallenge forDay(LocalDate day) {
        return values()[Math.floorMod(day.toEpochDay(), values().length)];
    }

    /**
     * How much one qualifying card adds: its holed-out holes, its baskets flagged under par, or
     * one per round. ClubhouseProgress caps the running sum at target.
     */
    int contribution(ScoreCard card) {
        return switch (this) {
            case BASKET_HUNT -> card.getHoledOutCount();
            case UNDER_PAR -> (int) card.getBaskets().values().stream().filter(ScoreCard.Basket::underPar).count();
            case BACK_FOR_MORE -> 1;
        };
    }

    public String title() { return title; }
    public String description() { return description; }
    public int target() { return target; }
    public int credits() { return credits; }
}
