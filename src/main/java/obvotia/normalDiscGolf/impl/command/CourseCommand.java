/*
 * Handles the /ndg course chat command for a player and supplies its tab completions. The list,
 * info, validate and play actions read saved courses from the CustomCourseStore and run without
 * edit permission. The editor actions need the edit permission and work on a per-player draft that
 * the store keeps under the player's UUID. A draft is opened with create or edit and changed one
 * hole at a time. It is then either saved, which first checks that the saved course has not
 * changed since the draft was opened, or discarded with cancel. The play action validates a saved
 * course and queues the player, or the player's whole party, through the RoundQueueManager.
 */
package obvotia.normalDiscGolf.impl.command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.course.custom.CustomCourse;
import obvotia.normalDiscGolf.impl.course.custom.CustomCourseStore;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.manager.round.queue.RoundQueueManager;
import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

/** Validation and draft editing for saved custom courses. */
final class CourseCommand {
    /**
     * EDIT gates the editor actions and the extra help lines; ADMIN also lets a player edit
     * courses owned by someone else.
     */
    private static final String EDIT = "ndg.course.edit", ADMIN = "ndg.course.admin";
    /**
     * Tab completion offers PUBLIC to everyone. EDITOR serves as the allowlist in execute, and any
     * action outside it that was not handled earlier gets a usage error.
     */
    private static final List<String> PUBLIC = List.of("list", "info", "play", "validate");
    private static final List<String> EDITOR = List.of("create", "edit", "tee", "basket", "par", "remove", "preview", "save", "cancel");
    private CourseCommand() {}

    /** Handles every /ndg course subcommand. */
    static void execute(Player player, String[] args, Function<RoundQueueManager.QueueResult, String> queueMessage) {
        NDGManager manager = NDGManager.getInstance();
        CustomCourseStore store = manager.getCustomCourses();
        UUID id = player.getUniqueId();

        if(args.length == 1) {
            player.sendMessage(ChatColor.AQUA + "/ndg course list | info <id> | play <id>");
            if(player.hasPermission(EDIT)) {
                player.sendMessage(ChatColor.GRAY + "/ndg course create <id> [name] or edit <id>");
                player.sendMessage(ChatColor.GRAY + "/ndg course tee <hole> | basket <hole> | par <hole> <2-6>");
                player.sendMessage(ChatColor.GRAY + "/ndg course preview | validate | save | remove <hole> | cancel");
            }
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        // This lookup is done once for all branches and is null when the player has no open draft.
        CustomCourseStore.Draft draft = store.draft(id);

        if(action.equals("list")) {
            list(player, store, args);
            return;
        }
        if(action.equals("info") || action.equals("validate")) {
            // With no ID and an open draft, info and validate act on the unsaved draft. Otherwise
            // named() loads a saved course, so "/ndg course validate" without a draft reports the
            // usage message.
            CustomCourse course = args.length == 2 && draft != null ? draft.snapshot() : named(player, store, args);
            if(course != null) {
                if(action.equals("validate")) {
                    validate(player, course);
                }
                else {
                    info(player, course);
                }
            }
            return;
        }
        if(action.equals("play")) {
            CustomCourse course = named(player, store, args);
            // Only a course whose validate() list is empty can be queued; checkErrors has already
            // shown each problem to the player.
            if(course == null || !checkErrors(player, course.validate())) return;
            Team party = manager.getPartyManager().getPartyById(id);
            // A party member who is not the owner is refused, while a player outside any party is
            // queued alone.
            if(party != null && !party.getOwner().equals(id)) {
                error(player, "Only the party leader can queue the party."); return;
            }
            List<UUID> ids = party == null ? List.of(id) : List.copyOf(party.getTeamMembers());
            RoundQueueManager.QueueResult result = manager.getRoundQueueManager().addPlayersToCustomCourse(ids, course);
            if(result != RoundQueueManager.QueueResult.SUCCESS) {
                error(player, queueMessage.apply(result)); return;
            }
            // Only members who are online get the confirmation, because Bukkit.getPlayer returns
            // null for offline players.
            ids.forEach(member -> {
                Player target = Bukkit.getPlayer(member);
                if(target != null) target.sendMessage(ChatColor.GREEN + "Queued for custom course " + course.name() + ".");
            });
            return;
        }
        // Unknown actions are reported before the permission check, so every player gets the same
        // usage hint.
        if(!EDITOR.contains(action)) {
            error(player, "Use /ndg course for available commands."); return;
        }
        if(!player.hasPermission(EDIT)) {
            error(player, "You need permission to edit custom courses."); return;
        }
        if(action.equals("create") || action.equals("edit")) {
            open(player, store, args, draft, action.equals("create")); return;
        }
        // Every action after create and edit changes or reads the open draft, so the draft must
        // exist.
        if(draft == null) {
            error(player, "Open a draft with /ndg course create or edit."); return;
        }
        switch(action) {
            case "tee", "basket", "par", "remove" -> changeHole(player, draft, action, args);
            case "preview" -> {
                // Marker positions are built from the player's current world, so previewing from
                // another world would place them wrongly.
                if(!draft.worldId().equals(player.getWorld().getUID())) {
                    error(player, "Return to the course world to preview its markers."); return;
                }
                CustomCourse course = draft.snapshot();
                course.layout().values().forEach(hole -> {
                    marker(player, hole.tee(), Color.LIME);
                    marker(player, hole.basket(), Color.ORANGE);
                });
                player.sendMessage(ChatColor.AQUA + "Draft markers shown. Tees are green and baskets are orange.");
            }
            case "save" -> save(player, store, draft);
            case "cancel" -> {
                store.closeDraft(id);
                player.sendMessage(ChatColor.YELLOW + "Course draft closed. Saved courses are still available.");
            }
            // This cannot be reached: EDITOR was checked above, create and edit have returned, and
            // every remaining EDITOR entry has its own case.
            default -> throw new IllegalStateException(action);
        }
    }

    /**
     * Edit copies a saved course into a new draft and allows only its owner or an ADMIN. Create
     * checks the new ID and the world first. Both are refused while a draft is already open.
     */
    private static void open(Player player, CustomCourseStore store, String[] args,
            CustomCourseStore.Draft draft, boolean create) {
        if(draft != null) {
            error(player, "Save or cancel your current draft first."); return;
        }
        if(!create) {
            CustomCourse course = named(player, store, args);
            if(course == null) return;
            if(!course.owner().equals(player.getUniqueId()) && !player.hasPermission(ADMIN)) {
                error(player, "Only the course owner or an administrator can edit it."); return;
            }
            store.openDraft(player.getUniqueId(), new CustomCourseStore.Draft(course));
            player.sendMessage(ChatColor.GREEN + "Editing course " + course.id() + ".");
            return;
        }
        // A missing ID becomes an empty string and goes through the same validId check as a typed
        // one.
        String id = args.length < 3 ? "" : args[2].toLowerCase(Locale.ROOT);
        if(!CustomCourseStore.validId(id)) {
            error(player, "Use an ID with 1–32 letters, digits, or hyphens."); return;
        }
        if(store.get(id) != null) {
            error(player, "A saved course already uses that ID."); return;
        }
        // Worlds that the round handler marks as course worlds are refused for new drafts.
        if(NDGManager.getInstance().getRoundHandler().isCourseWorld(player.getWorld())) {
            error(player, "Create custom courses in a permanent world."); return;
        }
        // The name defaults to the ID. Otherwise the remaining words are joined with spaces, so
        // "create river River Run" gets the name "River Run".
        String name = args.length == 3 ? id : String.join(" ", Arrays.copyOfRange(args, 3, args.length)).trim();
        // A name containing the § formatting character is rejected, as are blank names and names
        // over 40 characters.
        if(name.isBlank() || name.length() > 40 || name.indexOf('§') >= 0) {
            error(player, "Use a plain course name of 1–40 characters."); return;
        }
        store.openDraft(player.getUniqueId(), new CustomCourseStore.Draft(
                id, name, player.getUniqueId(), player.getWorld()));
        player.sendMessage(ChatColor.GREEN + "Started course draft " + id + ".");
    }

    /**
     * Players give holes as 1–18, and the draft stores them at index number − 1. Par takes exactly
     * four arguments and the other actions exactly three, so "/ndg course par 3 4" sets index 2 to
     * par 4.
     */
    private static void changeHole(Player player, CustomCourseStore.Draft draft,
            String action, String[] args) {
        // A missing or non-numeric hole becomes -1, which fails the range check below.
        int number = args.length < 3 ? -1 : integer(args[2]);
        if(number < 1 || number > 18 || args.length != (action.equals("par") ? 4 : 3)) {
            error(player, "Use /ndg course " + action + " <hole 1–18>"
                    + (action.equals("par") ? " <2–6>." : "."));
            return;
        }
        int index = number - 1;
        if(action.equals("remove")) {
            if(draft.remove(index)) player.sendMessage(ChatColor.YELLOW + "Removed hole " + number + " from the draft.");
            else error(player, "That hole is not in the draft.");
            return;
        }
        CustomCourse.Hole hole = draft.hole(index);
        if(action.equals("par")) {
            int par = integer(args[3]);
            if(par < 2 || par > 6) {
                error(player, "Par must be from 2 to 6."); return;
            }
            draft.set(index, hole.withPar(par));
            player.sendMessage(ChatColor.GREEN + "Set hole " + number + " par to " + par + ".");
            return;
        }
        // Tee and basket anchors come from where the player stands, so the player must be in the
        // draft's world and on the ground.
        if(!draft.worldId().equals(player.getWorld().getUID())) {
            error(player, "Place anchors in the draft's world."); return;
        }
        if(!player.isOnGround()) {
            error(player, "Stand on the block where the " + action + " should go."); return;
        }
        Location location = player.getLocation();
        // The anchor is the block coordinates of the player's position, so it always lies on a
        // whole block.
        CourseGrid.GridPoint point = new CourseGrid.GridPoint(
                location.getBlockX(), location.getBlockY(), location.getBlockZ());
        boolean tee = action.equals("tee");
        draft.set(index, tee ? hole.withTee(point) : hole.withBasket(point));
        marker(player, point, tee ? Color.LIME : Color.ORANGE);
        player.sendMessage(ChatColor.GREEN + "Placed hole " + number + " " + action + " at "
                + point.x() + ", " + point.y() + ", " + point.z() + ".");
    }

    /**
     * Unset anchors (null) are skipped. Player.spawnParticle shows the 24 dust particles one block
     * above the centred point only to this player.
     */
    private static void marker(Player player, CourseGrid.GridPoint point, Color color) {
        if(point == null) return;
        player.spawnParticle(BukkitCompatibility.DUST,
                CustomCourse.centered(player.getWorld(), point).add(0, 1, 0),
                24, 0.42, 0.65, 0.42, 0, new Particle.DustOptions(color, 1.2f));
    }

    /**
     * The draft is validated before writing. A false result from store.save means the stored
     * course differs from draft.previous(), and the draft stays open in that case and on
     * IOException.
     */
    private static void save(Player player, CustomCourseStore store, CustomCourseStore.Draft draft) {
        CustomCourse course = draft.snapshot();
        if(!checkErrors(player, course.validate())) return;
        try {
            if(!store.save(course, draft.previous())) {
                error(player, "This course changed since you opened the draft. Cancel it and open the latest course.");
                return;
            }
            // The draft is closed only after a successful write, so a failed save loses no edits.
            store.closeDraft(player.getUniqueId());
            player.sendMessage(ChatColor.GREEN + "Saved custom course " + course.id()
                    + ". Play with /ndg course play " + course.id() + ".");
        }
        catch(IOException failure) {
            NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getLogger()
                    .warning("Could not save course " + draft.id() + ": " + failure.getMessage());
            error(player, "The course could not be saved. Your draft is still open.");
        }
    }

    private static void validate(Player player, CustomCourse course) {
        if(checkErrors(player, course.validate())) {
            player.sendMessage(ChatColor.GREEN + "Course is valid. " + course.holes()
                    + " hole(s), par " + totalPar(course) + ".");
        }
    }

    /**
     * Returns true when the list is empty. Otherwise it sends a count line and then each problem,
     * and returns false so callers stop.
     */
    private static boolean checkErrors(Player player, List<String> errors) {
        if(errors.isEmpty()) return true;
        error(player, "Course validation found " + errors.size() + " problem(s).");
        errors.forEach(issue -> error(player, issue));
        return false;
    }

    /**
     * Needs exactly the action and one ID. The ID is lower-cased to match create, which stores IDs
     * in lower case.
     */
    private static CustomCourse named(Player player, CustomCourseStore store, String[] args) {
        if(args.length != 3) {
            error(player, "Use /ndg course " + args[1] + " <id>.");
            return null;
        }
        CustomCourse course = store.get(args[2].toLowerCase(Locale.ROOT));
        if(course == null) error(player, "No saved course uses that ID. See /ndg course list.");
        return course;
    }

    private static void info(Player player, CustomCourse course) {
        player.sendMessage(ChatColor.AQUA + course.name() + " (" + course.id() + ") in " + course.worldName());
        // Holes are shown in index order and numbered from 1, so the hole at index 0 appears as
        // "Hole 1".
        course.layout().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            CustomCourse.Hole h = e.getValue();
            player.sendMessage(ChatColor.GRAY + "Hole " + (e.getKey() + 1) + " • Par "
                    + (h.par() == null ? "unset" : h.par()) + " • Tee " + point(h.tee())
                    + " • Basket " + point(h.basket()));
        });
    }

    private static String point(CourseGrid.GridPoint point) {
        return point == null ? "unset" : point.x() + ", " + point.y() + ", " + point.z();
    }

    private static void list(Player player, CustomCourseStore store, String[] args) {
        List<CustomCourse> courses = List.copyOf(store.courses());
        if(courses.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "There are no saved courses yet."); return;
        }
        // Pages hold 8 courses, and this rounds up. For example, 17 courses give (17 + 7) / 8 = 3
        // pages, and page 3 shows subList(16, 17).
        int pages = (courses.size() + 7) / 8;
        // With no page argument the first page is shown. A non-number becomes -1, and extra
        // arguments fail the length check below.
        int page = args.length == 2 ? 1 : integer(args[2]);
        if(page < 1 || page > pages || args.length > 3) {
            error(player, "Choose a course list page from 1 to " + pages + "."); return;
        }
        player.sendMessage(ChatColor.AQUA + "Saved courses (" + page + "/" + pages + ")");
        for(CustomCourse course : courses.subList((page - 1) * 8, Math.min(page * 8, courses.size())))
            player.sendMessage(ChatColor.GRAY + course.id() + " • " + course.name()
                    + " • " + course.holes() + " hole(s), par " + totalPar(course));
    }

    private static int totalPar(CustomCourse course) {
        // The total is the sum of the values in holePars().
        return course.holePars().values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * Returns -1 for text that is not a whole number. Every caller rejects values below 1 (or
     * below 2 for par), so -1 always reads as invalid.
     */
    private static int integer(String text) {
        try { return Integer.parseInt(text); }
        catch(NumberFormatException ignored) { return -1; }
    }

    private static void error(Player player, String text) {
        player.sendMessage(ChatColor.RED + text);
    }

    /**
     * The second argument completes to the action names, with EDITOR added only for EDIT holders.
     * The third completes to saved course IDs for actions that take one, and the fourth to par
     * values 2–6.
     */
    static List<String> complete(Player player, String[] args) {
        if(args.length == 2) {
            ArrayList<String> commands = new ArrayList<>(PUBLIC);
            if(player.hasPermission(EDIT)) commands.addAll(EDITOR);
            return commands;
        }
        if(args.length == 3 && List.of("info", "play", "edit", "validate")
                .contains(args[1].toLowerCase(Locale.ROOT))) {
            return NDGManager.getInstance().getCustomCourses().courses().stream()
                    .map(CustomCourse::id).toList();
        }
        if(args.length == 4 && args[1].equalsIgnoreCase("par")) {
            return List.of("2", "3", "4", "5", "6");
        }
        return List.of();
    }
}
