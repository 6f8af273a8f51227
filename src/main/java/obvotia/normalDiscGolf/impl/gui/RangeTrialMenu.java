/*
 * Lets a player throw a shop disc on offer, lent as a loaner, and their packed bag discs from the
 * same practice lane, then compare the flight paths. refreshForPack clears the menu and redraws it
 * from the offer, the selected tee and a freshly built list of packed discs. onClick reads the
 * same slot layout: the lane icons change the tee, the fixed buttons move to other menus, and the
 * loaner and bag slots start a throw. Each throw and comparison gets the tee selected at the
 * moment of the click.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.util.List;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.clubhouse.Clubhouse;
import obvotia.normalDiscGolf.impl.clubhouse.PracticeTee;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;

/** Range trial opened from a shop disc offer, comparing the loaner with bag discs. */
public final class RangeTrialMenu extends InventoryGUI {
    /**
     * These fixed slots hold the two lane choices, with the loaner between them.
     */
    private static final int DRIVING_LANE = 20, WOODED_GAP = 24, LOANER = 22;
    /**
     * Packed disc i sits in slot 36 + i; onClick subtracts this to find the disc again.
     */
    private static final int FIRST_BAG_SLOT = 36;
    private static final int BACK_TO_OFFER = 45;
    private static final int COMPARE = 49;
    private static final int PRACTICE_CATALOG = 53;
    /**
     * The offer never changes, and it is passed to every throw and comparison.
     */
    private final DiscModel offer;
    private PracticeTee tee;
    /**
     * The list is empty until the first redraw, so an early bag-slot click finds no disc.
     */
    private List<DiscModel> packed = List.of();

    private RangeTrialMenu(DiscModel offer, PracticeTee tee) {
        super(MenuSkin.PRACTICE, "Try on the Range");
        this.offer = offer;
        this.tee = tee;
    }

    public static void open(Player player, DiscModel offer, PracticeTee tee) {
        NDGManager.getInstance().getGuiManager().openGUI(new RangeTrialMenu(offer, tee), player);
    }

    @Override public void onOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) refreshForPack(player);
    }

    @Override public void onClick(InventoryClickEvent event) {
        // Only a plain left click counts here; shift-clicks and other click types are ignored.
        if (event.getClick() != ClickType.LEFT || !(event.getWhoClicked() instanceof Player player)) return;
        Clubhouse clubhouse = NDGManager.getInstance().getClubhouse();
        int slot = event.getRawSlot();
        if (slot == DRIVING_LANE || slot == WOODED_GAP) {
            // Choosing an unavailable lane changes nothing and does not redraw. The method returns
            // in either case, so a lane slot is never treated as a disc.
            PracticeTee lane = slot == DRIVING_LANE ? PracticeTee.DRIVE : PracticeTee.GAP;
            if (clubhouse.available(lane)) { tee = lane; refreshForPack(player); }
            return;
        }
        // Copies the tee into a local so the later actions use the lane selected at click time.
        PracticeTee selected = tee;
        if (slot == BACK_TO_OFFER)
            ShopItems.navigate(player, getInventory(),
                    () -> DiscShop.openOffer(player, offer));
        else if (slot == PRACTICE_CATALOG)
            ShopItems.navigate(player, getInventory(), () -> PracticeMenu.open(player, selected));
        else if (slot == COMPARE)
            ShopItems.navigate(player, getInventory(), () -> {
                // Availability is checked again when the action runs, so clicking the grayed-out
                // compare button does nothing beyond the navigation.
                if (clubhouse.hasRangeComparison(player, offer, selected)) clubhouse.compare(player);
            });
        else {
            // For example, slot 38 gives index 2, the third packed disc. Slot 22 is handled as the
            // loaner first, and any slot below 36 gives a negative index, which finds no disc.
            int packedIndex = slot - FIRST_BAG_SLOT;
            DiscModel disc = slot == LOANER ? offer
                    : packedIndex >= 0 && packedIndex < packed.size() ? packed.get(packedIndex) : null;
            // The offer is always passed too, even when a bag disc is the one thrown.
            if (disc != null) ShopItems.navigate(player, getInventory(), () -> clubhouse.tryRangeDisc(player, offer, disc, selected));
        }
    }

    @Override public void refreshForPack(Player player) {
        Inventory gui = getInventory();
        gui.clear();
        gui.setItem(4, ShopItems.icon(Material.TARGET, ChatColor.GREEN.toString() + tee.label(),
                ChatColor.GRAY.toString() + tee.distance() + " blocks to the basket", ChatColor.GRAY + "Your queue spot stays active"));
        showLane(DRIVING_LANE, PracticeTee.DRIVE, Material.COMPASS);
        showLane(WOODED_GAP, PracticeTee.GAP, Material.SPRUCE_SAPLING);
        gui.setItem(LOANER, ShopItems.disc(player, offer, ChatColor.AQUA + "Shop loaner · free trial",
                ChatColor.GRAY + "Click to aim from the selected tee"));
        // The offered disc is left out of the bag list by equals, so the loaner never shows twice.
        // The list is rebuilt on every redraw, so changes to the bag are picked up.
        packed = ShopActions.bag(player).packed().stream().filter(disc -> !disc.equals(offer)).toList();
        // The placeholder in slot 36 has no matching disc, since the list is empty, so clicking it
        // does nothing.
        if (packed.isEmpty())
            gui.setItem(FIRST_BAG_SLOT, ShopItems.icon(Material.BUNDLE,
                    ChatColor.GRAY + "Pack another disc to compare"));
        for (int i = 0; i < packed.size(); i++)
            gui.setItem(FIRST_BAG_SLOT + i, ShopItems.disc(player, packed.get(i),
                    ChatColor.GOLD + "From your bag",
                    ChatColor.GRAY + "Click to aim from the same tee"));
        gui.setItem(BACK_TO_OFFER, ShopItems.icon(Material.ARROW, ChatColor.YELLOW + "Back to Shop Offer",
                ChatColor.GRAY + offer.displayName()));
        // Whether a comparison exists is checked for the current tee, so changing lanes can switch
        // the button between its active and grayed-out looks.
        if (NDGManager.getInstance().getClubhouse().hasRangeComparison(player, offer, tee)) {
            gui.setItem(COMPARE, ShopItems.icon(Material.SPYGLASS, ChatColor.AQUA + "Compare Flight Paths",
                    ChatColor.GRAY + "Shop path in aqua · Bag path in gold"));
        } else {
            gui.setItem(COMPARE, ShopItems.icon(Material.GRAY_DYE, ChatColor.GRAY + "Compare Flight Paths",
                    ChatColor.GRAY + "Throw the loaner and a bag disc from this tee"));
        }
        gui.setItem(PRACTICE_CATALOG,
                ShopItems.icon(Material.BOOK, ChatColor.GREEN + "Practice Catalog"));
    }

    /**
     * An unavailable lane is skipped and its slot stays empty; the selected lane is drawn green
     * and the other one aqua.
     */
    private void showLane(int slot, PracticeTee option, Material icon) {
        if (!NDGManager.getInstance().getClubhouse().available(option)) return;
        getInventory().setItem(slot, ShopItems.icon(icon,
                (tee == option ? ChatColor.GREEN : ChatColor.AQUA) + option.label(),
                ChatColor.GRAY + (tee == option ? "Selected" : "Click to select")));
    }
}
