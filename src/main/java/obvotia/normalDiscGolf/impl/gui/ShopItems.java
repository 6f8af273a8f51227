/*
 * Builds menu items and defers menu actions for the plugin's GUIs. icon makes plain items, disc
 * makes disc items with their flight numbers, and navigate runs a click's follow-up action on the
 * next tick only while the same menu is still open.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.resourcepack.DiscItems;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item and click helpers shared by the menus. Texts arrive already coloured with ChatColor.
 */
public final class ShopItems {
    private ShopItems() {
    }

    /**
     * A new stack of the material with this name and lore. With no lore lines the item has none.
     */
    public static ItemStack icon(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        // Empty varargs skip setLore, so the item keeps no lore at all rather than an empty list.
        if (lore.length > 0) meta.setLore(Arrays.asList(lore));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The disc's item as the player sees it in menus (pack model when this player has the pack),
     * with the flight numbers as the first lore line, then the given lines.
     */
    public static ItemStack disc(Player player, DiscModel disc, String... lore) {
        ItemStack item = DiscItems.discItem(disc, player, false);
        ItemMeta meta = item.getItemMeta();
        // The capacity is the given lines plus one for the flight-stats line, which always comes
        // first.
        List<String> lines = new ArrayList<>(lore.length + 1);
        lines.add(ChatColor.GRAY + disc.flightStats());
        lines.addAll(Arrays.asList(lore));
        // setLore replaces any lore the disc item already carried with the stats line and the
        // caller's lines.
        meta.setLore(lines);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Runs the action one tick later, because Bukkit advises against opening or closing
     * inventories inside the click event. The action is dropped if the player logged off or the
     * source menu was closed or replaced in the meantime, so a menu acts only while it is shown.
     */
    public static void navigate(Player player, Inventory source, Runnable action) {
        // runTask queues the lambda for the next server tick on the main thread.
        Bukkit.getScheduler().runTask(NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class), () -> {
            // For example, if the player closed the menu, or another menu opened, before the tick,
            // the top inventory no longer equals source and the action is skipped.
            if (player.isOnline() && source.equals(player.getOpenInventory().getTopInventory())) {
                action.run();
            }
        });
    }
}
