/*
 * Turns each player's YAML profile into a cached PlayerData and back. Lookups go through the
 * profiles map first and fall back to load, which checks the file and hands the parsed YAML to
 * read. savePlayerData and saveAll go through write, which builds a fresh YAML tree from the data.
 * A failed load puts the id in readOnly, and savePlayerData refuses every id there until
 * reloadPlayerData reads the file successfully. Cached profiles stay until clear.
 */
package obvotia.normalDiscGolf.impl.player;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import obvotia.normalDiscGolf.api.disc.DiscType;
import obvotia.normalDiscGolf.common.division.Division;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.cosmetic.ScoreDecal;
import obvotia.normalDiscGolf.impl.course.library.FileCourseLibraryStore;
import obvotia.normalDiscGolf.impl.disc.DiscCatalog;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.player.clubhouse.ClubhouseMedal;
import obvotia.normalDiscGolf.impl.player.clubhouse.ClubhouseProgress;
import obvotia.normalDiscGolf.impl.player.score.PDGARating;
import obvotia.normalDiscGolf.impl.player.score.RoundAnalytics;
import obvotia.normalDiscGolf.impl.player.score.RoundSummary;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Caches PlayerData profiles and keeps each one in player-profiles/<uuid>.yml. A profile file that
 * exists but cannot be read is never written over: its player gets temporary data marked
 * read-only until an admin repairs the file and reloads it.
 */
public class PlayerDataManager {
    private final Path folder;
    private final Logger logger;
    /**
     * Entries are never removed one by one, only all at once by clear.
     */
    private final Map<UUID, PlayerData> profiles = new HashMap<>();
    /**
     * Ids whose profile file failed to load; the data cached for them is never written.
     */
    private final Set<UUID> readOnly = new HashSet<>();

    public PlayerDataManager(Plugin plugin) {
        this.folder = plugin.getDataFolder().toPath().resolve("player-profiles");
        this.logger = plugin.getLogger();
    }

    /**
     * Loads the stored profile, or starts a new one when there is none. An unreadable file gives
     * fresh data marked read-only, so the player can still play.
     */
    public PlayerData getOrCreatePlayerData(UUID id) {
        PlayerData data = profiles.get(id);
        if (data != null) return data;
        try {
            data = load(id);
        } catch (IOException | InvalidConfigurationException failure) {
            logger.log(Level.WARNING, "Could not load NDG profile " + id + ". It stays read-only until restored.", failure);
            readOnly.add(id);
        }
        // A missing file also gives null. That player starts fresh but is not read-only, so the
        // first save creates the file.
        if (data == null) data = new PlayerData();
        profiles.put(id, data);
        return data;
    }

    /** Null when the profile is not loaded. */
    public PlayerData getDataByPlayer(UUID id) {
        return profiles.get(id);
    }

    /**
     * Like getOrCreatePlayerData for players who may be offline, but an unreadable file throws
     * instead of giving temporary data.
     */
    public PlayerData getOrLoadPlayerData(UUID id) throws IOException, InvalidConfigurationException {
        PlayerData data = profiles.get(id);
        if (data != null) return data;
        // A failure propagates before anything is cached, so the next call tries the file again.
        data = load(id);
        if (data == null) data = new PlayerData();
        profiles.put(id, data);
        return data;
    }

    /**
     * Replaces memory with the stored file, discarding unsaved changes, and clears the read-only
     * mark. On failure memory is left as it was.
     */
    public void reloadPlayerData(UUID id) throws IOException, InvalidConfigurationException {
        PlayerData data = load(id);
        // A missing file throws rather than giving fresh data, so the cached profile and the
        // read-only mark stay untouched.
        if (data == null) throw new IOException("no saved profile exists");
        profiles.put(id, data);
        // The mark is cleared only after a successful load, so the next save may write the file
        // again.
        readOnly.remove(id);
    }

    /** False when the profile is not loaded, is read-only, or could not be written. */
    public boolean savePlayerData(UUID id) {
        PlayerData data = profiles.get(id);
        // The read-only check keeps temporary data from overwriting a profile file that exists but
        // did not load.
        if (data == null || readOnly.contains(id)) return false;
        try {
            write(file(id), data);
            return true;
        } catch (IOException failure) {
            logger.log(Level.WARNING, "Could not save NDG profile " + id, failure);
            return false;
        }
    }

    public boolean isProfileReadOnly(UUID id) {
        return readOnly.contains(id);
    }

    public void saveAll() {
        // Profiles that are read-only or fail to write are skipped, and the rest are still saved.
        for (UUID id : List.copyOf(profiles.keySet())) savePlayerData(id);
    }

    public void clear() {
        // Unsaved changes in the cache are lost and the read-only marks go too, so a later load
        // decides afresh whether a profile is writable.
        profiles.clear();
        readOnly.clear();
    }

    private Path file(UUID id) {
        // One file per player, named by the UUID's string form.
        return folder.resolve(id + ".yml");
    }

    /** Null when the player has no stored profile. */
    private PlayerData load(UUID id) throws IOException, InvalidConfigurationException {
        Path file = file(id);
        // notExists is also false when existence cannot be determined; yaml.load then reports the
        // problem as an exception.
        if (Files.notExists(file)) return null;
        YamlConfiguration yaml = new YamlConfiguration();
        // YAML syntax errors surface here as InvalidConfigurationException, before read sees
        // anything.
        yaml.load(file.toFile());
        try {
            return read(yaml);
        } catch (RuntimeException invalid) {
            // Bad values (an unknown division, a skill level out of range, a malformed date) make
            // the whole file unreadable rather than silently losing part of it.
            throw new InvalidConfigurationException("Invalid profile " + id + ": " + invalid.getMessage(), invalid);
        }
    }

    private PlayerData read(YamlConfiguration yaml) {
        // Each absent section leaves the defaults of the new PlayerData in place.
        PlayerData data = new PlayerData();
        ConfigurationSection skills = yaml.getConfigurationSection("skills");
        // Skills missing from the file keep their starting level.
        if (skills != null) data.getSkills().asMap().forEach((id, skill) -> {
            // A listed skill without its own level or xp key falls back to level 1 and 0 xp.
            if (skills.contains(id)) skill.restoreProgress(skills.getInt(id + ".level", 1), skills.getDouble(id + ".xp", 0));
        });

        ConfigurationSection rating = yaml.getConfigurationSection("rating");
        if (rating != null) {
            String division = rating.getString("division", null);
            Division restored = division == null ? null : Division.valueOf(division);
            PDGARating career = data.getRating();
            // Profiles written before peak and last-round ratings were kept use the short form.
            if (rating.contains("peak-rating")) {
                // When peak-rating is present the long restore is used; a profile without it
                // restores only the five older values.
                career.restore(rating.getInt("total-rounds", 0), rating.getDouble("total-score", 0),
                        rating.getDouble("average-score", 0), rating.getInt("rating", 0), restored,
                        rating.getInt("peak-rating", 0), rating.getInt("last-round-rating", 0));
            } else {
                career.restore(rating.getInt("total-rounds", 0), rating.getDouble("total-score", 0),
                        rating.getDouble("average-score", 0), rating.getInt("rating", 0), restored);
            }
        }

        ConfigurationSection bag = yaml.getConfigurationSection("bag");
        if (bag != null) {
            // The catalog comes from the NDGManager singleton, so a profile with a bag section can
            // only be read once that manager holds a catalog.
            DiscCatalog catalog = NDGManager.getInstance().getDiscCatalog();
            long credits = bag.getLong("credits", 0L);
            Set<String> unavailable = new LinkedHashSet<>();
            Set<DiscModel> unlocked = new HashSet<>();
            // Discs the catalog no longer has (a removed custom disc) are kept aside by id.
            for (String id : bag.getStringList("unlocked")) {
                DiscModel disc = catalog.find(id);
                // Unknown ids go into the unavailable set, which write merges back into the
                // unlocked list, so such a disc stays owned across saves.
                if (disc == null) unavailable.add(id); else unlocked.add(disc);
            }
            data.setUnavailableDiscIds(unavailable);
            if (bag.contains("packed")) {
                // Packed ids the catalog lacks are dropped, unlike unlocked ones, and the packed
                // order is kept; a missing capacity uses STARTING_CAPACITY.
                data.setDiscBag(new DiscBag(credits, unlocked, bag.getStringList("packed").stream()
                        .map(catalog::find).filter(Objects::nonNull).toList(), bag.getInt("capacity", DiscBag.STARTING_CAPACITY)));
            } else {
                // Older profiles kept one disc per type instead of a packed bag.
                Map<DiscType, DiscModel> loadout = new EnumMap<>(DiscType.class);
                ConfigurationSection old = bag.getConfigurationSection("loadout");
                // Each disc type is looked up under its lowercase name, and a type without a known
                // disc is left out of the loadout.
                if (old != null) for (DiscType type : DiscType.values()) {
                    DiscModel disc = catalog.find(old.getString(type.name().toLowerCase(Locale.ROOT), null));
                    if (disc != null) loadout.put(type, disc);
                }
                data.setDiscBag(DiscBag.migrate(credits, unlocked, loadout));
            }
        }

        ConfigurationSection decals = yaml.getConfigurationSection("decals");
        if (decals != null) {
            Set<ScoreDecal> owned = EnumSet.noneOf(ScoreDecal.class);
            for (String id : decals.getStringList("unlocked")) {
                ScoreDecal decal = ScoreDecal.find(id);
                // Unknown decal ids are skipped rather than failing the load.
                if (decal != null) owned.add(decal);
            }
            data.setDecalLocker(new DecalLocker(owned, ScoreDecal.find(decals.getString("equipped", ""))));
        }

        ConfigurationSection clubhouse = yaml.getConfigurationSection("clubhouse");
        if (clubhouse != null) {
            Map<String, Integer> bestCards = new HashMap<>();
            ConfigurationSection cards = clubhouse.getConfigurationSection("best-cards");
            // getKeys(false) reads only the direct children, one best card per key.
            if (cards != null) for (String key : cards.getKeys(false)) bestCards.put(key, cards.getInt(key, 0));
            Set<ClubhouseMedal> medals = EnumSet.noneOf(ClubhouseMedal.class);
            // Medals use valueOf, so an unknown medal name throws and, unlike an unknown decal,
            // makes the whole profile unreadable.
            for (String medal : clubhouse.getStringList("medals")) medals.add(ClubhouseMedal.valueOf(medal));
            String day = clubhouse.getString("daily-date", null);
            data.setClubhouse(new ClubhouseProgress(clubhouse.getLong("baskets", 0L), clubhouse.getLong("under-par", 0L),
                    clubhouse.getLong("aces", 0L), clubhouse.getDouble("longest-basket", 0), clubhouse.getInt("best-streak", 0),
                    clubhouse.getLong("qualifying-rounds", 0L), bestCards, medals,
                    day == null ? null : LocalDate.parse(day), clubhouse.getInt("daily-count", 0)));
        }

        // An absent key means the lesson was not dismissed.
        data.setPuttingLessonDismissed(yaml.getBoolean("putting-lesson-dismissed", false));

        ConfigurationSection summary = yaml.getConfigurationSection("latest-round");
        // A stored summary has no generated course or featured result.
        if (summary != null) data.setLatestRoundSummary(new RoundSummary(summary.getString("label", ""),
                summary.getString("score-line", ""), new RoundAnalytics.Stats(
                        optional(summary, "stats.longest-drive"), optional(summary, "stats.longest-putt"),
                        summary.getInt("stats.drives", 0), summary.getInt("stats.fairway-hits", 0),
                        summary.getInt("stats.putt-attempts", 0), summary.getInt("stats.putts-made", 0),
                        summary.getInt("stats.ob-penalties", 0)),
                summary.getBoolean("marked-fairways", false)));

        // getStringList gives an empty list for a missing key, so the rewards set is empty rather
        // than null.
        data.setCompetitionRewards(new HashSet<>(yaml.getStringList("competition-rewards")));
        return data;
    }

    private static OptionalDouble optional(ConfigurationSection section, String path) {
        // Absent and zero stay distinct: write only stores the longest drive or putt when present,
        // and an absent key reads back as empty.
        return section.contains(path) ? OptionalDouble.of(section.getDouble(path, 0)) : OptionalDouble.empty();
    }

    /** A fresh list each time: YAML would write one shared empty list as an anchor and aliases. */
    private static List<String> sorted(Set<String> ids) {
        // Sorting keeps the order of each saved list the same from one save to the next.
        return new ArrayList<>(ids.stream().sorted().toList());
    }

    private void write(Path file, PlayerData data) throws IOException {
        // Each save starts from an empty tree, so a key that is no longer set, such as
        // latest-round when there is no summary, disappears from the file.
        YamlConfiguration yaml = new YamlConfiguration();
        data.getSkills().asMap().forEach((id, skill) -> {
            yaml.set("skills." + id + ".level", skill.getLevel());
            yaml.set("skills." + id + ".xp", skill.getXp());
        });

        PDGARating rating = data.getRating();
        yaml.set("rating.total-rounds", rating.getTotalRounds());
        yaml.set("rating.total-score", rating.getTotalScore());
        yaml.set("rating.average-score", rating.getAverageScore());
        yaml.set("rating.rating", rating.getRating());
        yaml.set("rating.division", rating.getDivision().name());
        yaml.set("rating.peak-rating", rating.getPeakRating());
        yaml.set("rating.last-round-rating", rating.getLastRoundRating());

        DiscBag bag = data.getDiscBag();
        // Ids kept aside at load are written along with the known discs, so a disc missing from
        // the catalog is not lost from the profile.
        Set<String> unlocked = new HashSet<>(data.getUnavailableDiscIds());
        bag.unlocked().forEach(disc -> unlocked.add(disc.id()));
        yaml.set("bag.credits", bag.credits());
        yaml.set("bag.unlocked", sorted(unlocked));
        // Packed discs keep their order and are neither sorted nor deduplicated, unlike the
        // unlocked list.
        yaml.set("bag.packed", bag.packed().stream().map(DiscModel::id).toList());
        yaml.set("bag.capacity", bag.capacity());

        DecalLocker decals = data.getDecalLocker();
        Set<String> decalIds = new HashSet<>();
        decals.unlocked().forEach(decal -> decalIds.add(decal.id()));
        yaml.set("decals.unlocked", sorted(decalIds));
        yaml.set("decals.equipped", decals.equipped().id());

        ClubhouseProgress clubhouse = data.getClubhouse();
        yaml.set("clubhouse.baskets", clubhouse.baskets());
        yaml.set("clubhouse.under-par", clubhouse.underPar());
        yaml.set("clubhouse.aces", clubhouse.aces());
        yaml.set("clubhouse.longest-basket", clubhouse.longestBasket());
        yaml.set("clubhouse.best-streak", clubhouse.bestStreak());
        yaml.set("clubhouse.qualifying-rounds", clubhouse.qualifyingRounds());
        // Each best card is written under its own key, matching getKeys in read.
        clubhouse.bestCards().forEach((key, score) -> yaml.set("clubhouse.best-cards." + key, score));
        Set<String> medals = new HashSet<>();
        clubhouse.medals().forEach(medal -> medals.add(medal.name()));
        yaml.set("clubhouse.medals", sorted(medals));
        // No daily-date key is written for a null date, and read turns the missing key back into
        // null.
        if (clubhouse.dailyDate() != null) yaml.set("clubhouse.daily-date", clubhouse.dailyDate().toString());
        yaml.set("clubhouse.daily-count", clubhouse.dailyCount());

        yaml.set("putting-lesson-dismissed", data.isPuttingLessonDismissed());

        RoundSummary summary = data.getLatestRoundSummary();
        if (summary != null) {
            RoundAnalytics.Stats stats = summary.stats();
            yaml.set("latest-round.label", summary.roundLabel());
            yaml.set("latest-round.score-line", summary.scoreLine());
            yaml.set("latest-round.marked-fairways", summary.markedFairways());
            if (stats.longestDrive().isPresent()) yaml.set("latest-round.stats.longest-drive", stats.longestDrive().getAsDouble());
            if (stats.longestPutt().isPresent()) yaml.set("latest-round.stats.longest-putt", stats.longestPutt().getAsDouble());
            yaml.set("latest-round.stats.drives", stats.drives());
            yaml.set("latest-round.stats.fairway-hits", stats.fairwayHits());
            yaml.set("latest-round.stats.putt-attempts", stats.puttAttempts());
            yaml.set("latest-round.stats.putts-made", stats.puttsMade());
            yaml.set("latest-round.stats.ob-penalties", stats.obPenalties());
        }

        yaml.set("competition-rewards", sorted(data.getCompetitionRewards()));
        FileCourseLibraryStore.writeYaml(file, yaml);
    }
}
