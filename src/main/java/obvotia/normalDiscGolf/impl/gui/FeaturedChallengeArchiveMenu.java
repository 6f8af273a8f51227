/*
 * Shows a fixed list of archived featured-challenge weeks in pages of 36 entries at slots 9 to 44.
 * Back sits at slot 45 and the page arrows at 48 and 50. Each render clears the inventory and
 * looks up every week on the current page through challenges.archived, so paging repeats those
 * lookups. Left-clicking an entry runs the archive command with that week's date, and the back
 * button runs the featured challenge command.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.course.library.FeaturedChallenge;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;

/** Paged list of past featured-challenge weeks. */
public final class FeaturedChallengeArchiveMenu extends InventoryGUI {
    /**
     * Entries take slots 9 through 44, one week per slot, so the control row begins at slot 45.
     */
    private static final int FIRST_ENTRY = 9, PAGE_SIZE = 36;

    private final FeaturedChallenge challenges;
    /**
     * Never reassigned or reloaded here, so the page count stays fixed for the life of the menu.
     */
    private final List<LocalDate> weeks;
    private int page;

    private FeaturedChallengeArchiveMenu(FeaturedChallenge challenges, List<LocalDate> weeks) {
        super(MenuSkin.CHALLENGE, "Featured Challenge Archive");
        this.challenges = challenges;
        this.weeks = weeks;
    }

    public static void open(Player player, FeaturedChallenge challenges, List<LocalDate> weeks) {
        NDGManager.getInstance().getGuiManager()
                .openGUI(new FeaturedChallengeArchiveMenu(challenges, weeks), player);
    }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        render();
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        if (event.getClick() != ClickType.LEFT || !(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        if (slot == 45) {
            ShopItems.navigate(player, getInventory(), () -> player.performCommand("ndg featured challenge"));
        } else if (slot == 48 && page > 0) {
            // The page arrows are acted on only when the matching icon would be drawn.
            page--;
            render();
        } else if (slot == 50 && page + 1 < pages()) {
            page++;
            render();
        } else if (slot >= FIRST_ENTRY && slot < 45) {
            // Slot-to-index example: on page 1, slot 10 gives 36 + 10 - 9 = 37.
            int index = page * PAGE_SIZE + slot - FIRST_ENTRY;
            // Slots past the end of the list do nothing. A week drawn as a placeholder or left
            // blank still runs its command.
            if (index < weeks.size()) {
                ShopItems.navigate(player, getInventory(),
                        () -> player.performCommand("ndg featured challenge archive " + weeks.get(index)));
            }
        }
    }

    private void render() {
        Inventory inventory = getInventory();
        inventory.clear();
        inventory.setItem(4, ShopItems.icon(Material.WRITTEN_BOOK,
                ChatColor.GOLD + "Past Featured Challenges",
                ChatColor.GRAY + "Page " + (page + 1) + "/" + pages()));
        // An empty list still shows page 1/1, plus this notice at slot 22.
        if (weeks.isEmpty()) {
            inventory.setItem(22, ShopItems.icon(Material.BOOK,
                    ChatColor.YELLOW + "No past weeks yet"));
        }
        int start = page * PAGE_SIZE;
        for (int index = start; index < Math.min(start + PAGE_SIZE, weeks.size()); index++) {
            LocalDate week = weeks.get(index);
            int slot = FIRST_ENTRY + index - start;
            try {
                FeaturedChallenge.Definition archived = challenges.archived(week).orElse(null);
                // A week with no stored definition leaves its slot empty.
                if (archived == null) continue;
                inventory.setItem(slot, ShopItems.icon(Material.FILLED_MAP,
                        ChatColor.AQUA + archived.entry().displayName(),
                        ChatColor.GRAY + "Week of " + week + " UTC",
                        String.valueOf(ChatColor.GRAY) + archived.course().label() + " • Par " + archived.course().par(),
                        ChatColor.GREEN + "Click for standings"));
            } catch (IOException failure) {
                inventory.setItem(slot, ShopItems.icon(Material.PAPER,
                        ChatColor.YELLOW + "Week of " + week + " UTC",
                        ChatColor.GRAY + "Layout unavailable"));
            }
        }
        inventory.setItem(45, ShopItems.icon(Material.ARROW,
                ChatColor.YELLOW + "Back to Featured Challenge"));
        if (page > 0) inventory.setItem(48, ShopItems.icon(Material.ARROW,
                ChatColor.YELLOW + "Previous Page"));
        if (page + 1 < pages()) inventory.setItem(50, ShopItems.icon(Material.ARROW,
                ChatColor.YELLOW + "Next Page"));
    }

    private int pages() {
        // There is always at least one page, so an empty archive still reads 1/1.
        return Math.max(1, Bounds.ceilDiv(weeks.size(), PAGE_SIZE));
    }
}
