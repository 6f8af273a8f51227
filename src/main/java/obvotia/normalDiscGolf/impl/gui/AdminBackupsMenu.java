/*
 * Shows a fixed admin menu whose buttons each run an "ndg admin" subcommand for backups, restore
 * previews, saved-layout checks and the backup schedule. onOpen places the icons, and onClick maps
 * the left-clicked raw slot to a subcommand suffix, then closes the inventory and has the player
 * run the command through ShopItems.navigate. The ndg.admin.config permission is checked both when
 * opening and on every click.
 */
package obvotia.normalDiscGolf.impl.gui;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;

/** Contextual backup and compatibility workflows. */
public final class AdminBackupsMenu extends InventoryGUI {

    /**
     * Private, so the menu is built only through open, which checks the permission first.
     */
    private AdminBackupsMenu() {
        super(MenuSkin.BACKUPS);
    }

    public static void open(Player player) {
        if (!player.hasPermission("ndg.admin.config")) return;
        NDGManager.getInstance().getGuiManager().openGUI(new AdminBackupsMenu(), player);
    }

    @Override
    public void onOpen(InventoryOpenEvent e) {
        Inventory inv = this.getInventory();
        inv.setItem(4, ShopItems.icon(Material.CHEST,
                ChatColor.GOLD + "Backups and Upgrade Checks"));
        inv.setItem(11, ShopItems.icon(Material.BUNDLE,
                ChatColor.GREEN + "Create Backup",
                ChatColor.GRAY + "Save player and course data to a ZIP"));
        inv.setItem(13, ShopItems.icon(Material.WRITTEN_BOOK,
                ChatColor.AQUA + "Browse Backups",
                ChatColor.GRAY + "Choose an archive for a restore preview or upgrade comparison"));
        inv.setItem(15, ShopItems.icon(Material.SPYGLASS,
                ChatColor.AQUA + "Check Saved Layouts",
                ChatColor.GRAY + "Regenerate the current Course Library layouts and report compatibility"));
        inv.setItem(22, ShopItems.icon(Material.CLOCK,
                ChatColor.AQUA + "Automatic Backup Schedule",
                ChatColor.GRAY + "Check the interval, retention limit, and next backup"));
        inv.setItem(27, ShopItems.icon(Material.ARROW,
                ChatColor.YELLOW + "Back to Server Settings"));
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        // Only plain left clicks act; shift, right and other click types are ignored.
        if (e.getClick() != ClickType.LEFT) return;
        if (!(e.getWhoClicked() instanceof Player player)
                || !player.hasPermission("ndg.admin.config")) {
            return;
        }

        // Slot 27 maps to an empty suffix, which becomes the bare "ndg admin" command below,
        // matching the Back icon; any unmapped slot yields null and does nothing.
        String command = switch (e.getRawSlot()) {
            case 11 -> "backup create";
            case 13 -> "backup list";
            case 15 -> "upgrade check";
            case 22 -> "backup status";
            case 27 -> "";
            default -> null;
        };
        if (command == null) return;
        // The inventory is closed before the command runs, both inside the navigate callback.
        ShopItems.navigate(player, this.getInventory(), () -> {
            player.closeInventory();
            player.performCommand(command.isEmpty() ? "ndg admin" : "ndg admin " + command);
        });
    }
}
