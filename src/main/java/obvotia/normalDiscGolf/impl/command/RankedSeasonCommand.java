/*
 * Handles the season subcommand: it picks the leaderboard or history view from the arguments,
 * reads seasons from the RankedSeasons held by NDGManager and prints them as chat lines. Both
 * views pass their list through the page helper, which checks the requested page and prints any
 * page header before returning a slice of at most PAGE_SIZE items. Unparsable or non-positive
 * numbers lead to the usage text, while an IOException is logged and reported as unavailable data.
 * complete offers tab-completion words for the same argument positions.
 */
package obvotia.normalDiscGolf.impl.command;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.competition.RankedSeason;
import obvotia.normalDiscGolf.impl.competition.RankedSeasons;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

final class RankedSeasonCommand {
    /**
     * Items per page for both the leaderboard and the history, so it also decides which standings
     * each page number shows.
     */
    private static final int PAGE_SIZE = 10;

    private RankedSeasonCommand() {
    }

    /**
     * arguments[0] is the subcommand word itself, so a bare call (length 1) shows page 1 of the
     * current season's leaderboard; more arguments than a view accepts fall through to help.
     */
    static void execute(Player player, String[] arguments) {
        RankedSeasons rankedSeasons = NDGManager.getInstance().getRankedSeasons();
        String subcommand = arguments.length == 1 ? "leaderboard" : arguments[1].toLowerCase(Locale.ROOT);
        try {
            if (subcommand.equals("leaderboard") && arguments.length <= 4) {
                // A third argument other than "current" must be a positive season number, so
                // "leaderboard 3 2" asks for season 3, page 2, and "leaderboard current 2" asks
                // for page 2 of the current season.
                RankedSeason season = arguments.length >= 3 && !arguments[2].equalsIgnoreCase("current")
                        ? rankedSeasons.season(positiveNumber(arguments[2]))
                        : rankedSeasons.current();
                // Null covers both an unknown season number and no current season.
                if (season == null) {
                    player.sendMessage(ChatColor.YELLOW + "That ranked season is unavailable. See /ndg season history.");
                    return;
                }
                // The page is parsed only after the season is found, so an unknown season is
                // reported before a bad page number is noticed.
                leaderboard(player, rankedSeasons, season, arguments.length == 4 ? positiveNumber(arguments[3]) : 1);
            } else if (subcommand.equals("history") && arguments.length <= 3) {
                history(player, rankedSeasons.history(), arguments.length == 3 ? positiveNumber(arguments[2]) : 1);
            } else help(player);
        } catch (NumberFormatException invalidPage) {
            help(player);
        } catch (IOException readFailure) {
            NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getLogger().log(
                    Level.WARNING, "Ranked season command failed", readFailure
            );
            player.sendMessage(ChatColor.RED + "Ranked season data is currently unavailable.");
        }
    }

    private static void leaderboard(Player player, RankedSeasons rankedSeasons, RankedSeason season, int page) {
        // Whether the store's current time falls in the season decides the Ends/Closed wording,
        // the prompt for players without an entry and the pending-prize notice.
        boolean active = season.includes(rankedSeasons.now());
        player.sendMessage(ChatColor.GOLD + "Ranked Season " + season.number() + " leaderboard");
        player.sendMessage(ChatColor.GRAY + (active ? "Ends " : "Closed ") + season.ends() + " UTC.");
        player.sendMessage(ChatColor.GRAY + "Minimum rated rounds to place: " + season.minimumRounds() + ".");
        java.util.List<RankedSeason.Standing> standings = season.standings();
        // page still runs after the empty notice: an empty list counts as one page, so page 1 adds
        // nothing and any higher page reports the page count.
        if (standings.isEmpty()) player.sendMessage(ChatColor.GRAY + "No qualified players yet.");
        for (RankedSeason.Standing standing : page(standings, page, player)) {
            // Places without a prize give 0 and get no prize suffix.
            int prize = season.prize(standing.place());
            player.sendMessage(ChatColor.GRAY + String.valueOf(standing.place()) + ". "
                    + standing.entry().name() + " - " + standing.entry().rating()
                    + " rating (" + rounds(standing.entry().rounds()) + ")"
                    + (prize > 0 ? " | " + prize + " prize credits" : ""));
        }
        // entries can hold players who are not in standings; such a player sees the rounds still
        // needed, e.g. a minimum of 5 with 3 played prints "2 rated rounds left to qualify".
        RankedSeason.Entry own = season.entries().get(player.getUniqueId());
        if (own != null) {
            Optional<RankedSeason.Standing> placed = standings.stream()
                    .filter(standing -> standing.player().equals(player.getUniqueId())).findFirst();
            String status = placed.map(standing -> "place " + standing.place()).orElseGet(() -> rounds(
                    season.minimumRounds() - own.rounds()) + " left to qualify");
            player.sendMessage(ChatColor.AQUA + "Your season rating: " + own.rating()
                    + " (" + rounds(own.rounds()) + ", " + status + ").");
        } else if (active) {
            player.sendMessage(ChatColor.AQUA + "Finish a rated FFA or Doubles round to earn your season rating.");
        }
        // An active season is never flagged, even when prizesPaid is false.
        if (!active && !season.prizesPaid()) {
            player.sendMessage(ChatColor.GRAY + "Prize delivery is pending.");
        }
    }

    /**
     * Lists seasons in the order given, each with the command that opens its leaderboard.
     */
    private static void history(Player player, java.util.List<RankedSeason> ended, int page) {
        player.sendMessage(ChatColor.GOLD + "Ranked season history");
        if (ended.isEmpty()) player.sendMessage(ChatColor.GRAY + "No ranked seasons have ended yet.");
        for (RankedSeason season : page(ended, page, player)) {
            player.sendMessage(ChatColor.GRAY + "Season " + season.number() + " closed " + season.ends()
                    + " | /ndg season leaderboard " + season.number());
        }
    }

    /**
     * Returns the slice for a 1-based page; the page count is at least 1, a header is printed only
     * when there are several pages, and a page past the end prints the page count and yields an
     * empty list.
     */
    private static <T> java.util.List<T> page(java.util.List<T> values, int requested, Player player) {
        int pages = Math.max(1, Bounds.ceilDiv(values.size(), PAGE_SIZE));
        if (requested > pages) {
            player.sendMessage(ChatColor.YELLOW + "This list has " + pages + (pages == 1 ? " page." : " pages."));
            return java.util.List.of();
        }
        if (pages > 1) player.sendMessage(ChatColor.GRAY + "Page " + requested + " of " + pages);
        // The end index is clamped to the items left, e.g. with 25 items page 3 starts at 20 and
        // ends at 25; requested is at least 1 because it comes from positiveNumber or the default.
        int start = (requested - 1) * PAGE_SIZE;
        return values.subList(start, start + Math.min(PAGE_SIZE, values.size() - start));
    }

    private static String rounds(int count) {
        return count + (count == 1 ? " rated round" : " rated rounds");
    }

    /**
     * Throwing NumberFormatException for values below 1 sends zero and negatives to the same usage
     * text as unparsable input.
     */
    private static int positiveNumber(String value) {
        int number = Integer.parseInt(value);
        if (number < 1) throw new NumberFormatException("Positive season and page numbers required");
        return number;
    }

    private static void help(Player player) {
        player.sendMessage(ChatColor.GRAY + "/ndg season leaderboard [current|season number] [page]");
        player.sendMessage(ChatColor.GRAY + "/ndg season history [page]");
    }

    /**
     * Season numbers are not suggested; "current" is the only third-position word, and only after
     * "leaderboard".
     */
    static List<String> complete(String[] arguments) {
        if (arguments.length == 2) return List.of("leaderboard", "history");
        return arguments.length == 3 && arguments[1].equalsIgnoreCase("leaderboard")
                ? List.of("current") : List.of();
    }
}
