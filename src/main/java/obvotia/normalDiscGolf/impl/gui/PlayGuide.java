/*
 * Builds a fixed help menu of icons and turns clicks on some of them into plugin commands. onOpen
 * fills the slots through the info helper, and onClick maps a left-clicked slot to an "ndg"
 * subcommand, which it runs through ShopItems.navigate. The slot numbers in onOpen and in the
 * switch in onClick must stay in step. The icons in slots 4, 10, 12 and 14 have no command and
 * only show text.
 */
package obvotia.normalDiscGolf.impl.gui;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;

/** Concise onboarding menu that links to the related commands. */
public final class PlayGuide extends InventoryGUI {
    /**
     * Each call builds a new PlayGuide, so no state carries over between openings.
     */
    public static void open(Player player) {
        NDGManager.getInstance().getGuiManager().openGUI(new PlayGuide(), player);
    }

    /**
     * The constructor is private, so open is the only way to show the menu.
     */
    private PlayGuide() { super(MenuSkin.GUIDE); }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        info(4, Material.WRITTEN_BOOK, "Playing Disc Golf", "Finish each hole by sinking your disc in the basket.",
                "Your next shot starts where the disc lands.");
        info(10, Material.SLIME_BALL, "Aim and Release", "Select a disc and right-click to open the meter.",
                "Click at your chosen power. With timing enabled,", "click again when the timing bar turns green.",
                "Use your drop key to cancel aim during a round.");
        info(12, Material.COMPASS, "Shape Your Shot", "Swap hands to switch backhand and forehand.",
                "Sneak + swap hands to cycle release angles.", "/ndg shot shows stances, wind, timing, and preview.");
        info(14, Material.SPYGLASS, "Find Your Line", "Follow the flyover from the tee to the basket.",
                "Sneak to skip a flyover or exit the disc camera.", "Use the compass or /ndg lie to return to your disc.");
        info(16, Material.BOOK, "Scoring", "/ndg score shows your card during a round.", "/ndg summary shows your most recent completed round.",
                "Click to see your current scorecard.");
        info(20, Material.TARGET, "Practice Lanes", "Try any shop disc, even while queued.");
        info(22, Material.BUNDLE, "Your Bag", "Choose which owned discs you bring into a round.");
        info(24, Material.CLOCK, "Daily Course", "See today's course, standings, and personal best.");
        info(27, Material.ARROW, "Round Picker", "Browse multiplayer modes and open lobbies.");
        // The lesson icon is drawn only while the clubhouse reports it is available, so slot 31
        // stays empty otherwise.
        if (NDGManager.getInstance().getClubhouse().available())
            info(31, Material.SLIME_BALL, "Putting Lesson", "Start or replay the first-round walkthrough.");
        info(35, Material.SPRUCE_SIGN, "Clubhouse", "Find the Pro Shop, practice, and career progress.");
    }

    @Override public void onClick(InventoryClickEvent event) {
        // Only left clicks made by a player go on; every other click is ignored.
        if (!event.isLeftClick() || !(event.getWhoClicked() instanceof Player player)) return;
        // The raw slot picks the subcommand. For example, slot 24 gives "daily", which later runs
        // as "ndg daily".
        String command = switch (event.getRawSlot()) {
            case 20 -> "practice";
            case 22 -> "bag";
            case 24 -> "daily";
            case 27 -> "menu";
            case 35 -> "clubhouse";
            case 16 -> "score";
            // Availability is checked again at click time, so slot 31 starts the lesson only if
            // the clubhouse is still available.
            case 31 -> NDGManager.getInstance().getClubhouse().available() ? "guide lesson" : null;
            default -> null;
        };
        // Text-only slots and any slot without a mapping stop here.
        if (command == null) return;
        ShopItems.navigate(player, getInventory(), () -> {
            // Only the daily command closes this menu before it runs; the other commands run with
            // the menu still open.
            if (command.equals("daily")) player.closeInventory();
            player.performCommand("ndg " + command);
        });
    }

    /**
     * Prefixes the title with aqua and passes the detail lines through unchanged.
     */
    private void info(int slot, Material material, String title, String... details) {
        getInventory().setItem(slot, ShopItems.icon(material, ChatColor.AQUA.toString() + title, details));
    }
}
