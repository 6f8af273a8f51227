/*
 * Shows one player's saved courses as a paginated chest menu and turns clicks into library
 * commands. open loads the entries through the course library, the constructor sorts them once and
 * keeps a favorites-only copy, and onOpen draws the first page. The mutable page number and
 * favorites toggle are shared by onClick and render: every page or filter change updates them and
 * then redraws the whole inventory. Clicking a course hands its id to "ndg library play" or "ndg
 * library manage", while footer slots switch to other screens or to the share-code prompt.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.course.library.CourseLibraryEntry;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;

/**
 * Paginated browser of the saved-course Library.
 *
 * <p>Courses are listed Favorites first, then by name and course id. Footer
 * slots lead back to the Clubhouse, to the Featured Challenge, toggle the
 * Favorites filter (which resets to the first page), and open share-code
 * entry.</p>
 */
public final class CourseLibraryMenu extends InventoryGUI {
    /**
     * Raw slot of the first course icon; row 0 (slots 0–8) is the header, so courses fill slots 9
     * to 44 and the footer row starts at 45.
     */
    private static final int FIRST_ENTRY = 9;

    /** Four content rows between the header row and the footer row. */
    private static final int PAGE_SIZE = 36;

    private final List<CourseLibraryEntry> courses;
    private final List<CourseLibraryEntry> favorites;
    /**
     * Chooses which list visibleCourses returns; flipped by the slot 51 button.
     */
    private boolean favoritesOnly;
    /**
     * Zero-based page index; onClick only moves it between 0 and pages() - 1.
     */
    private int page;

    private CourseLibraryMenu(List<CourseLibraryEntry> courses) {
        super(MenuSkin.LIBRARY);
        // Boolean ordering puts false before true, so reversed() lists favorites first; ties fall
        // back to a case-insensitive name and then the course id, which gives equal names a fixed
        // order every time the menu opens.
        this.courses = courses.stream()
                .sorted(Comparator.comparing(CourseLibraryEntry::favorite)
                        .reversed()
                        .thenComparing(CourseLibraryEntry::displayName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(entry -> entry.course().id()))
                .toList();
        // Filtered from the already sorted list, so favorites keep the same name order as in the
        // full view.
        this.favorites = this.courses.stream()
                .filter(CourseLibraryEntry::favorite)
                .toList();
    }

    public static void promptForCode(Player player) {
        // Closes the menu first so the chat input that the suggestion fills is reachable.
        player.closeInventory();
        player.sendMessage(ChatColor.YELLOW + "Enter a friend's code with /ndg library code <code>.");
        suggest(player, "Enter Share Code", "/ndg library code ");
    }

    /** Sends a chat component whose click writes the command without running it. */
    static void suggest(Player player, String label, String command) {
        TextComponent prompt = new TextComponent("[" + label + "]");
        prompt.setColor(net.md_5.bungee.api.ChatColor.AQUA);
        // SUGGEST_COMMAND puts the text into the player's chat input on click instead of running
        // it, leaving the cursor after the trailing space for the code.
        prompt.setClickEvent(new ClickEvent(
                ClickEvent.Action.SUGGEST_COMMAND,
                command
        ));
        player.spigot().sendMessage(prompt);
    }

    public static void open(Player player) {
        NDGManager manager = NDGManager.getInstance();
        try {
            // On an IOException no menu opens; the player gets a retry message and the failure is
            // logged with the player's UUID and stack trace.
            List<CourseLibraryEntry> courses = manager.getCourseLibrary()
                    .list(player.getUniqueId());
            manager.getGuiManager().openGUI(new CourseLibraryMenu(courses), player);
        } catch (IOException failure) {
            player.sendMessage(ChatColor.RED + "Could not load your Course Library. Please try again.");
            NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getLogger()
                    .log(
                            Level.WARNING,
                            "Could not load Course Library for " + player.getUniqueId(),
                            failure
                    );
        }
    }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        render();
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Only plain left and right clicks act; shift, double and other click types are ignored.
        boolean left = event.getClick() == ClickType.LEFT;
        boolean right = event.getClick() == ClickType.RIGHT;
        if (!left && !right) return;

        int slot = event.getRawSlot();
        // Footer buttons answer left clicks only, while course slots further down take right
        // clicks as well.
        if (left && slot == 45) {
            ShopItems.navigate(player, getInventory(), () -> ClubhouseMenu.open(player));
        } else if (left && slot == 46) {
            ShopItems.navigate(player, getInventory(), () -> player.performCommand("ndg featured challenge"));
        } else if (left && slot == 48 && page > 0) {
            // Reached only when page > 0, matching render, which draws the Previous arrow only
            // then, so a click on the empty slot on page 0 does nothing.
            page--;
            render();
        } else if (left && slot == 50 && page + 1 < pages()) {
            page++;
            render();
        } else if (left && slot == 51) {
            // Resets to page 0 because the other list may have fewer pages than the current index.
            favoritesOnly = !favoritesOnly;
            page = 0;
            render();
        } else if (left && slot == 53) {
            ShopItems.navigate(player, getInventory(), () -> promptForCode(player));
        } else if (slot >= FIRST_ENTRY && slot < 45) {
            // Maps the slot back to a list index, e.g. page 1 and slot 10 give 1 * 36 + 10 - 9 =
            // 37.
            int index = page * PAGE_SIZE + slot - FIRST_ENTRY;
            List<CourseLibraryEntry> visible = visibleCourses();
            // Empty slots after the last course on the final page are ignored.
            if (index >= visible.size()) return;

            UUID id = visible.get(index).course().id();
            // Right click opens management for the course; the only other click reaching here is a
            // left click, which plays it.
            String action = right ? "manage" : "play";
            ShopItems.navigate(
                    player,
                    getInventory(),
                    () -> player.performCommand("ndg library " + action + " " + id)
            );
        }
    }

    private void render() {
        Inventory menu = getInventory();
        // Clears everything first so icons from the previous page or filter never remain in slots
        // this pass leaves empty.
        menu.clear();
        menu.setItem(4, ShopItems.icon(
                Material.MAP,
                ChatColor.GOLD + "Course Library",
                ChatColor.GRAY + (favoritesOnly ? "Favorites" : "Your saved layouts")
                        + " \u2022 Page " + (page + 1) + "/" + pages()
        ));

        List<CourseLibraryEntry> visible = visibleCourses();
        // The placeholder sits in slot 22, in the middle of the content area, and its text depends
        // on the filter.
        if (visible.isEmpty()) {
            menu.setItem(22, favoritesOnly
                    ? ShopItems.icon(
                            Material.BOOK,
                            ChatColor.YELLOW + "No favorite courses",
                            ChatColor.GRAY + "Add a favorite from a saved course's details."
                    )
                    : ShopItems.icon(
                            Material.BOOK,
                            ChatColor.YELLOW + "No saved courses",
                            ChatColor.GRAY + "Save a generated course from a round summary."
                    )
            );
        }

        int start = page * PAGE_SIZE;
        // Draws at most PAGE_SIZE icons; on the last page the loop stops at the end of the list.
        for (int index = start; index < Math.min(start + PAGE_SIZE, visible.size()); index++) {
            CourseLibraryEntry entry = visible.get(index);
            List<String> lore = CourseDetailsMenu.courseLore(entry);
            // Favorites get a gold line at the top of the lore, and every course gets the two
            // click hints at the bottom.
            if (entry.favorite()) {
                lore.add(0, ChatColor.GOLD + "Favorite");
            }
            lore.add(ChatColor.GREEN + "Left click to queue solo or with your party");
            lore.add(ChatColor.AQUA + "Right click for course details and records");
            // index - start is the position on the page, so the first course of any page lands in
            // slot 9.
            menu.setItem(FIRST_ENTRY + index - start, ShopItems.icon(
                    Material.FILLED_MAP,
                    ChatColor.AQUA + entry.displayName(),
                    lore.toArray(String[]::new)
            ));
        }

        menu.setItem(45, ShopItems.icon(
                Material.ARROW,
                ChatColor.YELLOW + "Back to Clubhouse"
        ));
        menu.setItem(46, ShopItems.icon(
                Material.CLOCK,
                ChatColor.AQUA + "Featured Challenge",
                ChatColor.GRAY + "Play this week's pinned layout and chase your best."
        ));
        // Arrows are drawn only where onClick would act on them.
        if (page > 0) {
            menu.setItem(48, ShopItems.icon(Material.ARROW, ChatColor.YELLOW + "Previous Page"));
        }
        if (page + 1 < pages()) {
            menu.setItem(50, ShopItems.icon(Material.ARROW, ChatColor.YELLOW + "Next Page"));
        }
        menu.setItem(51, ShopItems.icon(
                Material.FIREWORK_STAR,
                ChatColor.GOLD + (favoritesOnly ? "Show All Courses" : "Show Favorites")
        ));
        menu.setItem(53, ShopItems.icon(
                Material.PAPER,
                ChatColor.AQUA + "Enter Share Code",
                ChatColor.GRAY + "Preview a course shared by a friend"
        ));
    }

    private List<CourseLibraryEntry> visibleCourses() {
        return favoritesOnly ? favorites : courses;
    }

    private int pages() {
        // Math.max keeps at least one page, so an empty list still reads "Page 1/1" and the
        // next-page check fails.
        return Math.max(1, Bounds.ceilDiv(visibleCourses().size(), PAGE_SIZE));
    }
}
