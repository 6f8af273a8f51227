// Stand-in for the server API (not the real Bukkit): an event about a player's open view.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected InventoryView view;

    public InventoryEvent(InventoryView view) {
        this.view = view;
    }

    /** The top inventory of the view (the menu, not the player's own). */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public InventoryView getView() {
        return view;
    }
}
