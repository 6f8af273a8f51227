/*
 * Server-settings admin menu with two views: a root listing setting categories and tool buttons,
 * and a paged list of setting keys for one chosen category. A YamlConfiguration snapshot is read
 * from AdminSettings once at open, and every render draws from it. category, keys and page are the
 * view state that render and onClick share, with category == null meaning the root view. Clicks
 * either re-render in place to switch category or page, or close the menu and run an "ndg admin"
 * subcommand; editing goes through a suggested set command and resetting through a right click.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.admin.AdminSettings;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;

public final class AdminSettingsMenu extends InventoryGUI {

    /**
     * Groups setting keys by their first dotted segment; PLAY has no roots and takes every key no
     * other category claims. Declaration order fixes both the root-view slots and the
     * slot-to-category arithmetic in onClick.
     */
    private enum Category {
        PLAY("Round Rules", Material.TARGET, Set.of()),
        COURSES("Courses", Material.MAP, Set.of("course", "daily-course", "ace-race", "closest-to-pin")),
        EVENTS("Events and Competitions", Material.CLOCK, Set.of("course-events", "ranked-seasons", "weekly-tournament")),
        ECONOMY("Shop and Career", Material.EMERALD, Set.of("disc-shop", "career")),
        PRESENTATION("Pack and Presentation", Material.SPYGLASS, Set.of("resource-pack", "clubhouse", "preview", "spectating"));

        final String title;
        final Material icon;
        final Set<String> roots;

        Category(String title, Material icon, Set<String> roots) {
            this.title = title;
            this.icon = icon;
            this.roots = roots;
        }

        /**
         * Splits only at the first dot, so "disc-shop.price.base" gives root "disc-shop" and maps
         * to ECONOMY. A key without a dot is its own root, and an unknown root falls back to PLAY.
         */
        static Category forKey(String key) {
            String root = key.split("\\.", 2)[0];
            for (Category category : values()) if (category.roots.contains(root)) return category;
            return PLAY;
        }
    }

    /**
     * 36 keys fill slots 9 to 44, the four rows between the header row and the control row at 45
     * to 53.
     */
    private static final int PAGE_SIZE = 36;
    private final AdminSettings settings;
    /**
     * Snapshot taken at open; the menu never rereads it, so shown values and the pending count
     * come from this copy.
     */
    private final YamlConfiguration saved;
    private Category category;
    /**
     * Keys of the selected category; empty until a category is chosen.
     */
    private List<String> keys = List.of();
    private int page;

    private AdminSettingsMenu(AdminSettings settings, YamlConfiguration saved) {
        super(MenuSkin.SETTINGS);
        this.settings = settings;
        this.saved = saved;
    }

    /**
     * settings.read() runs before the menu is created, so an IOException from it propagates and no
     * menu opens.
     */
    public static void open(Player player, AdminSettings settings) throws IOException {
        if (!player.hasPermission("ndg.admin.config")) return;
        NDGManager.getInstance().getGuiManager()
                .openGUI(new AdminSettingsMenu(settings, settings.read()), player);
    }

    @Override
    public void onOpen(InventoryOpenEvent e) {
        render();
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)
                || !player.hasPermission("ndg.admin.config")) {
            return;
        }
        int slot = e.getRawSlot();
        boolean left = e.getClick() == ClickType.LEFT;
        boolean right = e.getClick() == ClickType.RIGHT;

        // Slots 31, 33 and 35 hold key entries in the category view, so the category == null test
        // keeps a click on a key there from running a tool.
        if (left && slot == 31 && category == null) {
            run(player, "wizard");
            return;
        }
        if (left && slot == 33 && category == null) {
            run(player, "backup");
            return;
        }
        if (left && slot == 35 && category == null) {
            run(player, "diagnostics");
            return;
        }
        // Check, apply and status sit in the bottom row and work in both views.
        if (left && slot == 47) {
            run(player, "check");
            return;
        }
        if (left && slot == 49) {
            run(player, "apply");
            return;
        }
        if (left && slot == 51) {
            run(player, "status");
            return;
        }
        if (left && slot == 45 && category != null) {
            category = null;
            render();
            return;
        }
        if (category == null) {
            // Category buttons are on every other slot from 19: 19 is PLAY, 21 COURSES, 23 EVENTS,
            // 25 ECONOMY and 27 PRESENTATION, matching the render loop. Keys are filtered once
            // here and the page is reset to 0.
            if (left && slot >= 19 && slot <= 27 && (slot - 19) % 2 == 0) {
                category = Category.values()[(slot - 19) / 2];
                keys = settings.schema().keys(saved).stream()
                        .filter(key -> Category.forKey(key) == category).toList();
                page = 0;
                render();
            }
            return;
        }
        if (left && slot == 46 && page > 0) {
            page--;
            render();
            return;
        }
        if (left && slot == 53 && page + 1 < pages()) {
            page++;
            render();
            return;
        }
        // Clicks outside the key grid, or anything other than a plain left or right click, do
        // nothing; slots 46 and 53 reach this point only when paging is not possible.
        if (slot < 9 || slot >= 45 || (!left && !right)) return;
        // On the second page (page 1), slot 9 is key 1*36 + 0 = 36; slots past the last key on the
        // final page are ignored.
        int index = page * PAGE_SIZE + (slot - 9);
        if (index >= keys.size()) return;
        String key = keys.get(index);
        // The permission is rechecked inside the callback. A right click resets the key by
        // command; a left click prints the saved value and suggests a prefilled set command for
        // the player to finish.
        ShopItems.navigate(player, this.getInventory(), () -> {
            if (!player.hasPermission("ndg.admin.config")) return;
            player.closeInventory();
            if (right) {
                player.performCommand("ndg admin reset " + key);
            } else {
                player.sendMessage(ChatColor.GRAY + "Saved value • "
                        + AdminSettings.display(key, saved.get(key)));
                CourseLibraryMenu.suggest(player, "Edit " + key,
                        "/ndg admin set " + key + " ");
            }
        });
    }

    private void run(Player player, String action) {
        ShopItems.navigate(player, this.getInventory(), () -> {
            player.closeInventory();
            player.performCommand("ndg admin " + action);
        });
    }

    /**
     * Clears and redraws the whole inventory from the current view state; every click that changes
     * category or page calls it.
     */
    private void render() {
        Inventory inv = this.getInventory();
        inv.clear();
        int pending = settings.pending(saved).size();
        if (category == null) {
            inv.setItem(4, ShopItems.icon(Material.WRITTEN_BOOK,
                    ChatColor.GOLD + "Server Settings",
                    ChatColor.GRAY + "Saved changes pending • " + pending));
            int slot = 19;
            for (Category group : Category.values()) {
                inv.setItem(slot, ShopItems.icon(group.icon,
                        ChatColor.AQUA + group.title));
                slot += 2;
            }
            inv.setItem(31, ShopItems.icon(Material.COMPASS,
                    ChatColor.GOLD + "First-run Setup Wizard",
                    ChatColor.GRAY + "Course defaults, HTTPS pack verification, and a test round"));
            inv.setItem(33, ShopItems.icon(Material.CHEST,
                    ChatColor.GOLD + "Backups and Upgrade Checks",
                    ChatColor.GRAY
                            + "Back up NDG data, preview a restore, and check saved layouts"));
            inv.setItem(35, ShopItems.icon(Material.PAPER,
                    ChatColor.AQUA + "Export Diagnostics",
                    ChatColor.GRAY + "Save version, course, pack, and recent error details"));
        } else {
            inv.setItem(4, ShopItems.icon(category.icon,
                    ChatColor.GOLD + category.title,
                    ChatColor.GRAY + "Page " + (page + 1) + "/" + pages()));
            int start = page * PAGE_SIZE;
            // Entry i goes to slot 9 + (i - start); with 40 keys, the second page shows keys 36 to
            // 39 in slots 9 to 12.
            for (int i = start; i < Math.min(start + PAGE_SIZE, keys.size()); i++) {
                String key = keys.get(i);
                inv.setItem(9 + i - start, ShopItems.icon(Material.PAPER,
                        ChatColor.AQUA + key,
                        ChatColor.GRAY + "Saved • "
                                + AdminSettings.display(key, saved.get(key)),
                        ChatColor.GRAY + (settings.schema().restartOnly(key)
                                ? "Applies after restart" : "Can apply when idle"),
                        ChatColor.GREEN + "Left click to edit • Right click to reset"));
            }
            inv.setItem(45, ShopItems.icon(Material.ARROW,
                    ChatColor.YELLOW + "Back to Settings"));
            // Paging arrows are placed only when usable, matching the conditions onClick checks
            // before changing page.
            if (page > 0) inv.setItem(46, ShopItems.icon(Material.ARROW,
                    ChatColor.YELLOW + "Previous Page"));
            if (page + 1 < pages()) inv.setItem(53, ShopItems.icon(
                    Material.ARROW, ChatColor.YELLOW + "Next Page"));
        }
        inv.setItem(47, ShopItems.icon(Material.BOOK,
                ChatColor.AQUA + "Check Config"));
        inv.setItem(49, ShopItems.icon(Material.EMERALD,
                ChatColor.GREEN + "Apply Saved Changes"));
        inv.setItem(51, ShopItems.icon(Material.COMPASS,
                ChatColor.AQUA + "Setup Status"));
    }

    /**
     * Returns at least 1 even with no keys, so the header still reads "Page 1/1".
     */
    private int pages() {
        return Math.max(1, Bounds.ceilDiv(keys.size(), PAGE_SIZE));
    }
}
