/*
 * Handles the Featured Challenge subcommands a player types after "featured challenge". With no
 * further word it opens the board menu, and "ghost" forwards to the personal ghost of the player's
 * active challenge round. "archive" browses past weeks, "play" queues the player or their whole
 * party, and "records" prints standings in chat. Both the current-week and archive paths load a
 * definition from the FeaturedChallenge library, rank its leaderboard scores with StrokeStandings,
 * then hand the ranking either to a menu or to showStandings. Storage failures arrive as
 * IOException and are reported to the player and the plugin log.
 */
package obvotia.normalDiscGolf.impl.command;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.competition.StrokeStandings;
import obvotia.normalDiscGolf.impl.course.library.FeaturedChallenge;
import obvotia.normalDiscGolf.impl.disc.DiscFlightResolver;
import obvotia.normalDiscGolf.impl.gui.CourseRecordsMenu;
import obvotia.normalDiscGolf.impl.gui.FeaturedChallengeArchiveMenu;
import obvotia.normalDiscGolf.impl.manager.round.queue.RoundQueueManager;
import obvotia.normalDiscGolf.impl.round.FeaturedChallengeRound;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/** Player surface for the weekly Featured Challenge. */
final class FeaturedChallengeCommand {
    private FeaturedChallengeCommand() {}

    /**
     * args[0] and args[1] are the words that routed here, so args.length == 2 means no action was
     * given and the board is shown. queueMessage turns a non-success queue result into
     * player-facing text.
     */
    static void execute(Player player, String[] args, Function<RoundQueueManager.QueueResult, String> queueMessage) {
        var manager = NDGManager.getInstance();
        String action = args.length == 2 ? "board" : args[2].toLowerCase(Locale.ROOT);
        if (action.equals("ghost")) {
            GameRound active = DiscFlightResolver.findActiveRound(player);
            // Only a FeaturedChallengeRound that carries ghosts accepts the ghost subcommand. A
            // bare "ghost" becomes "status", one extra word is passed on lowercased, and any
            // longer input is passed as an empty string.
            if (active instanceof FeaturedChallengeRound round && round.play().ghosts() != null) {
                round.play().ghosts().command(player, args.length == 3 ? "status"
                        : args.length == 4 ? args[3].toLowerCase(Locale.ROOT) : "");
            } else {
                player.sendMessage(ChatColor.YELLOW + "Join a Featured Challenge round to use its personal ghost.");
            }
            return;
        }
        try {
            var library = manager.getFeaturedChallenge();
            // Archive is dispatched before the arity check below because it takes its own optional
            // date and "text" arguments.
            if (action.equals("archive")) { archive(player, library, args); return; }
            // Only "play" may carry a fourth word, the week token, so it allows up to 4 arguments
            // while "board" and "records" allow at most 3. Any other word or length prints usage.
            if (!List.of("board", "play", "records").contains(action)
                    || args.length > (action.equals("play") ? 4 : 3)) {
                player.sendMessage(ChatColor.YELLOW + "Use /ndg featured challenge [play|records|archive|ghost].");
                return;
            }
            var definition = library.current();
            if (definition == null) { player.sendMessage(ChatColor.YELLOW + "No Featured Challenge yet. A server admin can pin a shared layout."); return; }
            if (action.equals("play")) {
                // The optional week token lets a menu click be checked against the week that is
                // still current. If the challenge rotated in between, the stale request is refused
                // instead of queueing the new layout.
                if (args.length == 4 && !args[3].equals(definition.week().toString())) {
                    player.sendMessage(ChatColor.YELLOW + "The Featured Challenge rotated. Open it again to see the new layout.");
                    return;
                }
                Team party = manager.getPartyManager().getPartyById(player.getUniqueId());
                if (!CourseLibraryCommand.canQueue(player, party)) return;
                // A party queues all its members together and a solo player queues alone;
                // List.copyOf hands the queue an unmodifiable snapshot of the member list.
                List<UUID> players = party == null ? List.of(player.getUniqueId()) : List.copyOf(party.getTeamMembers());
                var result = manager.getRoundQueueManager().addPlayersToFeaturedChallenge(players, definition);
                if (result != RoundQueueManager.QueueResult.SUCCESS) {
                    player.sendMessage(ChatColor.RED + queueMessage.apply(result));
                    return;
                }
                // The menu is closed and members are told only after a successful queue. Members
                // who are not online are skipped because Bukkit.getPlayer returns null for them.
                player.closeInventory();
                players.forEach(id -> {
                    var target = Bukkit.getPlayer(id);
                    if (target != null) target.sendMessage(ChatColor.GREEN + "Queued " + definition.description() + ".");
                });
                return;
            }
            // Scores for the definition's course are ranked into places. "board" shows them in a
            // menu together with the caller's personal best, and "records" prints them in chat.
            var standings = StrokeStandings.rank(library.leaderboard(definition).scores(definition.course()).values());
            if (action.equals("board")) CourseRecordsMenu.openChallenge(player, definition, standings, personalBest(player, library, definition));
            else showStandings(player, definition, standings, "Hole out on every hole to post a challenge score.");
        } catch (IOException exception) {
            player.sendMessage(ChatColor.RED + "Could not load the Featured Challenge. Please try again.");
            NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class)
                    .getLogger().log(Level.WARNING, "Could not load the Featured Challenge", exception);
        }
    }

    /**
     * Three arguments open the archive menu listing every archived week. Four arguments open one
     * week in a menu, and a fifth argument "text" prints that week in chat instead; any other
     * shape prints usage.
     */
    private static void archive(Player player, FeaturedChallenge library, String[] args) throws IOException {
        if (args.length == 3) { FeaturedChallengeArchiveMenu.open(player, library, library.archivedWeeks()); return; }
        boolean text = args.length == 5 && args[4].equalsIgnoreCase("text");
        if (args.length != 4 && !text) {
            player.sendMessage(ChatColor.YELLOW + "Use /ndg featured challenge archive [YYYY-MM-DD].");
            return;
        }
        LocalDate week;
        // LocalDate.parse expects ISO form YYYY-MM-DD. Unparseable input gets a format hint rather
        // than an exception.
        try { week = LocalDate.parse(args[3]); }
        catch (DateTimeParseException exception) {
            player.sendMessage(ChatColor.YELLOW + "Enter the Monday date of a past challenge in YYYY-MM-DD format.");
            return;
        }
        // A date that parses but is not an archived week yields no definition and a message naming
        // that date.
        var definition = library.archived(week).orElse(null);
        if (definition == null) {
            player.sendMessage(ChatColor.YELLOW + "No archived Featured Challenge for " + week + " UTC.");
            return;
        }
        var standings = StrokeStandings.rank(library.leaderboard(definition).scores(definition.course()).values());
        if (text) showStandings(player, definition, standings, "Nobody posted a score that week.");
        else CourseRecordsMenu.openArchivedChallenge(player, definition, standings);
    }

    /**
     * Reads the caller's best for the definition. A read failure is logged and returns null, so
     * the board menu still opens without a personal best.
     */
    private static FeaturedChallenge.PersonalBest personalBest(Player player, FeaturedChallenge library,
                                                               FeaturedChallenge.Definition definition) {
        try { return library.personalBest(definition, player.getUniqueId()); }
        catch (IOException exception) {
            NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class)
                    .getLogger().log(Level.WARNING, "Could not read challenge best for " + player.getUniqueId(), exception);
            return null;
        }
    }

    /**
     * Closes any open menu so the chat output is visible, then prints the definition and at most
     * the first ten standings, fewer if fewer exist. The empty text appears only when there are no
     * standings. The caller's own entry follows wherever it ranks: with 25 standings and the
     * caller in place 17, ten lines are printed and then "Your weekly best: … Place 17".
     */
    private static void showStandings(Player player, FeaturedChallenge.Definition definition,
                                      List<StrokeStandings.Standing> standings, String empty) {
        player.closeInventory();
        player.sendMessage(ChatColor.GOLD + definition.description());
        if (standings.isEmpty()) player.sendMessage(ChatColor.GRAY + empty);
        standings.subList(0, Math.min(10, standings.size())).forEach(standing -> player.sendMessage(ChatColor.GRAY + standing.line()));
        standings.stream().filter(standing -> standing.entry().player().equals(player.getUniqueId())).findFirst()
                .ifPresent(standing -> player.sendMessage(ChatColor.AQUA + "Your weekly best: "
                        + standing.entry().score() + " \u2022 Place " + standing.place()));
    }
}
