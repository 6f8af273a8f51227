/*
 * Drives weekly events through their life cycle and keeps them in a YAML file keyed by date.
 * events() loads the file lazily into a date-ordered map. upcoming() makes sure a SCHEDULED event
 * exists. tick() starts due events, cancels running ones whose round vanished and retries unpaid
 * prizes, and finish() takes the results from the round. Each change sets dirty, and save()
 * rewrites the whole file from memory. Payouts go through credit, which records a reward key per
 * player so that a retry never pays twice.
 */
package obvotia.normalDiscGolf.impl.competition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;

import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.api.round.settings.RoundType;
import obvotia.normalDiscGolf.common.division.Division;
import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.course.grid.CourseGenerationProfile;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;
import obvotia.normalDiscGolf.impl.course.library.FileCourseLibraryStore;
import obvotia.normalDiscGolf.impl.manager.round.lifecycle.RoundHandler;
import obvotia.normalDiscGolf.impl.manager.round.queue.RoundQueueManager;
import obvotia.normalDiscGolf.impl.player.DiscBag;
import obvotia.normalDiscGolf.impl.player.PlayerData;
import obvotia.normalDiscGolf.impl.player.PlayerDataManager;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;
import obvotia.normalDiscGolf.impl.round.RoundFormat;
import obvotia.normalDiscGolf.impl.round.WeeklyTournamentRound;
import obvotia.normalDiscGolf.impl.team.TeamImpl;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runs the weekly event from the weekly-tournament.* settings: schedules the next one, takes
 * sign-ups while registration is open, starts the round at the start time, records the results
 * and pays the prizes once. Every event is kept in weekly-tournaments.yml by date.
 */
public class WeeklyTournaments {
    /** An event whose start passed longer ago than this (the server was down) is not started late. */
    private static final Duration START_GRACE = Duration.ofMinutes(15);

    private final Plugin plugin;
    private final Path file;
    /** Null until weekly-tournaments.yml has been read; an unreadable file is never written over. */
    private TreeMap<LocalDate, WeeklyTournament> events;
    /** The round of each running event. It is lost on a restart, and tick then cancels the event. */
    private final Map<LocalDate, GameRound> rounds = new HashMap<>();
    /** Set by every change and cleared by a successful write; tick retries a failed write. */
    private boolean dirty;
    /**
     * Shared by all finished events: the first unpaid event reached in a tick moves this a minute
     * ahead, so any other unpaid event waits for a later tick.
     */
    private Instant nextPrizeRetry = Instant.MIN;
    /** Keeps a lasting failure from logging every second. */
    private boolean failing;

    public WeeklyTournaments(Plugin plugin) {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve("weekly-tournaments.yml");
    }

    /**
     * Every schedule check in this class reads the clock here.
     */
    public Instant now() {
        return Instant.now();
    }

    /** Runs every second: schedules, starts, notices lost rounds and retries unpaid prizes. */
    public void tick() {
        try {
            Instant now = now();
            // Called for its side effect: it creates the next event when none is scheduled, and on
            // first use it loads the file.
            upcoming();
            // Events are visited in date order, oldest first.
            for (WeeklyTournament event : List.copyOf(events().values())) {
                switch (event.status()) {
                    case SCHEDULED -> {
                        // Any tick at or after the start instant tries to start the event. start
                        // itself cancels the event when the start is more than the grace period in
                        // the past.
                        if (!now.isBefore(event.definition().start())) start(event, now);
                    }
                    case RUNNING -> {
                        // rounds is filled only by start in this process, so a RUNNING event
                        // loaded from the file never has an entry here.
                        GameRound round = rounds.get(event.definition().date());
                        // finish() is not called when a round is canceled, so a round that is gone
                        // while its event still runs ended without results.
                        if (round == null) cancel(event, "The server restarted during the tournament.");
                        else if (gone(round)) cancel(event, "The tournament round was canceled.");
                    }
                    case FINISHED -> {
                        if (!event.prizesPaid() && !now.isBefore(nextPrizeRetry)) {
                            // The retry time is moved before paying, so a payout that fails again
                            // waits a full minute.
                            nextPrizeRetry = now.plus(Duration.ofMinutes(1));
                            payPrizes(event);
                        }
                    }
                    default -> { }
                }
            }
            // Writes anything changed in this tick, or left unsaved by an earlier failed write.
            if (dirty) save();
            // Reached only after a successful pass, so the next failure is logged again.
            failing = false;
        } catch (IOException failure) {
            // Only the first failure of a run is logged. A file that cannot be loaded fails here
            // every second but is reported once.
            if (!failing) plugin.getLogger().log(Level.WARNING, "Weekly tournament update failed", failure);
            failing = true;
        }
    }

    /** Records the eligible cards of the event's round, then pays the prizes. */
    public void finish(WeeklyTournamentRound round) {
        try {
            WeeklyTournament event = events().get(round.event().date());
            // A round whose event was already canceled or finished is ignored, so results are
            // recorded at most once.
            if (event == null || event.status() != WeeklyTournament.Status.RUNNING) return;
            List<StrokeStandings.Entry> results = new ArrayList<>();
            // finalCard also returns the completed cards of players who left.
            for (UUID player : event.starters()) {
                ScoreCard card = round.finalCard(player);
                if (round.eligible(card, player)) results.add(new StrokeStandings.Entry(player,
                        event.entrants().getOrDefault(player, player.toString()),
                        card.getTotalStrokes(), card.getTotalScore()));
            }
            // Status becomes FINISHED before prizes are paid, so a payout that fails is retried by
            // tick rather than here.
            event.finish(results);
            rounds.remove(event.definition().date());
            dirty = true;
            payPrizes(event);
            // If this write fails, dirty stays set and tick writes the results later.
            save();
        } catch (IOException failure) {
            plugin.getLogger().log(Level.WARNING, "Could not save weekly tournament results", failure);
        }
    }

    /** The given date's event, or with null the latest event that has started. Null when none. */
    public WeeklyTournament standings(LocalDate date) throws IOException {
        if (date != null) return events().get(date);
        // Newest date first, skipping only scheduled events, so a canceled latest event is
        // returned too.
        return events().descendingMap().values().stream()
                .filter(event -> event.status() != WeeklyTournament.Status.SCHEDULED)
                .findFirst().orElse(null);
    }

    /**
     * The next scheduled event, created from the settings once the previous one has started.
     * Null when the day or time setting cannot be read, which players see as registration being
     * disabled.
     */
    public WeeklyTournament upcoming() throws IOException {
        // Returns the first SCHEDULED event in date order. A new one is made only when none is
        // scheduled, so normally at most one exists.
        TreeMap<LocalDate, WeeklyTournament> known = events();
        for (WeeklyTournament event : known.values()) {
            if (event.status() == WeeklyTournament.Status.SCHEDULED) return event;
        }
        WeeklyTournament.Definition next = next(now());
        // If the computed date already holds an event that is no longer scheduled, no second event
        // is made for that date and null is returned.
        if (next == null || known.containsKey(next.date())) return null;
        WeeklyTournament event = new WeeklyTournament(next);
        known.put(next.date(), event);
        // Written by the next tick or sign-up, so a failed write never hides the event.
        dirty = true;
        return event;
    }

    /** Signs the player up (true) or withdraws them (false) and returns the reply. */
    public String signUp(Player player, boolean signUp) throws IOException {
        // Creates the next event if needed, so a sign-up can happen before the first tick.
        WeeklyTournament event = upcoming();
        if (event == null) return "Weekly tournament registration is disabled.";
        WeeklyTournament.Definition definition = event.definition();
        UUID id = player.getUniqueId();
        boolean entered = event.entrants().containsKey(id);
        // Checked before the entered tests, so outside the window sign-ups and withdrawals both
        // get the opening time.
        if (!event.registrationOpen(now())) {
            return "Registration for the " + definition.date() + " UTC tournament opens " + definition.opens() + ".";
        }
        if (signUp && entered) return "You are already signed up for the " + definition.date() + " UTC tournament.";
        if (!signUp && !entered) return "You are not signed up for the " + definition.date() + " UTC tournament.";
        // Capacity is checked only for sign-ups.
        if (signUp && event.entrants().size() >= definition.capacity()) {
            return "The " + definition.date() + " UTC tournament is full (" + definition.capacity() + " players).";
        }
        if (signUp) event.signUp(id, player.getName()); else event.withdraw(id);
        try {
            dirty = true;
            save();
        } catch (IOException failure) {
            // Memory goes back to what is stored, so the reply and the file agree.
            if (signUp) event.withdraw(id); else event.signUp(id, player.getName());
            throw failure;
        }
        return signUp
                ? "Signed up for the weekly tournament on " + definition.date() + " UTC. It starts "
                        + definition.start() + "; be online and out of other rounds then."
                : "You withdrew from the " + definition.date() + " UTC tournament.";
    }

    /**
     * Places every ready entrant, up to capacity, into a private weekly round and queues it; the
     * queue starts it once its course is ready. Too few ready entrants cancel the event.
     */
    private void start(WeeklyTournament event, Instant now) throws IOException {
        WeeklyTournament.Definition definition = event.definition();
        // For a 20:00 start, a first tick at 20:15 still starts the event; at 20:15:01 or later it
        // is canceled.
        if (now.isAfter(definition.start().plus(START_GRACE))) {
            cancel(event, "The server was offline at the start time.");
            return;
        }
        NDGManager ndg = NDGManager.getInstance();
        RoundQueueManager queue = ndg.getRoundQueueManager();
        Set<UUID> ready = new LinkedHashSet<>();
        // Entrants are taken in sign-up order, so when more are ready than capacity allows, the
        // earliest sign-ups play.
        for (UUID id : event.entrants().keySet()) {
            if (ready.size() == definition.capacity()) break;
            // An entrant waiting in a casual lobby is taken out of it for the tournament.
            if (Bukkit.getPlayer(id) != null) queue.removePlayerFromQueue(id);
            if (queue.readyForScheduledRound(id)) ready.add(id);
        }
        // Compared with the minimum fixed when the event was scheduled, not with the current
        // settings.
        if (ready.size() < definition.minimum()) {
            cancel(event, ready.size() + " of the " + definition.minimum()
                    + " players needed were online and free at the start.");
            return;
        }
        FileConfiguration config = plugin.getConfig();
        List<CourseTerrain> terrains = CourseGenerationProfile.serverDefault(config).terrains();
        // The terrain rotates by date, and floorMod keeps the index in range even for a negative
        // epoch day. With three terrains, events seven days apart move the index by 7 mod 3 = 1.
        CourseTerrain terrain = terrains.get(Math.floorMod(definition.date().toEpochDay(), terrains.size()));
        // The random UUID suffix gives each round its own world name.
        String world = "ndg_" + RoundFormat.WEEKLY.id() + "_" + Division.JUNIOR.name().toLowerCase(Locale.ROOT)
                + "_" + UUID.randomUUID();
        RoundHandler handler = ndg.getRoundHandler();
        GameRound round;
        try {
            WeeklyCourse course = new WeeklyCourse(definition, terrain, config.getBoolean("flight.wind", true),
                    Math.max(3, config.getInt("max-strokes-per-hole", 12)), Division.JUNIOR, world);
            // Private and sized to the placed entrants, so no casual queue request can join it and
            // the queue starts it, full, as soon as its course is ready.
            round = handler.createQueuedRound(RoundFormat.WEEKLY.id(), course, world,
                    new DefaultRoundSettings(ready.size(), RoundType.RECREATIONAL, Division.JUNIOR, true));
        } catch (RuntimeException failure) {
            // Without this the event would stay due and fail again every second.
            plugin.getLogger().log(Level.WARNING, "Could not create the weekly tournament round", failure);
            cancel(event, "The tournament round could not be created.");
            return;
        }
        for (UUID id : ready) round.addTeam(new TeamImpl(id, 1));
        // The round is queued and stored in rounds before the event turns RUNNING, so the RUNNING
        // check in tick finds it.
        queue.addRoundToQueue(round);
        rounds.put(definition.date(), round);
        event.start(ready);
        dirty = true;
        // If this save throws, the round is already queued and the event is RUNNING in memory.
        // dirty stays set, so tick retries the write.
        save();
        // Every online entrant is told whether they were placed.
        for (UUID id : event.entrants().keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) player.sendMessage(ready.contains(id)
                    ? ChatColor.GOLD + "The weekly tournament is starting. Your course is being prepared."
                    : ChatColor.YELLOW + "The weekly tournament started without you: you were offline, in a round, or missing the resource pack.");
        }
    }

    /**
     * Used by tick to notice a round that ended without finish being called, as a canceled round
     * does.
     */
    private static boolean gone(GameRound round) {
        NDGManager ndg = NDGManager.getInstance();
        RoundHandler handler = ndg.getRoundHandler();
        return !ndg.getRoundQueueManager().isRoundQueued(round) && !handler.getPreparingRounds().contains(round)
                && !handler.getActiveRounds().contains(round);
    }

    private void cancel(WeeklyTournament event, String reason) throws IOException {
        // Entrants are told only after the save, so a failed write throws before any message is
        // sent.
        event.cancel(reason);
        rounds.remove(event.definition().date());
        dirty = true;
        save();
        for (UUID id : event.entrants().keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) player.sendMessage(ChatColor.YELLOW + "The weekly tournament for "
                    + event.definition().date() + " UTC was canceled. " + reason);
        }
    }

    /** prizesPaid stays false while any payout is outstanding; tick retries it once a minute. */
    private void payPrizes(WeeklyTournament event) {
        // Standings are recomputed from the stored results on every attempt, so tied players share
        // a prize. With prizes [100, 50, 25] and strokes 54, 54, 57, both 54s get 100 and the 57
        // gets 25.
        boolean paid = true;
        for (StrokeStandings.Standing standing : StrokeStandings.rank(event.results())) {
            int prize = event.definition().prize(standing.place());
            // The reward key is the same for every place in one event, so a player is paid at most
            // once per event. Players already paid return true straight away.
            if (prize > 0 && !credit(standing.entry().player(), "weekly:" + event.definition().date(), prize,
                    "Weekly tournament prize for place " + standing.place())) paid = false;
        }
        // An event with no results, or with only zero prizes, is marked paid at once.
        event.prizesPaid(paid);
        // Nothing is saved here; the caller or the next tick writes the change.
        dirty = true;
    }

    /**
     * Pays a competition prize once per player: the reward key is recorded in the profile with
     * the credits, and a key already there means it was paid. A failed save undoes both, so the
     * payout stays outstanding. Shared with RankedSeasons.
     */
    static boolean credit(UUID player, String reward, long credits, String label) {
        PlayerDataManager profiles = NDGManager.getInstance().getPlayerDataManager();
        PlayerData data = profiles.getOrCreatePlayerData(player);
        Set<String> rewards = data.getCompetitionRewards();
        // A key already present counts as paid without looking at credits, so a retry after a
        // partial run pays nobody twice.
        if (rewards.contains(reward)) return true;
        DiscBag bag = data.getDiscBag();
        // A new set is built rather than changing the profile's set, so the old set can be put
        // back unchanged if the save fails.
        Set<String> next = new HashSet<>(rewards);
        next.add(reward);
        // Credits and key are both set before the one save, so a saved profile never holds one
        // without the other.
        data.setDiscBag(bag.earn(credits));
        data.setCompetitionRewards(next);
        if (!profiles.savePlayerData(player)) {
            data.setDiscBag(bag);
            data.setCompetitionRewards(rewards);
            return false;
        }
        // The message is sent only after a successful save.
        Player online = Bukkit.getPlayer(player);
        if (online != null) online.sendMessage(ChatColor.GOLD + label + ": +" + credits
                + " credits. Balance: " + data.getDiscBag().credits() + ".");
        return true;
    }

    /** The next start after now from the settings, or null when the day or time is invalid. */
    private WeeklyTournament.Definition next(Instant now) {
        FileConfiguration config = plugin.getConfig();
        DayOfWeek day;
        LocalTime time;
        try {
            // Day names are trimmed and upper-cased, so "Saturday" and " friday " both match. An
            // unknown name throws IllegalArgumentException and leads to null.
            day = DayOfWeek.valueOf(config.getString("weekly-tournament.day", "saturday").strip().toUpperCase(Locale.ROOT));
            // The time is read as an ISO local time such as 20:00 or 20:00:30. A bad value throws
            // a DateTimeException.
            time = LocalTime.parse(config.getString("weekly-tournament.time-utc", "20:00").strip());
        } catch (IllegalArgumentException | DateTimeException invalid) {
            return null;
        }
        // Example: now is Saturday 21:00 UTC with a Saturday 20:00 setting. nextOrSame keeps
        // today, 20:00 is not after now, so the date moves to the next Saturday.
        LocalDate date = LocalDate.ofInstant(now, ZoneOffset.UTC).with(TemporalAdjusters.nextOrSame(day));
        if (!date.atTime(time).toInstant(ZoneOffset.UTC).isAfter(now)) date = date.plusWeeks(1);
        Instant start = date.atTime(time).toInstant(ZoneOffset.UTC);
        int minimum = Bounds.clamp(config.getInt("weekly-tournament.min-players", 2), 2, 8);
        // Math.max keeps capacity at least the minimum, even when max-players is set lower than
        // min-players.
        int capacity = Math.max(minimum, Bounds.clamp(config.getInt("weekly-tournament.max-players", 8), 2, 8));
        // Registration opens signup-hours before the start, and negative prize values become 0.
        return new WeeklyTournament.Definition(date, start,
                start.minus(Duration.ofHours(Bounds.clamp(config.getInt("weekly-tournament.signup-hours", 48), 1, 168))),
                capacity, minimum, Bounds.clamp(config.getInt("weekly-tournament.holes", 9), 1, 18),
                config.getIntegerList("weekly-tournament.prizes").stream().map(prize -> Math.max(0, prize)).toList());
    }

    private TreeMap<LocalDate, WeeklyTournament> events() throws IOException {
        // Loaded once, and later calls return the same map. A failed load leaves events null, so
        // the next call reads the file again.
        if (events != null) return events;
        TreeMap<LocalDate, WeeklyTournament> loaded = new TreeMap<>();
        if (Files.exists(file)) {
            ConfigurationSection stored = DailyCompetition.read(file).getConfigurationSection("events");
            try {
                // Each key under events must parse as a LocalDate, and its value as a full event
                // section.
                if (stored != null) for (String key : stored.getKeys(false)) {
                    loaded.put(LocalDate.parse(key), event(LocalDate.parse(key), stored.getConfigurationSection(key)));
                }
            } catch (DateTimeException | IllegalArgumentException | NullPointerException invalid) {
                // A bad date, UUID, instant, status or missing section is reported as one
                // IOException. events stays null, so save writes nothing.
                throw new IOException("Invalid weekly-tournaments.yml: " + invalid.getMessage(), invalid);
            }
        }
        events = loaded;
        return events;
    }

    private static WeeklyTournament event(LocalDate date, ConfigurationSection section) {
        WeeklyTournament event = new WeeklyTournament(new WeeklyTournament.Definition(date,
                Instant.parse(section.getString("start", "")), Instant.parse(section.getString("opens", "")),
                section.getInt("capacity", 8), section.getInt("minimum", 2), section.getInt("holes", 9),
                section.getIntegerList("prizes")));
        ConfigurationSection entrants = section.getConfigurationSection("entrants");
        if (entrants != null) for (String key : entrants.getKeys(false)) {
            // Entrants are replayed through signUp, so the order in which the section returns its
            // keys becomes the sign-up order.
            event.signUp(UUID.fromString(key), entrants.getString(key, key));
        }
        Set<UUID> starters = new LinkedHashSet<>();
        for (String id : section.getStringList("starters")) starters.add(UUID.fromString(id));
        List<StrokeStandings.Entry> results = new ArrayList<>();
        ConfigurationSection scores = section.getConfigurationSection("results");
        if (scores != null) for (String key : scores.getKeys(false)) {
            results.add(new StrokeStandings.Entry(UUID.fromString(key), scores.getString(key + ".name", key),
                    scores.getInt(key + ".strokes", 0), scores.getInt(key + ".to-par", 0)));
        }
        event.restore(WeeklyTournament.Status.valueOf(section.getString("status", "")), section.getString("note", ""),
                starters, results, section.getBoolean("prizes-paid", false));
        return event;
    }

    private void save() throws IOException {
        if (events == null) return;
        YamlConfiguration yaml = new YamlConfiguration();
        for (WeeklyTournament event : events.values()) {
            WeeklyTournament.Definition definition = event.definition();
            // Each event goes under events.<date>, matching the keys that events() and event()
            // read back.
            String path = "events." + definition.date() + ".";
            yaml.set(path + "start", definition.start().toString());
            yaml.set(path + "opens", definition.opens().toString());
            yaml.set(path + "capacity", definition.capacity());
            yaml.set(path + "minimum", definition.minimum());
            yaml.set(path + "holes", definition.holes());
            // Fresh lists, so YAML writes no anchors for shared empty lists.
            yaml.set(path + "prizes", new ArrayList<>(definition.prizes()));
            yaml.set(path + "status", event.status().name());
            yaml.set(path + "note", event.note());
            for (Map.Entry<UUID, String> entrant : event.entrants().entrySet()) {
                yaml.set(path + "entrants." + entrant.getKey(), entrant.getValue());
            }
            yaml.set(path + "starters", new ArrayList<>(event.starters().stream().map(UUID::toString).toList()));
            for (StrokeStandings.Entry result : event.results()) {
                // Results are keyed by player UUID. The file keeps no ranking, because rank sorts
                // the results again whenever it is needed.
                String key = path + "results." + result.player() + ".";
                yaml.set(key + "name", result.name());
                yaml.set(key + "strokes", result.strokes());
                yaml.set(key + "to-par", result.toPar());
            }
            yaml.set(path + "prizes-paid", event.prizesPaid());
        }
        // The whole file is rebuilt from memory on each save.
        FileCourseLibraryStore.writeYaml(file, yaml);
        // dirty is cleared only after the write returns, so a throwing write leaves it set for
        // tick.
        dirty = false;
    }
}
