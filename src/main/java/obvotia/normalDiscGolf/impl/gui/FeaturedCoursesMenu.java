/*
 * Lists the featured courses loaded from the course library when the menu is opened, 36 per page
 * at slots 9 to 44. If loading throws IOException, the player gets a message, a warning is logged,
 * and no menu opens. Players with MANAGE_PERMISSION also get a pin-by-code button at 53 and can
 * unpin with a right click. The permission is read again at open and at each click. Entry actions
 * run ndg featured commands with the course code and do not edit the list here.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.course.library.CourseLibraryStore;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;

/** Paged list of pinned featured courses. */
public final class FeaturedCoursesMenu extends InventoryGUI {
    public static final String MANAGE_PERMISSION = "ndg.course.featured.manage";
    private static final int FIRST_ENTRY = 9;
    private static final int PAGE_SIZE = 36;
    /**
     * Never reloaded in this class; clicks index into it by page and slot.
     */
    private final List<CourseLibraryStore.FeaturedCourse> courses;
    private int page;

    private FeaturedCoursesMenu(List<CourseLibraryStore.FeaturedCourse> courses) {
        super(MenuSkin.FEATURED);
        this.courses = courses;
    }

    public static void open(Player player) {
        NDGManager manager = NDGManager.getInstance();
        try {
            List<CourseLibraryStore.FeaturedCourse> courses = manager.getCourseLibrary().featuredCourses();
            manager.getGuiManager().openGUI(new FeaturedCoursesMenu(courses), player);
        } catch (IOException failure) {
            player.sendMessage(ChatColor.RED + "Could not load Featured Courses. Please try again.");
            NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getLogger().log(Level.WARNING,
                    "Could not load Featured Courses", failure);
        }
    }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        // The manager flag decides whether the unpin hints and the pin button are drawn.
        render(event.getPlayer().hasPermission(MANAGE_PERMISSION));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Right clicks are not filtered out up front, because managers right-click entries to
        // unpin them.
        boolean left = event.getClick() == ClickType.LEFT;
        // Permission is checked at click time, so a change since the last render applies to the
        // next action.
        boolean manager = player.hasPermission(MANAGE_PERMISSION);
        int slot = event.getRawSlot();
        if (left && slot == 45) {
            ShopItems.navigate(player, getInventory(), () -> ClubhouseMenu.open(player));
        } else if (left && slot == 46) {
            ShopItems.navigate(player, getInventory(),
                () -> player.performCommand("ndg featured challenge"));
        } else if (left && slot == 48 && page > 0) {
            page--;
            render(manager);
        } else if (left && slot == 50 && page + 1 < pages()) {
            page++;
            render(manager);
        } else if (left && slot == 53 && manager) {
            // Only managers reach this, matching the pin icon that render draws only for them. The
            // callback closes the inventory, explains the command and passes its prefix to
            // CourseLibraryMenu.suggest.
            ShopItems.navigate(player, getInventory(), () -> {
                player.closeInventory();
                player.sendMessage(ChatColor.YELLOW
                    + "Use /ndg featured pin <code> with an active course share code.");
                CourseLibraryMenu.suggest(player, "Enter Share Code", "/ndg featured pin ");
            });
        } else if (slot >= FIRST_ENTRY && slot < 45
                && (left || (manager && event.getClick() == ClickType.RIGHT))) {
            // Entry slots accept a left click from anyone or a right click from a manager. Index
            // example: page 2, slot 9 gives 72.
            int index = page * PAGE_SIZE + slot - FIRST_ENTRY;
            // Slots past the last course are ignored.
            if (index >= courses.size()) return;
            // A left click previews the course and a right click unpins it, both by its share
            // code.
            String command = (left ? "ndg featured preview " : "ndg featured unpin ")
                    + courses.get(index).code();
            ShopItems.navigate(player, getInventory(), () -> player.performCommand(command));
        }
    }

    private void render(boolean manager) {
        Inventory inventory = getInventory();
        inventory.clear();
        inventory.setItem(4, ShopItems.icon(Material.WRITTEN_BOOK,
                ChatColor.GOLD + "Featured Courses",
                ChatColor.GRAY + "Page " + (page + 1) + "/" + pages()));
        if (courses.isEmpty()) {
            inventory.setItem(22, ShopItems.icon(Material.BOOK,
                    ChatColor.YELLOW + "No featured courses yet"));
        }
        int start = page * PAGE_SIZE;
        for (int index = start; index < Math.min(start + PAGE_SIZE, courses.size()); index++) {
            CourseLibraryStore.FeaturedCourse featured = courses.get(index);
            // The lore.add calls below need courseLore to return a modifiable list.
            List<String> lore = CourseDetailsMenu.courseLore(featured.entry());
            lore.add(ChatColor.GREEN + "Left click to preview");
            if (manager) lore.add(ChatColor.YELLOW + "Right click to unpin " + featured.code());
            // The entry slot is 9 plus the offset within the page, matching the index math in
            // onClick.
            inventory.setItem(FIRST_ENTRY + index - start, ShopItems.icon(Material.FILLED_MAP,
                ChatColor.AQUA + featured.entry().displayName(), lore.toArray(String[]::new)));
        }
        inventory.setItem(45, ShopItems.icon(Material.ARROW,
            ChatColor.YELLOW + "Back to Clubhouse"));
        inventory.setItem(46, ShopItems.icon(Material.CLOCK,
            ChatColor.AQUA + "Featured Challenge",
            ChatColor.GRAY + "See this week's layout and leaderboard."));
        if (page > 0) inventory.setItem(48, ShopItems.icon(Material.ARROW,
            ChatColor.YELLOW + "Previous Page"));
        if (page + 1 < pages()) inventory.setItem(50, ShopItems.icon(Material.ARROW,
            ChatColor.YELLOW + "Next Page"));
        if (manager) inventory.setItem(53, ShopItems.icon(Material.PAPER,
            ChatColor.AQUA + "Pin by Share Code"));
    }

    private int pages() {
        // Ceiling division with a floor of one page: 0 courses give 1, 36 give 1, and 37 give (37
        // + 35) / 36 = 2.
        return Math.max(1, (courses.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }
}
