package obvotia.normalDiscGolf.impl.competition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;

import obvotia.normalDiscGolf.impl.course.library.FileCourseLibraryStore;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Seasons from the ranked-seasons.* settings, numbered from 1. Rated rounds add to the season
 * they finish in; when a season ends it closes, its qualified players are paid and the next one
 * opens. Everything is kept in ranked-seasons.yml.
 */
public class RankedSeasons {
    private final Plugin plugin;
    private final Path file;
    /** Null until ranked-seasons.yml has been read; an unreadable file is never written over. */
    private TreeMap<Integer, RankedSeason> seasons;
    /** Set by every change and cleared by a successful write; tick and shutdown retry a failed one. */
    private boolean dirty;
    private Instant nextPrizeRetry = Instant.MIN;
    /** Keeps a lasting failure from logging every second. */
    private boolean failing;

    public RankedSeasons(Plugin plugin) {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve("ranked-seasons.yml");
    }

    public Instant now() {
        return Instant.now();
    }

    /** Runs every second: rolls over an ended season and retries unpaid prizes once a minute. */
    public void tick() {
        try {
            Instant now = now();
            rollover(now);
            if (!now.isBefore(nextPrizeRetry)) {
                nextPrizeRetry = now.plus(Duration.ofMinutes(1));
                for (RankedSeason season : seasons().values()) {
                    if (!season.prizesPaid() && !now.isBefore(season.end())) payPrizes(season);
                }
            }
            if (dirty) save();
            failing = false;
        } catch (IOException failure) {
            if (!failing) plugin.getLogger().log(Level.WARNING, "Ranked season update failed", failure);
            failing = true;
        }
    }

    /** Writes anything a failed save left behind. */
    public void shutdown() {
        if (!dirty) return;
        try {
            save();
        } catch (IOException failure) {
            plugin.getLogger().log(Level.WARNING, "Could not save ranked seasons", failure);
        }
    }

    /** Adds each score to the season that includes completedAt, if that season is still open. */
    public void recordRound(Instant completedAt, List<RankedSeason.Score> scores) {
        if (scores.isEmpty()) return;
        try {
            rollover(completedAt);
            RankedSeason season = seasons().lastEntry().getValue();
            if (!season.includes(completedAt)) return;
            scores.forEach(season::record);
            dirty = true;
            save();
        } catch (IOException failure) {
            plugin.getLogger().log(Level.WARNING, "Could not record ranked season scores", failure);
        }
    }

    /** Null when no season has that number. */
    public RankedSeason season(int number) throws IOException {
        return seasons().get(number);
    }

    /** The open season; the first one opens on the first request. */
    public RankedSeason current() throws IOException {
        Instant now = now();
        rollover(now);
        RankedSeason latest = seasons().lastEntry().getValue();
        return latest.includes(now) ? latest : null;
    }

    /** Ended seasons, newest first. */
    public List<RankedSeason> history() throws IOException {
        Instant now = now();
        rollover(now);
        return seasons().descendingMap().values().stream().filter(season -> !now.isBefore(season.end())).toList();
    }

    /**
     * Closes the latest season once now reaches its end, pays it, and opens the next. The next
     * season starts where the last ended, or today at 00:00 UTC when the server was down past
     * that, so one new season always covers now.
     */
    private void rollover(Instant now) throws IOException {
        TreeMap<Integer, RankedSeason> known = seasons();
        RankedSeason latest = known.isEmpty() ? null : known.lastEntry().getValue();
        if (latest != null && now.isBefore(latest.end())) return;
        if (latest != null) payPrizes(latest);
        Instant today = LocalDate.ofInstant(now, ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC);
        Instant start = latest != null && latest.end().isAfter(today) ? latest.end() : today;
        FileConfiguration config = plugin.getConfig();
        int days = Bounds.clamp(config.getInt("ranked-seasons.length-days", 28), 1, 365);
        RankedSeason next = new RankedSeason(latest == null ? 1 : latest.number() + 1, start,
                start.plus(Duration.ofDays(days)), Math.max(1, config.getInt("ranked-seasons.minimum-rounds", 3)),
                config.getIntegerList("ranked-seasons.prizes").stream().map(prize -> Math.max(0, prize)).toList());
        known.put(next.number(), next);
        // Written by the caller or the next tick, so a failed write never hides the seasons.
        dirty = true;
    }

    /** prizesPaid stays false while any payout is outstanding. */
    private void payPrizes(RankedSeason season) {
        boolean paid = true;
        for (RankedSeason.Standing standing : season.standings()) {
            int prize = season.prize(standing.place());
            if (prize > 0 && !WeeklyTournaments.credit(standing.player(), "season:" + season.number(), prize,
                    "Ranked Season " + season.number() + " prize for place " + standing.place())) paid = false;
        }
        season.prizesPaid(paid);
        dirty = true;
    }

    private TreeMap<Integer, RankedSeason> seasons() throws IOException {
        if (seasons != null) return seasons;
        TreeMap<Integer, RankedSeason> loaded = new TreeMap<>();
        if (Files.exists(file)) {
            ConfigurationSection stored = DailyCompetition.read(file).getConfigurationSection("seasons");
            try {
                if (stored != null) for (String key : stored.getKeys(false)) {
                    RankedSeason season = season(Integer.parseInt(key), stored.getConfigurationSection(key));
                    loaded.put(season.number(), season);
                }
            } catch (DateTimeException | IllegalArgumentException | NullPointerException invalid) {
                throw new IOException("Invalid ranked-seasons.yml: " + invalid.getMessage(), invalid);
            }
        }
        seasons = loaded;
        return seasons;
    }

    private static RankedSeason season(int number, ConfigurationSection section) {
        RankedSeason season = new RankedSeason(number, Instant.parse(section.getString("start", "")),
                Instant.parse(section.getString("end", "")), section.getInt("minimum-rounds", 1),
                section.getIntegerList("prizes"));
        season.prizesPaid(section.getBoolean("prizes-paid", false));
        ConfigurationSection players = section.getConfigurationSection("players");
        if (players != null) for (String key : players.getKeys(false)) {
            int holes = players.getInt(key + ".holes", 0);
            if (holes < 1) throw new IllegalArgumentException("Season " + number + " player " + key + " has no holes");
            season.restore(UUID.fromString(key), new RankedSeason.Tally(players.getString(key + ".name", key),
                    players.getLong(key + ".points", 0L), holes, players.getInt(key + ".rounds", 0)));
        }
        return season;
    }

    private void save() throws IOException {
        if (seasons == null) return;
        YamlConfiguration yaml = new YamlConfiguration();
        for (RankedSeason season : seasons.values()) {
            String path = "seasons." + season.number() + ".";
            yaml.set(path + "start", season.start().toString());
            yaml.set(path + "end", season.end().toString());
            yaml.set(path + "minimum-rounds", season.minimumRounds());
            yaml.set(path + "prizes", new ArrayList<>(season.prizes()));
            yaml.set(path + "prizes-paid", season.prizesPaid());
            for (Map.Entry<UUID, RankedSeason.Tally> player : season.tallies().entrySet()) {
                String key = path + "players." + player.getKey() + ".";
                yaml.set(key + "name", player.getValue().name());
                yaml.set(key + "points", player.getValue().points());
                yaml.set(key + "holes", player.getValue().holes());
                yaml.set(key + "rounds", player.getValue().rounds());
            }
        }
        FileCourseLibraryStore.writeYaml(file, yaml);
        dirty = false;
    }
}
