/*
 * Keeps the set of rounds that are waiting to start and decides where each queued party goes.
 * Every entry point (format queue, custom course, saved course, featured challenge, setup test)
 * checks the party first, then either joins a matching queued round or creates one through
 * RoundHandler. It then places the members into teams with commitParty, which also pulls them out
 * of every other queued round. tickRoundQueue is meant to be called repeatedly: it ticks team
 * managers, drops empty rounds, runs a per-round countdown kept in readySince and passes ready
 * rounds to RoundHandler.startRound. The two shared collections, queuedRounds and readySince, must
 * be updated together whenever a round leaves the queue.
 */
package obvotia.normalDiscGolf.impl.manager.round.queue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.api.round.delegate.settings.DelegateRoundSettings;
import obvotia.normalDiscGolf.api.round.settings.RoundType;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.common.division.Division;
import obvotia.normalDiscGolf.common.round.DefaultRoundSettings;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.competition.DailyCourse;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.course.creator.CourseCreator;
import obvotia.normalDiscGolf.impl.course.custom.CustomCourse;
import obvotia.normalDiscGolf.impl.course.grid.CourseGenerationProfile;
import obvotia.normalDiscGolf.impl.course.grid.CourseGenerationSettings;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;
import obvotia.normalDiscGolf.impl.course.library.FeaturedChallenge;
import obvotia.normalDiscGolf.impl.course.library.SavedCourse;
import obvotia.normalDiscGolf.impl.course.tile.TileTypes;
import obvotia.normalDiscGolf.impl.manager.round.lifecycle.RoundHandler;
import obvotia.normalDiscGolf.impl.player.PlayerDataManager;
import obvotia.normalDiscGolf.impl.round.DailyRound;
import obvotia.normalDiscGolf.impl.round.DoublesRound;
import obvotia.normalDiscGolf.impl.round.EliminationRound;
import obvotia.normalDiscGolf.impl.round.FFARound;
import obvotia.normalDiscGolf.impl.round.FeaturedChallengeRound;
import obvotia.normalDiscGolf.impl.round.MatchPlayRound;
import obvotia.normalDiscGolf.impl.round.RoundFormat;
import obvotia.normalDiscGolf.impl.team.TeamImpl;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class RoundQueueManager {
    /**
     * Each constant carries the message shown to players; INVALID_FORMAT builds its list once,
     * when the enum loads, from every RoundFormat whose canQueueDirectly is true.
     */
    public enum QueueResult {
        SUCCESS("Queued."),
        INVALID_FORMAT("Unknown round format. Available formats: "
                + String.join(", ", Arrays.stream(RoundFormat.values()).filter(RoundFormat::canQueueDirectly).map(RoundFormat::id).toList()) + "."),
        RESOURCE_PACK_REQUIRED("A party member must finish loading the server resource pack."),
        PLAYER_DATA_MISSING("A party member is missing player data. Have them rejoin and try again."),
        PLAYER_OFFLINE("All party members must be online before queueing."),
        PLAYER_IN_ACTIVE_ROUND("A party member is already in an active or preparing round."),
        PLAYER_ALREADY_QUEUED("A party member is already queued."),
        DIVISION_MISMATCH("All party members must be in the same division to queue together."),
        PARTY_TOO_LARGE("That party is too large for this round format."),
        ROUND_FULL("No queued round has enough space for your party yet."),
        CUSTOM_COURSE_BUSY("A round is already using that course."),
        DAILY_UNAVAILABLE("The Daily Course is currently unavailable."),
        LOBBY_UNAVAILABLE("That lobby has already started or closed. Choose an open lobby."),
        TERRAIN_UNAVAILABLE("That terrain is unavailable for this mode or course preset."),
        PRESET_UNAVAILABLE("That course preset is unavailable. Choose a preset from the lobby menu.");

        private final String message;

        QueueResult(String message) {
            this.message = message;
        }

        public String message() { return message; }
    }

    /**
     * Menu snapshot built by lobbies(): capacity counts players rather than teams, players holds
     * names of online members only, and status is a readable state string.
     */
    public record Lobby(String id, CourseTerrain terrain, long seed, int holes, String preset,
                        int capacity, List<String> players, String status) {
    }

    private final RoundHandler roundHandler;
    /**
     * Insertion ordered, so quick queue joins the oldest matching round first and tickRoundQueue
     * visits rounds in creation order.
     */
    private final Set<GameRound> queuedRounds;
    private final PlayerDataManager playerDataManager;
    /**
     * Countdown start time in epoch millis per queued round; no entry means no countdown is
     * running. It is cleared whenever a round loses members, stops meeting its start conditions or
     * leaves the queue.
     */
    private final Map<GameRound, Long> readySince = new HashMap<>();

    public RoundQueueManager(RoundHandler roundHandler, PlayerDataManager playerDataManager) {
        this.roundHandler = roundHandler;
        this.playerDataManager = playerDataManager;
        this.queuedRounds = new LinkedHashSet<>();
    }

    public void clear() {
        queuedRounds.clear();
        readySince.clear();
    }

    /**
     * Collapses the detailed result to true only for SUCCESS, so callers lose the failure reason.
     */
    public boolean addPlayerToQueue(UUID player, String roundFormat) {
        return addPartyToQueue(List.of(player), roundFormat) == QueueResult.SUCCESS;
    }

    public QueueResult addPartyToQueue(Collection<UUID> players, String roundFormat) {
        return addPartyToQueue(players, roundFormat, null, null);
    }

    public QueueResult addPartyToQueue(Collection<UUID> players, String roundFormat, String lobby, CourseTerrain terrain) {
        return addPartyToQueue(players, roundFormat, lobby, terrain, null);
    }

    /**
     * Checks run cheapest first (format, size, player state, lobby and preset rules), then the
     * party joins a named lobby, an existing matching round or a freshly created one.
     */
    public QueueResult addPartyToQueue(Collection<UUID> players, String roundFormat, String lobby, CourseTerrain terrain, String preset) {
        RoundFormat format = RoundFormat.parse(roundFormat);
        if (format == null || !format.canQueueDirectly()) {
            return QueueResult.INVALID_FORMAT;
        }
        String normalizedFormat = format.id();
        // Duplicate ids are dropped first, so a member listed twice counts once toward the size
        // limits below.
        List<UUID> playerIds = players.stream().distinct().toList();
        // An empty party has no dedicated result and is reported as missing data.
        if (playerIds.isEmpty()) {
            return QueueResult.PLAYER_DATA_MISSING;
        }
        // Size caps per format: doubles take at most 4 (two teams), individual formats 8, and
        // match play MatchPlayRound.PLAYERS.
        if (format.usesDoublesTeams() && playerIds.size() > 4) {
            return QueueResult.PARTY_TOO_LARGE;
        }
        if (format.usesIndividualTeams() && playerIds.size() > 8) {
            return QueueResult.PARTY_TOO_LARGE;
        }
        if (format == RoundFormat.MATCH && playerIds.size() > MatchPlayRound.PLAYERS) {
            return QueueResult.PARTY_TOO_LARGE;
        }
        // Queue switching is allowed here, so already queued players pass; commitParty later
        // removes them from their old round.
        QueueResult ready = validatePlayers(playerIds, true, true);
        if (ready != QueueResult.SUCCESS) {
            return ready;
        }
        // On quick queue (no lobby named), a member already waiting for the same format is
        // rejected; a different format or a named lobby moves them instead.
        if (lobby == null && playerIds.stream().anyMatch(id -> getQueuedRound(id).map(round -> RoundFormat.of(round) == format).orElse(false))) {
            return QueueResult.PLAYER_ALREADY_QUEUED;
        }
        // A preset is accepted only when creating a "new" lobby with an explicit terrain in a
        // non-daily format.
        if (preset != null && (format == RoundFormat.DAILY || terrain == null || !"new".equalsIgnoreCase(lobby))) {
            return QueueResult.PRESET_UNAVAILABLE;
        }
        ConfigurationSection config = config();
        // With no preset the server default profile is used; selectable returns null for a preset
        // it doesn't know, which is reported as PRESET_UNAVAILABLE.
        CourseGenerationProfile profile = preset == null
                ? CourseGenerationProfile.serverDefault(config)
                : CourseGenerationProfile.selectable(config, preset);
        if (profile == null) return QueueResult.PRESET_UNAVAILABLE;
        // The daily definition is loaded only for DAILY and is null when loading fails (see
        // currentDaily).
        DailyCourse.Definition daily = format == RoundFormat.DAILY ? currentDaily() : null;
        if (format == RoundFormat.DAILY && daily == null) return QueueResult.DAILY_UNAVAILABLE;
        // The chosen terrain must belong to the profile, and DAILY rejects any explicit terrain
        // because the daily course fixes its own.
        if (terrain != null && (format == RoundFormat.DAILY || !profile.terrains().contains(terrain))) {
            return QueueResult.TERRAIN_UNAVAILABLE;
        }
        // Every queue path uses the JUNIOR division, so division matching never separates parties.
        Division division = Division.JUNIOR;
        DefaultRoundSettings settings = createSettings(normalizedFormat, division);

        // A named lobby id joins only that round, and only if it still matches; there is no
        // capacity filter here, so a full lobby comes back as ROUND_FULL from commitParty.
        if (lobby != null && !lobby.equalsIgnoreCase("new")) {
            return queuedRounds.stream()
                    .filter(round -> round.getId().equals(lobby))
                    .filter(round -> matchesQueuedRound(round, normalizedFormat, RoundType.RECREATIONAL, division, daily))
                    .findFirst()
                    .map(round -> commitParty(round, playerIds, normalizedFormat))
                    .orElse(QueueResult.LOBBY_UNAVAILABLE);
        }

        // Quick queue takes the first matching round that still has room for the whole party.
        if (lobby == null) {
            Optional<GameRound> existing = queuedRounds.stream()
                    .filter(round -> matchesQueuedRound(round, normalizedFormat, RoundType.RECREATIONAL, division, daily))
                    .filter(round -> hasCapacityForParty(round, normalizedFormat, playerIds.size()))
                    .findFirst();
            if (existing.isPresent()) {
                return commitParty(existing.get(), playerIds, normalizedFormat);
            }
        }

        // Reached for "new" or when nothing matched. The round is created before the party is
        // committed, enters the queue only on success, and is otherwise handed back to
        // discardRound.
        GameRound round = createLobby(normalizedFormat, division, settings, daily, terrain, profile);
        QueueResult joined = commitParty(round, playerIds, normalizedFormat);
        if (joined == QueueResult.SUCCESS) addRoundToQueue(round); else roundHandler.discardRound(round);
        return joined;
    }

    /**
     * Union of the terrains of the default and selectable profiles; the LinkedHashSet keeps
     * first-seen order and removes duplicates.
     */
    public List<CourseTerrain> availableTerrains() {
        ConfigurationSection config = config();
        LinkedHashSet<CourseTerrain> terrains = new LinkedHashSet<>(CourseGenerationProfile.serverDefault(config).terrains());
        CourseGenerationProfile.selectable(config).forEach(profile -> terrains.addAll(profile.terrains()));
        return List.copyOf(terrains);
    }

    /**
     * The default profile comes first when it supports the terrain, followed by the selectable
     * profiles in their own order.
     */
    public List<CourseGenerationProfile> lobbyProfiles(CourseTerrain terrain) {
        ConfigurationSection config = config();
        ArrayList<CourseGenerationProfile> profiles = new ArrayList<>();
        CourseGenerationProfile serverDefault = CourseGenerationProfile.serverDefault(config);
        if (serverDefault.terrains().contains(terrain)) profiles.add(serverDefault);
        CourseGenerationProfile.selectable(config).stream()
                .filter(profile -> profile.terrains().contains(terrain))
                .forEach(profiles::add);
        return List.copyOf(profiles);
    }

    /**
     * ACE_RACE and CLOSEST_TO_PIN read "<id>.holes" (default 6) clamped to 1..18, e.g. a
     * configured 25 gives 18 and 0 gives 1; other formats use the profile's hole count.
     */
    public int lobbyHoles(RoundFormat format, CourseGenerationProfile profile) {
        return format == RoundFormat.ACE_RACE || format == RoundFormat.CLOSEST_TO_PIN
                ? Bounds.clamp(config().getInt(format.id() + ".holes", 6), 1, 18)
                : profile.holes();
    }

    private ConfigurationSection config() { return NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getConfig(); }

    /**
     * Lists public, non-custom rounds of the given format that have at least one team; the course
     * is cast to CourseImpl for terrain, seed, holes and preset.
     */
    public List<Lobby> lobbies(RoundFormat format) {
        return queuedRounds.stream()
                .filter(round -> !round.isPrivate() && !(round.getCourse() instanceof CustomCourse) && RoundFormat.of(round) == format)
                .filter(round -> !round.getTeams().isEmpty())
                .map(round -> {
                    CourseImpl course = (CourseImpl) round.getCourse();
                    List<String> names = round.getTeams().stream()
                            .flatMap(team -> team.getTeamMembers().stream())
                            .map(Bukkit::getPlayer).filter(Objects::nonNull).map(Player::getName).toList();
                    // Player capacity is maxTeams times team size, e.g. 4 doubles teams give 8.
                    int capacity = round.getSettings().maxTeams() * (format.usesDoublesTeams() ? 2 : 1);
                    Long since = readySince.get(round);
                    // Checked in order: building the course, course not yet prepared, ready with
                    // no countdown, and a running countdown with the seconds left.
                    String status = roundHandler.isBuildingCourse(round) ? "Preparing course"
                            : !roundHandler.courseReady(round) ? "Waiting to prepare course"
                            : since == null ? "Course ready · Waiting for players"
                            : "Starting in " + secondsRemaining(since) + "s";
                    return new Lobby(round.getId(), course.grid().terrain(), course.seed(), course.holes(), course.generationPreset(), capacity, names, status);
                }).toList();
    }

    /**
     * At most one round may use a given custom course id at a time. An active round with that id,
     * or a queued one holding a different course object with that id, makes it busy; the same
     * object is joined as FFA.
     */
    public QueueResult addPlayersToCustomCourse(Collection<UUID> players, CustomCourse course) {
        List<UUID> playerIds = players.stream().distinct().toList();
        if (playerIds.isEmpty()) {
            return QueueResult.PLAYER_DATA_MISSING;
        }
        if (playerIds.size() > 8) {
            return QueueResult.PARTY_TOO_LARGE;
        }
        // Strict check: players already queued elsewhere are rejected instead of being moved.
        QueueResult ready = validatePlayers(playerIds);
        if (ready != QueueResult.SUCCESS) {
            return ready;
        }
        if (roundHandler.getActiveRounds().stream().anyMatch(round -> usesCustomCourse(round, course))) {
            return QueueResult.CUSTOM_COURSE_BUSY;
        }
        // Only the first queued round that uses this course id is considered, because either
        // branch returns.
        for (GameRound queued : queuedRounds) {
            if (!usesCustomCourse(queued, course)) continue;
            if (queued.getCourse() != course) return QueueResult.CUSTOM_COURSE_BUSY;
            return commitParty(queued, playerIds, RoundFormat.FFA.id());
        }
        DefaultRoundSettings settings = new DefaultRoundSettings(8, RoundType.RECREATIONAL, Division.JUNIOR, true);
        GameRound round = roundHandler.createCustomRound(course, settings);
        QueueResult joined = commitParty(round, playerIds, RoundFormat.FFA.id());
        if (joined == QueueResult.SUCCESS) addRoundToQueue(round); else roundHandler.discardRound(round);
        return joined;
    }

    private static boolean usesCustomCourse(GameRound round, CustomCourse course) {
        return round.getCourse() instanceof CustomCourse other && other.id().equals(course.id());
    }

    /**
     * Always creates a new round and never joins an existing one; forRecord forces FFA, otherwise
     * the saved course's replay format is used. The same world name goes to both the instantiated
     * course and the round.
     */
    public QueueResult addPlayersToSavedCourse(Collection<UUID> players, SavedCourse saved, boolean forRecord) {
        List<UUID> playerIds = players.stream().distinct().toList();
        if (playerIds.isEmpty()) return QueueResult.PLAYER_DATA_MISSING;
        if (playerIds.size() > 8) return QueueResult.PARTY_TOO_LARGE;
        QueueResult ready = validatePlayers(playerIds);
        if (ready != QueueResult.SUCCESS) return ready;
        // The format id also drives world naming and the team layout used by commitParty.
        String format = (forRecord ? RoundFormat.FFA : saved.replayFormat()).id();
        String worldName = createWorldName(format, Division.JUNIOR);
        DefaultRoundSettings settings = new DefaultRoundSettings(8, RoundType.RECREATIONAL, Division.JUNIOR, true);
        GameRound round = roundHandler.createQueuedRound(format, saved.instantiate(settings.division(), worldName), worldName, settings);
        QueueResult joined = commitParty(round, playerIds, format);
        if (joined == QueueResult.SUCCESS) addRoundToQueue(round); else roundHandler.discardRound(round);
        return joined;
    }

    /**
     * Joins the first queued FeaturedChallengeRound with an equal definition and room for the
     * party, otherwise creates a new featured round.
     */
    public QueueResult addPlayersToFeaturedChallenge(Collection<UUID> players, FeaturedChallenge.Definition challenge) {
        List<UUID> ids = players.stream().distinct().toList();
        if (ids.isEmpty()) return QueueResult.PLAYER_DATA_MISSING;
        if (ids.size() > 8) return QueueResult.PARTY_TOO_LARGE;
        QueueResult ready = validatePlayers(ids);
        if (ready != QueueResult.SUCCESS) return ready;
        String format = RoundFormat.FEATURED.id();
        for (GameRound queued : queuedRounds) {
            if (queued instanceof FeaturedChallengeRound featured
                    && featured.definition().equals(challenge)
                    && hasCapacityForParty(queued, format, ids.size())) return commitParty(queued, ids, format);
        }
        String worldName = createWorldName(format, Division.JUNIOR);
        DefaultRoundSettings settings = new DefaultRoundSettings(8, RoundType.RECREATIONAL, Division.JUNIOR, true);
        GameRound round = roundHandler.createQueuedFeaturedChallenge(challenge, worldName, settings);
        QueueResult joined = commitParty(round, ids, format);
        if (joined == QueueResult.SUCCESS) addRoundToQueue(round); else roundHandler.discardRound(round);
        return joined;
    }

    /**
     * Strict form used by the custom, saved, featured and scheduled paths: the resource pack is
     * required and players already queued are rejected.
     */
    private QueueResult validatePlayers(List<UUID> playerIds) {
        return validatePlayers(playerIds, true, false);
    }

    /**
     * Single-owner test round: no resource pack is required, and the 23x9 parkland grid has one
     * hole built from the given seed and generation settings, with room for one team.
     */
    public QueueResult addSetupTest(UUID owner, CourseGenerationSettings generation, long seed) {
        List<UUID> players = List.of(owner); QueueResult ready = validatePlayers(players, false, false); if (ready != QueueResult.SUCCESS) return ready;
        Division division = Division.JUNIOR; String world = createWorldName("setup", division);
        CourseGrid grid = new CourseGrid(23, 9, java.util.List.of(TileTypes.values()), 1, seed, CourseGrid.Layout.PARKLAND, generation);
        DefaultRoundSettings settings = new DefaultRoundSettings(1, RoundType.RECREATIONAL, division, true);
        GameRound round = roundHandler.createQueuedSetupTest(new CourseImpl(division, grid, world), world, settings);
        QueueResult joined = commitParty(round, players, RoundFormat.FFA.id());
        if (joined == QueueResult.SUCCESS) addRoundToQueue(round); else roundHandler.discardRound(round); return joined;
    }

    /**
     * Checks each player in order (online, pack, not in a running round, not queued unless
     * switching is allowed, data loaded) and returns the first failure found, so the reason
     * reflects the first failing check of the first failing player.
     */
    private QueueResult validatePlayers(List<UUID> playerIds, boolean requirePack, boolean allowQueueSwitch) {
        for (UUID playerId : playerIds) {
            if (Bukkit.getPlayer(playerId) == null) return QueueResult.PLAYER_OFFLINE;
            if (requirePack && !packReady(playerId)) return QueueResult.RESOURCE_PACK_REQUIRED;
            if (isPlayerInActiveRound(playerId)) return QueueResult.PLAYER_IN_ACTIVE_ROUND;
            if (!allowQueueSwitch && isPlayerQueued(playerId)) return QueueResult.PLAYER_ALREADY_QUEUED;
            if (playerDataManager.getDataByPlayer(playerId) == null) return QueueResult.PLAYER_DATA_MISSING;
        }
        return QueueResult.SUCCESS;
    }

    /**
     * Uses the strict checks, so a player waiting in any queue is not ready for a scheduled round.
     */
    public boolean readyForScheduledRound(UUID id) {
        return validatePlayers(List.of(id)) == QueueResult.SUCCESS;
    }

    /**
     * Members are removed from other rounds only after the add succeeds, so a failed join leaves
     * each member's previous queue place untouched.
     */
    private QueueResult commitParty(GameRound round, List<UUID> playerIds, String format) {
        if (playerIds.stream().anyMatch(round::containsPlayer)) return QueueResult.PLAYER_ALREADY_QUEUED;
        if (!addPartyToQueuedRound(round, playerIds, format)) return QueueResult.ROUND_FULL;
        // Removing the members elsewhere may empty and discard their old rounds; the target round
        // is passed as keep so it is never touched.
        removePlayersFromQueuedRounds(Set.copyOf(playerIds), round); return QueueResult.SUCCESS;
    }

    /**
     * Removes the player from every queued round; returns true if at least one team lost them.
     */
    public boolean removePlayerFromQueue(UUID player) {
        return removePlayersFromQueuedRounds(java.util.Set.of(player), null);
    }

    public boolean isPlayerQueued(UUID player) {
        return getQueuedRound(player).isPresent();
    }

    /**
     * First queued round, in insertion order, whose teams contain the player.
     */
    public Optional<GameRound> getQueuedRound(UUID player) {
        return queuedRounds.stream().filter(round -> round.containsPlayer(player)).findFirst();
    }

    public Optional<String> getQueuedRoundFormat(UUID player) {
        return getQueuedRound(player).map(this::formatForRound);
    }

    public Optional<CustomCourse> getQueuedCustomCourse(UUID id) {
        return getQueuedRound(id).map(GameRound::getCourse)
                .filter(CustomCourse.class::isInstance).map(CustomCourse.class::cast);
    }

    /**
     * Set semantics: adding a round that is already queued changes nothing.
     */
    public void addRoundToQueue(GameRound round) {
        queuedRounds.add(round);
    }

    /**
     * Also clears the countdown, so a round re-added later starts from a fresh timer.
     */
    public void removeRoundFromQueue(GameRound round) {
        queuedRounds.remove(round);
        readySince.remove(round);
    }

    public boolean isRoundQueued(GameRound round) {
        return queuedRounds.contains(round);
    }

    /**
     * Read-only view backed by the live set; it reflects later changes.
     */
    public Set<GameRound> getQueuedRounds() {
        return Collections.unmodifiableSet(queuedRounds);
    }

    /**
     * Per round: tick its teams, discard it if empty, reset the countdown if it can't start,
     * otherwise start or continue the countdown, update members' action bars and start it once
     * ready.
     */
    public void tickRoundQueue() {
        Iterator<GameRound> iterator = queuedRounds.iterator();
        while (iterator.hasNext()) {
            GameRound round = iterator.next();
            round.getRoundTeamManager().tick();
            // The iterator's remove is used so the set can shrink during the loop without breaking
            // iteration.
            if (round.getTeams().isEmpty()) {
                iterator.remove();
                readySince.remove(round);
                roundHandler.discardRound(round);
                continue;
            }
            if (!shouldStartRound(round)) {
                readySince.remove(round);
                continue;
            }
            // The countdown begins at the first tick the round qualifies; e.g. with
            // queue-countdown-seconds 15 and a start 4.5 s ago, remaining is 15 - 4 = 11.
            long since = readySince.computeIfAbsent(round, ignored -> System.currentTimeMillis());
            long remaining = secondsRemaining(since);
            boolean courseReady = roundHandler.courseReady(round);
            String message = courseReady
                    ? "§aRound starts in " + remaining + "s"
                    : "§eWaiting for the course to be ready";
            for (Team team : round.getTeams()) for (UUID id : team.getTeamMembers()) {
                Player player = Bukkit.getPlayer(id);
                if (player != null) player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                        new TextComponent(message + " §7• " + round.getTeams().size() + " teams"));
            }
            // While the course is not ready the countdown keeps running, so a round whose timer
            // hit 0 starts on the first tick the course is ready; a full round skips the wait.
            if (courseReady && (remaining <= 0L || round.isFull())) {
                readySince.remove(round);
                iterator.remove();
                roundHandler.startRound(round);
                // Returning here starts at most one round per tick; rounds after it are neither
                // ticked nor checked until the next call.
                return;
            }
        }
    }

    /**
     * Elapsed time is truncated to whole seconds and the result never goes below 0, e.g. 15
     * configured and 20 s elapsed gives 0.
     */
    private static long secondsRemaining(long since) {
        int seconds = NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getConfig().getInt("queue-countdown-seconds", 15);
        return Math.max(0L, seconds - ((System.currentTimeMillis() - since) / 1000L));
    }

    /**
     * Type checks come first and their order matters: elimination needs opponents, match play
     * needs exactly PLAYERS full teams, private rounds always qualify, FFA needs one team, doubles
     * needs two or more full teams, and any other round needs all of its teams full.
     */
    private boolean shouldStartRound(GameRound round) {
        if (round instanceof EliminationRound elimination) return elimination.hasOpponents();
        if (round instanceof MatchPlayRound) return round.getTeams().size() == MatchPlayRound.PLAYERS && round.getTeams().stream().allMatch(Team::isFull);
        if (round.isPrivate()) return true;
        if (round instanceof FFARound) return !round.getTeams().isEmpty();
        if (round instanceof DoublesRound) return round.getTeams().size() >= 2 && round.getTeams().stream().allMatch(Team::isFull);
        return !round.getTeams().isEmpty() && round.getTeams().stream().allMatch(Team::isFull);
    }

    /**
     * Skips the keep round, removes the given players from every team, drops teams left empty, and
     * discards rounds left with no teams. Touched rounds lose their countdown.
     */
    private boolean removePlayersFromQueuedRounds(Set<UUID> playerIds, GameRound keep) {
        boolean removed = false;
        Iterator<GameRound> roundIterator = queuedRounds.iterator();
        while (roundIterator.hasNext()) {
            GameRound round = roundIterator.next();
            if (round == keep) continue;
            List<Team> teams = round.getTeams();
            for (Team team : teams) {
                List<UUID> leaving = team.getTeamMembers().stream().filter(playerIds::contains).toList();
                if (leaving.isEmpty()) continue;
                leaving.forEach(team::removePlayer);
                readySince.remove(round);
                if (team.getTeamMembers().isEmpty()) round.removeTeam(team);
                removed = true;
            }
            if (round.getTeams().isEmpty()) {
                roundIterator.remove();
                readySince.remove(round);
                roundHandler.discardRound(round);
            }
        }
        return removed;
    }

    /**
     * The world name is made first because both the course and the queued round are built around
     * it.
     */
    private GameRound createLobby(
        String roundFormat,
        Division division,
        DefaultRoundSettings settings,
        DailyCourse.Definition daily,
        CourseTerrain terrain,
        CourseGenerationProfile profile
    ) {
        String worldName = createWorldName(roundFormat, division);
        CourseImpl course = createCourse(roundFormat, division, worldName, daily, terrain, profile);
        return roundHandler.createQueuedRound(roundFormat, course, worldName, settings);
    }

    /**
     * FFA and match play give the player a new one-seat team; doubles fills the first team with a
     * free seat, otherwise opens a two-seat team if the round isn't full; any other type refuses.
     */
    private boolean addPlayerToQueuedRound(GameRound round, UUID playerId) {
        if (round instanceof FFARound || round instanceof MatchPlayRound) {
            return round.addTeam(new TeamImpl(playerId, 1));
        }

        if (round instanceof DoublesRound) {
            for (Team team : round.getTeams()) {
                if (!team.isFull()) {
                    team.addPlayer(playerId);
                    return true;
                }
            }
            if (round.isFull()) return false;
            return round.addTeam(new TeamImpl(playerId, 2));
        }

        return false;
    }

    /**
     * FFA and match play give each member their own team. Doubles pairs consecutive members, e.g.
     * a party [a, b, c] becomes teams [a, b] and [c]. On any failed addTeam the teams already
     * added are removed, so the round is left unchanged.
     */
    private boolean addPartyToQueuedRound(GameRound round, List<UUID> playerIds, String roundFormat) {
        if (round instanceof FFARound || round instanceof MatchPlayRound) {
            if (!hasCapacityForParty(round, roundFormat, playerIds.size())) return false;
            List<Team> added = new ArrayList<>();
            for (UUID playerId : playerIds) {
                Team team = new TeamImpl(playerId, 1);
                if (!round.addTeam(team)) { added.forEach(round::removeTeam); return false; }
                added.add(team);
            }
            return true;
        } else if (round instanceof DoublesRound) {
            if (!hasCapacityForParty(round, roundFormat, playerIds.size())) return false;
            if (playerIds.size() == 1) return addPlayerToQueuedRound(round, playerIds.get(0));
            List<Team> added = new ArrayList<>();
            for (int i = 0; i < playerIds.size(); i += 2) {
                TeamImpl team = new TeamImpl(playerIds.get(i), 2);
                if (i + 1 < playerIds.size()) team.addPlayer(playerIds.get(i + 1));
                if (!round.addTeam(team)) { added.forEach(round::removeTeam); return false; }
                added.add(team);
            }
            return true;
        }
        return false;
    }

    /**
     * FFA and match play count one team per member, e.g. 5 teams + party of 3 against 8 fits. For
     * doubles a solo player fits with any free seat or a spare team slot, and a larger party needs
     * (size + 1) / 2 new teams, e.g. 3 members need 2; other cases never fit.
     */
    private boolean hasCapacityForParty(GameRound round, String roundFormat, int partySize) {
        if (round instanceof FFARound || round instanceof MatchPlayRound) {
            return round.getTeams().size() + partySize <= round.getSettings().maxTeams();
        }
        if (RoundFormat.parse(roundFormat).usesDoublesTeams()) {
            if (partySize == 1) {
                return round.getTeams().stream().anyMatch(team -> !team.isFull()) || round.getTeams().size() < round.getSettings().maxTeams();
            }
            return partySize <= 4 && round.getTeams().size() + ((partySize + 1) / 2) <= round.getSettings().maxTeams();
        }
        return false;
    }

    /**
     * Doubles allow 4 teams; MATCH allows MatchPlayRound.PLAYERS teams and every other format 8,
     * all recreational in the given division.
     */
    private DefaultRoundSettings createSettings(String roundFormat, Division division) {
        if (RoundFormat.parse(roundFormat).usesDoublesTeams()) {
            return (DefaultRoundSettings) DelegateRoundSettings.create(
                    4,
                    RoundType.RECREATIONAL,
                    division,
                    false
            );
        }

        return (DefaultRoundSettings) DelegateRoundSettings.create(
                roundFormat.equalsIgnoreCase("MATCH") ? MatchPlayRound.PLAYERS : 8,
                RoundType.RECREATIONAL,
                division,
                false
        );
    }

    /**
     * Matches only public, non-custom rounds with the same type, division and format. When a daily
     * definition is given, the round must be a DailyRound with an equal definition; && binds
     * tighter than ||, which forms that pairing.
     */
    private boolean matchesQueuedRound(
            GameRound round,
            String roundFormat,
            RoundType type,
            Division division,
            DailyCourse.Definition daily
    ) {
        if (round.type() != type || round.division() != division || round.isPrivate()
                || round.getCourse() instanceof CustomCourse) return false;
        RoundFormat requested = RoundFormat.parse(roundFormat);
        return requested != null && requested == RoundFormat.of(round)
                && (daily == null || round instanceof DailyRound existing
                && daily.equals(existing.definition()));
    }

    /**
     * The daily course short-circuits generation. Otherwise the grid is 23 wide and 7 rows per
     * three holes plus 2 tall, e.g. 18 holes give 6 rows and height 44, and 6 holes give 16.
     */
    private CourseImpl createCourse(
        String roundFormat,
        Division division,
        String worldName,
        DailyCourse.Definition daily,
        CourseTerrain terrain,
        CourseGenerationProfile profile
    ) {
        if (daily != null) return new DailyCourse(daily, division, worldName);
        RoundFormat format = RoundFormat.parse(roundFormat);
        boolean shortLayout = format == RoundFormat.ACE_RACE || format == RoundFormat.CLOSEST_TO_PIN;
        int holes = lobbyHoles(format, profile), width = 23, rows = (holes + 2) / 3;
        CourseGrid.Layout layout = shortLayout ? CourseGrid.Layout.SHORT : CourseGrid.Layout.PARKLAND;
        // One seed from the profile drives both the grid and, when no terrain was chosen, the
        // profile's generation settings.
        long seed = profile.nextSeed();
        CourseGrid grid = new CourseGrid(
                width, 7 * rows + 2, List.of(TileTypes.values()), holes, seed, layout,
                terrain == null ? profile.settings(seed) : profile.settings(terrain),
                !shortLayout && config().getBoolean("course.mandatory-routes", true));
        // A preset label is passed only when the profile has an id.
        return new CourseCreator().create(division, grid, worldName, profile.id() == null ? null : profile.label());
    }

    /**
     * A load failure is logged as a warning and returns null, which the queue reports as
     * DAILY_UNAVAILABLE.
     */
    private DailyCourse.Definition currentDaily() {
        try { return NDGManager.getInstance().getDailyCompetition().today().course(); }
        catch (IOException failure) {
            NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getLogger().log(Level.WARNING, "Could not load the Daily Course", failure); return null;
        }
    }

    /**
     * Produces "ndg_<format>_<division>_<random UUID>" in lower case, e.g. "ndg_ffa_junior_" plus
     * a UUID, so each call names a different world.
     */
    private String createWorldName(String roundFormat, Division division) {
        return "ndg_" + roundFormat.toLowerCase(Locale.ROOT)
                + "_" + division.name().toLowerCase(Locale.ROOT)
                + "_" + UUID.randomUUID();
    }

    /**
     * Preparing rounds count only when they are not queued, so members of a queued lobby whose
     * course is being built can still switch queues.
     */
    private boolean isPlayerInActiveRound(UUID playerId) {
        return roundHandler.getActiveRounds().stream().anyMatch(round -> round.containsPlayer(playerId))
                || roundHandler.getPreparingRounds().stream()
                .filter(round -> !isRoundQueued(round))
                .anyMatch(round -> round.containsPlayer(playerId));
    }

    /**
     * An offline player is never ready. When the pack check throws, the player counts as ready
     * unless resource-pack.required is true (default false). In every other failing case the
     * player gets a chat prompt and false is returned.
     */
    private boolean packReady(UUID id) {
        Player player = Bukkit.getPlayer(id); if (player == null) return false;
        try { if (NDGManager.getInstance().getPacked().ready(player)) return true; }
        catch (IOException | RuntimeException exception) {
            if (!NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getConfig().getBoolean("resource-pack.required", false)) return true;
        }
        player.sendMessage("§eAccept the server resource pack and wait for it to finish loading before queueing."); return false;
    }

    /**
     * Rounds with no RoundFormat are reported as "FFA"; otherwise the enum constant name is used.
     */
    private String formatForRound(GameRound round) {
        RoundFormat format = RoundFormat.of(round);
        return format == null ? "FFA" : format.name();
    }
}
