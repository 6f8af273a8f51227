// Stand-in server (not the real server API): a display entity showing a block, drawn by the
// client only, so the block is checked and not kept.
package standin;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;

public final class StandInBlockDisplay extends StandInDisplay implements BlockDisplay {
    public StandInBlockDisplay(Location location) {
        super("Block Display", location);
    }

    @Override
    public void setBlock(BlockData block) {
        if(block == null) throw new IllegalArgumentException("Block cannot be null");
    }
}
