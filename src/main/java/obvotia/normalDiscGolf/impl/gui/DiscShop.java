/*
 * Runs the disc shop chest menu in two views held by one instance: a paged rack while selected is
 * null, and a detail page for one disc otherwise. Clicks change the page, change selected, or
 * change the player's bag through ShopActions. Every such change ends in refresh, which clears the
 * inventory and the shown slot map and then redraws the whole view from the current bag and stock.
 * The header and navigation slots 4, 44, 47, 48, 49 and 53 are drawn in both views.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.disc.DiscStock;
import obvotia.normalDiscGolf.impl.player.DiscBag;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;

public final class DiscShop extends InventoryGUI {
    /**
     * Slot of the range button. The same constant guards both the click and the draw, so the two
     * stay matched.
     */
    private static final int TRY_ON_RANGE = 34;
    /**
     * Formats restockAt in UTC as a short English weekday and 24-hour time, such as Mon 14:05 UTC,
     * whatever the server's own zone is.
     */
    private static final DateTimeFormatter RESTOCK_TIME =
            DateTimeFormatter.ofPattern("EEE HH:mm 'UTC'", Locale.ENGLISH).withZone(ZoneOffset.UTC);

    /**
     * Disc shown on the detail page, or null for the rack view. It survives refreshes and is
     * cleared only by the back button at slot 45.
     */
    private DiscModel selected;
    /**
     * Slot-to-disc map for the rack view. Each refresh rebuilds it, and onClick reads it to turn a
     * clicked slot into a disc.
     */
    private final Map<Integer, DiscModel> shown = new HashMap<>();
    /**
     * Zero-based rack page. Refresh clamps it to lastPage when the catalog shrinks.
     */
    private int page;
    private int lastPage;

    /**
     * The shop opens only when ShopActions.betweenRounds allows it; otherwise nothing is shown.
     */
    public static void open(Player player) {
        if (ShopActions.betweenRounds(player))
            NDGManager.getInstance().getGuiManager().openGUI(new DiscShop(), player);
    }

    /**
     * Uses the same gate as open, but the new menu starts on the detail page for disc, so the
     * first refresh draws that offer instead of the rack.
     */
    static void openOffer(Player player, DiscModel disc) {
        if (!ShopActions.betweenRounds(player)) return;
        DiscShop gui = new DiscShop();
        gui.selected = disc;
        NDGManager.getInstance().getGuiManager().openGUI(gui, player);
    }

    /**
     * Buys when purchasing is true and packs otherwise. No menu is opened or redrawn.
     */
    public static void change(Player player, DiscModel disc, boolean purchasing) {
        if (purchasing) ShopActions.buy(player, disc);
        else ShopActions.pack(player, disc);
    }

    private DiscShop() { super(MenuSkin.SHOP); }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        // Only player viewers get a render, because the bag and credits belong to one player.
        if (event.getPlayer() instanceof Player player) refresh(player);
    }

    @Override
    public void refreshForPack(Player player) {
        refresh(player);
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // Only plain left clicks by players do anything; shift, right and every other click type
        // are ignored.
        if (event.getClick() != ClickType.LEFT || !(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        // These four navigation slots work in both views, so they are checked before the view
        // split.
        if (slot == 48) {
            ShopItems.navigate(player, getInventory(), () -> BagMenu.open(player));
            return;
        }
        if (slot == 47) {
            // The pack retry runs through the command, and the following redraw updates the Disc
            // Models status label at slot 47.
            player.performCommand("ndg pack retry");
            refresh(player);
            return;
        }
        if (slot == 53) {
            ShopItems.navigate(player, getInventory(), () -> DecalShop.open(player));
            return;
        }
        if (slot == 44) {
            ShopItems.navigate(player, getInventory(), () -> ClubhouseMenu.open(player));
            return;
        }
        // In the detail view only slot 45, slot 31 and the two practice buttons react. Any other
        // slot returns without redrawing.
        if (selected != null) {
            if (slot == 45) selected = null;
            else if (slot == 33 && NDGManager.getInstance().getClubhouse().available()) {
                // The disc is copied to a local so the deferred callback gets this disc even if
                // selected changes before it runs.
                DiscModel disc = selected;
                ShopItems.navigate(player, getInventory(),
                        () -> NDGManager.getInstance().getClubhouse().tryDisc(player, disc));
                return;
            } else if (slot == TRY_ON_RANGE && NDGManager.getInstance().getClubhouse().rangeAvailable()) {
                DiscModel disc = selected;
                ShopItems.navigate(player, getInventory(),
                        () -> NDGManager.getInstance().getClubhouse().openRange(player, disc));
                return;
            } else if (slot == 31) {
                // One button both buys and packs. An unowned disc goes to ShopActions.buy, an
                // owned but unpacked disc goes to pack, and a packed disc changes nothing but
                // still redraws. The label the player saw is chosen separately in refresh.
                DiscBag bag = ShopActions.bag(player);
                if (!bag.owns(selected)) ShopActions.buy(player, selected);
                else if (!bag.packed().contains(selected)) ShopActions.pack(player, selected);
            } else return;
            refresh(player);
            return;
        }
        if (slot == 4) {
            refresh(player);
            return;
        }
        // In the rack view, paging stays within 0..lastPage and a click on a mapped slot opens
        // that disc's detail page. Anything else returns without redrawing.
        if (slot == CatalogPages.PREVIOUS && page > 0) page--;
        else if (slot == CatalogPages.NEXT && page < lastPage) page++;
        else if (shown.containsKey(slot)) selected = shown.get(slot);
        else return;
        refresh(player);
    }

    private void refresh(Player player) {
        Inventory inv = getInventory();
        // Wiping both the inventory and shown first stops discs from an earlier page or view from
        // staying clickable.
        inv.clear();
        shown.clear();
        DiscBag bag = ShopActions.bag(player);
        DiscStock stock = ShopActions.stock();
        inv.setItem(4, ShopItems.icon(Material.CLOCK,
            ChatColor.GOLD + "Featured Rack",
            ChatColor.GRAY + (stock.restockAt() == null
                ? "All discs are available."
                : "Next restock: " + RESTOCK_TIME.format(stock.restockAt())),
            ChatColor.GRAY + "Click to refresh stock"));
        inv.setItem(48, ShopItems.icon(Material.BUNDLE,
                ChatColor.AQUA + "Your Bag",
                String.valueOf(ChatColor.GRAY) + bag.packed().size() + "/" + bag.capacity() + " discs packed"));
        // Fallback label, kept when the pack delivery lookup throws IOException.
        String assetStatus = "Vanilla icons · pack unavailable";
        try {
            assetStatus = NDGManager.getInstance().getPacked().delivery(player).label();
        } catch (IOException ignored) {}
        inv.setItem(47, ShopItems.icon(Material.PAINTING,
            ChatColor.AQUA + "Disc Models",
            ChatColor.GRAY + assetStatus));
        inv.setItem(49, ShopItems.icon(Material.GOLD_NUGGET, String.valueOf(ChatColor.GOLD) + bag.credits() + " credits",
                ChatColor.GRAY + "Earn credits by sinking baskets and finishing rounds."));
        inv.setItem(53, ShopItems.icon(Material.FIREWORK_STAR, ChatColor.LIGHT_PURPLE + "Score Decals"));
        inv.setItem(44, ShopItems.icon(Material.WRITABLE_BOOK, ChatColor.AQUA + "Clubhouse",
            ChatColor.GRAY + "Daily challenge, records and medals"));
        if (selected == null) {
            // The always-true filter keeps every custom disc. lastPage is computed before page is
            // clamped against it.
            List<DiscModel> custom = CatalogPages.custom(d -> true);
            lastPage = CatalogPages.lastPage(custom);
            // Clamp example: if page is 3 and lastPage drops to 1, page becomes 1.
            page = Math.min(page, lastPage);
            CatalogPages.controls(inv, page, lastPage);
            // Category labels appear only on the first page, at slots 9, 18 and 27.
            if (page == 0) {
                inv.setItem(9, ShopItems.icon(Material.LIME_DYE, ChatColor.GREEN + "Putters"));
                inv.setItem(18, ShopItems.icon(Material.LIGHT_BLUE_DYE, ChatColor.AQUA + "Midranges"));
                inv.setItem(27, ShopItems.icon(Material.ORANGE_DYE, ChatColor.GOLD + "Drivers"));
            }
            shown.putAll(CatalogPages.entries(page, custom, d -> true));
            // Featured offers are placed only while a restock is scheduled. They start at slot 5
            // and are sorted by type in descending order, and put replaces any catalog entry
            // already mapped to the same slot.
            if (stock.restockAt() != null) {
                int storeSlot = 5;
                for (DiscModel disc : stock.offers().stream()
                        .sorted(Comparator.comparing(DiscModel::type).reversed()).toList()) {
                    shown.put(storeSlot++, disc);
                }
            }
            // Status per disc is picked in this order: packed, then owned, then in stock with its
            // price, then out of stock.
            shown.forEach((s, disc) -> {
                String status;
                if (bag.packed().contains(disc)) status = ChatColor.AQUA + "Packed";
                else if (bag.owns(disc)) status = ChatColor.GREEN + "Owned";
                else if (stock.offers().contains(disc)) status = ChatColor.GOLD + "In stock · " + disc.price() + " credits";
                else status = ChatColor.DARK_GRAY + "Out of stock";
                inv.setItem(s, ShopItems.disc(player, disc, status, ChatColor.GRAY + "Click to inspect"));
            });
            return;
        }
        inv.setItem(45, ShopItems.icon(Material.ARROW, ChatColor.YELLOW + "Back to the rack"));
        inv.setItem(22, ShopItems.disc(player, selected,
                bag.owns(selected)
                        ? ChatColor.GREEN + "In your collection"
                        : ChatColor.GOLD + "Price: " + selected.price() + " credits"));
        // The practice and range buttons are drawn under the same availability checks that guard
        // their clicks.
        if (NDGManager.getInstance().getClubhouse().available()) {
            inv.setItem(33, ShopItems.icon(Material.TARGET,
                ChatColor.GREEN + "Try in Practice",
                ChatColor.GRAY + "Free practice with this disc"));
        }
        if (NDGManager.getInstance().getClubhouse().rangeAvailable()) {
            inv.setItem(TRY_ON_RANGE, ShopItems.icon(Material.COMPASS,
                ChatColor.GREEN + "Try on the Range",
                ChatColor.GRAY + "Compare this disc with one from your bag"));
        }
        // The action button at 31 is chosen in this order: packed, owned, not offered, affordable,
        // short of credits. With a price of 120, a balance of 150 shows 30 left after purchase,
        // while a balance of 100 shows 20 more needed.
        if (bag.packed().contains(selected))
            inv.setItem(31, ShopItems.icon(Material.LIME_DYE, ChatColor.GREEN + "Already packed"));
        else if (bag.owns(selected))
            inv.setItem(31, ShopItems.icon(Material.BUNDLE, ChatColor.AQUA + "Pack for next round",
                    String.valueOf(ChatColor.GRAY) + bag.packed().size() + "/" + bag.capacity() + " slots used"));
        else if (!stock.offers().contains(selected)) inv.setItem(31,
                ShopItems.icon(Material.GRAY_DYE, ChatColor.GRAY + "Out of stock"));
        else if (bag.credits() >= selected.price()) inv.setItem(31,
                ShopItems.icon(Material.EMERALD, ChatColor.GREEN + "Confirm purchase",
                        ChatColor.GOLD + "Spend " + selected.price() + " credits",
                        ChatColor.GRAY + "Balance after purchase: " + (bag.credits() - selected.price())));
        else inv.setItem(31, ShopItems.icon(Material.GRAY_DYE, ChatColor.GRAY + "Insufficient credits",
                ChatColor.GOLD + "You need " + (selected.price() - bag.credits()) + " more"));
    }
}
