/*
 * Handles the Course Library subcommands. With a single argument it opens the library menu;
 * otherwise the second argument selects an action and the third is either a course UUID the player
 * owns or a share code. Owned-course actions go through `useOwnedCourse` and code actions through
 * `useShare` and then `useSharedEntry`; both read and change the `CourseLibraryStore` and then
 * reopen a details menu, the records views or the round queue. The four queueing actions are
 * checked against party leadership before dispatch, and any `IOException` from the store is caught
 * once in `execute`.
 */
package obvotia.normalDiscGolf.impl.command;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.course.library.CourseLibraryEntry;
import obvotia.normalDiscGolf.impl.course.library.CourseLibraryStore;
import obvotia.normalDiscGolf.impl.gui.CourseDetailsMenu;
import obvotia.normalDiscGolf.impl.gui.CourseLibraryMenu;
import obvotia.normalDiscGolf.impl.manager.round.queue.RoundQueueManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

final class CourseLibraryCommand {
    /**
     * Actions on a course reached by share code; `useSharedEntry` branches on these, and
     * `queues()` is true only for `PLAY` and `PLAY_RECORD`.
     */
    enum SharedAction {
        PREVIEW, SAVE, PLAY, BOARD, RECORDS, PLAY_RECORD;

        boolean queues() {
            return this == PLAY || this == PLAY_RECORD;
        }
    }

    private CourseLibraryCommand() {
    }

    /**
     * `queueMessage` turns a failed `QueueResult` into chat text. A bare command (one argument)
     * opens the menu before the manager or store is touched.
     */
    static void execute(Player player, String[] args, Function<RoundQueueManager.QueueResult, String> queueMessage) {
        if (args.length == 1) { CourseLibraryMenu.open(player); return; }
        NDGManager manager = NDGManager.getInstance();
        CourseLibraryStore store = manager.getCourseLibrary();
        String action = args[1].toLowerCase(Locale.ROOT);
        UUID owner = player.getUniqueId();
        try {
            // A bare "code" prompts for a code; this runs before the length check, which would
            // otherwise send the usage text for two arguments.
            if (action.equals("code") && args.length == 2) { CourseLibraryMenu.promptForCode(player); return; }
            // "rename" needs at least four arguments so the name can span several words; every
            // other action needs exactly three. For example, "library share <id> extra" has four
            // and gets the usage text.
            if (args.length < 3 || (action.equals("rename") ? args.length < 4 : args.length != 3)) { usage(player); return; }
            // The party is looked up by the player's UUID and may be null for a solo player;
            // `canQueue` and `queue` both accept null.
            Team party = manager.getPartyManager().getPartyById(owner);
            // Only actions that join the round queue need the leader check; "record-code" counts
            // because it maps to `PLAY_RECORD`.
            if ((action.equals("play") || action.equals("play-code") || action.equals("play-record") || action.equals("record-code"))
                    && !canQueue(player, party)) return;
            switch (action) {
                case "play", "play-record", "records", "board", "rename", "share", "revoke", "favorite", "unfavorite", "manage" ->
                        useOwnedCourse(player, store, action, args, party, queueMessage);
                // "code" with an argument falls to `PREVIEW` in `useShare`.
                case "save-code", "play-code", "board-code", "records-code", "record-code", "code" -> useShare(player, store, action, args[2], party, queueMessage);
                default -> usage(player);
            }
        } catch (IOException failure) {
            // The player sees a generic error, while the log records the action, the player's UUID
            // and the exception.
            player.sendMessage(ChatColor.RED + "Could not complete that Course Library action. Please try again.");
            NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getLogger()
                    .log(Level.WARNING, "Course Library " + action + " failed for " + owner, failure);
        }
    }

    private static void useOwnedCourse(Player player, CourseLibraryStore store, String action, String[] args,
            Team party, Function<RoundQueueManager.QueueResult, String> queueMessage) throws IOException {
        UUID id;
        // A malformed UUID gets the same message as a missing course, so the player can't tell the
        // two apart.
        try { id = UUID.fromString(args[2]); } catch (IllegalArgumentException invalid) { unavailable(player); return; }
        UUID owner = player.getUniqueId();
        // The lookup is keyed by the owner as well as the id, so an id from another player's
        // library is not found.
        CourseLibraryEntry entry = store.find(owner, id).orElse(null);
        if (entry == null) { unavailable(player); return; }
        switch (action) {
            case "manage" -> openOwned(player, store, entry);
            case "play", "play-record" -> queue(player, entry, party, action.equals("play-record"), queueMessage);
            case "records" -> CourseRecordsCommand.records(player, entry);
            case "board" -> CourseRecordsCommand.board(player, entry, "library manage " + id, "library records " + id);
            case "favorite", "unfavorite" -> {
                boolean favorite = action.equals("favorite");
                // `setFavorite` returns the updated entry, and that entry is what the menu reopens
                // with.
                CourseLibraryEntry updated = store.setFavorite(owner, id, favorite).orElse(null);
                if (updated == null) { unavailable(player); return; }
                player.sendMessage(ChatColor.GREEN + (favorite ? "Added to your favorites." : "Removed from your favorites."));
                openOwned(player, store, updated);
            }
            case "rename" -> {
                String name;
                // The name is the words from index 3 onward joined by spaces. For example,
                // [library, rename, id, Pine, Hollow] gives "Pine Hollow". Messages from failed
                // validation are shown to the player as they are.
                try { name = CourseLibraryEntry.validateName(String.join(" ", Arrays.copyOfRange(args, 3, args.length))); }
                catch (IllegalArgumentException invalid) { player.sendMessage(ChatColor.RED + invalid.getMessage()); return; }
                if (!store.rename(owner, id, name)) { unavailable(player); return; }
                player.sendMessage(ChatColor.GREEN + "Course renamed to " + name + ".");
                // The reopened menu gets an entry rebuilt here with the new name, not one read
                // back from the store.
                openOwned(player, store, new CourseLibraryEntry(entry.course(), name, entry.favorite()));
            }
            case "share" -> {
                Optional<String> code = store.share(owner, id);
                if (code.isEmpty()) { unavailable(player); return; }
                player.closeInventory();
                player.sendMessage(ChatColor.GREEN + "Share code for " + entry.displayName() + ": " + code.get());
                // The copy button is a Bungee chat component that puts the code on the clipboard
                // when clicked. It is sent through `spigot()`, because a plain `sendMessage` takes
                // only strings.
                TextComponent copy = new TextComponent("[Copy " + code.get() + "]");
                copy.setColor(net.md_5.bungee.api.ChatColor.AQUA);
                copy.setClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, code.get()));
                player.spigot().sendMessage(copy);
            }
            // A success message appears only when `revokeShare` returns true, but the menu is
            // reopened in both cases; `openOwned` reads the share code again, so the menu shows
            // the current state.
            case "revoke" -> { if (store.revokeShare(owner, id)) player.sendMessage(ChatColor.GREEN + "Course share code revoked."); openOwned(player, store, entry); }
            // Reached only if the action list in `execute` routes an action that this switch does
            // not handle.
            default -> throw new IllegalArgumentException("Unexpected Course Library action");
        }
    }

    private static void useShare(Player player, CourseLibraryStore store, String action, String input, Team party,
            Function<RoundQueueManager.QueueResult, String> queueMessage) throws IOException {
        // An invalid code and an unavailable course give one shared message.
        CourseLibraryEntry entry = store.resolveShare(input).orElse(null);
        if (entry == null) { player.sendMessage(ChatColor.RED + "That course share code is invalid or unavailable."); return; }
        SharedAction sharedAction = switch (action) {
            case "play-code" -> SharedAction.PLAY;
            case "save-code" -> SharedAction.SAVE;
            case "board-code" -> SharedAction.BOARD;
            case "records-code" -> SharedAction.RECORDS;
            case "record-code" -> SharedAction.PLAY_RECORD;
            default -> SharedAction.PREVIEW;
        };
        // Codes typed into the command are never featured; the raw input is passed on, and
        // upper-casing happens only for the menu.
        useSharedEntry(player, store, sharedAction, input, entry, party, false, queueMessage);
    }

    /**
     * Queue, records and board each return early; `SAVE` and `PREVIEW` both end in the shared
     * details menu. `featured` only changes the commands that the board's back and chat buttons
     * run.
     */
    static void useSharedEntry(Player player, CourseLibraryStore store, SharedAction action, String code,
            CourseLibraryEntry entry, Team party, boolean featured,
            Function<RoundQueueManager.QueueResult, String> queueMessage) throws IOException {
        if (action.queues()) {
            queue(player, entry, party, action == SharedAction.PLAY_RECORD, queueMessage);
            return;
        }
        if (action == SharedAction.RECORDS) {
            CourseRecordsCommand.records(player, entry);
            return;
        }
        if (action == SharedAction.BOARD) {
            // For example, code "ab12" that is not featured gives "library code ab12" and "library
            // records-code ab12"; `board` then prefixes "ndg ".
            CourseRecordsCommand.board(player, entry, (featured ? "featured preview " : "library code ") + code,
                    (featured ? "featured records " : "library records-code ") + code);
            return;
        }
        UUID owner = player.getUniqueId();
        boolean saved;
        if (action == SharedAction.SAVE) {
            boolean added = store.save(owner, entry);
            player.sendMessage(ChatColor.GREEN + (added ? "Shared course saved to your Course Library." : "This layout is already in your Course Library."));
            // `save` returns false when the layout is already stored, yet the menu still shows it
            // as saved in both cases.
            saved = true;
        } else {
            // A preview marks the course as saved when the player's library already holds its
            // course id.
            saved = store.find(owner, entry.course().id()).isPresent();
        }
        CourseDetailsMenu.openShared(player, entry, code.toUpperCase(Locale.ROOT), saved, featured);
    }

    static boolean canQueue(Player player, Team party) {
        // A player with no party can always queue; a party member can queue only as the party
        // owner.
        if (party != null && !party.getOwner().equals(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "Only the party leader can queue the party."); return false;
        }
        return true;
    }

    private static void openOwned(Player player, CourseLibraryStore store, CourseLibraryEntry entry) throws IOException {
        // A null code tells the owned menu that the course has no active share.
        String code = store.shareCode(player.getUniqueId(), entry.course().id()).orElse(null);
        CourseDetailsMenu.openOwned(player, entry, code);
    }

    private static void queue(Player player, CourseLibraryEntry entry, Team party, boolean forRecord,
            Function<RoundQueueManager.QueueResult, String> queueMessage) {
        // A solo player queues alone; a party queues all its members.
        Collection<UUID> members = party == null ? List.of(player.getUniqueId()) : party.getTeamMembers();
        RoundQueueManager.QueueResult result = NDGManager.getInstance().getRoundQueueManager()
                .addPlayersToSavedCourse(members, entry.course(), forRecord);
        if (result != RoundQueueManager.QueueResult.SUCCESS) {
            // On failure the inventory stays open and only the caller's message is shown.
            player.sendMessage(ChatColor.RED + queueMessage.apply(result)); return;
        }
        player.closeInventory();
        String course = entry.displayName() + " from the Course Library.";
        if (party == null) player.sendMessage(ChatColor.GREEN + "Queued " + course);
        else for (UUID member : members) {
            Player online = Bukkit.getPlayer(member);
            if (online != null) online.sendMessage(ChatColor.GREEN + "Your party queued " + course);
        }
    }

    private static void unavailable(Player player) { player.sendMessage(ChatColor.RED + "That course is unavailable in your library."); }
    private static void usage(Player player) {
        player.sendMessage(ChatColor.YELLOW + "Use /ndg library to browse courses or /ndg library code <code> to open a shared layout.");
    }
}
