/*
 * Shows a paged catalog of discs to throw for free from a chosen practice tee. The state is the
 * selected tee, the current page, the last page and the slot-to-disc map of what is shown. refresh
 * clears and redraws everything from that state. onClick tests the fixed buttons first, then the
 * tee row, then the disc slots, and last the page controls. Every change of state ends in refresh,
 * so what is drawn matches the shown map.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.util.List;
import java.util.Map;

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

/** Free practice range for trying catalog discs from a chosen tee. */
public final class PracticeMenu extends InventoryGUI {
    /**
     * The tee at index i of PracticeTee.values() sits in slot 37 + i, and onClick reverses that
     * mapping.
     */
    private static final int FIRST_TEE_SLOT = 37;
    /**
     * The tee is replaced when a tee icon is clicked, and every later throw uses it.
     */
    private PracticeTee tee;
    /**
     * The map is empty until the first refresh, so an early disc click finds nothing.
     */
    private Map<Integer, DiscModel> shown = Map.of();
    private int page;
    /**
     * lastPage is worked out again on each refresh and caps the next-page control.
     */
    private int lastPage;

    private PracticeMenu(PracticeTee tee) {
        super(MenuSkin.PRACTICE);
        this.tee = tee;
    }

    public static void open(Player player, PracticeTee tee) {
        NDGManager.getInstance().getGuiManager().openGUI(new PracticeMenu(tee), player);
    }

    @Override public void onOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) refresh(player);
    }

    /**
     * A resource pack change redraws the whole menu the same way.
     */
    @Override public void refreshForPack(Player player) { refresh(player); }

    @Override public void onClick(InventoryClickEvent event) {
        // Only a plain left click counts here; shift-clicks and other click types are ignored.
        if (event.getClick() != ClickType.LEFT || !(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        Clubhouse clubhouse = NDGManager.getInstance().getClubhouse();
        if (slot == 45) { ShopItems.navigate(player, getInventory(), () -> ClubhouseMenu.open(player)); return; }
        if (slot == 48) { ShopItems.navigate(player, getInventory(), () -> clubhouse.repeat(player)); return; }
        if (slot == 49) { ShopItems.navigate(player, getInventory(), () -> clubhouse.compare(player)); return; }
        PracticeTee[] tees = PracticeTee.values();
        // For example, slot 39 gives index 2, the third tee. An unavailable tee falls through to
        // the disc lookup instead of being selected.
        int selected = slot - FIRST_TEE_SLOT;
        if (selected >= 0 && selected < tees.length && clubhouse.available(tees[selected])) {
            tee = tees[selected]; refresh(player); return;
        }
        // The disc lookup comes before the paging checks, so a disc slot would win over a page
        // control placed in the same slot.
        DiscModel disc = shown.get(slot);
        if (disc != null) {
            // Copies the tee into a local now, so the throw uses the tee selected at click time.
            PracticeTee goal = tee;
            ShopItems.navigate(player, getInventory(), () -> clubhouse.tryDisc(player, disc, goal));
        } else if (slot == CatalogPages.PREVIOUS && page > 0) { page--; refresh(player); }
        else if (slot == CatalogPages.NEXT && page < lastPage) { page++; refresh(player); }
    }

    /**
     * Clears the inventory first so nothing from the last page or tee stays behind.
     */
    private void refresh(Player player) {
        Inventory gui = getInventory();
        gui.clear();
        // Both filters accept every disc, so the full custom catalog is paged.
        List<DiscModel> discs = CatalogPages.custom(disc -> true);
        lastPage = CatalogPages.lastPage(discs);
        // The map is replaced with the current page's entries, which keeps onClick's lookups in
        // step with the drawn icons.
        shown = CatalogPages.entries(page, discs, disc -> true);
        gui.setItem(4, ShopItems.icon(Material.TARGET, ChatColor.GREEN + "Try a Disc",
                ChatColor.AQUA + tee.label() + " · " + tee.distance() + " blocks to basket",
                ChatColor.GRAY + "Your queue spot stays active"));
        shown.forEach((slot, disc) -> gui.setItem(slot, ShopItems.disc(player, disc, ChatColor.YELLOW + "Click to take a practice throw")));
        Clubhouse clubhouse = NDGManager.getInstance().getClubhouse();
        PracticeTee[] tees = PracticeTee.values();
        for (int i = 0; i < tees.length; i++) {
            PracticeTee option = tees[i];
            if (!clubhouse.available(option)) continue;
            // Putting tees get light blue dye, the drive tee a compass, and any other tee a
            // sapling.
            Material icon = option.putting() ? Material.LIGHT_BLUE_DYE : option == PracticeTee.DRIVE ? Material.COMPASS : Material.SPRUCE_SAPLING;
            gui.setItem(FIRST_TEE_SLOT + i, ShopItems.icon(icon, (tee == option ? ChatColor.GREEN : ChatColor.AQUA) + option.label(),
                    ChatColor.GRAY + (tee == option ? "Selected" : "Click to select")));
        }
        // The page controls are drawn after the discs and the tees, so they take their slots last.
        CatalogPages.controls(gui, page, lastPage);
        gui.setItem(45, ShopItems.icon(Material.ARROW, ChatColor.YELLOW + "Back to Clubhouse"));
        gui.setItem(48, ShopItems.icon(Material.COMPASS, ChatColor.AQUA + "Repeat from Current Tee"));
        gui.setItem(49, ShopItems.icon(Material.SPYGLASS, ChatColor.AQUA + "Compare Last Two Throws",
                ChatColor.GRAY + "Earlier path in aqua · Latest path in gold"));
    }
}
