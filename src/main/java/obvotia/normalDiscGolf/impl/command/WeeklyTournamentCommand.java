/*
 * Serves the tournament subcommand: it shows the upcoming weekly event and the player's sign-up
 * state, signs the player up or withdraws them, and prints standings for a given date or, without
 * one, for whatever the store returns for a null date. All data comes from the WeeklyTournaments
 * held by NDGManager. A malformed date gets its own message, and an IOException from the store is
 * logged and reported as unavailable data. complete offers only the subcommand names.
 */
package obvotia.normalDiscGolf.impl.command;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.competition.StrokeStandings;
import obvotia.normalDiscGolf.impl.competition.WeeklyTournament;
import obvotia.normalDiscGolf.impl.competition.WeeklyTournaments;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

final class WeeklyTournamentCommand {
    private WeeklyTournamentCommand() {
    }

    static void execute(Player player, String[] arguments) {
        WeeklyTournaments weeklyTournaments = NDGManager.getInstance().getWeeklyTournaments();
        // A bare call (length 1) shows status.
        String subcommand = arguments.length == 1 ? "status" : arguments[1].toLowerCase(Locale.ROOT);
        try {
            // Only standings takes a third argument, a YYYY-MM-DD date for LocalDate.parse;
            // without one, null asks the store for its default event.
            if (subcommand.equals("standings") && arguments.length <= 3)
                standings(player, weeklyTournaments.standings(arguments.length == 3 ? LocalDate.parse(arguments[2]) : null));
            else if (arguments.length <= 2) switch (subcommand) {
                case "status" -> status(player, weeklyTournaments);
                // signUp returns the text to show; the boolean is true for signup and false for
                // withdraw, so both share one path.
                case "signup", "withdraw" -> player.sendMessage(
                        ChatColor.AQUA + weeklyTournaments.signUp(player, subcommand.equals("signup")));
                default -> help(player);
            }
            else help(player);
        } catch (DateTimeParseException invalidDate) {
            player.sendMessage(ChatColor.RED + "Use /ndg tournament standings with a YYYY-MM-DD date.");
        } catch (IOException failure) {
            NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getLogger().log(
                    Level.WARNING, "Weekly tournament command failed", failure
            );
            player.sendMessage(ChatColor.RED + "Weekly tournament data is currently unavailable.");
        }
    }

    private static void status(Player player, WeeklyTournaments weeklyTournaments) throws IOException {
        // Uses the same null query as plain standings; a running event is announced before the
        // upcoming one, so both can appear together.
        WeeklyTournament latest = weeklyTournaments.standings(null);
        if (latest != null && latest.status() == WeeklyTournament.Status.RUNNING) {
            player.sendMessage(ChatColor.GOLD + "The weekly tournament for "
                    + latest.definition().date() + " is in progress.");
        }
        WeeklyTournament event = weeklyTournaments.upcoming();
        // A null upcoming event ends the output here, without the help line.
        if (event == null) {
            player.sendMessage(ChatColor.YELLOW + "Weekly tournament registration is disabled.");
            return;
        }

        WeeklyTournament.Definition definition = event.definition();
        player.sendMessage(ChatColor.GOLD + "Weekly tournament starts: " + definition.start());
        player.sendMessage(ChatColor.GRAY + "Registration "
                + (event.registrationOpen(weeklyTournaments.now()) ? "is open" : "opens " + definition.opens())
                + " • " + event.entrants().size() + "/" + definition.capacity() + " signed up • "
                + definition.holes() + (definition.holes() == 1 ? " hole" : " holes"));
        // entrants maps each player's UUID to the string printed for them.
        if (event.entrants().containsKey(player.getUniqueId())) {
            player.sendMessage(ChatColor.GREEN + "You are signed up.");
        }
        help(player);
    }

    private static void standings(Player player, WeeklyTournament event) {
        if (event == null) {
            player.sendMessage(ChatColor.YELLOW + "No weekly tournament standings are available yet.");
            return;
        }
        player.sendMessage(ChatColor.GOLD + "Weekly tournament standings - "
                + event.definition().date() + " UTC");
        switch (event.status()) {
            case SCHEDULED -> player.sendMessage(ChatColor.GRAY
                    + "This event starts " + event.definition().start() + ".");
            case RUNNING -> player.sendMessage(ChatColor.GRAY + "The tournament is in progress.");
            case CANCELED -> player.sendMessage(ChatColor.YELLOW + "Canceled. " + event.note());
            case FINISHED -> {
                if (event.results().isEmpty()) {
                    player.sendMessage(ChatColor.GRAY + "No player completed the tournament.");
                }
                // Places come from StrokeStandings.rank, and each place is looked up in the
                // definition's prize table; 0 leaves out the prize suffix.
                for (StrokeStandings.Standing standing : StrokeStandings.rank(event.results())) {
                    int reward = event.definition().prize(standing.place());
                    player.sendMessage(ChatColor.GRAY + standing.line() + (reward > 0
                            ? " • " + reward + " prize credits" : ""));
                }
                // Entrants without a result are listed after the ranked players, sorted by their
                // string ignoring case; those in starters show as not finishing, the rest as not
                // starting.
                Set<UUID> scored = event.results().stream()
                        .map(StrokeStandings.Entry::player)
                        .collect(Collectors.toSet());
                event.entrants().entrySet().stream()
                        .sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
                        .filter(entry -> !scored.contains(entry.getKey()))
                        .forEach(entry -> player.sendMessage(ChatColor.GRAY + entry.getValue() + " - "
                                + (event.starters().contains(entry.getKey()) ? "Did not finish" : "Did not start")));
                // Pending prizes are mentioned only for finished events.
                if (!event.prizesPaid()) player.sendMessage(ChatColor.GRAY + "Prize delivery is pending.");
            }
        }
    }

    private static void help(Player player) {
        player.sendMessage(ChatColor.GRAY + "/ndg tournament signup | withdraw | standings [YYYY-MM-DD]");
    }

    static List<String> complete(String[] arguments) {
        // Standings dates are not suggested.
        return arguments.length == 2 ? List.of("signup", "withdraw", "standings", "status") : List.of();
    }
}
