// Stand-in server (not the real server API): block data. Material.createBlockData() picks the
// subtype by the material's name, so leaves, the light block and stairs cast to their interfaces.
package standin;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.Light;
import org.bukkit.block.data.type.Stairs;

public class StandInBlockData implements BlockData {
    private final Material material;

    StandInBlockData(Material material) {
        this.material = material;
    }

    public static BlockData create(Material material) {
        String name = material.name();
        if (name.endsWith("_LEAVES")) return new LeavesData(material);
        if (material == Material.LIGHT) return new LightData(material);
        if (name.endsWith("_STAIRS")) return new StairsData(material);
        // Other materials get plain data with no state here; the server gives each material that
        // has states its own subtype, such as slabs.
        return new StandInBlockData(material);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public StandInBlockData clone() {
        try {
            return (StandInBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** State values as the game writes them, e.g. "[persistent=true]"; empty for plain blocks. */
    protected String state() {
        return "";
    }

    @Override
    public String toString() {
        return material.getKey() + state();
    }

    static final class LeavesData extends StandInBlockData implements Leaves {
        // Natural leaves decay away from logs; generated ones are made persistent.
        private boolean persistent;

        LeavesData(Material material) {
            super(material);
        }

        @Override
        public void setPersistent(boolean persistent) {
            this.persistent = persistent;
        }

        @Override
        protected String state() {
            return "[persistent=" + persistent + "]";
        }
    }

    static final class LightData extends StandInBlockData implements Light {
        private int level = 15;

        LightData(Material material) {
            super(material);
        }

        @Override
        public void setLevel(int level) {
            if (level < 0 || level > 15) throw new IllegalArgumentException("Light level must be 0..15: " + level);
            this.level = level;
        }

        @Override
        protected String state() {
            return "[level=" + level + "]";
        }
    }

    static final class StairsData extends StandInBlockData implements Stairs {
        private BlockFace facing = BlockFace.NORTH;

        StairsData(Material material) {
            super(material);
        }

        @Override
        public void setFacing(BlockFace facing) {
            // Stairs face one of the four sides only.
            if (facing.getModY() != 0) throw new IllegalArgumentException("Invalid face for stairs: " + facing);
            // This stub accepts any face with no vertical part, NORTH_EAST and SELF included; the
            // server's stairs take only north, south, east and west.
            this.facing = facing;
        }

        @Override
        protected String state() {
            return "[facing=" + facing.name().toLowerCase() + "]";
        }
    }
}
