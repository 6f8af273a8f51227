/*
 * Shows either the putting lesson intro or the screen after a lesson throw. The mode depends only
 * on whether a flight result was passed in: intro passes null for both the flight and the release,
 * and result passes a finished throw. onOpen draws the icons for that mode in shared slots.
 * onClick then reads the same slots, and only SKIP acts differently between the two modes.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.util.Locale;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.clubhouse.Clubhouse;
import obvotia.normalDiscGolf.impl.disc.DiscFlightEngine;
import obvotia.normalDiscGolf.impl.disc.ThrowFeedback;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;

/** Intro and result screens for the putting lesson. */
public final class PuttingLessonMenu extends InventoryGUI {
    /**
     * These three slots are shared by onOpen and onClick in both modes.
     */
    private static final int TRY = 20;
    private static final int SKIP = 24;
    private static final int GUIDE = 27;
    /**
     * A null flight marks the intro mode; a non-null flight also needs a non-null release, because
     * the result screen reads its label.
     */
    private final DiscFlightEngine.PracticeResult flight;
    private final ThrowFeedback.Release release;

    private PuttingLessonMenu(DiscFlightEngine.PracticeResult flight, ThrowFeedback.Release release) {
        // The window title follows the mode.
        super(MenuSkin.GUIDE, flight == null ? "First Putt" : "Putting Lesson Result");
        this.flight = flight;
        this.release = release;
    }

    public static void intro(Player player) {
        NDGManager.getInstance().getGuiManager().openGUI(new PuttingLessonMenu(null, null), player);
    }

    public static void result(Player player, DiscFlightEngine.PracticeResult flight,
                              ThrowFeedback.Release release) {
        NDGManager.getInstance().getGuiManager().openGUI(new PuttingLessonMenu(flight, release), player);
    }

    @Override public void onOpen(InventoryOpenEvent event) {
        if (flight == null) {
            add(4, Material.SLIME_BALL, "Your First Putt", "Borrow a starter putter on the clubhouse green.");
            add(11, Material.TARGET, "Aim", "Point your crosshair at the basket chains.");
            add(13, Material.REDSTONE, "Power", "Left-click when the blue power bar is around 55%.");
            add(15, Material.LIME_DYE, "Release", "Left-click again when the timing bar turns green.");
            add(TRY, Material.EMERALD, "Begin Lesson");
            add(SKIP, Material.FEATHER, "Skip Lesson", "You can replay it from /ndg guide.");
        } else {
            // The distance is rounded to one decimal place with a dot separator in every locale;
            // for example, 3.456 is shown as "Distance: 3.5 blocks".
            add(4, flight.goal() ? Material.GOLD_INGOT : Material.TARGET,
                    flight.goal() ? "Basket!" : "Putt complete", release.label(),
                    String.format(Locale.ROOT, "Distance: %.1f blocks", flight.distance()));
            add(TRY, Material.SLIME_BALL, "Try Again", "Replay from the same four-block tee.");
            add(SKIP, Material.COMPASS, "Find a Round", "Open the round picker. You can practice while queued.");
        }
        add(GUIDE, Material.ARROW, "Back to Guide");
    }

    @Override public void onClick(InventoryClickEvent event) {
        // Only left clicks made by a player go on.
        if (!event.isLeftClick() || !(event.getWhoClicked() instanceof Player player)) return;
        Clubhouse clubhouse = NDGManager.getInstance().getClubhouse();
        switch (event.getRawSlot()) {
            // TRY starts the lesson in both modes, so in result mode it replays the lesson.
            case TRY -> ShopItems.navigate(player, getInventory(), () -> clubhouse.startLesson(player));
            case SKIP -> ShopItems.navigate(player, getInventory(), () -> {
                // In intro mode, SKIP closes the menu and then skips the lesson. In result mode it
                // runs "ndg menu" to open the round picker.
                if (flight == null) {
                    player.closeInventory();
                    clubhouse.skipLesson(player);
                } else {
                    player.performCommand("ndg menu");
                }
            });
            case GUIDE -> ShopItems.navigate(player, getInventory(), () -> PlayGuide.open(player));
            // Slots with no button do nothing.
            default -> { }
        }
    }

    /**
     * Prefixes the title with aqua and passes the detail lines through unchanged.
     */
    private void add(int slot, Material material, String title, String... details) {
        getInventory().setItem(slot, ShopItems.icon(material, ChatColor.AQUA.toString() + title, details));
    }
}
