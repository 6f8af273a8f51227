/*
 * Routes Bukkit inventory events to the plugin menus that GuiManager tracks, and ignores
 * inventories it does not manage. Clicks and drags are cancelled, opens and clicks reapply
 * textures, and a close removes the menu from the manager before it is told.
 */
package obvotia.normalDiscGolf.impl.listener;

import obvotia.normalDiscGolf.impl.gui.InventoryGUI;
import obvotia.normalDiscGolf.impl.manager.gui.GuiManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;

/**
 * Passes the events of plugin menus to the menu. getInventory is the view's top inventory, which
 * is the menu's own.
 */
public class GuiListener implements Listener {
    private final GuiManager guiManager;

    public GuiListener(GuiManager guiManager) {
        this.guiManager = guiManager;
    }

    /**
     * No menu cancels its own clicks, so every click in a menu view is cancelled here first,
     * including clicks in the player's inventory part that would move items into the menu. The
     * menu still gets those clicks and ignores slots outside its own. Most menus redraw in their
     * own refresh, so the pack's textures are applied again after the click.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        InventoryGUI gui = guiManager.find(event.getInventory());
        if (gui == null) return;
        // Cancelling comes before the menu handler, so item movement is blocked by default even
        // when the menu does nothing with the click.
        event.setCancelled(true);
        gui.onClick(event);
        gui.applyTextures();
    }

    /** No menu takes dragged items. */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // The whole drag is cancelled, even one that covers only slots in the player's own
        // inventory.
        if (guiManager.manages(event.getInventory())) event.setCancelled(true);
    }

    /** Menus that draw in their own onOpen skip populateInventory, so textures are applied here. */
    @EventHandler
    public void onOpen(InventoryOpenEvent event) {
        InventoryGUI gui = guiManager.find(event.getInventory());
        if (gui == null) return;
        gui.onOpen(event);
        gui.applyTextures();
    }

    /** The menu is forgotten before onClose runs, so a closed menu no longer counts as managed. */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // forget returns the removed menu, or null when the inventory was not a managed menu, in
        // which case nothing else happens.
        InventoryGUI gui = guiManager.forget(event.getInventory());
        if (gui != null) gui.onClose(event);
    }
}
