/*
 * Holds one weekly event: its fixed Definition, its status, and its entrants, starters and
 * results. Package-private mutators move it from SCHEDULED to RUNNING through start, then to
 * FINISHED through finish or to CANCELED through cancel. None of them checks the current status,
 * so callers must keep that order. restore rebuilds the same state from storage instead of
 * replaying those calls.
 */
package obvotia.normalDiscGolf.impl.competition;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One weekly event and its state. WeeklyTournaments changes it; everyone else reads it through
 * unmodifiable views.
 */
public class WeeklyTournament {
    public enum Status { SCHEDULED, RUNNING, CANCELED, FINISHED }

    /**
     * Fixed when the event is scheduled, so later settings changes apply from the next event.
     * Registration opens at opens and closes at start; prizes are credits by place, from 1.
     */
    public record Definition(LocalDate date, Instant start, Instant opens, int capacity, int minimum,
                             int holes, List<Integer> prizes) {
        public Definition {
            // Copying keeps the prize list from changing after scheduling. List.copyOf also
            // rejects a null list or null elements.
            prizes = List.copyOf(prizes);
        }

        /** Places past the prize list, and place 0 or below, get 0. */
        public int prize(int place) {
            // With prizes [100, 50], place 2 reads index 1 and pays 50, and place 3 pays 0.
            return place >= 1 && place <= prizes.size() ? prizes.get(place - 1) : 0;
        }
    }

    private final Definition definition;
    private Status status = Status.SCHEDULED;
    /** UUID to display name, in sign-up order. */
    private final Map<UUID, String> entrants = new LinkedHashMap<>();
    /** Entrants who were placed into the round. */
    private final Set<UUID> starters = new LinkedHashSet<>();
    private List<StrokeStandings.Entry> results = List.of();
    private String note = "";
    private boolean prizesPaid;

    WeeklyTournament(Definition definition) {
        this.definition = definition;
    }

    public Status status() { return status; }

    public Definition definition() { return definition; }

    public boolean registrationOpen(Instant now) {
        // Open from opens, inclusive, up to start, exclusive, and only while the event is still
        // scheduled.
        return status == Status.SCHEDULED && !now.isBefore(definition.opens()) && now.isBefore(definition.start());
    }

    public Map<UUID, String> entrants() { return Collections.unmodifiableMap(entrants); }

    public Set<UUID> starters() { return Collections.unmodifiableSet(starters); }

    /** Eligible cards only: every hole holed out. */
    public List<StrokeStandings.Entry> results() { return results; }

    /** The reason an event was canceled; empty otherwise. */
    public String note() { return note; }

    public boolean prizesPaid() { return prizesPaid; }

    /**
     * A repeat sign-up replaces the stored name but keeps the player's original position in
     * sign-up order.
     */
    void signUp(UUID player, String name) { entrants.put(player, name); }

    void withdraw(UUID player) { entrants.remove(player); }

    void start(Set<UUID> placed) {
        // Clearing first makes starters exactly the placed set, even if start runs again.
        starters.clear();
        starters.addAll(placed);
        status = Status.RUNNING;
    }

    void cancel(String reason) {
        status = Status.CANCELED;
        note = reason;
    }

    void finish(List<StrokeStandings.Entry> completed) {
        results = List.copyOf(completed);
        status = Status.FINISHED;
    }

    void prizesPaid(boolean paid) { prizesPaid = paid; }

    /** Restores stored state; used only when loading weekly-tournaments.yml. */
    void restore(Status status, String note, Set<UUID> starters, List<StrokeStandings.Entry> results, boolean prizesPaid) {
        this.status = status;
        this.note = note;
        // Starters are added rather than replaced, so this expects a freshly constructed event.
        // Entrants are restored separately through signUp.
        this.starters.addAll(starters);
        this.results = List.copyOf(results);
        this.prizesPaid = prizesPaid;
    }
}
