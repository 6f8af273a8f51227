/*
 * Base for chest menus that take their size and title from a MenuSkin and swap item textures
 * depending on whether MenuSkin.available reports the menu pack for the player. prepare must run
 * before anything touches the inventory, since the inventory stays null until then. The default
 * click and open handlers serve buttonMap, while menus that override them draw their own items.
 * updatePack is the entry point when a player's pack state changes.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.util.HashMap;
import java.util.Map;

import obvotia.normalDiscGolf.api.inventory.InventoryHandler;
import obvotia.normalDiscGolf.common.button.Button;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;
import obvotia.normalDiscGolf.impl.resourcepack.MenuTextures;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public abstract class InventoryGUI implements InventoryHandler {
    private final MenuSkin skin;
    private final String title;
    private Inventory inventory;
    /**
     * Whether the textured icons and title are in use for this viewer. Set by prepare and by
     * updatePack.
     */
    private boolean textured;
    protected final Map<Integer,Button> buttonMap = new HashMap<>();

    protected InventoryGUI(MenuSkin skin) {
        this(skin, null);
    }

    /**
     * title may be null, as the single-argument constructor passes.
     */
    protected InventoryGUI(MenuSkin skin, String title) {
        this.skin = skin;
        this.title = title;
    }

    public void prepare(Player player) {
        this.textured = MenuSkin.available(player);
        this.inventory = Bukkit.createInventory(null, skin.slots(), skin.title(textured, title));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        Button button = buttonMap.get(slot);
        if (button == null) return;
        button.onClick(event);
    }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        populateInventory();
    }

    @Override
    public void onClose(InventoryCloseEvent event) {
    }

    protected void populateInventory() {
        // Button items are placed first so that applyTextures sees them.
        buttonMap.forEach((slot, button) -> getInventory().setItem(slot, button.getItem()));
        applyTextures();
    }

    public void applyTextures() {
        if (textured) updateItems();
    }

    public void updatePack(Player player) {
        boolean next = MenuSkin.available(player);
        // Computed before textured is overwritten, because both the item pass and the title update
        // depend on whether it changed.
        boolean titleChanged = next != textured;
        textured = next;
        refreshForPack(player);
        // When textures turn off, the pass still runs, so every slot goes through
        // MenuTextures.apply with false.
        if (textured || titleChanged) updateItems();
        // The title is set only while this menu is the player's open top inventory.
        if (titleChanged && player.getOpenInventory().getTopInventory().equals(inventory)) {
            player.getOpenInventory().setTitle(skin.title(textured, title));
        }
    }

    private void updateItems() {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            ItemStack updated = MenuTextures.apply(item, textured);
            // Identity check: only slots where apply returned a different object are written back.
            if (updated != item) inventory.setItem(slot, updated);
        }
    }

    /** Refreshes the GUI's own contents after the effective Resource Pack
        availability changes. Textures are reapplied after this hook runs. */
    public void refreshForPack(Player player) {}

    public void addButton(int slot, Button button) {
        buttonMap.put(slot, button);
    }

    public Inventory getInventory() { return inventory; }
}
