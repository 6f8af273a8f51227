// Stand-in server (not the real server API): a snapshot of a block from Block.getState(), and the
// sign snapshot with its lines.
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
    }
}
