// Stand-in server (not the real server API): a snapshot of a block from Block.getState(), and the
// sign snapshot whose lines are written back to the world by update().
package standin;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;

public class StandInBlockState implements BlockState {
    protected final StandInBlock block;
    private final Material type;

    StandInBlockState(StandInBlock block, Material type) {
        this.block = block;
        this.type = type;
    }

    /** False, changing nothing, when the block is no longer of the snapshot's type. */
    @Override
    public boolean update() {
        return block.getType() == type;
    }

    static final class SignState extends StandInBlockState implements Sign {
        private final String[] lines;

        SignState(StandInBlock block, Material type, String[] lines) {
            super(block, type);
            this.lines = lines;
        }

        @Override
        public String getLine(int index) {
            return lines[index];
        }

        @Override
        public void setLine(int index, String line) {
            if (line == null) throw new IllegalArgumentException("Line cannot be null");
            lines[index] = line;
        }

        @Override
        public boolean update() {
            if (!super.update()) return false;
            ((StandInWorld) block.getWorld()).signLines(block.getX(), block.getY(), block.getZ(), lines);
            return true;
        }
    }
}
