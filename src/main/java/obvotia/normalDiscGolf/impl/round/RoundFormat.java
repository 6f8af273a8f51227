/*
 * Names each round format with a stable id and a display label, and answers the rules that depend
 * on the format: team shape, stroke rating and direct queueing. parse maps user text, including
 * spelling variants, back to a format and accepts every id declared here. of recovers the format
 * of a running round from its class.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.Locale;

import obvotia.normalDiscGolf.api.round.GameRound;

public enum RoundFormat {
    FFA("ffa", "FFA"),
    DOUBLES("doubles", "Doubles"),
    MATCH("match", "Match Play"),
    BEST_SHOT("best-shot", "Best Shot Doubles"),
    WORST_SHOT("worst-shot", "Worst Shot Doubles"),
    ONE_DISC("one-disc", "One Disc Challenge"),
    DISC_ROULETTE("disc-roulette", "Disc Roulette"),
    ELIMINATION("elimination", "Elimination"),
    ACE_RACE("ace-race", "Ace Race"),
    CLOSEST_TO_PIN("closest-to-pin", "Closest to Pin"),
    ARCADE("arcade", "Arcade"),
    DAILY("daily", "Daily Course"),
    WEEKLY("weekly", "Weekly Tournament"),
    FEATURED("featured", "Featured Challenge");

    private final String id;
    private final String label;

    RoundFormat(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    public boolean usesPairedAttempts() {
        return this == BEST_SHOT || this == WORST_SHOT;
    }

    public boolean usesDoublesTeams() {
        return this == DOUBLES || usesPairedAttempts();
    }

    /**
     * MATCH is neither doubles nor individual; every other format that is not doubles-based counts
     * as individual, so FFA, ONE_DISC and ARCADE return true.
     */
    public boolean usesIndividualTeams() {
        return !usesDoublesTeams() && this != MATCH;
    }

    /**
     * Only FFA and DOUBLES affect the stroke rating; all other formats do not.
     */
    public boolean countsForStrokeRating() {
        return this == FFA || this == DOUBLES;
    }

    /**
     * WEEKLY and FEATURED are the two formats that cannot be queued directly; the other twelve
     * can.
     */
    public boolean canQueueDirectly() {
        return this != WEEKLY && this != FEATURED;
    }

    public static RoundFormat parse(String id) {
        if (id == null) return null;
        // Matching is case-insensitive under the root locale, so "CTP" and "Best_Shot" also
        // resolve, and unknown text returns null instead of throwing.
        return switch (id.toLowerCase(Locale.ROOT)) {
            case "ffa" -> FFA;
            case "doubles" -> DOUBLES;
            case "match", "match-play", "matchplay" -> MATCH;
            case "best-shot", "best_shot", "bestshot" -> BEST_SHOT;
            case "worst-shot", "worst_shot", "worstshot" -> WORST_SHOT;
            case "one-disc", "one_disc", "onedisc" -> ONE_DISC;
            case "disc-roulette", "disc_roulette", "discroulette", "roulette" -> DISC_ROULETTE;
            case "elimination" -> ELIMINATION;
            case "ace-race", "ace_race", "acerace" -> ACE_RACE;
            case "closest-to-pin", "closest_to_pin", "closesttopin", "ctp" -> CLOSEST_TO_PIN;
            case "arcade" -> ARCADE;
            case "daily", "daily-course" -> DAILY;
            case "weekly", "weekly-tournament" -> WEEKLY;
            case "featured" -> FEATURED;
            default -> null;
        };
    }

    /** Resolves a round's format; specific round types are checked before DoublesRound and FFARound. */
    public static RoundFormat of(GameRound round) {
        // Order matters where one class extends another: OneDiscRound extends FFARound, so it must
        // be tested before FFARound or it would read as FFA. A round of none of the listed classes
        // gives null.
        if (round instanceof MatchPlayRound) return MATCH;
        if (round instanceof BestShotRound) return BEST_SHOT;
        if (round instanceof WorstShotRound) return WORST_SHOT;
        if (round instanceof OneDiscRound) return ONE_DISC;
        if (round instanceof DiscRouletteRound) return DISC_ROULETTE;
        if (round instanceof EliminationRound) return ELIMINATION;
        if (round instanceof AceRaceRound) return ACE_RACE;
        if (round instanceof ClosestToPinRound) return CLOSEST_TO_PIN;
        if (round instanceof ArcadeRound) return ARCADE;
        if (round instanceof DailyRound) return DAILY;
        if (round instanceof WeeklyTournamentRound) return WEEKLY;
        if (round instanceof FeaturedChallengeRound) return FEATURED;
        if (round instanceof DoublesRound) return DOUBLES;
        if (round instanceof FFARound) return FFA;
        return null;
    }
}
