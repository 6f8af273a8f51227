/*
 * Shows records for a library course, ranking the stored scores with `StrokeStandings` and showing
 * them in a menu (`board`) or in chat (`records`). It also forwards ghost subcommands to a live
 * saved-layout round.
 */
package obvotia.normalDiscGolf.impl.command;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.competition.StrokeStandings;
import obvotia.normalDiscGolf.impl.course.library.CourseLibraryEntry;
import obvotia.normalDiscGolf.impl.gui.CourseRecordsMenu;
import obvotia.normalDiscGolf.impl.round.RoundImpl;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

final class CourseRecordsCommand {
    private CourseRecordsCommand() {
    }

    /**
     * `back` and `chat` are given without the leading "ndg ", which is added here for the menu
     * buttons.
     */
    static void board(Player player, CourseLibraryEntry entry, String back, String chat) throws IOException {
        CourseRecordsMenu.open(player, entry, standings(entry), "ndg " + back, "ndg " + chat);
    }

    static void records(Player player, CourseLibraryEntry entry) throws IOException {
        List<StrokeStandings.Standing> standings = standings(entry);
        player.closeInventory();
        player.sendMessage(ChatColor.GOLD + "Course records • " + entry.displayName());
        if (standings.isEmpty()) player.sendMessage(ChatColor.GRAY + "Hole out on every hole in a saved-layout stroke round to post a score.");
        // At most the top ten are listed; with no scores, a hint on how to post one is shown
        // instead.
        for (StrokeStandings.Standing standing : standings.subList(0, Math.min(10, standings.size())))
            player.sendMessage(ChatColor.GRAY + standing.line());
        // The whole list is searched, so the player's best is shown even when it ranks below
        // tenth; only the first match is shown.
        for (StrokeStandings.Standing standing : standings)
            if (standing.entry().player().equals(player.getUniqueId())) {
                player.sendMessage(ChatColor.AQUA + "Your course best: " + standing.entry().score() + " • Place " + standing.place());
                return;
            }
    }

    private static List<StrokeStandings.Standing> standings(CourseLibraryEntry entry) throws IOException {
        return StrokeStandings.rank(NDGManager.getInstance().getCourseRecords().scores(entry.course()).values());
    }

    static void ghost(Player player, GameRound active, String[] args) {
        // Only a `RoundImpl` that is a library replay and has ghosts accepts the command. With two
        // arguments the ghost command gets "status", with three it gets the lowercased third
        // argument, and otherwise an empty string.
        if (active instanceof RoundImpl live && live.getCourse().isLibraryReplay() && live.play().ghosts() != null) {
            live.play().ghosts().command(player, args.length == 2 ? "status" : args.length == 3 ? args[2].toLowerCase(Locale.ROOT) : "");
            return;
        }
        player.sendMessage(ChatColor.YELLOW + "Course ghosts are available while playing a saved-layout stroke round.");
    }
}
