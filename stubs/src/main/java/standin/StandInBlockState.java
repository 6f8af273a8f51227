// Stand-in server (not the real server API): a snapshot of a block from Block.getState(), and the
// sign snapshot with its lines. Nothing in the stand-in writes sign text, so every sign is blank.
package standin;

import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;

public class StandInBlockState implements BlockState {
    static final class SignState extends StandInBlockState implements Sign {
        private final String[] lines = {"", "", "", ""};

        @Override
        public String getLine(int index) {
            return lines[index];
        }
    }
}
