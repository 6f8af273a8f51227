/*
 * Handles the "/ndg" command and its tab completion for disc golf play. The execute method routes
 * on the first argument. Help, profile or stats with extra arguments, featured and admin are
 * handled for any sender. Every other subcommand needs a Player and is switched on its lowercased
 * name to a private handler here or to another command class. The handlers read shared state
 * through the NDGManager singleton: the round handler, the queue manager, the party manager, the
 * clubhouse and the invite service. Queue, party and cancel actions first check findActiveRound
 * and findPreparingRound so that a player is not in two places at once. onTabComplete follows the
 * same subcommand tree and filters its candidates with the case-insensitive prefix helper
 * matching.
 */
package obvotia.normalDiscGolf.impl.command;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.common.command.AbstractCommand;
import obvotia.normalDiscGolf.common.invite.Invite;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.clubhouse.PracticeTee;
import obvotia.normalDiscGolf.impl.cosmetic.ScoreDecal;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.course.grid.CourseGenerationProfile;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;
import obvotia.normalDiscGolf.impl.disc.DiscFlightResolver;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.event.PlayerQueueRoundEvent;
import obvotia.normalDiscGolf.impl.gui.BagMenu;
import obvotia.normalDiscGolf.impl.gui.ClubhouseMenu;
import obvotia.normalDiscGolf.impl.gui.DecalShop;
import obvotia.normalDiscGolf.impl.gui.DiscShop;
import obvotia.normalDiscGolf.impl.gui.PlayGuide;
import obvotia.normalDiscGolf.impl.gui.RoundScorecardMenu;
import obvotia.normalDiscGolf.impl.gui.RoundSummaryMenu;
import obvotia.normalDiscGolf.impl.gui.round.RoundPickerGUI;
import obvotia.normalDiscGolf.impl.manager.party.PartyManager;
import obvotia.normalDiscGolf.impl.manager.round.queue.RoundQueueManager;
import obvotia.normalDiscGolf.impl.player.PlayerData;
import obvotia.normalDiscGolf.impl.player.PlayerSkills;
import obvotia.normalDiscGolf.impl.player.score.CareerDivision;
import obvotia.normalDiscGolf.impl.player.score.PDGARating;
import obvotia.normalDiscGolf.impl.player.score.RoundSummary;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;
import obvotia.normalDiscGolf.impl.round.AceRaceRound;
import obvotia.normalDiscGolf.impl.round.ArcadeRound;
import obvotia.normalDiscGolf.impl.round.BestShotRound;
import obvotia.normalDiscGolf.impl.round.ClosestToPinRound;
import obvotia.normalDiscGolf.impl.round.DailyRound;
import obvotia.normalDiscGolf.impl.round.EliminationRound;
import obvotia.normalDiscGolf.impl.round.FeaturedChallengeRound;
import obvotia.normalDiscGolf.impl.round.MatchPlayRound;
import obvotia.normalDiscGolf.impl.round.RoundFormat;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.round.RoundPresentation;
import obvotia.normalDiscGolf.impl.skill.Skill;
import obvotia.normalDiscGolf.impl.team.TeamImpl;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The class holds no state of its own apart from the invite lifetime constant, so each call reads
 * fresh state from NDGManager.
 */
public class DiscGolfCommand extends AbstractCommand {
    /**
     * How long a party invite stays open; inviteToParty passes it unchanged to the invite
     * service's createInvite.
     */
    private static final Duration PARTY_INVITE_DURATION = Duration.ofSeconds(60);

    /**
     * Passes the command name, aliases, description and permission unchanged to AbstractCommand
     * and adds no setup of its own.
     */
    public DiscGolfCommand(String command, String[] aliases, String description, String permission) {
        super(command, aliases, description, permission);

    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The length check comes first, so every later branch may read args[0] without risk of an
        // index error.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return;
        }
        // This branch needs a second argument, for example "/ndg stats <name>", and sends it to
        // ProfileAdminCommand for any sender. A bare "/ndg stats" or "/ndg profile" fails this
        // test and reaches the player switch below, where it shows the sender's own career.
        if ((args[0].equalsIgnoreCase("profile") || args[0].equalsIgnoreCase("stats")) && args.length > 1) {
            ProfileAdminCommand.execute(sender, args);
            return;
        }
        // Featured and admin are routed before the Player check, so the console can use them too.
        // QueueResult::message is handed over so those classes can turn queue results into text.
        if (args[0].equalsIgnoreCase("featured")) {
            FeaturedCoursesCommand.execute(sender, args, RoundQueueManager.QueueResult::message);
            return;
        }
        if (args[0].equalsIgnoreCase("admin")) {
            AdminCommand.execute(sender, args);
            return;
        }
        // The pattern variable binds the sender as a Player for the rest of the method. Non-player
        // senders stop here with a plain message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use disc golf gameplay commands.");
            return;
        }

        // Lowercasing with Locale.ROOT keeps the match the same under any server default locale,
        // which matters for letters such as "i" under a Turkish locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "queue", "join" -> queuePlayer(player, args);
            case "leave", "dequeue" -> leaveQueue(player);
            case "menu", "play" -> openMenu(player);
            case "status" -> sendStatus(player);
            // The text flag is set only when the second argument is exactly "text". Without it the
            // scorecard may open as a menu, as decided in sendScore.
            case "score", "scorecard" -> sendScore(player, textView(args));
            // Reads the most recent round summary stored in the player's data; it is null until
            // the player finishes a round.
            case "summary" -> {
                RoundSummary summary = NDGManager.getInstance().getPlayerDataManager().getOrCreatePlayerData(player.getUniqueId()).getLatestRoundSummary();
                if (summary == null) {
                    player.sendMessage(ChatColor.YELLOW + "Finish a round to see a round summary.");
                    // This break leaves the switch rule block early. Arrow cases never fall
                    // through, so it cannot run into the next case.
                    break;
                }
                // "/ndg summary text" prints the summary to chat. Any other form opens
                // RoundSummaryMenu instead.
                if (textView(args)) {
                    summary.sendTo(player);
                } else {
                    RoundSummaryMenu.open(player, summary);
                }
            }
            case "career", "profile", "stats" -> sendProfile(player);
            case "shop" -> shop(player, args);
            case "decals" -> decals(player, args);
            case "bag" -> BagMenu.open(player);
            case "clubhouse" -> {
                // Only exactly "/ndg clubhouse visit" moves the player. Any other tail, including
                // extra words, opens the menu.
                if (args.length == 2 && args[1].equalsIgnoreCase("visit")) {
                    NDGManager.getInstance().getClubhouse().visit(player);
                } else {
                    ClubhouseMenu.open(player);
                }
            }
            case "library" -> {
                // The ghost tools get the current round as returned by findActiveRound, which may
                // be null when the player is outside a round. Every other library form goes to
                // CourseLibraryCommand.
                if (args.length >= 2 && args[1].equalsIgnoreCase("ghost")) {
                    CourseRecordsCommand.ghost(player, findActiveRound(player.getUniqueId()), args);
                } else {
                    CourseLibraryCommand.execute(player, args, RoundQueueManager.QueueResult::message);
                }
            }
            case "practice" -> practice(player, args);
            case "guide" -> guide(player, args);
            case "course" -> CourseCommand.execute(player, args, RoundQueueManager.QueueResult::message);
            case "daily" -> {
                // "/ndg daily play" is rewritten into the arguments {"queue", "daily"} and sent
                // through queuePlayer, so it gets every check a typed "/ndg queue daily" would
                // get.
                if (args.length == 2 && args[1].equalsIgnoreCase("play")) {
                    queuePlayer(player, new String[]{"queue", "daily"});
                } else if (args.length >= 2 && args[1].equalsIgnoreCase("ghost")) {
                    DailyCourseCommand.ghost(player, findActiveRound(player.getUniqueId()), args);
                } else {
                    DailyCourseCommand.leaderboard(player, args);
                }
            }
            case "tournament" -> WeeklyTournamentCommand.execute(player, args);
            case "season" -> RankedSeasonCommand.execute(player, args);
            // ShotCommand receives the round only when it is a RoundImpl; otherwise it receives
            // null and must cope without a round.
            case "shot" -> ShotCommand.execute(player, findActiveRound(player.getUniqueId()) instanceof RoundImpl round ? round : null, args);
            case "pack" -> resourcePack(player, args);
            case "party" -> handleParty(player, args);
            case "cancel" -> cancelRound(player);
            case "camera", "replay" -> spectating(player, args);
            case "skip" -> {
                // The presentation skip always runs. After it, a RoundImpl player skips the
                // round's spectating view, and anyone else skips the clubhouse range camera.
                RoundPresentation.skip(player);
                if (findActiveRound(player.getUniqueId()) instanceof RoundImpl round) {
                    round.play().spectating().skip(player.getUniqueId());
                } else {
                    NDGManager.getInstance().getClubhouse().skipRangeCamera(player.getUniqueId());
                }
            }
            case "lie" -> {
                // Lie commands act only inside a RoundImpl; outside one the case does nothing and
                // sends no message.
                if (findActiveRound(player.getUniqueId()) instanceof RoundImpl impl) {
                    if (args.length > 1) {
                        // Only the exact strings "1" and "2" map to 1 and 2. Any other text, such
                        // as "3" or "first", yields 0, which is passed on to chooseLie as it is.
                        int choice = switch (args[1]) {
                            case "1" -> 1;
                            case "2" -> 2;
                            default -> 0;
                        };
                        // A third argument is optional and goes to chooseLie as an extra string,
                        // or null when absent. Four or more arguments only get the usage hint.
                        if (args.length <= 3) {
                            impl.play().chooseLie(player, choice, args.length == 3 ? args[2] : null);
                        } else {
                            player.sendMessage(ChatColor.RED + "Use /ndg lie 1 or /ndg lie 2.");
                        }
                    } else if (!impl.play().showLieOptions(player)) {
                        if (impl.play().inFlight()) {
                            player.sendMessage("§cWait for the disc to land.");
                        } else if (impl.play().spectating().replaying()) {
                            player.sendMessage(ChatColor.RED + "Wait for the instant replay to finish.");
                        } else {
                            // Skipping the presentation can change the round's state, so isOver is
                            // checked only after the skip and before any teleport. The return
                            // leaves execute at once.
                            RoundPresentation.skip(player);
                            if (impl.isOver()) {
                                return;
                            }
                            // The lie is looked up for the player's team, not for the player
                            // alone. A null lie means there is nowhere to teleport, so the player
                            // stays put.
                            Location lie = impl.play().lie(impl.play().team(player.getUniqueId()));
                            if (lie != null) {
                                player.teleport(lie);
                            }
                        }
                    }
                }
            }
            case "concede" -> {
                if (findActiveRound(player.getUniqueId()) instanceof RoundImpl impl) {
                    // Conceding outside a RoundImpl is ignored without a reply.
                    impl.play().concede(player);
                }
            }
            case "quit" -> NDGManager.getInstance().getRoundHandler().leavePlayer(player);
            // Any unknown subcommand, and every case not listed above, falls back to the help
            // text.
            default -> sendHelp(player);
        }
    }

    /**
     * Tab completion mirrors execute's routing. Each branch returns at once, so the first branch
     * that matches the argument count and the subcommand wins.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[0].equalsIgnoreCase("admin")) {
            // Admin completions are filtered against the last argument typed. Profile completions
            // below are returned as ProfileAdminCommand gives them, with no prefix filter applied
            // here.
            return matching(args[args.length - 1], AdminCommand.complete(sender, args));
        }
        if (args.length >= 2 && (args[0].equalsIgnoreCase("profile") || args[0].equalsIgnoreCase("stats"))) {
            return ProfileAdminCommand.complete(sender, args);
        }
        if (args.length == 1) {
            // The first-word list is rebuilt on every call. It holds every player subcommand plus
            // "help", but not the aliases such as "join", "play" or "dequeue".
            ArrayList<String> commands = new ArrayList<>(List.of("queue", "leave", "menu", "guide", "status",
                    "score", "summary", "career", "profile", "shop", "bag", "clubhouse", "library", "featured",
                    "practice", "course", "daily", "tournament", "season", "decals", "pack", "party", "shot",
                    "camera", "replay", "cancel", "skip", "lie", "concede", "quit", "help"));
            // "admin" is offered only to senders with the ndg.admin.config permission; others can
            // still type it, since execute does no check of its own.
            if (sender.hasPermission("ndg.admin.config")) {
                commands.add("admin");
            }
            return matching(args[0], commands);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("clubhouse")) {
            return matching(args[1], List.of("visit"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("guide")) {
            return matching(args[1], List.of("lesson", "retry", "skip"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("library")) {
            return matching(args[1], List.of("code", "ghost"));
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("library") && args[1].equalsIgnoreCase("ghost")) {
            return matching(args[2], List.of("on", "off", "play", "compare"));
        }
        if (args.length >= 2 && args[0].equalsIgnoreCase("featured")) {
            if (args.length == 2) {
                // The pin and unpin choices are offered only with the ndg.course.featured.manage
                // permission; everyone else sees "challenge" alone.
                return matching(args[1], sender.hasPermission("ndg.course.featured.manage")
                        ? List.of("challenge", "pin", "unpin") : List.of("challenge"));
            }
            if (args[1].equalsIgnoreCase("challenge")) {
                if (args.length == 3) {
                    return matching(args[2], List.of("play", "records", "archive", "ghost"));
                }
                // The fourth word is completed only after "featured challenge ghost", with the
                // same four ghost modes the library offers.
                if (args.length == 4 && args[2].equalsIgnoreCase("ghost")) {
                    return matching(args[3], List.of("on", "off", "play", "compare"));
                }
            }
        }
        // The "text" view is offered after score, scorecard and summary, matching textView in
        // execute.
        if (args.length == 2 && List.of("score", "scorecard", "summary").contains(args[0].toLowerCase(Locale.ROOT))) {
            return matching(args[1], List.of("text"));
        }
        if (args.length >= 2 && args[0].equalsIgnoreCase("practice")) {
            if (args.length == 2) {
                return matching(args[1], List.of("tee", "repeat", "compare", "leave"));
            }
            if (args.length == 3 && args[1].equalsIgnoreCase("tee")) {
                // Only tees that the clubhouse reports as available are offered, so the list can
                // shrink while tees are busy or turned off.
                return matching(args[2], java.util.Arrays.stream(PracticeTee.values())
                        .filter(NDGManager.getInstance().getClubhouse()::available).map(PracticeTee::id).toList());
            }
        }
        if (args.length >= 2 && args[0].equalsIgnoreCase("shot")) {
            return matching(args[args.length - 1], ShotCommand.complete(args));
        }
        // Course completion needs a Player, because CourseCommand.complete takes the player; the
        // console gets nothing here and falls through.
        if (args.length >= 2 && args[0].equalsIgnoreCase("course") && sender instanceof Player player) {
            return matching(args[args.length - 1], CourseCommand.complete(player, args));
        }
        if (args.length >= 2 && args[0].equalsIgnoreCase("daily")) {
            return matching(args[args.length - 1], DailyCourseCommand.complete(args));
        }
        if (args.length >= 2 && args[0].equalsIgnoreCase("tournament")) {
            return matching(args[args.length - 1], WeeklyTournamentCommand.complete(args));
        }
        if (args.length >= 2 && args[0].equalsIgnoreCase("season")) {
            return matching(args[args.length - 1], RankedSeasonCommand.complete(args));
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("camera") || args[0].equalsIgnoreCase("replay"))) {
            return matching(args[1], List.of("on", "off"));
        }
        // By this point at least two arguments are present, since the one-word case returned
        // earlier. The third word lists every disc id in the catalog, whatever the second word is.
        if (args[0].equalsIgnoreCase("shop")) {
            if (args.length == 2) {
                return matching(args[1], List.of("buy", "pack"));
            }
            if (args.length == 3) {
                return matching(args[2], NDGManager.getInstance().getDiscCatalog().models().stream().map(DiscModel::id).toList());
            }
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("pack")) {
            return matching(args[1], List.of("status", "retry"));
        }
        if (args[0].equalsIgnoreCase("decals")) {
            if (args.length == 2) {
                return matching(args[1], List.of("buy", "equip", "preview"));
            }
            if (args.length == 3) {
                return matching(args[2], java.util.Arrays.stream(ScoreDecal.values()).map(ScoreDecal::id).toList());
            }
        }
        // Queue completion steps through the queue grammar one word at a time: the format, then
        // "new", then a terrain, then a generation profile. Each word is checked before the next
        // is offered, so an unknown format or lobby word stops completion.
        if (args[0].equalsIgnoreCase("queue")) {
            if (args.length == 2) {
                return matching(args[1], java.util.Arrays.stream(RoundFormat.values())
                        .filter(RoundFormat::canQueueDirectly).map(RoundFormat::id).toList());
            }
            RoundFormat format = RoundFormat.parse(args[1]);
            if (format == null || !format.canQueueDirectly()) {
                return List.of();
            }
            if (args.length == 3) {
                return matching(args[2], List.of("new"));
            }
            // The daily format never offers terrains, and neither does a third word other than
            // "new". This matches queuePlayer, which rejects a terrain without "new".
            if (format == RoundFormat.DAILY || !"new".equalsIgnoreCase(args[2])) {
                return List.of();
            }
            RoundQueueManager queue = NDGManager.getInstance().getRoundQueueManager();
            if (args.length == 4) {
                // Terrains come from the queue manager's current availability, not from every
                // CourseTerrain constant.
                return matching(args[3], queue.availableTerrains().stream().map(CourseTerrain::id).toList());
            }
            CourseTerrain terrain = CourseTerrain.parse(args[3]);
            // Profiles are offered only for a terrain that parses. Null profile ids are dropped,
            // since matching would fail on a null option.
            if (args.length == 5 && terrain != null) {
                return matching(args[4], queue.lobbyProfiles(terrain).stream()
                        .map(CourseGenerationProfile::id).filter(java.util.Objects::nonNull).toList());
            }
            return List.of();
        }
        // Lie numbers are suggested only while this player is one of those choosing a lie in a
        // BestShotRound; choosingLie is checked for null before contains is called on it.
        if (args.length == 2 && args[0].equalsIgnoreCase("lie") && sender instanceof Player player
                && findActiveRound(player.getUniqueId()) instanceof BestShotRound best
                && best.play().choosingLie() != null && best.play().choosingLie().contains(player.getUniqueId())) {
            return matching(args[1], List.of("1", "2"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("party")) {
            return matching(args[1], List.of("invite", "accept", "decline", "leave", "status"));
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("party") && args[1].equalsIgnoreCase("invite")) {
            // Invite targets are the names of online players, filtered by the same
            // case-insensitive prefix rule that matching uses.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        return List.of();
    }

    /**
     * A bare "/ndg shop" opens the shop menu; a change needs exactly three words.
     */
    private void shop(Player player, String[] args) {
        if (args.length == 1) {
            DiscShop.open(player);
            return;
        }
        // Only "buy" sets the flag. "pack" and "equip" both reach DiscShop.change with buy set to
        // false, so those two act the same way here.
        boolean buy = args[1].equalsIgnoreCase("buy");
        if (args.length == 3 && (buy || args[1].equalsIgnoreCase("pack") || args[1].equalsIgnoreCase("equip"))) {
            // The disc id is looked up in the catalog, and a null result means the id is unknown.
            // Example: "/ndg shop buy <id>" with an id not in the catalog gets the red error and
            // changes nothing.
            DiscModel model = NDGManager.getInstance().getDiscCatalog().find(args[2]);
            if (model == null) {
                player.sendMessage(ChatColor.RED + "Unknown disc. Open /ndg shop to see available discs.");
            } else {
                DiscShop.change(player, model, buy);
            }
            return;
        }
        player.sendMessage(ChatColor.YELLOW + "Use /ndg shop or /ndg shop <buy|pack> <disc>.");
    }

    /**
     * A bare "/ndg decals" opens DecalShop. Changes need exactly three words, with the action
     * compared in lowercase.
     */
    private void decals(Player player, String[] args) {
        if (args.length == 1) {
            DecalShop.open(player);
            return;
        }
        if (args.length == 3 && java.util.List.of("buy", "equip", "preview")
                .contains(args[1].toLowerCase(java.util.Locale.ROOT))) {
            ScoreDecal decal = ScoreDecal.find(args[2]);
            if (decal == null) {
                player.sendMessage(ChatColor.RED + "Unknown score decal. Open /ndg decals to see the selection.");
            } else if (args[1].equalsIgnoreCase("preview")) {
                DecalShop.preview(player, decal);
            } else {
                DecalShop.change(player, decal, args[1].equalsIgnoreCase("buy"));
            }
            return;
        }
        player.sendMessage(ChatColor.YELLOW + "Use /ndg decals or /ndg decals <buy|equip|preview> <decal>.");
    }

    /**
     * Both IOException and runtime failures from the pack service end in the same yellow fallback
     * message, so a broken pack setup never ends the command with an uncaught exception.
     */
    private void resourcePack(Player player, String[] args) {
        try {
            var pack = NDGManager.getInstance().getPacked();
            // The retry message appears only when send returns true. A failed retry, or a plain
            // "/ndg pack status", falls through to the delivery guidance, shown green when the
            // pack is loaded for the player and gray otherwise.
            if (args.length == 2 && args[1].equalsIgnoreCase("retry") && pack.send(player)) {
                player.sendMessage(ChatColor.GREEN + "Disc models offered again.");
                return;
            }
            player.sendMessage((pack.loaded(player) ? ChatColor.GREEN : ChatColor.GRAY)
                    + pack.delivery(player).guidance());
        } catch (IOException | RuntimeException failure) {
            player.sendMessage(ChatColor.YELLOW + "The disc pack is unavailable. Vanilla disc icons are active.");
        }
    }

    /**
     * Queue syntax is "/ndg queue [format] [lobby] [terrain] [preset]". The format and lobby
     * checks run before any round or party state is touched.
     */
    private void queuePlayer(Player player, String[] args) {
        // With no format word, the player queues for FFA. An unknown word parses to null and is
        // rejected below.
        var selectedFormat = args.length >= 2 ? RoundFormat.parse(args[1]) : RoundFormat.FFA;
        if (selectedFormat == null) {
            player.sendMessage(ChatColor.RED + RoundQueueManager.QueueResult.INVALID_FORMAT.message());
            return;
        }
        // Formats that cannot be queued directly get the tournament signup hint instead of an
        // error.
        if (!selectedFormat.canQueueDirectly()) {
            player.sendMessage(ChatColor.YELLOW + "Use /ndg tournament signup for the weekly tournament.");
            return;
        }
        var roundFormat = selectedFormat.id();
        var lobby = args.length >= 3 ? args[2] : null;
        var terrain = args.length >= 4 ? CourseTerrain.parse(args[3]) : null;
        // More than five words, or a terrain word without the lobby "new", is rejected. An
        // unparsable terrain is rejected too. Example: "/ndg queue <format> new <bad>" makes
        // terrain null and gets TERRAIN_UNAVAILABLE. With exactly three words the lobby word is
        // passed on unchecked.
        if (args.length > 5 || (args.length >= 4 && (!"new".equalsIgnoreCase(lobby) || terrain == null))) {
            player.sendMessage(ChatColor.RED + RoundQueueManager.QueueResult.TERRAIN_UNAVAILABLE.message());
            return;
        }
        // The preset is read only when all five words are present.
        String preset = args.length == 5 ? args[4] : null;
        if (findActiveRound(player.getUniqueId()) != null) {
            player.sendMessage(ChatColor.RED + "You are already in an active round.");
            return;
        }

        GameRound preparingRound = findPreparingRound(player.getUniqueId());
        RoundQueueManager queueManager = NDGManager.getInstance().getRoundQueueManager();
        // A preparing round that is still in the queue does not block re-queueing. One already
        // taken out of the queue means the course is being built, so the player must wait.
        if (preparingRound != null && !queueManager.isRoundQueued(preparingRound)) {
            player.sendMessage(ChatColor.RED + "Your round is preparing. Please wait for the course to finish.");
            return;
        }

        var queuedFormat = queueManager.getQueuedRoundFormat(player.getUniqueId());
        // The queued format id is parsed back to a RoundFormat and compared by identity, which
        // works for enum constants. The duplicate check applies only without a lobby, so a request
        // naming a lobby may re-queue.
        if (lobby == null && queuedFormat.map(RoundFormat::parse)
                .orElse(null) == selectedFormat) {
            player.sendMessage(ChatColor.YELLOW + "You are already queued for " + displayFormat(roundFormat) + ".");
            return;
        }

        var partyManager = NDGManager.getInstance().getPartyManager();
        Team party = partyManager.getPartyById(player.getUniqueId());
        // A party member may queue only as the leader, and then the whole party is queued together
        // through queueParty.
        if (party != null) {
            if (!party.getOwner().equals(player.getUniqueId())) {
                player.sendMessage(ChatColor.RED + "Only the party leader can queue the party.");
                return;
            }
            queueParty(player, party, roundFormat, lobby, terrain, preset);
            return;
        }
        // A solo player who names a lobby also goes through queueParty, with a null party and a
        // one-player list.
        if (lobby != null) {
            queueParty(player, null, roundFormat, lobby, terrain, preset);
            return;
        }
        // Plain solo queueing is not done here. It is announced as a PlayerQueueRoundEvent
        // carrying the player id, the current queued rounds and the format id.
        Bukkit.getPluginManager().callEvent(new PlayerQueueRoundEvent(
                player.getUniqueId(), queueManager.getQueuedRounds(), roundFormat));
    }

    /**
     * A party leader removes every member from the queue. Anyone else, or a leader whose members
     * were none of them queued, removes only themselves.
     */
    private void leaveQueue(Player player) {
        Team party = NDGManager.getInstance().getPartyManager().getPartyById(player.getUniqueId());
        if (party != null && party.getOwner().equals(player.getUniqueId())) {
            boolean removedAny = false;
            for (UUID playerId : party.getTeamMembers()) {
                // The compound |= always evaluates the call, so every member is removed even after
                // one removal has already set removedAny.
                removedAny |= NDGManager.getInstance().getRoundQueueManager().removePlayerFromQueue(playerId);
            }
            if (removedAny) {
                sendPartyMessage(party, ChatColor.GREEN + "Your party left the disc golf queue.");
                return;
            }
        }

        // This path is also reached by a leader when no member was removed, and then it reports
        // the leader's own queue state.
        boolean removed = NDGManager.getInstance().getRoundQueueManager().removePlayerFromQueue(player.getUniqueId());
        if (removed) {
            player.sendMessage(ChatColor.GREEN + "You left the disc golf queue.");
        } else {
            player.sendMessage(ChatColor.YELLOW + "You are not currently queued.");
        }
    }

    private void openMenu(Player player) {
        // A new RoundPickerGUI is built for each opening and handed to the GUI manager together
        // with the player.
        NDGManager.getInstance().getGuiManager().openGUI(new RoundPickerGUI(), player);
    }

    /**
     * The word "camera" selects the live disc camera and "replay" selects instant replays. Both
     * share this handler and report the setting after any change.
     */
    private void spectating(Player player, String[] args) {
        UUID id = player.getUniqueId();
        boolean live = args[0].equalsIgnoreCase("camera");
        if (findActiveRound(id) instanceof RoundImpl round) {
            var camera = round.play().spectating();
            String label = live ? "Disc camera" : "Instant replays";
            // A feature the round reports as unavailable blocks both toggling and reporting, and
            // names the feature in the refusal.
            if (live ? !camera.cameraAvailable() : !camera.replaysAvailable()) {
                player.sendMessage(ChatColor.RED + label + " disabled by the server.");
                return;
            }
            // Only "on" or "off" toggles the setting. Any other word, or more words, gets the
            // usage hint and returns before the report. A bare command only reports.
            if (args.length == 2 && (args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off"))) {
                boolean enabled = args[1].equalsIgnoreCase("on");
                if (live) {
                    camera.follow(player, enabled);
                } else {
                    camera.watchReplays(id, enabled);
                }
            } else if (args.length != 1) {
                player.sendMessage(ChatColor.RED + "Use /ndg " + args[0].toLowerCase(java.util.Locale.ROOT) + " <on|off>.");
                return;
            }
            // The state is read back after the toggle, so the reply shows what the round actually
            // stored, not just what was asked for.
            boolean enabled = live ? camera.follows(id) : camera.watchesReplays(id);
            player.sendMessage(ChatColor.AQUA + label + ": " + (enabled ? "on" : "off") + " for this round.");
        } else if (live) {
            rangeCamera(player, args);
        } else {
            player.sendMessage(ChatColor.RED + "Instant replay settings are available during a round.");
        }
    }

    /**
     * Works like the round camera branch but uses the clubhouse's per-player range camera flag,
     * which applies to practice throws only.
     */
    private void rangeCamera(Player player, String[] args) {
        var clubhouse = NDGManager.getInstance().getClubhouse();
        if (!clubhouse.rangeCameraAvailable()) {
            player.sendMessage(ChatColor.RED + "Disc camera disabled by the server.");
            return;
        }
        UUID id = player.getUniqueId();
        if (args.length == 2 && (args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off"))) {
            clubhouse.rangeCameraEnabled(id, args[1].equalsIgnoreCase("on"));
        } else if (args.length != 1) {
            player.sendMessage(ChatColor.RED + "Use /ndg camera <on|off>.");
            return;
        }
        // The reply reads the flag back from the clubhouse after any change.
        player.sendMessage(ChatColor.AQUA + "Disc camera: "
                + (clubhouse.rangeCameraEnabled(id) ? "on" : "off") + " for practice range throws.");
    }

    /**
     * Status is reported in priority order: an active round, then a preparing round, then a queued
     * custom course, then a queued round. Each tier returns, so only one is shown.
     */
    private void sendStatus(Player player) {
        GameRound activeRound = findActiveRound(player.getUniqueId());
        if (activeRound != null) {
            player.sendMessage(ChatColor.GREEN + "You are in an active round.");
            // The mode checks below are separate ifs, not an else chain, so a round that passes
            // more than one instanceof test prints the lines for each.
            if (activeRound instanceof MatchPlayRound match) {
                player.sendMessage(ChatColor.GRAY + "Mode: Match Play");
                player.sendMessage(ChatColor.GOLD + match.scoreLine());
            }
            if (activeRound instanceof EliminationRound elimination) {
                player.sendMessage(ChatColor.GRAY + "Mode: Elimination");
                player.sendMessage(ChatColor.GOLD + elimination.stageLine());
            }
            if (activeRound instanceof ArcadeRound arcade) {
                player.sendMessage(ChatColor.LIGHT_PURPLE + "Mode: Arcade");
                player.sendMessage(ChatColor.GRAY + arcade.chargeSummary(player.getUniqueId()));
            }
            if (activeRound instanceof AceRaceRound race) {
                Team side = race.play().team(player.getUniqueId());
                player.sendMessage(ChatColor.GRAY + "Mode: Ace Race");
                // The ace count is the number of holed-out holes on the team's scorecard, followed
                // by the team's result on the current hole.
                player.sendMessage(ChatColor.GOLD + "Aces: " + race.getScoreCardByTeam(side).getHoledOutCount()
                        + " • This hole: " + race.holeResult(side));
            }
            if (activeRound instanceof ClosestToPinRound closest) {
                Team side = closest.play().team(player.getUniqueId());
                player.sendMessage(ChatColor.GRAY + "Mode: Closest to Pin");
                player.sendMessage(ChatColor.GOLD + "Total: " + closest.total(side).label()
                        + " • This hole: " + closest.holeResult(side));
            }
            // RoundFormat.of can return null; every use of mode below is guarded for that.
            var mode = RoundFormat.of(activeRound);
            if (mode != null && mode.usesPairedAttempts()) {
                player.sendMessage(ChatColor.GRAY + "Mode: " + mode.label());
            }
            if (mode == RoundFormat.ONE_DISC && activeRound instanceof RoundImpl round) {
                DiscModel locked = round.play().lockedDisc(player.getUniqueId());
                player.sendMessage(ChatColor.GRAY + "Mode: " + mode.label());
                player.sendMessage(ChatColor.GRAY + (locked == null
                        ? "Choose your disc in /ndg bag." : "Locked disc: " + locked.displayName()));
            }
            if (mode == RoundFormat.DISC_ROULETTE && activeRound instanceof RoundImpl rouletteRound) {
                DiscModel drawn = rouletteRound.play().rouletteDisc(player.getUniqueId());
                player.sendMessage(ChatColor.GRAY + "Mode: " + mode.label());
                player.sendMessage(ChatColor.GRAY + (drawn == null
                        ? "Waiting for your next draw." : "Drawn disc: " + drawn.displayName()));
            }
            // getCurrentHole is zero-based and shown one-based. Example: index 0 on an 18-hole
            // course prints "Hole: 1/18".
            player.sendMessage(ChatColor.GRAY + "Hole: " + (activeRound.getCurrentHole() + 1) + "/"
                    + activeRound.getCourse().holes());
            if (activeRound instanceof RoundImpl eventRound) {
                player.sendMessage(ChatColor.AQUA + eventRound.play().courseEvents().current().status());
            }
            // Course details need a CourseImpl. A daily round shows its definition's description
            // in place of the generation info.
            if (activeRound.getCourse() instanceof CourseImpl course) {
                if (activeRound instanceof FeaturedChallengeRound featured) {
                    player.sendMessage(ChatColor.GOLD + featured.definition().description());
                }
                // The description line always prints for a CourseImpl course. A featured challenge
                // adds its own description above it.
                player.sendMessage(ChatColor.AQUA + (activeRound instanceof DailyRound daily
                        ? daily.definition().description() : course.generationInfo()));
                player.sendMessage(ChatColor.GRAY + "Layout: " + course.holeName(activeRound.getCurrentHole()));
            }
            // The player count sums the members of every team, as counted by countPlayers.
            player.sendMessage(ChatColor.GRAY + "Players: " + countPlayers(activeRound));
            player.sendMessage(ChatColor.GRAY + "Round: " + activeRound.getId());
            return;
        }

        GameRound preparingRound = findPreparingRound(player.getUniqueId());
        if (preparingRound != null) {
            player.sendMessage(ChatColor.YELLOW + "Your round is preparing.");
            if (preparingRound.getCourse() instanceof CourseImpl course) {
                player.sendMessage(ChatColor.AQUA + course.generationInfo());
            }
            player.sendMessage(ChatColor.GRAY + "Round: " + preparingRound.getId());
            player.sendMessage(ChatColor.GRAY + "Players: " + countPlayers(preparingRound));
            player.sendMessage(ChatColor.GRAY + "You will be teleported when the course is ready.");
            return;
        }

        var queue = NDGManager.getInstance().getRoundQueueManager();
        // A queued custom course is checked before a queued round and is reported by name alone.
        var custom = queue.getQueuedCustomCourse(player.getUniqueId());
        if (custom.isPresent()) {
            player.sendMessage(ChatColor.YELLOW + "You are queued for custom course " + custom.get().name() + ".");
            return;
        }
        GameRound queued = queue.getQueuedRound(player.getUniqueId()).orElse(null);
        if (queued != null) {
            var format = RoundFormat.of(queued);
            // A queued round whose format cannot be found is labelled FFA.
            player.sendMessage(ChatColor.YELLOW + "You are queued for "
                    + (format == null ? "FFA" : format.label()) + ".");
            if (queued.getCourse() instanceof CourseImpl course) {
                player.sendMessage(ChatColor.AQUA + course.generationInfo());
            }
            player.sendMessage(ChatColor.GRAY + "Lobby: " + queued.getId());
            return;
        }

        player.sendMessage(ChatColor.YELLOW + "You are not in a round or queue.");
    }

    /**
     * A bare "/ndg guide" opens PlayGuide. Only exactly one known second word runs a clubhouse
     * lesson action; anything else, including extra words, falls to the usage line.
     */
    private void guide(Player player, String[] args) {
        if (args.length == 1) {
            PlayGuide.open(player);
            return;
        }
        var clubhouse = NDGManager.getInstance().getClubhouse();
        if (args.length == 2) {
            switch (args[1].toLowerCase(Locale.ROOT)) {
                case "lesson" -> { clubhouse.openLesson(player); return; }
                case "retry" -> { clubhouse.startLesson(player); return; }
                case "skip" -> { clubhouse.skipLesson(player); return; }
                default -> { }
            }
        }
        player.sendMessage(ChatColor.YELLOW + "Use /ndg guide [lesson|retry|skip].");
    }

    /**
     * Practice actions are routed by argument count and second word. "leave" reports whether a
     * practice session was actually ended.
     */
    private void practice(Player player, String[] args) {
        var clubhouse = NDGManager.getInstance().getClubhouse();
        if (args.length == 1) {
            clubhouse.openPractice(player);
        } else if (args.length == 2 && args[1].equalsIgnoreCase("leave")) {
            boolean left = clubhouse.leavePractice(player.getUniqueId());
            player.sendMessage(ChatColor.GRAY + (left
                    ? "Practice ended." : "Choose a trial disc with /ndg practice."));
        } else if (args.length == 2 && args[1].equalsIgnoreCase("repeat")) {
            clubhouse.repeat(player);
        } else if (args.length == 2 && args[1].equalsIgnoreCase("compare")) {
            clubhouse.compare(player);
        } else if (args.length == 3 && args[1].equalsIgnoreCase("tee")
                && PracticeTee.parse(args[2]) != null) {
            clubhouse.takeTee(player, PracticeTee.parse(args[2]));
        } else {
            player.sendMessage(ChatColor.YELLOW + "Use /ndg practice [tee <4|8|12|drive|gap>|repeat|compare|leave].");
        }
    }

    /**
     * True only for exactly two arguments with "text" second; "/ndg score text extra" does not
     * count.
     */
    private static boolean textView(String[] args) {
        return args.length == 2 && args[1].equalsIgnoreCase("text");
    }

    /**
     * The scorecard menu opens unless a text view was asked for, or the player has no scorecard in
     * a RoundImpl. Otherwise the code picks a chat layout by round type: match play, ace race,
     * closest to pin, elimination, then the general card.
     */
    private void sendScore(Player player, boolean text) {
        GameRound activeRound = findActiveRound(player.getUniqueId());
        if (activeRound == null) {
            player.sendMessage(ChatColor.RED + "You are not in an active round.");
            return;
        }
        // Requiring the player's own scorecard before the menu opens lets those without one fall
        // through to the text paths, which handle the missing card themselves.
        if (!text && activeRound instanceof RoundImpl round
                && round.getScoreCardById(player.getUniqueId()) != null) {
            RoundScorecardMenu.open(player, round);
            return;
        }
        if (activeRound instanceof MatchPlayRound match) {
            sendMatchScore(player, match);
            return;
        }
        if (activeRound instanceof AceRaceRound race) {
            player.sendMessage(ChatColor.GREEN + "Ace Race scorecard");
            player.sendMessage(ChatColor.GRAY + "Hole: " + (race.getCurrentHole() + 1)
                    + "/" + race.getCourse().holes());
            for (var entry : race.standings()) {
                player.sendMessage(ChatColor.GOLD + entry.line());
            }
            return;
        }
        if (activeRound instanceof ClosestToPinRound closest) {
            player.sendMessage(ChatColor.GREEN + "Closest to Pin scorecard");
            player.sendMessage(ChatColor.GRAY + "Hole: " + (closest.getCurrentHole() + 1)
                    + "/" + closest.getCourse().holes());
            for (var entry : closest.standings()) {
                player.sendMessage(ChatColor.GOLD + entry.line());
            }
            return;
        }
        if (activeRound instanceof EliminationRound elimination) {
            int hole = elimination.getCurrentHole();
            player.sendMessage(ChatColor.GREEN + "Elimination scorecard");
            player.sendMessage(ChatColor.GRAY + "Hole: " + (hole + 1) + "/" + elimination.getCourse().holes());
            player.sendMessage(ChatColor.GOLD + elimination.stageLine());
            for (Team team : elimination.getTeams()) {
                ScoreCard card = elimination.getScoreCardByTeam(team);
                // A missing entry for the current hole means the team has not finished it.
                // Example: with no score stored at the current index, a team with 4 strokes shows
                // "4 so far".
                Integer finished = card.getHoleScores().get(hole);
                // A team marked safe shows "safe" whatever its strokes.
                String result = elimination.isSafe(team) ? "safe"
                        : finished == null ? card.getCurrentStrokes() + " so far"
                        : finished + " (finished)";
                player.sendMessage(ChatColor.GRAY + formatTeamMembers(team) + ": " + result);
            }
            return;
        }
        // General card: the player's team decides the team wording, and a missing scorecard stops
        // here with a notice.
        Team playerTeam = findPlayerTeam(activeRound, player.getUniqueId());
        ScoreCard scoreCard = activeRound.getScoreCardById(player.getUniqueId());
        if (scoreCard == null) {
            player.sendMessage(ChatColor.YELLOW + "Your scorecard is not ready yet.");
            return;
        }

        // A team with room for more than one player counts as a team round, which switches labels
        // to team strokes and prints the members.
        boolean teamRound = playerTeam != null && playerTeam.getMaximumPlayers() > 1;
        var mode = RoundFormat.of(activeRound);
        // Paired-attempt, one-disc, roulette and arcade modes are titled by their mode label.
        // Otherwise the title depends on whether this is a team round.
        String title = mode != null
                && (mode.usesPairedAttempts() || mode == RoundFormat.ONE_DISC
                || mode == RoundFormat.DISC_ROULETTE || mode == RoundFormat.ARCADE)
                ? mode.label() + " scorecard"
                : teamRound ? "Doubles team scorecard" : "Disc golf scorecard";
        player.sendMessage(ChatColor.GREEN + title);
        if (teamRound) {
            player.sendMessage(ChatColor.GRAY + "Team: " + formatTeamMembers(playerTeam));
        }
        player.sendMessage(ChatColor.GRAY + "Hole: " + (activeRound.getCurrentHole() + 1) + "/" + activeRound.getCourse().holes());
        player.sendMessage(ChatColor.GRAY + (teamRound ? "Current hole team strokes: " : "Current hole strokes: ")
                + scoreCard.getCurrentStrokes());
        player.sendMessage(ChatColor.GRAY + (teamRound ? "Total team strokes: " : "Total strokes: ")
                + scoreCard.getTotalStrokes());
        // formatRelativeScore adds a plus sign above par, so 3 prints "+3" and -2 prints "-2".
        player.sendMessage(ChatColor.GRAY + "Score: " + formatRelativeScore(scoreCard.getTotalScore()));

        if (!scoreCard.getHoleScores().isEmpty()) {
            player.sendMessage(ChatColor.GRAY + "Completed holes: " + formatHoleScores(scoreCard));
        }

        // A ghost comparison is added only when the live round has ghosts set up.
        if (activeRound instanceof RoundImpl live && live.play().ghosts() != null) {
            live.play().ghosts().sendComparison(player, false);
        }

        // Standings appear only with more than one scorecard. They are sorted by relative score,
        // then total strokes, then member names. Example: two teams both at -2 list the one with
        // fewer strokes first.
        if (activeRound.getScoreCards().size() > 1) {
            player.sendMessage(ChatColor.GRAY + "Standings:");
            activeRound.getScoreCards().entrySet().stream()
                    .sorted(Comparator.<Map.Entry<Team, ScoreCard>>comparingInt(entry -> entry.getValue().getTotalScore())
                            .thenComparingInt(entry -> entry.getValue().getTotalStrokes())
                            .thenComparing(entry -> formatTeamMembers(entry.getKey())))
                    .forEach(entry -> player.sendMessage(ChatColor.GRAY + "- " + formatTeamMembers(entry.getKey())
                            + ": " + formatRelativeScore(entry.getValue().getTotalScore())
                            + " (" + entry.getValue().getTotalStrokes() + " strokes)"));
        }
    }

    /**
     * getOrCreatePlayerData means even a brand-new player gets a profile with default values, not
     * an error.
     */
    private void sendProfile(Player player) {
        PlayerData playerData = NDGManager.getInstance()
                .getPlayerDataManager()
                .getOrCreatePlayerData(player.getUniqueId());
        PDGARating rating = playerData.getRating();

        player.sendMessage(ChatColor.GREEN + "Disc golf career");
        CareerDivision division = rating.getCareerDivision();
        player.sendMessage(ChatColor.GOLD + "Division: " + division.label());
        player.sendMessage(ChatColor.GRAY + "Rating: "
                + (rating.getRating() == 0 ? "Unrated" : rating.getRating()));
        player.sendMessage(ChatColor.GRAY + "Rated rounds: " + rating.getTotalRounds());
        if (rating.getPeakRating() > 0) {
            player.sendMessage(ChatColor.GRAY + "Peak rating: " + rating.getPeakRating());
        }
        if (rating.getLastRoundRating() > 0) {
            player.sendMessage(ChatColor.GRAY + "Last round rating: " + rating.getLastRoundRating());
        }
        // The next division line is skipped at the top division, where next() returns null.
        if (division.next() != null) {
            player.sendMessage(ChatColor.GRAY + "Next division: " + division.next().label()
                    + " at " + division.next().minimum());
        }
        player.sendMessage(ChatColor.GOLD + "Disc shop balance: "
                + playerData.getDiscBag().credits() + " credits");
        // The average is printed through formatDecimal, so a whole value drops its decimal part.
        player.sendMessage(ChatColor.GRAY + "Average score (18-hole pace): "
                + formatDecimal(rating.getAverageScore()));
        player.sendMessage(ChatColor.GRAY + "Skills:");
        sendSkillSummary(player, playerData.getSkills());
    }

    /**
     * Skills are printed in this fixed order by key. "power" is labelled "Driving", and the rest
     * are title-cased, so "wind-reading" becomes "Wind Reading".
     */
    private void sendSkillSummary(Player player, PlayerSkills playerSkills) {
        for (String skill : List.of("power", "accuracy", "putting", "recovery", "forehand", "backhand",
                "wind-reading", "mental-focus", "form", "flex", "roller", "tomahawk", "thumber")) {
            String label = skill.equals("power") ? "Driving" : formatEnumName(skill);
            sendSkill(player, label, playerSkills.asMap().get(skill));
        }
    }

    /**
     * A skill at or above its maximum level shows "max" in place of the XP needed for the next
     * level. Example: level 3 of 10 with 40 of 100 XP prints "3/10 (40/100 XP)".
     */
    private void sendSkill(Player player, String name, Skill skill) {
        String xpProgress = skill.getLevel() >= skill.getMaxLevel()
                ? "max"
                : formatDecimal(skill.getXp()) + "/" + formatDecimal(skill.getXpToNext()) + " XP";
        player.sendMessage(ChatColor.GRAY + "- " + name + ": " + skill.getLevel() + "/" + skill.getMaxLevel()
                + " (" + xpProgress + ")");
    }

    /**
     * With no second word the player sees their party status. "deny" and "reject" are accepted as
     * aliases for decline, though tab completion offers only "decline".
     */
    private void handleParty(Player player, String[] args) {
        if (args.length < 2) {
            sendPartyStatus(player);
            return;
        }

        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "invite" -> inviteToParty(player, args);
            case "accept" -> acceptPartyInvite(player);
            case "decline", "deny", "reject" -> declinePartyInvite(player);
            case "leave" -> leaveParty(player);
            case "status" -> sendPartyStatus(player);
            default -> sendPartyHelp(player);
        }
    }

    private void inviteToParty(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Use /ndg party invite <player>.");
            return;
        }

        // The invitee must be online; a null from Bukkit.getPlayer ends the invite.
        Player invitee = Bukkit.getPlayer(args[2]);
        if (invitee == null) {
            player.sendMessage(ChatColor.RED + "That player is not online.");
            return;
        }
        if (invitee.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "You cannot invite yourself.");
            return;
        }
        // Both sides must be free of active rounds, preparing rounds and the queue, so a party
        // never forms around someone already committed to a round.
        if (isBusy(player.getUniqueId()) || isBusy(invitee.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "Party invites are only available before queueing or starting a round.");
            return;
        }

        PartyManager partyManager = NDGManager.getInstance().getPartyManager();
        Team party = partyManager.getPartyById(player.getUniqueId());
        // Only a party's leader may invite. A player with no party may invite, and the party is
        // created when the invite is accepted.
        if (party != null && !party.getOwner().equals(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "Only the party leader can invite players.");
            return;
        }
        if (party != null && party.isFull()) {
            player.sendMessage(ChatColor.RED + "Your party is full.");
            return;
        }
        // An invitee already in any party is refused, so a player belongs to at most one party
        // through this path.
        if (partyManager.getPartyById(invitee.getUniqueId()) != null) {
            player.sendMessage(ChatColor.RED + invitee.getName() + " is already in a party.");
            return;
        }

        // The invite runs from inviter to invitee and lasts PARTY_INVITE_DURATION; what happens to
        // an older pending invite is left to the invite service.
        NDGManager.getInstance().getInviteService().createInvite(
                player.getUniqueId(), invitee.getUniqueId(), PARTY_INVITE_DURATION);
        player.sendMessage(ChatColor.GREEN + "Party invite sent to " + invitee.getName() + ".");
        invitee.sendMessage(ChatColor.GREEN + player.getName() + " invited you to a disc golf party. "
                + "Use /ndg party accept or /ndg party decline.");
    }

    /**
     * Acceptance checks, in order: a pending invite, an online inviter, neither side busy, and the
     * acceptor not yet in a party. Only then is the player added to the inviter's party.
     */
    private void acceptPartyInvite(Player player) {
        // consumeInvite is asked for the player's pending invite; an empty Optional means there is
        // none to accept.
        java.util.Optional<Invite> invite =
                NDGManager.getInstance().getInviteService().consumeInvite(player.getUniqueId());
        if (invite.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "You do not have a pending party invite.");
            return;
        }

        Player inviter = Bukkit.getPlayer(invite.get().inviter());
        if (inviter == null) {
            player.sendMessage(ChatColor.RED + "The player who invited you is no longer online.");
            return;
        }
        if (isBusy(player.getUniqueId()) || isBusy(inviter.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "Party invites must be accepted before queueing or starting a round.");
            return;
        }

        PartyManager partyManager = NDGManager.getInstance().getPartyManager();
        if (partyManager.getPartyById(player.getUniqueId()) != null) {
            player.sendMessage(ChatColor.YELLOW + "You are already in a party.");
            return;
        }

        // The first accepted invite creates the party: a new TeamImpl owned by the inviter is
        // registered with the party manager before the full check runs.
        Team party = partyManager.getPartyById(inviter.getUniqueId());
        if (party == null) {
            party = new TeamImpl(inviter.getUniqueId(), 4);
            partyManager.addParty(party);
        }
        if (party.isFull()) {
            player.sendMessage(ChatColor.RED + "That party is full.");
            return;
        }

        // The join message goes to every online member, including the player who just joined.
        party.addPlayer(player.getUniqueId());
        sendPartyMessage(party, ChatColor.GREEN + player.getName() + " joined the party.");
    }

    private void declinePartyInvite(Player player) {
        // rejectInvite reports whether a pending invite existed, which picks the reply.
        boolean declined = NDGManager.getInstance().getInviteService().rejectInvite(player.getUniqueId());
        player.sendMessage(declined
                ? ChatColor.GREEN + "Party invite declined."
                : ChatColor.YELLOW + "You do not have a pending party invite.");
    }

    private void leaveParty(Player player) {
        PartyManager partyManager = NDGManager.getInstance().getPartyManager();
        Team party = partyManager.getPartyById(player.getUniqueId());
        if (party == null) {
            player.sendMessage(ChatColor.YELLOW + "You are not in a party.");
            return;
        }

        // Leadership is read before leaveParty runs, so the check reflects the party as it stood
        // before the manager changes it.
        boolean leaderLeaving = party.getOwner().equals(player.getUniqueId());
        partyManager.leaveParty(player.getUniqueId());
        if (leaderLeaving) {
            // A leaving leader disbands the party, and the notice goes to the members still listed
            // on the party object.
            sendPartyMessage(party, ChatColor.YELLOW + "The party was disbanded.");
        } else {
            player.sendMessage(ChatColor.GREEN + "You left the party.");
            sendPartyMessage(party, ChatColor.YELLOW + player.getName() + " left the party.");
        }
    }

    /**
     * The leader and members are shown by name, using formatPlayerName for anyone offline.
     */
    private void sendPartyStatus(Player player) {
        Team party = NDGManager.getInstance().getPartyManager().getPartyById(player.getUniqueId());
        if (party == null) {
            player.sendMessage(ChatColor.YELLOW + "You are not in a party.");
            player.sendMessage(ChatColor.GRAY + "/ndg party invite <player> - Invite a player.");
            return;
        }

        player.sendMessage(ChatColor.GREEN + "Party");
        player.sendMessage(ChatColor.GRAY + "Leader: " + formatPlayerName(party.getOwner()));
        player.sendMessage(ChatColor.GRAY + "Members: " + formatTeamMembers(party));
    }

    private void sendPartyHelp(Player player) {
        player.sendMessage(ChatColor.GRAY + "/ndg party invite <player> - Invite a player.");
        player.sendMessage(ChatColor.GRAY + "/ndg party accept - Accept an invite.");
        player.sendMessage(ChatColor.GRAY + "/ndg party decline - Decline an invite.");
        player.sendMessage(ChatColor.GRAY + "/ndg party leave - Leave or disband your party.");
        player.sendMessage(ChatColor.GRAY + "/ndg party status - Show your party.");
    }

    /**
     * Queues a list of players as one entry: the party's members, or only the requester when party
     * is null. Lobby, terrain and preset pass through unchanged to addPartyToQueue.
     */
    private void queueParty(
            Player player,
            Team party,
            String roundFormat,
            String lobby,
            CourseTerrain terrain,
            String preset
    ) {
        List<UUID> playerIds = party == null ? List.of(player.getUniqueId()) : party.getTeamMembers();

        var result = NDGManager.getInstance().getRoundQueueManager().addPartyToQueue(
                playerIds, roundFormat, lobby, terrain, preset);
        if (result == RoundQueueManager.QueueResult.SUCCESS) {
            // displayFormat parses the id again. Callers pass only ids taken from an already
            // parsed RoundFormat, so the parse is expected to succeed.
            String message = " been queued for " + displayFormat(roundFormat) + ".";
            if (party == null) {
                player.sendMessage(ChatColor.GREEN + "You have" + message);
            } else {
                sendPartyMessage(party, ChatColor.GREEN + "Your party has" + message);
            }
        } else {
            // Any result other than SUCCESS is shown to the requester alone, using that result's
            // own message.
            player.sendMessage(ChatColor.RED + result.message());
        }
    }

    /**
     * An active round is preferred. When there is none, a preparing round can be cancelled too.
     */
    private void cancelRound(Player player) {
        GameRound activeRound = findActiveRound(player.getUniqueId());
        GameRound round = activeRound != null ? activeRound : findPreparingRound(player.getUniqueId());
        if (round == null) {
            player.sendMessage(ChatColor.RED + "You are not in an active or preparing round.");
            return;
        }

        // Cancelling needs the ndg.commands.cancel permission or at most one player in the round.
        // Example: a solo round with 1 player may be cancelled, but a 2-player round without the
        // permission is refused.
        boolean canCancel = player.hasPermission("ndg.commands.cancel") || countPlayers(round) <= 1;
        if (!canCancel) {
            player.sendMessage(ChatColor.RED + "Only a solo player or someone with cancel permission can cancel this round.");
            return;
        }

        NDGManager.getInstance().getRoundHandler().cancelRound(round);
        player.sendMessage(ChatColor.GREEN + "Round canceled.");
    }

    /**
     * The same lookup as the throw path, so commands and discs agree on the player's round.
     */
    private GameRound findActiveRound(UUID playerId) {
        return DiscFlightResolver.findActiveRound(playerId);
    }

    /**
     * Returns the first preparing round that contains the player, or null when none does.
     */
    private GameRound findPreparingRound(UUID playerId) {
        return NDGManager.getInstance()
                .getRoundHandler()
                .getPreparingRounds()
                .stream()
                .filter(round -> round.containsPlayer(playerId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Sums the members of each team, so a round of two doubles teams counts 4.
     */
    private int countPlayers(GameRound round) {
        int players = 0;
        for (Team team : round.getTeams()) {
            players += team.getTeamMembers().size();
        }
        return players;
    }

    /**
     * A player counts as busy in any of the three states: an active round, a preparing round, or
     * the queue.
     */
    private boolean isBusy(UUID playerId) {
        return findActiveRound(playerId) != null
                || findPreparingRound(playerId) != null
                || NDGManager.getInstance().getRoundQueueManager().isPlayerQueued(playerId);
    }

    /**
     * Members who are offline are skipped without error, since Bukkit.getPlayer returns null for
     * them.
     */
    private void sendPartyMessage(Team party, String message) {
        for (UUID playerId : party.getTeamMembers()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Returns the first team containing the player, or null when the player is on no team in the
     * round.
     */
    private Team findPlayerTeam(GameRound round, UUID playerId) {
        for (Team team : round.getTeams()) {
            if (team.contains(playerId)) {
                return team;
            }
        }

        return null;
    }

    /**
     * Names are joined with ", " in the order that getTeamMembers returns them.
     */
    private String formatTeamMembers(Team team) {
        StringJoiner joiner = new StringJoiner(", ");
        for (UUID playerId : team.getTeamMembers()) {
            joiner.add(formatPlayerName(playerId));
        }
        return joiner.toString();
    }

    /**
     * Uses the online name first, then the offline player's known name. The UUID string is the
     * last fallback when no name is known.
     */
    private String formatPlayerName(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            return player.getName();
        }

        String playerName = Bukkit.getOfflinePlayer(playerId).getName();
        return playerName != null ? playerName : playerId.toString();
    }

    /**
     * Holes are sorted by their zero-based key and shown one-based. Example: {0=3, 1=4} prints
     * "Hole 1: 3, Hole 2: 4".
     */
    private String formatHoleScores(ScoreCard scoreCard) {
        return scoreCard.getHoleScores().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> "Hole " + (entry.getKey() + 1) + ": " + entry.getValue())
                .collect(Collectors.joining(", "));
    }

    /**
     * Shows both match players in score order, first then second. A missing score for the current
     * hole shows that player's running strokes; a stored score shows as holed out. Every decided
     * hole result follows.
     */
    private void sendMatchScore(Player player, MatchPlayRound match) {
        int hole = match.getCurrentHole();
        player.sendMessage(ChatColor.GREEN + "Match Play scorecard");
        player.sendMessage(ChatColor.GRAY + "Hole: " + (hole + 1) + "/" + match.getCourse().holes());
        player.sendMessage(ChatColor.GOLD + match.scoreLine());
        player.sendMessage(ChatColor.GRAY + match.resultsLine());
        for (UUID id : List.of(match.score().first(), match.score().second())) {
            var card = match.getScoreCardById(id);
            Integer finished = card.getHoleScores().get(hole);
            player.sendMessage(ChatColor.GRAY + match.playerName(id) + ": "
                    + (finished == null
                    ? MatchPlayRound.strokeCount(card.getCurrentStrokes()) + " this hole"
                    : MatchPlayRound.strokeCount(finished) + " (holed out)"));
        }
        for (var result : match.score().holes()) {
            player.sendMessage(ChatColor.GRAY + match.describe(result));
        }
    }

    /**
     * The profile admin lines are printed only for senders holding ProfileAdminCommand's
     * permission. Every other line is shown to everyone.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GREEN + "NormalDiscGolf commands");
        // The queue line lists only formats that can be queued directly, joined with "|".
        sender.sendMessage(ChatColor.GRAY + "/ndg queue <" + queueFormats("|") + "> - Join the round queue.");
        sender.sendMessage(ChatColor.GRAY + "/ndg lie <1|2> - Choose a lie in Best Shot Doubles.");
        sender.sendMessage(ChatColor.GRAY + "/ndg leave - Leave the queue.");
        sender.sendMessage(ChatColor.GRAY + "/ndg menu - Open the round picker.");
        sender.sendMessage(ChatColor.GRAY + "/ndg guide - Open the controls and replay the putting lesson.");
        sender.sendMessage(ChatColor.GRAY + "/ndg status - Show your queue or round status.");
        sender.sendMessage(ChatColor.GRAY + "/ndg score - Show your scorecard.");
        sender.sendMessage(ChatColor.GRAY + "/ndg summary - Show your most recent completed round.");
        sender.sendMessage(ChatColor.GRAY + "/ndg career - Show your division, rating, and skills.");
        sender.sendMessage(ChatColor.GRAY + "/ndg shop - Browse rotating stock and buy discs.");
        sender.sendMessage(ChatColor.GRAY + "/ndg bag - Pack owned discs or select one during a round.");
        sender.sendMessage(ChatColor.GRAY + "/ndg shot - Choose a throw stance, set angle, timing and preview, or check wind.");
        sender.sendMessage(ChatColor.GRAY + "/ndg camera <on|off> - Follow the disc from behind during throws.");
        sender.sendMessage(ChatColor.GRAY + "/ndg replay <on|off> - Watch automatic ace and long putt replays.");
        sender.sendMessage(ChatColor.GRAY + "/ndg clubhouse [visit] - Open the clubhouse menu or visit near spawn.");
        sender.sendMessage(ChatColor.GRAY + "/ndg library [code <code>] - Browse your saved courses or preview a shared layout.");
        sender.sendMessage(ChatColor.GRAY + "/ndg featured - Browse the clubhouse's featured layouts.");
        sender.sendMessage(ChatColor.GRAY + "/ndg featured challenge - Play the weekly layout and view standings.");
        sender.sendMessage(ChatColor.GRAY + "/ndg practice [tee <4|8|12|drive|gap>|repeat|compare|leave] - Try discs between rounds.");
        sender.sendMessage(ChatColor.GRAY + "/ndg course - Build, list, or play saved custom courses.");
        sender.sendMessage(ChatColor.GRAY + "/ndg daily - See today's leaderboard or use /ndg daily play.");
        sender.sendMessage(ChatColor.GRAY + "/ndg daily ghost [on|off|compare] - View your Daily best during a round.");
        sender.sendMessage(ChatColor.GRAY + "/ndg tournament - See the weekly schedule, sign up, or open standings.");
        sender.sendMessage(ChatColor.GRAY + "/ndg season - See ranked ratings, placement prizes, and season history.");
        sender.sendMessage(ChatColor.GRAY + "/ndg pack [retry] - Check or retry the disc models.");
        sender.sendMessage(ChatColor.GRAY + "/ndg decals - Preview, unlock, and equip score decals.");
        if (sender.hasPermission(ProfileAdminCommand.PERMISSION)) {
            ProfileAdminCommand.help(sender);
        }
        sender.sendMessage(ChatColor.GRAY + "/ndg party <invite|accept|decline|leave|status> - Manage your party.");
        sender.sendMessage(ChatColor.GRAY + "/ndg cancel - Cancel your solo round.");
        sender.sendMessage(ChatColor.GRAY + "/ndg skip | lie | concede | quit - Exit the camera or preview, return to lie, concede, or forfeit.");
        sender.sendMessage(ChatColor.GRAY + "/throwdisc <putter|midrange|driver> <backhand|forehand> - Throw on your turn.");
    }

    /**
     * Turns a format id back into its display label; it relies on the id parsing to a RoundFormat.
     */
    private String displayFormat(String format) {
        return RoundFormat.parse(format).label();
    }

    /**
     * Positive scores get a leading "+". Zero prints "0", and negative numbers keep their own
     * minus sign.
     */
    private String formatRelativeScore(int score) {
        if (score > 0) {
            return "+" + score;
        }

        return String.valueOf(score);
    }

    /**
     * Whole values print with no decimals, for example 72.0 prints "72". Other values get one
     * decimal in the ROOT locale, so the separator is always a dot, for example 71.46 prints
     * "71.5".
     */
    private String formatDecimal(double value) {
        if (value == Math.rint(value)) {
            return String.valueOf((int) value);
        }

        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Splits on hyphens or underscores and capitalises each part's first letter, so "mental-focus"
     * becomes "Mental Focus".
     */
    private String formatEnumName(String value) {
        return java.util.Arrays.stream(value.toLowerCase(Locale.ROOT).split("[-_]"))
                .map(part -> part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1))
                .collect(Collectors.joining(" "));
    }

    /**
     * Joins the ids of every directly queueable format, in enum order, with the given separator.
     */
    private String queueFormats(String separator) {
        return String.join(separator, java.util.Arrays.stream(RoundFormat.values())
                .filter(RoundFormat::canQueueDirectly)
                .map(RoundFormat::id)
                .toList());
    }

    /**
     * Case-insensitive prefix filter that keeps each option's own case and order. An empty prefix
     * matches every option.
     */
    private List<String> matching(String prefix, List<String> options) {
        List<String> matches = new ArrayList<>();
        String normalizedPrefix = prefix.toLowerCase(Locale.ROOT);
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix)) {
                matches.add(option);
            }
        }
        return matches;
    }

}
