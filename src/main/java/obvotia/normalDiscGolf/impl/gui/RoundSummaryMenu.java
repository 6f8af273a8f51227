/*
 * Shows one finished round's RoundSummary as a fixed-layout menu. It has a result book, one tile
 * per metric, and close and chat buttons. A plain round gets a button to play another round, while
 * a featured challenge round gets weekly placement, personal best, leaderboard and retry tiles
 * instead. When the summary carries a generated course, opening the menu checks the player's
 * course library and slot 33 offers to save it. The courseSaved flag then turns that button into a
 * link to the library. Featured actions target either the current challenge or the archive,
 * depending on whether the result's week is the current week.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.player.score.RoundSummary;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;

/** Shows the end-of-round summary as icon tiles. */
public final class RoundSummaryMenu extends InventoryGUI {
    /**
     * Metric i goes to slot 11 + i with METRIC_ICONS[i], so summary.metrics() must hold at most
     * five entries.
     */
    private static final Material[] METRIC_ICONS = {Material.COMPASS,
        Material.LIGHT_BLUE_DYE, Material.MOSS_BLOCK, Material.TARGET,
        Material.REDSTONE};

    private final RoundSummary summary;
    /**
     * Starts false. It is set from the library lookup on open and set to true after a save attempt
     * that does not throw. It stays false when the lookup fails.
     */
    private boolean courseSaved;

    private RoundSummaryMenu(RoundSummary summary) {
        super(MenuSkin.SUMMARY);
        this.summary = summary;
    }

    public static void open(Player player, RoundSummary summary) {
        NDGManager.getInstance().getGuiManager()
            .openGUI(new RoundSummaryMenu(summary), player);
    }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        getInventory().setItem(4, ShopItems.icon(Material.WRITTEN_BOOK,
            ChatColor.GOLD + "Round Result", ChatColor.GRAY + summary.roundLabel(),
            ChatColor.WHITE + summary.scoreLine()));
        List<RoundSummary.Metric> metrics = summary.metrics();
        for (int i = 0; i < metrics.size(); i++) {
            RoundSummary.Metric metric = metrics.get(i);
            getInventory().setItem(11 + i, ShopItems.icon(METRIC_ICONS[i],
                ChatColor.AQUA + metric.name(), ChatColor.WHITE + metric.value()));
        }
        getInventory().setItem(27, ShopItems.icon(Material.ARROW, ChatColor.YELLOW + "Close"));
        getInventory().setItem(31, ShopItems.icon(Material.PAPER, ChatColor.AQUA + "Show in Chat"));
        RoundSummary.FeaturedResult featured = summary.featuredResult();
        // A null featured result marks an ordinary round, so only slot 35 is filled here and slots
        // 21, 23 and 29 stay empty.
        if (featured == null) {
            getInventory().setItem(35, ShopItems.icon(Material.EMERALD,
                ChatColor.GREEN + "Play Another Round"));
        } else {
            getInventory().setItem(21, ShopItems.icon(Material.GOLD_INGOT,
                ChatColor.GOLD + "Weekly Placement", ChatColor.GRAY
                    + "Week of " + featured.week() + " UTC",
                ChatColor.WHITE + featured.weeklyResult()));
            getInventory().setItem(23, ShopItems.icon(Material.CLOCK,
                ChatColor.AQUA + "Challenge Personal Best",
                ChatColor.WHITE + featured.personalResult()));
            getInventory().setItem(29, ShopItems.icon(Material.BOOK,
                ChatColor.AQUA + "View Challenge Leaderboard",
                ChatColor.GRAY + "See the standings for this round's week"));
            // For the current week, slot 35 queues the same challenge again. For a past week, it
            // sends the player to the current challenge instead, matching the branches in onClick.
            getInventory().setItem(35, isCurrentChallengeWeek()
                ? ShopItems.icon(Material.EMERALD,
                ChatColor.GREEN + "Retry Featured Challenge",
                ChatColor.GRAY + "Queue this layout again",
                ChatColor.GRAY + "Party leaders queue for their group")
                : ShopItems.icon(Material.EMERALD,
                    ChatColor.GREEN + "View Current Challenge"));
        }
        if (summary.generatedCourse() != null) {
            // A failed lookup is only logged. courseSaved stays false, so the button still offers
            // to save.
            try {
                courseSaved = NDGManager.getInstance().getCourseLibrary()
                    .find(event.getPlayer().getUniqueId(), summary.generatedCourse().id())
                    .isPresent();
            } catch (IOException failure) {
                NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getLogger().log(Level.WARNING,
                    "Could not check saved course status", failure);
            }
            renderSaveButton();
        }
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        if (!event.isLeftClick() || !(event.getWhoClicked() instanceof Player player)) return;
        switch (event.getRawSlot()) {
            case 31 -> ShopItems.navigate(player, getInventory(), () -> {
                player.closeInventory();
                summary.sendTo(player);
            });
            case 27 -> ShopItems.navigate(player, getInventory(), player::closeInventory);
            case 29 -> {
                // Slot 29 is only filled for featured rounds. This guard keeps a click on the
                // empty slot from reading a null result.
                if (summary.featuredResult() == null) return;
                ShopItems.navigate(player, getInventory(), () -> player.performCommand(
                    isCurrentChallengeWeek() ? "ndg featured challenge"
                        : "ndg featured challenge archive "
                        + summary.featuredResult().week()));
            }
            // The three branches mirror the three labels that onOpen can put in slot 35.
            case 35 -> ShopItems.navigate(player, getInventory(), () -> {
                if (summary.featuredResult() == null) {
                    player.performCommand("ndg menu");
                } else if (isCurrentChallengeWeek()) {
                    player.performCommand("ndg featured challenge play "
                        + summary.featuredResult().week());
                } else {
                    player.performCommand("ndg featured challenge");
                }
            });
            case 33 -> {
                // Slot 33 is only drawn when a generated course exists, so clicks on the empty
                // slot are ignored.
                if (summary.generatedCourse() != null) {
                    ShopItems.navigate(player, getInventory(), () -> saveCourse(player));
                }
            }
            default -> {
            }
        }
    }

    /**
     * Requires a non-null featuredResult. Every caller checks that first or only runs in the
     * featured branch.
     */
    private boolean isCurrentChallengeWeek() {
        return NDGManager.getInstance().getFeaturedChallenge().isCurrentWeek(
            summary.featuredResult().week());
    }

    private void renderSaveButton() {
        getInventory().setItem(33, courseSaved
            ? ShopItems.icon(Material.MAP, ChatColor.GREEN + "Course Saved",
                ChatColor.GRAY + "Open your Course Library")
            : ShopItems.icon(Material.FILLED_MAP, ChatColor.AQUA + "Save Course",
                ChatColor.GRAY + summary.generatedCourse().label(),
                ChatColor.GRAY + "Replay this layout from the clubhouse"));
    }

    private void saveCourse(Player player) {
        // After the course is saved, the same button opens the Course Library instead of saving
        // again.
        if (courseSaved) {
            CourseLibraryMenu.open(player);
            return;
        }
        try {
            boolean added = NDGManager.getInstance().getCourseLibrary()
                .save(player.getUniqueId(), summary.generatedCourse());
            // Set to true even when save reports false, since either way the course is now in the
            // library.
            courseSaved = true;
            renderSaveButton();
            // Slot 33 changed after the menu opened, so textures are applied again to cover the
            // new item.
            applyTextures();
            player.sendMessage(ChatColor.GREEN + (added
                ? "Course saved to your Course Library."
                : "This course is already in your Course Library."));
        } catch (IOException failure) {
            // On failure, courseSaved and the button stay unchanged, so the player can click Save
            // again.
            player.sendMessage(ChatColor.RED + "Could not save the course. Please try again.");
            NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getLogger().log(Level.WARNING,
                "Could not save course " + summary.generatedCourse().id(), failure);
        }
    }
}
