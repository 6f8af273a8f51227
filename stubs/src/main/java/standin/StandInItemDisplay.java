// Stand-in server (not the real server API): a display entity showing a copy of an item.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

public final class StandInItemDisplay extends StandInDisplay implements ItemDisplay {
    private ItemStack item = new ItemStack(Material.AIR);

    public StandInItemDisplay(Location location) {
        super("Item Display", location);
    }

    @Override
    public ItemStack getItemStack() {
        return item.clone();
    }

    @Override
    public void setItemStack(ItemStack item) {
        this.item = item == null ? new ItemStack(Material.AIR) : item.clone();
    }
}
