/*
 * Routes /ndg featured commands. With no arguments a player gets the Featured Courses menu,
 * "challenge" is delegated to FeaturedChallengeCommand, and every other form takes exactly an
 * action and a share code. "pin" and "unpin" change the shelf for any sender holding the manage
 * permission. Player actions are mapped to CourseLibraryCommand.SharedAction and run through
 * CourseLibraryCommand.useSharedEntry against the featured entry for that code. Storage errors are
 * reported to the sender and logged with the action name.
 */
package obvotia.normalDiscGolf.impl.command;

import java.io.IOException;
import java.util.Locale;
import java.util.function.Function;
import java.util.logging.Level;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.course.library.CourseLibraryEntry;
import obvotia.normalDiscGolf.impl.course.library.CourseLibraryStore;
import obvotia.normalDiscGolf.impl.gui.FeaturedCoursesMenu;
import obvotia.normalDiscGolf.impl.manager.round.queue.RoundQueueManager;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Exposes the server-promoted course shelf and narrowly scoped permission-based promotion tools. */
final class FeaturedCoursesCommand {
    private FeaturedCoursesCommand() {}

    static void execute(CommandSender sender, String[] args, Function<RoundQueueManager.QueueResult, String> queueMessage) {
        // The menu and challenge routes need a Player; a console sender falls through to the
        // argument checks below.
        if (args.length == 1 && sender instanceof Player player) {
            FeaturedCoursesMenu.open(player);
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("challenge") && sender instanceof Player player) {
            FeaturedChallengeCommand.execute(player, args, queueMessage);
            return;
        }
        if (args.length != 3) { usage(sender); return; }
        String action = args[1].toLowerCase(Locale.ROOT);
        // Share codes are uppercased so lookups and pins do not depend on the case the sender
        // typed.
        String code = args[2].toUpperCase(Locale.ROOT);
        var manager = NDGManager.getInstance();
        CourseLibraryStore library = manager.getCourseLibrary();
        try {
            // Pin and unpin are handled before the Player check, so non-player senders such as the
            // console can use them.
            if (action.equals("pin") || action.equals("unpin")) { update(sender, library, action, code); return; }
            CourseLibraryCommand.SharedAction shared = switch (action) {
                case "preview" -> CourseLibraryCommand.SharedAction.PREVIEW;
                case "save" -> CourseLibraryCommand.SharedAction.SAVE;
                case "play" -> CourseLibraryCommand.SharedAction.PLAY;
                case "board" -> CourseLibraryCommand.SharedAction.BOARD;
                case "records" -> CourseLibraryCommand.SharedAction.RECORDS;
                case "play-record" -> CourseLibraryCommand.SharedAction.PLAY_RECORD;
                default -> null;
            };
            // For the remaining actions, an unknown action word or a non-player sender gets usage
            // text.
            if (!(sender instanceof Player player) || shared == null) { usage(sender); return; }
            // The code must still be on the featured shelf. If it was unpinned after the menu was
            // built, the player is told and the refreshed menu is reopened.
            CourseLibraryEntry entry = library.resolveFeatured(code).orElse(null);
            if (entry == null) {
                player.sendMessage(ChatColor.RED + "That course is no longer on the Featured Courses shelf.");
                FeaturedCoursesMenu.open(player);
                return;
            }
            Team party = manager.getPartyManager().getPartyById(player.getUniqueId());
            // The queue eligibility check runs only for actions that queue a round, so the
            // non-queueing actions go ahead even when canQueue would refuse.
            if (shared.queues() && !CourseLibraryCommand.canQueue(player, party)) return;
            CourseLibraryCommand.useSharedEntry(player, library, shared, code, entry, party, true, queueMessage);
        } catch (IOException exception) {
            sender.sendMessage(ChatColor.RED + "Could not complete that Featured Courses action. Please try again.");
            NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class)
                    .getLogger().log(Level.WARNING, "Featured Courses " + action + " failed", exception);
        }
    }

    /**
     * Requires the manage permission. A failed pin returns early, so the menu reopens only after a
     * successful pin or after any unpin attempt, and only for player senders.
     */
    private static void update(CommandSender sender, CourseLibraryStore library, String action, String code) throws IOException {
        if (!sender.hasPermission("ndg.course.featured.manage")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to manage Featured Courses.");
            return;
        }
        if (action.equals("pin")) {
            switch (library.pin(code)) {
                case UNAVAILABLE -> { sender.sendMessage(ChatColor.RED + "That course share code is invalid or unavailable."); return; }
                case ALREADY_PINNED -> { sender.sendMessage(ChatColor.YELLOW + "That course is already featured."); return; }
                case PINNED -> sender.sendMessage(ChatColor.GREEN + "Course pinned to Featured Courses.");
            }
        } else {
            if (library.unpin(code)) sender.sendMessage(ChatColor.GREEN + "Course removed from Featured Courses.");
            else sender.sendMessage(ChatColor.YELLOW + "That course is no longer on the Featured Courses shelf.");
        }
        if (sender instanceof Player player) FeaturedCoursesMenu.open(player);
    }

    /**
     * Senders with the manage permission see the pin and unpin syntax; everyone else is pointed to
     * the browsing command.
     */
    private static void usage(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + (sender.hasPermission("ndg.course.featured.manage")
                ? "Use /ndg featured pin <code> or /ndg featured unpin <code>." : "Use /ndg featured to browse Featured Courses."));
    }
}
