/*
 * Shows the detail screen for one library course and its action buttons. The course is either the
 * player's own saved course or one reached through a shared or featured code. Source sets the
 * title and decides which buttons appear. onOpen draws the items once, and onClick turns each
 * button into an "ndg ..." command: owned courses are addressed by course id, the others by code.
 * courseLore and layoutLore are static package-visible helpers that build the course description
 * lines.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.course.library.CourseLibraryEntry;
import obvotia.normalDiscGolf.impl.course.library.SavedCourse;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;
import obvotia.normalDiscGolf.impl.round.RoundFormat;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;

public final class CourseDetailsMenu extends InventoryGUI {
    private final CourseLibraryEntry entry;
    private final Source source;
    /**
     * For owned courses this is the current share code, or null when none exists; for shared and
     * featured courses it is the code used in every command.
     */
    private final String code;
    /**
     * Whether the player already holds a copy; it decides whether slot 22 offers saving. openOwned
     * always passes true.
     */
    private final boolean saved;

    /**
     * Each source carries the inventory title passed to the superclass.
     */
    private enum Source {
        OWNED("Manage Saved Course"),
        SHARED("Shared Course Preview"),
        FEATURED("Featured Course Preview");

        private final String title;

        Source(String title) {
            this.title = title;
        }
    }

    private CourseDetailsMenu(CourseLibraryEntry entry, Source source, String code, boolean saved) {
        super(MenuSkin.COURSE_DETAILS, source.title);
        this.entry = entry;
        this.source = source;
        this.code = code;
        this.saved = saved;
    }

    public static void openOwned(Player player, CourseLibraryEntry entry, String code) {
        NDGManager.getInstance().getGuiManager().openGUI(
                new CourseDetailsMenu(entry, Source.OWNED, code, true), player);
    }

    public static void openShared(
            Player player, CourseLibraryEntry entry, String code, boolean saved, boolean featured) {
        // When featured is set it takes precedence over the plain shared source.
        Source source = featured ? Source.FEATURED : Source.SHARED;
        NDGManager.getInstance().getGuiManager().openGUI(
                new CourseDetailsMenu(entry, source, code, saved), player);
    }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        Inventory menu = getInventory();
        menu.setItem(4, ShopItems.icon(Material.FILLED_MAP, ChatColor.GOLD + entry.displayName(),
                courseLore(entry).toArray(String[]::new)));
        menu.setItem(27, ShopItems.icon(Material.ARROW,
                ChatColor.YELLOW + (source == Source.FEATURED ? "Back to Featured Courses" : "Back to Course Library")));
        menu.setItem(29, ShopItems.icon(Material.WRITTEN_BOOK, ChatColor.AQUA + "Course Records",
                ChatColor.GRAY + "View stroke-play standings and your best"));
        // Play for Record is omitted for courses whose replay format is FFA; onClick repeats this
        // check, so clicking the empty slot does nothing.
        if (entry.course().replayFormat() != RoundFormat.FFA) {
            menu.setItem(31, ShopItems.icon(Material.TARGET, ChatColor.GREEN + "Play for Record",
                    ChatColor.GRAY + "Play stroke rules on this layout to set a best and record a ghost"));
        }
        menu.setItem(33, ShopItems.icon(Material.EMERALD, ChatColor.GREEN + "Queue Course",
                ChatColor.GRAY + "Play solo or with your party"));
        // Non-owned views stop after the save button; rename, favorite and share controls are
        // drawn only for owned courses.
        if (source != Source.OWNED) {
            menu.setItem(22, saved
                    ? ShopItems.icon(Material.BOOK, ChatColor.GREEN + "Saved to Your Library")
                    : ShopItems.icon(Material.BOOK, ChatColor.AQUA + "Save a Copy",
                            ChatColor.GRAY + "Add this layout to your personal library"));
            return;
        }
        menu.setItem(20, ShopItems.icon(Material.NAME_TAG, ChatColor.AQUA + "Rename Course",
                ChatColor.GRAY + "Enter a name in chat"));
        menu.setItem(26, ShopItems.icon(Material.FIREWORK_STAR,
                entry.favorite() ? ChatColor.YELLOW + "Remove from Favorites" : ChatColor.GOLD + "Add to Favorites"));
        // Without a code the button creates one; with a code it shows it, and the revoke button at
        // slot 24 is added too.
        menu.setItem(22, code == null
                ? ShopItems.icon(Material.PAPER, ChatColor.AQUA + "Create Share Code",
                        ChatColor.GRAY + "Give friends access to this layout")
                : ShopItems.icon(Material.PAPER, ChatColor.AQUA + "Show Share Code",
                        ChatColor.WHITE + code, ChatColor.GRAY + "Copy the code from chat"));
        if (code != null) {
            menu.setItem(24, ShopItems.icon(Material.BARRIER, ChatColor.RED + "Revoke Share Code",
                    ChatColor.GRAY + "Disable this code for future lookups"));
        }
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        if (event.getClick() != ClickType.LEFT
                || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        int slot = event.getRawSlot();
        UUID id = entry.course().id();
        if (slot == 27) {
            ShopItems.navigate(player, getInventory(), () -> {
                if (source == Source.FEATURED) {
                    FeaturedCoursesMenu.open(player);
                } else {
                    CourseLibraryMenu.open(player);
                }
            });
        } else if (slot == 29) {
            // For example, an owned course becomes "library board <course id>" and a featured one
            // "featured board <code>"; run adds the "ndg " prefix.
            String action = switch (source) {
                case OWNED -> "library board " + id;
                case SHARED -> "library board-code " + code;
                case FEATURED -> "featured board " + code;
            };
            run(player, action);
        } else if (slot == 31 && entry.course().replayFormat() != RoundFormat.FFA) {
            String action = switch (source) {
                case OWNED -> "library play-record " + id;
                case SHARED -> "library record-code " + code;
                case FEATURED -> "featured play-record " + code;
            };
            run(player, action);
        } else if (slot == 33) {
            String action = switch (source) {
                case OWNED -> "library play " + id;
                case SHARED -> "library play-code " + code;
                case FEATURED -> "featured play " + code;
            };
            run(player, action);
        } else if (source == Source.OWNED) {
            if (slot == 20) {
                ShopItems.navigate(player, getInventory(), () -> {
                    player.closeInventory();
                    player.sendMessage(ChatColor.YELLOW + "Choose a course name of up to 32 characters.");
                    // The suggested command ends with the course id and a space, so the name the
                    // player chooses follows it.
                    CourseLibraryMenu.suggest(player, "Enter Course Name", "/ndg library rename " + id + " ");
                });
            } else if (slot == 22) {
                run(player, "library share " + id);
            } else if (slot == 24 && code != null) {
                run(player, "library revoke " + id);
            } else if (slot == 26) {
                // The subcommand is picked from the favorite state shown when the menu was drawn.
                run(player, "library " + (entry.favorite() ? "unfavorite " : "favorite ") + id);
            }
        } else if (slot == 22 && !saved) {
            run(player, (source == Source.FEATURED ? "featured save " : "library save-code ") + code);
        }
    }

    /**
     * Every command goes through ShopItems.navigate, the same path as the menu-to-menu buttons.
     */
    private void run(Player player, String action) {
        ShopItems.navigate(player, getInventory(), () -> player.performCommand("ndg " + action));
    }

    /**
     * Appends the replay format line to the layout lines; this relies on layoutLore returning a
     * modifiable list.
     */
    static List<String> courseLore(CourseLibraryEntry entry) {
        List<String> lore = layoutLore(entry);
        lore.add(ChatColor.WHITE + entry.course().replayFormat().label() + " • Unrated");
        return lore;
    }

    static List<String> layoutLore(CourseLibraryEntry entry) {
        SavedCourse course = entry.course();
        List<String> lore = new ArrayList<>();
        // The course label line is added only when the entry carries a name.
        if (entry.name() != null) lore.add(ChatColor.GRAY + course.label());
        // A difficulty of 0 drops the difficulty part; seed 42, par 54 and difficulty 70 give
        // "Seed 42 • Par 54 • Difficulty 70/100".
        lore.add(ChatColor.GRAY + "Seed " + course.seed() + " • Par " + course.par()
                + (course.difficulty() == 0 ? "" : " • Difficulty " + course.difficulty() + "/100"));
        if (course.preset() != null) lore.add(ChatColor.GRAY + "Preset " + course.preset());
        return lore;
    }
}
