/*
 * Keeps a map from each open menu inventory to its InventoryGUI. openGUI prepares the menu,
 * records it under its inventory and then opens that inventory for the player. Event code asks
 * manages or find with an inventory, and forget removes the entry once the inventory closes. An
 * inventory that never went through openGUI is never treated as a menu.
 */
package obvotia.normalDiscGolf.impl.manager.gui;

import java.util.HashMap;
import java.util.Map;

import obvotia.normalDiscGolf.impl.gui.InventoryGUI;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Knows which open inventories are plugin menus. GuiListener routes their events to the menu and
 * forgets a menu when its inventory closes.
 */
public class GuiManager {
    /** Keyed by the menu's inventory; Bukkit inventories compare by the inventory they wrap. */
    private final Map<Inventory, InventoryGUI> open = new HashMap<>();

    /**
     * The menu is registered before the inventory opens, because InventoryOpenEvent fires inside
     * openInventory and onOpen is what draws the menu.
     */
    public void openGUI(InventoryGUI gui, Player player) {
        gui.prepare(player);
        open.put(gui.getInventory(), gui);
        player.openInventory(gui.getInventory());
    }

    public boolean manages(Inventory inventory) {
        return open.containsKey(inventory);
    }

    /** The menu shown in this inventory, or null. */
    public InventoryGUI find(Inventory inventory) {
        return open.get(inventory);
    }

    /** Forgets the menu of a closed inventory and returns it, or null. */
    public InventoryGUI forget(Inventory inventory) {
        // Map.remove hands back the removed menu, so a second call for the same inventory gives
        // null.
        return open.remove(inventory);
    }

    /**
     * Re-skins the menu the player has open, if it is one of ours, after the pack state changed.
     */
    public void refreshForPack(Player player) {
        // Only the top inventory is looked up, since the player's own inventory is never a key.
        InventoryGUI gui = open.get(player.getOpenInventory().getTopInventory());
        if (gui != null) {
            gui.updatePack(player);
        }
    }
}
