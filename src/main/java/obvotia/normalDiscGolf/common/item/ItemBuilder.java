/*
 * Builds an ItemStack by editing one ItemMeta and writing it back in build. The setters return the
 * builder, so calls can be chained.
 */
package obvotia.normalDiscGolf.common.item;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Fluent item builder. Names and lore lines may use '&' colour codes, which are translated to the
 * section sign when set.
 */
public class ItemBuilder {
    private final ItemStack item;
    private final ItemMeta meta;

    public ItemBuilder(Material material) {
        this.item = new ItemStack(material);
        // The meta is fetched once and edited in place; the stack is unchanged until build writes
        // it back.
        this.meta = item.getItemMeta();
    }

    public ItemBuilder setDisplayName(String name) {
        meta.setDisplayName(color(name));
        return this;
    }

    /**
     * Replaces the lore with exactly these lines, in order.
     */
    public ItemBuilder setLore(String... lines) {
        // Sized to the input; an empty call leaves the item with empty lore.
        List<String> lore = new ArrayList<>(lines.length);
        for (String line : lines) {
            lore.add(color(line));
        }
        meta.setLore(lore);
        return this;
    }

    /**
     * Writes the meta to the stack and returns that stack, so each builder should be built once.
     */
    public ItemStack build() {
        item.setItemMeta(meta);
        return item;
    }

    private static String color(String text) {
        // Only '&' followed by a valid colour or format character is converted; any other
        // ampersand stays as typed.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
