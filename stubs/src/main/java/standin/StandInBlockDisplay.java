// Stand-in server (not the real server API): a display entity showing a block.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;

public final class StandInBlockDisplay extends StandInDisplay implements BlockDisplay {
    private BlockData block = Material.AIR.createBlockData();

    public StandInBlockDisplay(Location location) {
        super("Block Display", location);
    }

    @Override
    public void setBlock(BlockData block) {
        if(block == null) throw new IllegalArgumentException("Block cannot be null");
        this.block = block;
    }
}
