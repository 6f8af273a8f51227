/*
 * Opens one of two disc-bag menus depending on whether the player is in an active round: RoundBag
 * picks among the discs packed for that round, and BagMenu manages the bag outside play. BagMenu
 * keeps a small view state (an upgrade confirmation flag, the catalog discs shown by slot, and the
 * current and last page), and refresh rebuilds it from the player's DiscBag after every handled
 * click. Bag changes go through ShopActions, while moving to other shops or shot setup goes
 * through ShopItems.navigate. RoundBag labels each packed disc from the round's play state and
 * passes a selection to RoundPlayerListener.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.util.List;
import java.util.Map;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.disc.DiscFlightResolver;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.listener.RoundPlayerListener;
import obvotia.normalDiscGolf.impl.manager.gui.GuiManager;
import obvotia.normalDiscGolf.impl.player.DiscBag;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.round.RoundPlayState;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;

/** Opens the round disc bag during play and the shop bag elsewhere. */
public final class BagMenu extends InventoryGUI {

    /**
     * The round check happens only at open time; a RoundBag stays tied to the round it was opened
     * with.
     */
    public static void open(Player player) {
        GuiManager gui = NDGManager.getInstance().getGuiManager();
        if (DiscFlightResolver.findActiveRound(player) instanceof RoundImpl round) {
            gui.openGUI(new RoundBag(round), player);
        } else {
            gui.openGUI(new BagMenu(), player);
        }
    }

    /**
     * While true, the menu shows only the upgrade confirmation screen and most slots are inert.
     */
    private boolean confirmingUpgrade;
    /**
     * Maps slot to catalog disc for the current page, filled by refresh; clicking one of these
     * slots packs that disc.
     */
    private Map<Integer, DiscModel> shown = Map.of();
    private int page;
    private int lastPage;

    private BagMenu() {
        super(MenuSkin.BAG);
    }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) refresh(player);
    }

    @Override
    public void refreshForPack(Player player) {
        refresh(player);
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        DiscBag bag = ShopActions.bag(player);
        // Slots from 0 up to the packed count hold packed discs: left click unpacks and right
        // click moves the disc to the front. Other slots fall to the left-click branch, and other
        // click types return without a refresh.
        if (!confirmingUpgrade && slot >= 0 && slot < bag.packed().size()) {
            DiscModel model = bag.packed().get(slot);
            if (event.getClick() == ClickType.LEFT) ShopActions.unpack(player, model);
            else if (event.getClick() == ClickType.RIGHT) ShopActions.moveToFront(player, model);
            else return;
        } else if (event.getClick() == ClickType.LEFT) {
            if (slot == 45) {
                // Slot 45 doubles as Back: it leaves the confirmation screen, or otherwise opens
                // the disc shop.
                if (confirmingUpgrade) confirmingUpgrade = false;
                else ShopItems.navigate(player, this.getInventory(),
                        () -> DiscShop.open(player));
            } else if (slot == 53 && !confirmingUpgrade) {
                ShopItems.navigate(player, this.getInventory(),
                        () -> DecalShop.open(player));
            } else if (slot == 51 && !confirmingUpgrade && bag.upgradeCost() > 0) {
                confirmingUpgrade = true;
            } else if (slot == 31 && confirmingUpgrade) {
                ShopActions.upgrade(player);
                confirmingUpgrade = false;
            } else if (!confirmingUpgrade) {
                if (slot == CatalogPages.PREVIOUS && page > 0) page--;
                else if (slot == CatalogPages.NEXT && page < lastPage) page++;
                else if (shown.containsKey(slot)) ShopActions.pack(player, shown.get(slot));
            }
        } else return;
        // Runs after every handled click, so the view matches the bag's state after the action.
        refresh(player);
    }

    private void refresh(Player player) {
        DiscBag bag = ShopActions.bag(player);
        Inventory inventory = this.getInventory();
        inventory.clear();
        inventory.setItem(49, ShopItems.icon(Material.GOLD_NUGGET,
                ChatColor.GOLD + String.valueOf(bag.credits()) + " credits"));
        // The confirm screen previews capacity + 2 (5 becomes 7) and returns before the bag row
        // and catalog are drawn; shown keeps its old entries, but the confirmingUpgrade checks in
        // onClick block clicks on them.
        if (confirmingUpgrade) {
            inventory.setItem(22, ShopItems.icon(Material.BUNDLE,
                    ChatColor.AQUA + "Bag Upgrade",
                    ChatColor.GRAY + "Capacity: " + bag.capacity() + " → "
                            + (bag.capacity() + 2)));
            inventory.setItem(31, ShopItems.icon(Material.EMERALD,
                    ChatColor.GREEN + "Confirm upgrade",
                    ChatColor.GOLD + "Spend " + bag.upgradeCost() + " credits"));
            inventory.setItem(45, ShopItems.icon(Material.ARROW,
                    ChatColor.YELLOW + "Back to bag"));
            return;
        }

        // The top row always has 9 slots: packed discs first, then gray panes up to capacity and
        // black panes beyond it. With capacity 5 and 3 packed, slots 3 and 4 are gray and slots 5
        // to 8 are black.
        for (int slot = 0; slot < 9; slot++) {
            if (slot < bag.packed().size()) {
                inventory.setItem(slot, ShopItems.disc(player,
                        bag.packed().get(slot),
                        ChatColor.AQUA + "Bag slot " + (slot + 1),
                        ChatColor.GRAY + "Left-click to remove · Right-click to move first"));
            } else {
                inventory.setItem(slot, ShopItems.icon(slot < bag.capacity()
                                ? Material.GRAY_STAINED_GLASS_PANE
                                : Material.BLACK_STAINED_GLASS_PANE,
                        ChatColor.GRAY + (slot < bag.capacity() ? "Empty slot"
                                : "Upgrade slot")));
            }
        }

        // page is clamped after lastPage is recomputed, so a shorter catalog cannot leave the view
        // past its end.
        List<DiscModel> custom = CatalogPages.custom(bag::owns);
        lastPage = CatalogPages.lastPage(custom);
        page = Math.min(page, lastPage);
        shown = CatalogPages.entries(page, custom, bag::owns);
        // Owned discs that are already packed are labelled In your bag; the others invite packing.
        shown.forEach((slot, model) -> inventory.setItem(slot, ShopItems.disc(player, model,
                bag.packed().contains(model)
                        ? ChatColor.AQUA + "In your bag"
                        : ChatColor.GREEN + "Click to pack")));
        CatalogPages.controls(inventory, page, lastPage);

        inventory.setItem(45, ShopItems.icon(Material.ARROW,
                ChatColor.YELLOW + "Disc Shop"));
        inventory.setItem(51, ShopItems.icon(Material.BUNDLE,
                ChatColor.AQUA + "Capacity: " + bag.packed().size() + "/" + bag.capacity(),
                ChatColor.GRAY + (bag.upgradeCost() > 0
                        ? "Click to upgrade for " + bag.upgradeCost() + " credits"
                        : "Fully upgraded")));
        inventory.setItem(53, ShopItems.icon(Material.FIREWORK_STAR,
                ChatColor.LIGHT_PURPLE + "Score Decals"));
    }

    /**
     * Round-time bag that only selects discs and never edits the persistent bag. The header at
     * slot 4 and each disc's label depend on whether the round uses one locked disc, roulette
     * draws, or free selection.
     */
    private static final class RoundBag extends InventoryGUI {

        private final RoundImpl round;

        private RoundBag(RoundImpl round) {
            super(MenuSkin.ROUND_BAG);
            this.round = round;
        }

        @Override
        public void onOpen(InventoryOpenEvent event) {
            if (event.getPlayer() instanceof Player player) refreshForPack(player);
        }

        @Override
        public void refreshForPack(Player player) {
            RoundPlayState play = round.play();
            List<DiscModel> discs = play.packedDiscs(player.getUniqueId());
            DiscModel locked = play.lockedDisc(player.getUniqueId());
            DiscModel drawn = play.rouletteDisc(player.getUniqueId());
            if (play.usesOneDisc()) {
                this.getInventory().setItem(4, ShopItems.icon(Material.BUNDLE,
                        locked == null
                                ? ChatColor.GOLD + "Choose one disc"
                                : ChatColor.GREEN + "Locked: " + locked.displayName(),
                        ChatColor.GRAY + "Your choice lasts for this round."));
            } else if (play.usesRoulette()) {
                this.getInventory().setItem(4, ShopItems.icon(Material.AMETHYST_SHARD,
                        drawn == null
                                ? ChatColor.LIGHT_PURPLE + "Waiting for your next draw"
                                : ChatColor.LIGHT_PURPLE + "Drawn: " + drawn.displayName(),
                        ChatColor.GRAY + "A disc is drawn from this bag for each throw."));
            }
            for (int i = 0; i < discs.size(); i++) {
                DiscModel disc = discs.get(i);
                // Roulette takes precedence: the drawn disc is marked assigned and the rest
                // eligible. Without roulette or one-disc mode, every disc is selectable. In
                // one-disc mode, every disc is lockable until one is locked; after that, only the
                // locked one is marked Locked disc.
                String status = play.usesRoulette()
                        ? disc.equals(drawn)
                        ? ChatColor.GREEN + "Assigned this throw"
                        : ChatColor.GRAY + "Eligible for future draws"
                        : !play.usesOneDisc()
                        ? ChatColor.AQUA + "Click to select"
                        : locked == null
                        ? ChatColor.GOLD + "Click to lock this disc for the round"
                        : locked.equals(disc)
                        ? ChatColor.GREEN + "Locked disc"
                        : ChatColor.GRAY + "Unavailable this round";
                // Packed disc i sits at slot 9 + i, the same offset onClick subtracts.
                this.getInventory().setItem(9 + i, ShopItems.disc(player, disc, status));
            }
            this.getInventory().setItem(22, ShopItems.icon(Material.COMPASS,
                    ChatColor.AQUA + "Shot Setup",
                    ChatColor.GRAY + "Stance, release angle, timing, and preview"));
        }

        @Override
        public void onClick(InventoryClickEvent event) {
            if (event.getClick() != ClickType.LEFT
                    || !(event.getWhoClicked() instanceof Player player)) return;
            // Slot 22 opens shot setup for this round.
            if (event.getRawSlot() == 22) {
                ShopItems.navigate(player, this.getInventory(),
                        () -> ShotSetupMenu.open(player, round));
                return;
            }
            // The packed list is reread at click time, so the index maps onto the current discs.
            List<DiscModel> discs = round.play().packedDiscs(player.getUniqueId());
            int index = event.getRawSlot() - 9;
            if (index < 0 || index >= discs.size()) return;
            DiscModel disc = discs.get(index);
            ShopItems.navigate(player, this.getInventory(), () -> {
                // The selection is skipped if the player is no longer in this same round when the
                // callback runs, and the menu closes only when selectDisc reports success.
                if (DiscFlightResolver.findActiveRound(player) != round) return;
                if (RoundPlayerListener.selectDisc(player, disc)) player.closeInventory();
            });
        }
    }
}
