/*
 * Runs one disc golf round from start to finish on a Bukkit server and holds its started and ended
 * state. A round is first bound with wire, and start then checks the entrants, prepares the
 * players and posts the intro messages for the format. It loads any ghosts and places players at
 * the first tee. It then schedules the per-second play tick. Either end or cancel then runs once.
 * end pays rewards, announces results, publishes daily, course or challenge records and per-player
 * summaries. Both end and cancel restore players and dispose the round in a finally block.
 */
package obvotia.normalDiscGolf.common.round;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.api.round.delegate.lifecycle.DelegateRoundLifecycle;
import obvotia.normalDiscGolf.api.round.lifecycle.RoundLifecycle;
import obvotia.normalDiscGolf.api.round.lifecycle.RoundResult;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.competition.DailyCompetition;
import obvotia.normalDiscGolf.impl.competition.DailyLeaderboard;
import obvotia.normalDiscGolf.impl.competition.FlightGhost;
import obvotia.normalDiscGolf.impl.competition.RankedSeason;
import obvotia.normalDiscGolf.impl.competition.RankedSeasons;
import obvotia.normalDiscGolf.impl.competition.StrokeStandings;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.course.library.CourseRecords;
import obvotia.normalDiscGolf.impl.course.library.FeaturedChallenge;
import obvotia.normalDiscGolf.impl.course.library.SavedCourse;
import obvotia.normalDiscGolf.impl.listener.RoundPlayerListener;
import obvotia.normalDiscGolf.impl.player.PlayerData;
import obvotia.normalDiscGolf.impl.player.PlayerDataManager;
import obvotia.normalDiscGolf.impl.player.clubhouse.ClubhouseMedal;
import obvotia.normalDiscGolf.impl.player.clubhouse.ClubhouseProgress;
import obvotia.normalDiscGolf.impl.player.clubhouse.DailyChallenge;
import obvotia.normalDiscGolf.impl.player.score.PDGARating;
import obvotia.normalDiscGolf.impl.player.score.RoundSummary;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;
import obvotia.normalDiscGolf.impl.round.AceRaceRound;
import obvotia.normalDiscGolf.impl.round.ArcadeRound;
import obvotia.normalDiscGolf.impl.round.ClosestToPinRound;
import obvotia.normalDiscGolf.impl.round.CompetitionRound;
import obvotia.normalDiscGolf.impl.round.DailyRound;
import obvotia.normalDiscGolf.impl.round.EliminationRound;
import obvotia.normalDiscGolf.impl.round.FeaturedChallengeRound;
import obvotia.normalDiscGolf.impl.round.MatchPlayRound;
import obvotia.normalDiscGolf.impl.round.RoundFormat;
import obvotia.normalDiscGolf.impl.round.RoundGhosts;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.round.RoundPresentation;
import obvotia.normalDiscGolf.impl.round.RoundState;
import obvotia.normalDiscGolf.impl.round.SetupTestRound;
import obvotia.normalDiscGolf.impl.round.SingleThrowRound;
import obvotia.normalDiscGolf.impl.round.WeeklyTournamentRound;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Each instance can be wired to only one round at a time, and start, end and cancel act on that
 * round through the shared round and plugin fields.
 */
public class DefaultRoundLifecycle implements DelegateRoundLifecycle {

    /**
     * Set once start has passed its entry checks and never cleared, so a second start returns
     * ALREADY_STARTED even after end or unwire.
     */
    private boolean started = false;

    /**
     * Set by end or cancel and never cleared, so whichever runs first is the only one that
     * restores players and disposes the round.
     */
    private boolean ended = false;

    /**
     * Current phase of the round. It is START after start, END after end and CANCEL after cancel,
     * and setState may replace it from outside.
     */
    private RoundState state;

    /**
     * Round being driven. It is null until wire and again after unwire, and every lifecycle method
     * other than the wiring ones dereferences it.
     */
    private GameRound round;

    /**
     * Owner used for config, logging and the scheduler. It is null whenever the lifecycle is not
     * wired.
     */
    private Plugin plugin;

    /**
     * Guards wire and unwire so they alternate; a second wire without unwire throws.
     */
    private boolean isWired = false;

    @Override
    public RoundLifecycle getRoundLifecycle() {
        return this;
    }

    /**
     * Binds this lifecycle to a round and plugin; it must be called before start, end or cancel
     * because those read both fields without null checks.
     */
    @Override
    public void wire(@NotNull GameRound round, @NotNull Plugin plugin) {
        if (this.isWired)
            throw new IllegalStateException("This lifecycle is already wired!");
        this.round = round;
        this.plugin = plugin;
        this.isWired = true;
    }

    /**
     * Clears the round and plugin references but leaves started, ended and state untouched, so the
     * same instance cannot start another round.
     */
    @Override
    public void unwire() {
        if (!this.isWired)
            throw new IllegalStateException("This lifecycle is not wired!");
        this.round = null;
        this.plugin = null;
        this.isWired = false;
    }

    @Override
    public boolean isWired() {
        return this.isWired;
    }

    /**
     * Checks in order that the round is not already started, has at least one team and meets the
     * tournament minimum or opponent rules. It then clears players out of practice and opens their
     * sessions. It builds fresh score cards, sends format messages, loads ghosts and places
     * everyone at the first tee. The game tick is scheduled only after placement succeeds.
     */
    @Override
    public RoundResult start() {

        if (this.started)
            return RoundResult.ALREADY_STARTED;

        if (this.round.getTeams().isEmpty())
            return RoundResult.NOT_ENOUGH_TEAMS;
        // A weekly tournament counts only teams whose owner is currently online. For example, four
        // teams with two owners offline fail a minimum of three.
        if (round instanceof WeeklyTournamentRound r
                && round.getTeams().stream()
                .filter(team -> Bukkit.getPlayer(team.getOwner()) != null).count() < r.event().minimum())
            return RoundResult.NOT_ENOUGH_TEAMS;
        if (round instanceof MatchPlayRound m && !m.hasOpponents())
            return RoundResult.NOT_ENOUGH_TEAMS;
        if (round instanceof EliminationRound e && !e.hasOpponents())
            return RoundResult.NOT_ENOUGH_TEAMS;

        // The flag is set before the world and placement checks, so a start that fails past this
        // point still counts as started.
        this.started = true;
        this.state = RoundState.START;

        World world = ((RoundImpl) this.round).world();

        if (world == null)
            throw new IllegalStateException("World " + round.getId() + " does not exist");

        NDGManager ndg = NDGManager.getInstance();
        // Practice has to end for every member before the session manager takes over their round
        // session.
        for (Team team : round.getTeams()) {
            for (UUID id : team.getTeamMembers())
                ndg.getClubhouse().leavePractice(id);
        }

        ndg.getPlayerSessionManager().beginRound(this.round);

        // Each team gets a new empty card. Offline members are gathered first and removed after
        // the member loop, because removing them inside it would change the collection being
        // iterated.
        for (Team team : this.round.getTeams()) {
            //Generate new scorecards for each team.
            this.round.getRoundScoreCardManager().addScoreCard(team, new ScoreCard());
            Set<UUID> missingPlayers = new HashSet<>();
            for (UUID id : team.getTeamMembers()) {
                Player player = Bukkit.getPlayer(id);
                if (player == null) {
                    missingPlayers.add(id);
                    continue;
                }
                // Online members are put into adventure mode without flight, with fall and fire
                // damage switched off, full food, no collision and a closed inventory before the
                // round kit is handed out.
                player.setGameMode(GameMode.ADVENTURE);
                player.setAllowFlight(false);
                player.setInvulnerable(true);
                player.setCollidable(false);
                player.setFoodLevel(20);
                player.setFireTicks(0);
                player.closeInventory();
                RoundPlayerListener.giveKit(player, (RoundImpl) this.round);
            }
            missingPlayers.forEach(team::removePlayer);
            // A team whose members were all offline is dropped along with its score card, so later
            // reward and result code never sees a team without players.
            if (team.getTeamMembers().isEmpty()) {
                this.round.getRoundTeamManager().removeTeam(team);
                this.round.getRoundScoreCardManager().removeScoreCard(team);
            }
        }
        // Match play and elimination rounds set up their own pairing state here, after empty teams
        // are gone.
        if (round instanceof MatchPlayRound match)
            match.openMatch();
        if (round instanceof EliminationRound event)
            event.open();
        if (round instanceof ArcadeRound arcade)
            sendRoundMessage(ChatColor.LIGHT_PURPLE
                    + "Arcade adds Phantom, Rocket, and Sticky discs with "
                    + arcade.chargeLimit() + " charge(s) each for this round. Check /ndg status for charges.");
        if (round instanceof AceRaceRound)
            sendRoundMessage(ChatColor.GOLD + "Ace Race: One throw per hole. "
                    + "Most aces wins, and equal totals share a place.");
        if (round instanceof ClosestToPinRound)
            sendRoundMessage(ChatColor.AQUA + "Closest to Pin gives you one throw per hole.");
        if (round instanceof ClosestToPinRound)
            sendRoundMessage(ChatColor.GRAY
                    + "Fewest faults wins. Among equal fault counts, the lowest total distance wins.");
        // Best Shot and Worst Shot each get a format line and then a rule line, and both are keyed
        // on the format rather than on a round subclass.
        if (RoundFormat.of(this.round) == RoundFormat.BEST_SHOT)
            sendRoundMessage(ChatColor.GREEN
                    + "Best Shot Doubles. Both teammates throw from the same lie.");
        if (RoundFormat.of(this.round) == RoundFormat.BEST_SHOT) {
            sendRoundMessage(ChatColor.GRAY
                    + "Click a lie after both throws, or use /ndg lie 1 or /ndg lie 2.");
        }
        if (RoundFormat.of(this.round) == RoundFormat.WORST_SHOT)
            sendRoundMessage(ChatColor.GOLD
                    + "Worst Shot Doubles. Both teammates throw from the same lie.");
        if (RoundFormat.of(this.round) == RoundFormat.WORST_SHOT) {
            sendRoundMessage(ChatColor.GRAY
                    + "Play the worse result. Both players must hole out to finish the stroke in the basket.");
        }
        // The first turn is picked only after empty teams are removed, so it always lands on a
        // team with players.
        round.getRoundTurnManager().selectRandomTeamTurn();
        // The course message depends on the round type. The daily, weekly and featured branches
        // send their own event text, and any other round on a generated course shows its
        // generation info.
        if (round instanceof DailyRound d) {
            sendRoundMessage(ChatColor.AQUA + d.definition().description());
            sendRoundMessage(ChatColor.GRAY
                    + "Everyone uses starter discs and the same skill bonuses. "
                    + "Hole out on every hole to post a daily score.");
            try {
                // Ghosts are enabled before the baselines load, so ghosts stay available even when
                // loading throws. Baselines are used only when the stored board belongs to the
                // same daily course as this round.
                RoundGhosts ghosts = d.play().enableGhosts("Daily", "/ndg daily ghost");
                DailyCompetition competition = NDGManager.getInstance().getDailyCompetition();
                DailyLeaderboard board = competition.board(d.definition().date());
                if (board != null && board.course().equals(d.definition())) {
                    ghosts.loadBaselines(board.entries(),
                            baseline -> competition.ghost(board, baseline.player()));
                }
            } catch (IOException exception) {
                // A failed ghost load is logged and the round still starts without baselines.
                plugin.getLogger().log(Level.WARNING, "Could not load Daily ghost baselines", exception);
            }
        } else if (round instanceof WeeklyTournamentRound tournament) {
            sendRoundMessage(ChatColor.GOLD + "Weekly tournament is live. "
                    + tournament.event().date() + " UTC.");
            sendRoundMessage(ChatColor.GRAY
                    + "Everyone uses starter discs and the same skill bonuses. Hole out on every hole to place.");
        } else if (round instanceof FeaturedChallengeRound featured) {
            sendRoundMessage(ChatColor.GOLD + featured.definition().description());
            sendRoundMessage(ChatColor.GRAY
                    + "Starter discs, equal skills, and calm wind. Hole out on every hole to post a score.");
        } else if (round.getCourse() instanceof CourseImpl course) {
            sendRoundMessage(ChatColor.AQUA + course.generationInfo());
        }
        if (round instanceof SetupTestRound)
            sendRoundMessage(ChatColor.AQUA
                    + "Setup test round • One hole • Practice only");
        // Featured challenges compare against challenge personal bests. Free-for-all replays of
        // saved library courses compare against the shared course records, and other formats load
        // no layout ghosts.
        if (round instanceof FeaturedChallengeRound challenge)
            loadLayoutGhosts(challenge, ndg.getFeaturedChallenge().personalBests(),
                    "Challenge", "/ndg featured challenge ghost");
        else if (round instanceof RoundImpl library && library.getCourse().isLibraryReplay()
                && RoundFormat.of(library) == RoundFormat.FFA) {
            loadLayoutGhosts(library, ndg.getCourseRecords(), "Course", "/ndg library ghost");
        }
        // This line is shown only for non-competition rounds whose play normalizes career skills.
        if (round instanceof RoundImpl contextRound
                && !(contextRound instanceof CompetitionRound)
                && contextRound.play().normalizesCareerSkills()) {
            sendRoundMessage(ChatColor.GRAY + "Career XP is active. Every player uses the same "
                    + "skill bonuses in this rated format.");
        }
        RoundImpl impl = (RoundImpl) round;
        // The first hole is started before players are placed, because placement uses the current
        // tee.
        impl.play().startHole();
        // If players cannot be placed at the tee, start reports INVALID and no tick task is
        // scheduled.
        if (!RoundPresentation.placePlayersAtCurrentTee(plugin, impl, true))
            return RoundResult.INVALID;

        // The tick runs every 20 server ticks, about once per second at the nominal rate, after a
        // first delay of one second.
        this.round.setGameTask(
                Bukkit.getScheduler().runTaskTimer(
                    this.plugin,
                    () -> ((RoundImpl) round).play().tick(),
                    20L,
                    20L
                )
        );
        return RoundResult.SUCCESS;
    }

    /**
     * Runs only after a successful start and only once. It pays rewards, then announces results.
     * Challenge records are published before the summaries because the summaries embed the
     * challenge results. Daily, library and weekly results follow. Player restore and disposal sit
     * in finally, so they run even if publishing throws.
     */
    @Override
    public RoundResult end() {
        if (!this.started || this.ended)
            return RoundResult.INVALID;

        this.ended = true;
        this.state = RoundState.END;

        try
        {
            applyRoundRewards();
            sendRoundResults();

            // The map stays empty unless this is a featured challenge with ghosts enabled, and
            // then every summary is sent without a challenge section.
            Map<UUID, RoundSummary.FeaturedResult> challengeResults = Map.of();
            if (round instanceof FeaturedChallengeRound challenge
                    && challenge.play().ghosts() != null) {
                challengeResults = publishCourseRecords(challenge);
            }
            sendRoundSummaries(challengeResults);
            if (round instanceof DailyRound daily)
                publishDailyResults(daily);
            // Featured challenges are excluded here because they were already published above,
            // which keeps one round from posting its records twice.
            if (round instanceof RoundImpl library && !(library instanceof FeaturedChallengeRound)
                    && library.getCourse().isLibraryReplay()
                    && library.play().ghosts() != null)
                publishCourseRecords(library);
            if (round instanceof WeeklyTournamentRound tournament)
                NDGManager.getInstance().getWeeklyTournaments().finish(tournament);
        }
        finally
        {
            restoreRoundPlayers();
            this.round.dispose();
        }

        return RoundResult.ENDED;
    }

    /**
     * Pays rewards in one of three ways. Match and elimination rounds pay per basket, and
     * single-throw, arcade, daily, custom and library rounds pay a flat amount per holed-out hole
     * to each team owner. Every other round uses the full career path, which updates ratings,
     * clubhouse progress and season scores. Weekly tournaments and setup tests pay nothing.
     */
    private void applyRoundRewards() {
        if (round instanceof WeeklyTournamentRound
                || round instanceof SetupTestRound)
            return;
        // A negative config value is clamped to zero, and the default is 10 credits per basket.
        int creditsPerBasket = Math.max(0,
                plugin.getConfig().getInt("disc-shop.credits-per-basket", 10));
        if (round instanceof MatchPlayRound match) {
            payMatchBaskets(match, creditsPerBasket);
            return;
        }
        if (round instanceof EliminationRound event) {
            for (UUID player : event.entrants())
                payBasketCredits(player, event.rewardBaskets(player), creditsPerBasket);
            return;
        }
        // The && binds tighter than ||, so the RoundImpl check only widens the list to custom or
        // library-replay courses. Each of these rounds pays only the team owner, not every member.
        if (round instanceof SingleThrowRound || round instanceof ArcadeRound
                || round instanceof DailyRound
                || round instanceof RoundImpl library
                && (library.getCourse().isCustom() || library.getCourse().isLibraryReplay())) {
            for (Team team : round.getTeams())
                payBasketCredits(team.getOwner(), round.getScoreCardByTeam(team).getHoledOutCount(), creditsPerBasket);
            return;
        }

        // Both the day and the season instant are taken once, so every player in this round is
        // recorded against the same UTC day and completion time.
        LocalDate day = LocalDate.now(ZoneOffset.UTC);
        RoundFormat format = RoundFormat.of(round);
        // A round without a known format is treated as free-for-all for rating, clubhouse and
        // label purposes.
        if (format == null)
            format = RoundFormat.FFA;
        int totalHoles = round.getCourse().holes();
        RankedSeasons seasons = NDGManager.getInstance().getRankedSeasons();
        Instant completedAt = seasons.now();
        List<RankedSeason.Score> seasonScores = new ArrayList<>();
        for (Team team : round.getTeams()) {
            ScoreCard card = round.getScoreCardByTeam(team);
            // Cards that lack a score for every hole, or are missing, earn nothing on this path:
            // no rating, no clubhouse progress and no credits.
            if (card == null || card.getHoleScores().size() != round.getCourse().holes())
                continue;
            for (UUID player : team.getTeamMembers()) {
                PlayerData data = round.getPlayerDataManager().getDataByPlayer(player);
                if (data == null)
                    continue;
                Player online = Bukkit.getPlayer(player);
                // Rating is attempted only for formats that count for stroke rating. Only a rating
                // change that actually happened adds this player to the season scores.
                if (format.countsForStrokeRating()) {
                    PDGARating.Change change = applyCareerRating(
                            online, data.getRating(), player, card, totalHoles);
                    if (change != null)
                        seasonScores.add(new RankedSeason.Score(player,
                                formatPlayerName(player), change.roundRating(), totalHoles));
                }
                ClubhouseProgress.Result progress = data.getClubhouse().recordRound(
                        card, player, format.id(), totalHoles, day);
                data.setClubhouse(progress.progress());
                // The count is widened to long before multiplying. For example, 18 holed-out
                // baskets at 10 credits plus a 25-credit clubhouse bonus pay 205.
                long credits = (long) card.getHoledOutCount() * creditsPerBasket + progress.bonusCredits();
                data.setDiscBag(data.getDiscBag().earn(credits));
                // Data is saved after each player, so one player's rewards persist even if a later
                // player in the loop fails.
                round.getPlayerDataManager().savePlayerData(player);
                // Every reward line, including streak, daily and medal lines, is sent only when
                // the total credit amount is positive. The personal best line does not depend on
                // credits.
                if (online != null && credits > 0)
                    online.sendMessage(ChatColor.GOLD
                            + "Round reward: +" + credits + " credits. Balance: "
                            + data.getDiscBag().credits() + ". Open /ndg shop.");
                if (online != null && credits > 0 && progress.streakCredits() > 0)
                    online.sendMessage(ChatColor.GOLD
                            + "Basket streak bonus: +" + progress.streakCredits() + " credits.");
                if (online != null && credits > 0 && progress.dailyCredits() > 0)
                    online.sendMessage(ChatColor.GREEN
                            + "Daily challenge complete: "
                            + DailyChallenge.forDay(day).title()
                            + " (+" + progress.dailyCredits() + " credits).");
                if (online != null && credits > 0)
                    for (ClubhouseMedal medal : progress.newMedals())
                        online.sendMessage(ChatColor.LIGHT_PURPLE
                                + "Clubhouse medal: " + medal.title()
                                + " (+" + medal.credits() + " credits).");
                if (online != null && progress.bestCard())
                    online.sendMessage(ChatColor.AQUA
                            + "New personal best: " + formatRelativeScore(card.getTotalScore())
                            + " on a " + totalHoles + "-hole " + format.label() + " card.");
            }
        }
        // All collected season scores go in a single call after the loop, and the list can be
        // empty.
        seasons.recordRound(completedAt, seasonScores);
    }

    /**
     * Posts eligible daily cards to the daily leaderboard, saves a ghost for any player whose
     * stored best is this round, and tells each poster their place. Ineligible players still get
     * their ghost comparison and a reason.
     */
    private void publishDailyResults(DailyRound daily) {
        List<StrokeStandings.Entry> scores = new ArrayList<>();
        for (Team team : daily.getTeams()) {
            UUID player = team.getOwner();
            ScoreCard card = daily.getScoreCardByTeam(team);
            Player online = Bukkit.getPlayer(player);
            // The comparison is sent to every online owner before the eligibility check, so it
            // reaches players who did not post too.
            if (online != null)
                daily.play().ghosts().sendComparison(online, false);
            if (!daily.eligible(card, player)) {
                if (online != null)
                    online.sendMessage(ChatColor.YELLOW
                            + "Hole out on every hole to post to the Daily Course leaderboard.");
                continue;
            }
            scores.add(new StrokeStandings.Entry(player, formatPlayerName(player),
                    card.getTotalStrokes(), card.getTotalScore()));
        }
        // If nobody is eligible, nothing is submitted and the board is not refreshed.
        if (scores.isEmpty())
            return;
        try {
            DailyCompetition competition = NDGManager.getInstance().getDailyCompetition();
            DailyLeaderboard board = competition.submit(daily.definition(), scores);
            // The clubhouse board is refreshed right after submit, so it shows the new standings.
            NDGManager.getInstance().getClubhouse().refreshBoard();
            Set<UUID> rewarded = new HashSet<>();
            for (StrokeStandings.Entry score : scores) {
                UUID player = score.player();
                rewarded.add(player);
                // The stored entry keeps the player's best. A ghost is saved only when that best
                // has exactly the strokes of this round, so a worse round never overwrites the
                // ghost of a better one.
                if (board.entries().get(player).strokes() != score.strokes())
                    continue;
                FlightGhost ghost = daily.play().ghosts().completed(
                        player, daily.getScoreCardById(player));
                if (ghost == null)
                    continue;
                Player online = Bukkit.getPlayer(player);
                try {
                    // A failed ghost save is reported to that player alone, while the leaderboard
                    // score itself has already been kept.
                    if (competition.saveGhost(board, score, ghost) && online != null)
                        online.sendMessage(ChatColor.AQUA
                                + "Daily ghost saved. Use /ndg daily ghost on in your next attempt.");
                } catch (IOException exception) {
                    plugin.getLogger().log(Level.WARNING, "Could not save Daily ghost for " + player,
                            exception);
                    if (online != null)
                        online.sendMessage(ChatColor.YELLOW
                                + "Your score was saved. The Daily ghost could not be saved.");
                }
            }
            // Standings cover the whole board, but only players who posted in this round get a
            // place message.
            for (StrokeStandings.Standing standing : board.standings()) {
                UUID player = standing.entry().player();
                if (!rewarded.contains(player))
                    continue;
                Player online = Bukkit.getPlayer(player);
                if (online != null)
                    online.sendMessage(ChatColor.AQUA + "Daily best: "
                            + standing.entry().score() + " • Place "
                            + standing.place() + " • " + daily.definition().date() + " UTC");
            }
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not save daily scores", exception);
            sendRoundMessage(ChatColor.RED
                    + "Your round finished. The Daily Course leaderboard could not save the scores.");
        }
    }

    /**
     * Enables ghosts under the given category and command, then loads the layout's stored scores
     * and their ghosts as baselines. A load failure is only logged, so ghosts remain enabled with
     * no baselines.
     */
    private void loadLayoutGhosts(RoundImpl round, CourseRecords records, String category, String command) {
        RoundGhosts ghosts = round.play().enableGhosts(category, command);
        SavedCourse course = round.getCourse().libraryCourse();
        try {
            ghosts.loadBaselines(records.scores(course),
                    entry -> records.ghost(course, entry));
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not load " + category + " records", exception);
        }
    }

    /**
     * Collects cards that holed every hole of the saved course. It submits them to the weekly
     * challenge leaderboard if this is a featured challenge, and to the course or personal-best
     * records. Ghosts are saved for new bests. For a featured challenge it returns per-player
     * summary lines, and otherwise an empty map.
     */
    private Map<UUID, RoundSummary.FeaturedResult> publishCourseRecords(RoundImpl round) {
        SavedCourse course = round.getCourse().libraryCourse();
        RoundGhosts ghosts = round.play().ghosts();
        FeaturedChallenge.Definition weeklyChallenge = round instanceof FeaturedChallengeRound challenge
                ? challenge.definition() : null;
        String category = weeklyChallenge == null ? "course" : "challenge";
        List<StrokeStandings.Entry> scores = new ArrayList<>();
        for (Team team : round.getTeams()) {
            UUID player = team.getOwner();
            Player online = Bukkit.getPlayer(player);
            ScoreCard card = round.getScoreCardByTeam(team);
            if (online != null)
                ghosts.sendComparison(online, false);
            // Completion is checked by the card for this player against the saved course's hole
            // count, not against the card's own length.
            if (card == null || !card.completedBy(player, course.holes())) {
                if (online != null)
                    online.sendMessage(ChatColor.YELLOW
                            + "Hole out on every hole to post a " + category + " record.");
                continue;
            }
            scores.add(new StrokeStandings.Entry(player, formatPlayerName(player),
                    card.getTotalStrokes(), card.getTotalScore()));
        }
        // A featured challenge continues even with no posted cards, so every player still gets a
        // summary entry saying the card was not posted.
        if (scores.isEmpty() && weeklyChallenge == null)
            return Map.of();
        NDGManager ndg = NDGManager.getInstance();
        FeaturedChallenge challenges = ndg.getFeaturedChallenge();
        CourseRecords.Update weekly = null;
        // The weekly leaderboard is separate from personal bests. If its save fails, weekly stays
        // null and the summary reports the standings as unavailable.
        if (weeklyChallenge != null && !scores.isEmpty()) {
            try {
                weekly = challenges.leaderboard(weeklyChallenge).submit(course, scores);
            } catch (IOException exception) {
                plugin.getLogger().log(Level.WARNING,
                        "Could not save Featured Challenge leaderboard for "
                                + weeklyChallenge.week(), exception);
                sendRoundMessage(ChatColor.RED
                        + "Your round finished. The weekly challenge leaderboard could not save the scores.");
            }
        }
        // Plain library replays use the shared course records, and featured challenges use the
        // challenge personal-best store.
        CourseRecords records = weeklyChallenge == null
                ? ndg.getCourseRecords() : challenges.personalBests();
        CourseRecords.Update best = null;
        try {
            // For a featured challenge with no cards this still submits an empty list, so best can
            // carry the player's earlier records for the summary.
            best = records.submit(course, scores);
            for (StrokeStandings.Entry score : scores) {
                UUID player = score.player();
                StrokeStandings.Entry record = best.best().get(player);
                Player online = Bukkit.getPlayer(player);
                if (online != null)
                    online.sendMessage(ChatColor.AQUA
                            + (best.improved().contains(player) ? "New " : "Your ")
                            + category + " best: " + record.score());
                // As with the daily board, a ghost is saved only when the stored best has this
                // round's strokes.
                if (record.strokes() != score.strokes())
                    continue;
                FlightGhost ghost = ghosts.completed(
                        player, round.getScoreCardById(player));
                if (ghost == null)
                    continue;
                try {
                    if (records.saveGhost(course, record, ghost) && online != null)
                        online.sendMessage(ChatColor.AQUA
                                + (weeklyChallenge == null
                                ? "Course ghost saved. Use /ndg library ghost play in your next round."
                                : "Challenge ghost saved. Use /ndg featured challenge ghost play in your next attempt."));
                } catch (IOException exception) {
                    plugin.getLogger().log(Level.WARNING, "Could not save course ghost for " + player,
                            exception);
                    if (online != null)
                        online.sendMessage(ChatColor.YELLOW
                                + "Your " + category + " best was saved. The ghost could not be saved.");
                }
            }
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not save layout records", exception);
            sendRoundMessage(ChatColor.RED
                    + "Your round finished. The course records could not be saved.");
        }
        return weeklyChallenge == null ? Map.of()
                : summarizeChallenge(round, weeklyChallenge.week(), scores, weekly, best);
    }

    /**
     * Builds one summary result per team owner from this round's posted scores and from the weekly
     * and personal-best updates. Either update may be null after a failed save.
     */
    private Map<UUID, RoundSummary.FeaturedResult> summarizeChallenge(
            RoundImpl round,
            LocalDate week,
            List<StrokeStandings.Entry> scores,
            CourseRecords.Update weekly,
            CourseRecords.Update best) {

        // Standings are ranked from the full weekly best map, so places count every player on the
        // weekly board and not just this round's players.
        List<StrokeStandings.Standing> weeklyStandings = weekly == null
                ? List.of() : StrokeStandings.rank(weekly.best().values());
        Map<UUID, RoundSummary.FeaturedResult> results = new HashMap<>();
        for (Team team : round.getTeams()) {
            UUID player = team.getOwner();
            StrokeStandings.Entry newScore = scores.stream()
                    .filter(s -> s.player().equals(player))
                    .findFirst()
                    .orElse(null);
            StrokeStandings.Standing standing = weeklyStandings.stream()
                    .filter(s -> s.entry().player().equals(player))
                    .findFirst()
                    .orElse(null);

            String weeklyResult;
            // Posting decides the weekly line. Without a posted card the player is told to hole
            // out. Without a standing the weekly standings are unavailable. Otherwise the line
            // reads, for example, "Weekly place 3 of 12" with the score and whether the weekly
            // best improved.
            if (newScore == null) {
                weeklyResult = "Card not posted. Hole out on every hole.";
            } else if (standing == null) {
                weeklyResult = "Weekly standings unavailable.";
            } else {
                weeklyResult = "Weekly place " + standing.place() + " of "
                        + weeklyStandings.size() + " • " + standing.entry().score()
                        + (weekly.improved().contains(player)
                        ? " • New weekly best" : " • Previous weekly best kept");
            }

            StrokeStandings.Entry bestScore = best == null ? null : best.best().get(player);
            String personal;
            // The personal line is checked in this order: update missing, no stored best,
            // improved, same strokes as the stored best (which is reported as matched), then a
            // plain recap of the stored best.
            if (best == null) {
                personal = "Personal best unavailable.";
            } else if (bestScore == null) {
                personal = "No personal best yet.";
            } else if (best.improved().contains(player)) {
                personal = "New personal best • " + bestScore.score();
            } else if (newScore != null && newScore.strokes() == bestScore.strokes()) {
                personal = "Matched your personal best • " + bestScore.score();
            } else {
                personal = "Personal best • " + bestScore.score();
            }

            results.put(player, new RoundSummary.FeaturedResult(week, weeklyResult, personal));
        }
        return results;
    }

    /**
     * Rates a round only when the card holed out every hole and the player actually threw in it,
     * and otherwise returns null with a hint. It records the round against the player's rating and
     * reports the round and career values and any division change to an online player.
     */
    private PDGARating.Change applyCareerRating(
            Player online, PDGARating rating, UUID player, ScoreCard card, int totalHoles) {

        if (card.getHoledOutCount() != totalHoles || !card.participated(player)) {
            if (online != null)
                online.sendMessage(ChatColor.GRAY
                        + "To earn a rating, throw in the round and hole out on every hole.");
            return null;
        }

        // Only generated courses supply a difficulty. Other courses rate with difficulty 0.
        int difficulty = round.getCourse() instanceof CourseImpl generated
                ? generated.grid().difficultyRating() : 0;
        PDGARating.Change change = rating.recordRound(
                card.getTotalScore(), totalHoles, difficulty);
        // Offline players still get their rating change, which is simply not announced.
        if (online == null)
            return change;
        online.sendMessage(ChatColor.AQUA + "Round rating: "
                + change.roundRating() + " • Career rating: "
                + (change.before() == 0 ? "Unrated" : change.before())
                + " → " + change.after());
        // A move to a higher division ordinal is announced as a promotion. A move to a lower one
        // is worded as a plain division change.
        if (change.division() != change.previousDivision()) {
            boolean promoted = change.division().ordinal()
                    > change.previousDivision().ordinal();
            online.sendMessage((promoted
                    ? ChatColor.GOLD + "Promoted to "
                    : ChatColor.YELLOW + "Division changed to ")
                    + change.division().label() + ".");
        }
        return change;
    }

    /**
     * Pays each of the two match players for their own holed-out baskets. The forfeiting player,
     * if any, gets nothing.
     */
    private void payMatchBaskets(MatchPlayRound match, int creditsPerBasket) {
        for (UUID player : List.of(match.score().first(), match.score().second()))
        {
            if (player.equals(match.score().forfeiter()))
                continue;
            ScoreCard card = match.getScoreCardById(player);
            if (card != null)
                payBasketCredits(player, card.getHoledOutCount(), creditsPerBasket);
        }
    }

    /**
     * Adds baskets times the rate to the player's disc bag, creating their data if needed, and
     * saves it. Zero baskets or a zero rate returns before any data is touched. The long product
     * keeps large counts from overflowing an int.
     */
    private void payBasketCredits(UUID player, int baskets, int creditsPerBasket) {
        long credits = (long) baskets * creditsPerBasket;
        if (credits == 0)
            return;
        PlayerDataManager profiles = round.getPlayerDataManager();
        PlayerData data = profiles.getOrCreatePlayerData(player);
        data.setDiscBag(data.getDiscBag().earn(credits));
        profiles.savePlayerData(player);
        Player online = Bukkit.getPlayer(player);
        if (online != null)
            online.sendMessage(ChatColor.GOLD
                    + "Round reward: +" + credits + " credits. Balance: "
                    + data.getDiscBag().credits() + ". Open /ndg shop.");
    }

    /**
     * Ended covers end and cancel. The state checks also report over when setState moved the round
     * to END or CANCEL without either call.
     */
    @Override
    public boolean isOver() {
        return this.ended || this.state == RoundState.END || this.state == RoundState.CANCEL;
    }

    @Override
    public RoundState getState() {
        return this.state;
    }

    @Override
    public void setState(RoundState state) {
        this.state = state;
    }

    /**
     * Marks the round cancelled, tells the players and restores them. Rewards, results and records
     * are all skipped.
     */
    @Override
    public RoundResult cancel() {
        // Like end(), a round that already ended or was cancelled is not restored twice.
        if (!this.started || this.ended)
            return RoundResult.INVALID;

        this.ended = true;
        this.state = RoundState.CANCEL;

        try {
            sendRoundMessage(ChatColor.RED + "Round canceled.");
        }
        finally {
            restoreRoundPlayers();
            this.round.dispose();
        }

        return RoundResult.CANCELED;
    }

    /**
     * Clears the round's on-screen state, then the spectator state of local rounds, then hands
     * every player session back. It is shared by end and cancel.
     */
    private void restoreRoundPlayers() {
        RoundPresentation.cancelRound(round);
        if (round instanceof RoundImpl local)
            local.play().spectating().dispose();
        NDGManager.getInstance().getPlayerSessionManager().restoreRoundSessions(round);
    }

    /**
     * Sends final standings. Closest to pin and ace race use their own ranking, elimination goes
     * only to entrants, and match play sends its two result lines. Other rounds are sorted by
     * relative score, then total strokes, then member names.
     */
    private void sendRoundResults() {
        if (round instanceof ClosestToPinRound event) {
            List<ClosestToPinRound.Standing> standings = event.standings();
            sendRoundMessage(ChatColor.GREEN + "Round complete!");
            sendRoundMessage(ChatColor.GOLD + event.result(standings));
            sendRoundMessage(ChatColor.GRAY + "Final standings:");
            for (ClosestToPinRound.Standing standing : standings)
                sendRoundMessage(ChatColor.GRAY + standing.line());
            return;
        }
        if (round instanceof AceRaceRound event) {
            List<AceRaceRound.Standing> standings = event.standings();
            sendRoundMessage(ChatColor.GREEN + "Round complete!");
            sendRoundMessage(ChatColor.GOLD + event.result(standings));
            sendRoundMessage(ChatColor.GRAY + "Final standings:");
            for (AceRaceRound.Standing standing : standings)
                sendRoundMessage(ChatColor.GRAY + standing.line());
            return;
        }
        if (round instanceof EliminationRound event) {
            List<String> lines = event.results();
            for (UUID id : event.entrants()) {
                Player player = Bukkit.getPlayer(id);
                if (player == null) continue;
                player.sendMessage(ChatColor.GREEN + "Round complete!");
                for (String line : lines)
                    player.sendMessage(ChatColor.GOLD + line);
            }
            return;
        }
        if (round instanceof MatchPlayRound match) {
            sendRoundMessage(ChatColor.GREEN + "Round complete!");
            sendRoundMessage(ChatColor.GOLD + match.resultLine());
            sendRoundMessage(ChatColor.GRAY + match.resultsLine());
            return;
        }
        List<Map.Entry<Team, ScoreCard>> standings = new ArrayList<>(round.getScoreCards().entrySet());
        // Example: a team at -2 in 52 strokes sorts ahead of another team at -2 in 54 strokes, and
        // exact ties fall back to the alphabetical order of the joined member names.
        standings.sort(Comparator.comparingInt((Map.Entry<Team, ScoreCard> entry) -> entry.getValue().getTotalScore())
                .thenComparingInt(entry -> entry.getValue().getTotalStrokes())
                .thenComparing(entry -> formatTeamMembers(entry.getKey())));

        // Each online member receives the whole standings list, so a team of two sees it twice
        // between them, once each.
        for (Team team : round.getTeams())
        {
            for (UUID playerId : team.getTeamMembers())
            {
                Player player = Bukkit.getPlayer(playerId);
                if (player == null) continue;

                player.sendMessage(ChatColor.GREEN + "Round complete!");
                player.sendMessage(ChatColor.GRAY + "Final standings:");

                for (int i = 0; i < standings.size(); i++)
                {
                    Map.Entry<Team, ScoreCard> standing = standings.get(i);
                    ScoreCard card = standing.getValue();
                    player.sendMessage(
                        ChatColor.GRAY
                            + String.valueOf(i + 1) + ". "
                            + formatTeamMembers(standing.getKey())
                            + " - "
                            + formatRelativeScore(card.getTotalScore())
                            + " ("
                            + card.getTotalStrokes()
                            + " strokes)"
                    );
                }
            }
        }
    }

    /**
     * Builds a summary for every player in the round. Elimination rounds use their entrants, and
     * other rounds use all team members, with duplicates collapsed by the set. Each summary is
     * stored on the player's data as their latest, and online players also see it with a clickable
     * link.
     */
    private void sendRoundSummaries(Map<UUID, RoundSummary.FeaturedResult> featuredResults) {
        if (!(round instanceof RoundImpl impl))
            return;
        RoundFormat format = RoundFormat.of(impl);
        CourseImpl course = impl.getCourse();
        // Setup tests carry no replay course. Every other round captures the course with its
        // format so the summary can offer a replay.
        SavedCourse replay = round instanceof SetupTestRound ? null
                : SavedCourse.capture(course, format);
        // Featured challenges are named after their challenge entry, custom courses by their own
        // name, and generated courses by their terrain label.
        String courseName = round instanceof FeaturedChallengeRound challenge
                ? challenge.definition().entry().displayName()
                : course.isCustom() ? course.name() : course.grid().terrain().label();
        String game = (round instanceof SetupTestRound ? "Setup Test"
                : format == null ? "Disc Golf" : format.label()) + " | " + courseName;
        Set<UUID> players = new HashSet<>();
        if (round instanceof EliminationRound event)
            players.addAll(event.entrants());
        else
            for (Team team : round.getTeams())
                players.addAll(team.getTeamMembers());

        for (UUID id : players) {
            RoundSummary summary = new RoundSummary(game, summaryScore(impl, id),
                    impl.play().analytics(id), !course.isCustom(),
                    replay, featuredResults.get(id));
            impl.getPlayerDataManager().getOrCreatePlayerData(id).setLatestRoundSummary(summary);
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                summary.sendTo(player);
                TextComponent link = new TextComponent("[Open Round Summary]");
                link.setColor(net.md_5.bungee.api.ChatColor.GOLD);
                // Clicking the link makes the player run /ndg summary.
                link.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ndg summary"));
                player.spigot().sendMessage(link);
            }
        }
    }

    /**
     * Picks the score line by round type. Elimination shows place, closest to pin its total, match
     * play its hole wins, ace race its ace count, and everything else the relative score with
     * strokes, par and holes played.
     */
    private String summaryScore(RoundImpl round, UUID player) {
        if (round instanceof EliminationRound event)
            return "Score: place " + event.place(player) + " of " + event.entrants().size();
        Team team = round.play().team(player);
        if (team == null)
            return "Score: —";
        if (round instanceof ClosestToPinRound event)
            return "Score: " + event.total(team).label();
        if (round instanceof MatchPlayRound match)
            return "Score: " + match.score().wins(player) + " hole wins, "
                    + match.score().halved() + " halved";
        ScoreCard card = round.getScoreCardByTeam(team);
        if (card == null)
            return "Score: —";
        if (round instanceof AceRaceRound)
            return "Score: " + AceRaceRound.aceCount(card.getHoledOutCount());
        return (team.getMaximumPlayers() > 1 ? "Team score: " : "Score: ")
                + formatRelativeScore(card.getTotalScore()) + " ("
                + MatchPlayRound.strokeCount(card.getTotalStrokes()) + ", par "
                + (card.getTotalStrokes() - card.getTotalScore()) + ") • "
                + card.getHoleScores().size() + "/"
                + round.getCourse().holes() + " holes";
    }

    /**
     * Sends a line to every online member of every team. Offline members are skipped silently.
     */
    private void sendRoundMessage(String msg)
    {
        for (Team team : round.getTeams())
        {
            for (UUID playerId : team.getTeamMembers())
            {
                Player player = Bukkit.getPlayer(playerId);
                if (player != null) player.sendMessage(msg);
            }
        }
    }

    private String formatTeamMembers(Team team)
    {
        StringJoiner joiner = new StringJoiner(", ");
        for (UUID playerId : team.getTeamMembers())
            joiner.add(formatPlayerName(playerId));

        return joiner.toString();
    }

    /**
     * Uses the online name if the player is online, then the server's cached offline name, then
     * the raw UUID text if neither is known.
     */
    private String formatPlayerName(UUID playerId)
    {
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) return player.getName();

        String playerName = Bukkit.getOfflinePlayer(playerId).getName();
        return (playerName != null) ? playerName : playerId.toString();
    }

    /**
     * Positive scores get a leading plus. Zero prints as "0" and negatives keep their minus, so 3
     * becomes "+3" and -2 stays "-2".
     */
    private String formatRelativeScore(int score)
    {
        if (score > 0)
            return "+" + score;

        return String.valueOf(score);
    }
}
