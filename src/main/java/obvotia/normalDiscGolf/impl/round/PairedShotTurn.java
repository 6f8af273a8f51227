/*
 * Tracks one team's shot in a paired-attempt format. Each member throws once, in team-member
 * order. After that, the team either picks a lie under a fresh choice id or falls back to the
 * legal lie closest to the basket. worst selects the least favourable attempt and puts penalties
 * first.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import obvotia.normalDiscGolf.api.team.Team;

import org.bukkit.Location;

final class PairedShotTurn {
    enum Outcome {
        BASKET,
        LEGAL,
        HAZARD,
        MISSED_GATE;

        boolean penalty() {return this == HAZARD || this == MISSED_GATE;}
    }

    record Attempt(UUID player, String name, Location lie, Outcome outcome, double basketDistance,
                   RoundSpectating.Clip clip, boolean clearsGate) {
        Attempt(UUID player, String name, Location lie, Outcome outcome, double basketDistance) {
            this(player, name, lie, outcome, basketDistance, null, false);
        }

        /**
         * Lies are cloned on the way in and on the way out, so moving a caller's Location never
         * moves a recorded lie.
         */
        Attempt {
            lie = lie.clone();
        }

        @Override
        public Location lie() {
            return lie.clone();
        }
    }

    private final Team team;
    private final List<Attempt> attempts = new ArrayList<>(2);
    private UUID choiceId;

    PairedShotTurn(Team team) {
        this.team = team;
    }

    Team team() {
        return team;
    }

    UUID choiceId() {
        return choiceId;
    }

    boolean choosing() {
        return choiceId != null;
    }

    UUID nextThrower() {
        return team.getTeamMembers().stream()
                .filter(id -> attempts.stream().noneMatch(attempt -> attempt.player().equals(id)))
                .findFirst().orElse(null);
    }

    void record(Attempt attempt) {
        if (choosing() || !attempt.player().equals(nextThrower())) {
            throw new IllegalStateException("Unexpected paired attempt");
        }
        attempts.add(attempt);
    }

    List<Attempt> legalLies() {
        return attempts.stream().filter(attempt -> attempt.outcome() == Outcome.LEGAL).toList();
    }

    void openChoice() {
        choiceId = UUID.randomUUID();
    }

    /**
     * Picks the closest legal lie by squared distance, which orders the same as true distance, or
     * else the first attempt. It needs at least one attempt, because attempts.get(0) is evaluated
     * eagerly.
     */
    Attempt fallback(Location basket) {
        return legalLies().stream().min(Comparator.comparingDouble(
                attempt -> attempt.lie.distanceSquared(basket))).orElse(attempts.get(0));
    }

    Attempt worst(Location basket) {
        // Any penalty outcome beats distance, and the earliest one in throw order is taken. BASKET
        // attempts are not legal lies, so a turn of only basket attempts returns the last attempt.
        for (final Attempt attempt : attempts) if (attempt.outcome().penalty()) return attempt;
        return legalLies().stream().max(Comparator.comparingDouble(
                attempt -> attempt.lie.distanceSquared(basket))).orElseGet(() -> attempts.get(attempts.size() - 1));
    }
}
