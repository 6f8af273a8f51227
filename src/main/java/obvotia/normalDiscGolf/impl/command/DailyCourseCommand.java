/*
 * Serves the Daily Course: a paged leaderboard for today or a given date, ghost controls while a
 * daily round is active, and tab completion for these subcommands. `leaderboard` checks its
 * arguments before reading the board, and reads the board before paging, so that out-of-range
 * pages are rejected against the real row count.
 */
package obvotia.normalDiscGolf.impl.command;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.competition.DailyCompetition;
import obvotia.normalDiscGolf.impl.competition.DailyLeaderboard;
import obvotia.normalDiscGolf.impl.competition.StrokeStandings;
import obvotia.normalDiscGolf.impl.round.DailyRound;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

final class DailyCourseCommand {
    /**
     * Rows per leaderboard page, used both for the page count and for slicing.
     */
    private static final int PAGE_SIZE = 10;

    private DailyCourseCommand() {
    }

    static void leaderboard(Player player, String[] args) {
        // More than four arguments, or a second argument other than "leaderboard", gets the usage
        // text. A single argument shows page 1 for today.
        if (args.length > 4 || (args.length > 1 && !args[1].equalsIgnoreCase("leaderboard"))) {
            player.sendMessage(ChatColor.YELLOW + "Use /ndg daily play, /ndg daily leaderboard [today|YYYY-MM-DD] [page], or /ndg daily ghost.");
            return;
        }
        DailyCompetition daily = NDGManager.getInstance().getDailyCompetition();
        LocalDate date;
        int page;
        try {
            // A third argument other than "today" (any case) is parsed as an ISO-8601 date; a
            // missing or "today" argument uses the competition's own today, which the messages
            // call UTC. The page is the fourth argument, and defaults to 1.
            date = args.length >= 3 && !args[2].equalsIgnoreCase("today")
                    ? LocalDate.parse(args[2])
                    : daily.todayDate();
            page = args.length < 4 ? 1 : Integer.parseInt(args[3]);
        } catch (DateTimeParseException | NumberFormatException invalid) {
            player.sendMessage(ChatColor.RED + "Use a date like 2026-11-26 and a whole-number page.");
            return;
        }
        try {
            DailyLeaderboard board = daily.board(date);
            // A null board means no competition is stored for that date.
            if (board == null) {
                player.sendMessage(ChatColor.YELLOW + "There is no Daily Course leaderboard for " + date + " UTC.");
                return;
            }
            List<StrokeStandings.Standing> standings = board.standings();
            // The page count is a ceiling division with a minimum of one. For example, 23
            // standings give (23 + 9) / 10 = 3 pages, and an empty board still has page 1.
            int pages = Math.max(1, (standings.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            if (page < 1 || page > pages) {
                player.sendMessage(ChatColor.YELLOW + "Choose a leaderboard page from 1 to " + pages + ".");
                return;
            }
            player.sendMessage(ChatColor.AQUA + board.course().description());
            player.sendMessage(ChatColor.GOLD + "Daily leaderboard (" + page + "/" + pages + ")");
            // For example, page 3 of 23 standings is `subList(20, 23)`.
            List<StrokeStandings.Standing> rows = standings.subList((page - 1) * PAGE_SIZE, Math.min(page * PAGE_SIZE, standings.size()));
            for (StrokeStandings.Standing row : rows) player.sendMessage(ChatColor.GRAY + row.line());
            if (standings.isEmpty()) player.sendMessage(ChatColor.GRAY + "No completed scores yet.");
            // The full list is searched, so the player's place shows even when it falls off the
            // current page; only the first matching row is shown.
            for (StrokeStandings.Standing row : standings)
                if (row.entry().player().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.GREEN + "Your daily best: " + row.entry().score()
                            + " • Place " + row.place());
                    break;
                }
            // The hint to enter appears only for today's board.
            if (date.equals(daily.todayDate())) player.sendMessage(ChatColor.GRAY + "Use /ndg daily play to enter.");
        } catch (IOException failure) {
            NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getLogger()
                    .log(Level.WARNING, "Could not read daily leaderboard for " + date, failure);
            player.sendMessage(ChatColor.RED + "The Daily Course leaderboard is currently unavailable.");
        }
    }

    static void ghost(Player player, GameRound active, String[] args) {
        // Any `DailyRound` is accepted and its ghosts are used without a null check. The argument
        // mapping is the same as for course ghosts: "status" for two arguments, the lowercased
        // third for three, and otherwise an empty string.
        if (active instanceof DailyRound round) {
            round.play().ghosts().command(player, args.length == 2 ? "status" : args.length == 3
                    ? args[2].toLowerCase(Locale.ROOT) : "");
            return;
        }
        player.sendMessage(ChatColor.YELLOW + "Daily ghosts are available while playing the Daily Course.");
    }

    /**
     * Suggestions depend on which word is being typed. A length of 2 means the subcommand itself,
     * and a length of 3 means the word after "leaderboard" or "ghost". Anything else gets an empty
     * list.
     */
    static List<String> complete(String[] args) {
        if (args.length == 2) return java.util.List.of("play", "leaderboard", "ghost");
        if (args.length == 3 && args[1].equalsIgnoreCase("leaderboard")) return java.util.List.of("today");
        if (args.length == 3 && args[1].equalsIgnoreCase("ghost")) return java.util.List.of("on", "off", "play", "compare");
        return java.util.List.of();
    }
}
