package obvotia.normalDiscGolf.impl.disc;

import obvotia.normalDiscGolf.api.disc.DiscType;
import obvotia.normalDiscGolf.api.mechanic.ThrowMechanic;
import obvotia.normalDiscGolf.common.disc.DiscImpl;
import obvotia.normalDiscGolf.common.mechanic.ThrowMechanicImpl;
import obvotia.normalDiscGolf.impl.player.PlayerSkills;

import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Putter disc implementation for short approaches and putts.
 * <p>
 * Throwing and flight are handled by {@link DiscFlightEngine}.
 * </p>
 */
public class Putter extends DiscImpl {

    /**
     * Creates a new Putter with the specified flight characteristics.
     *
     * @param speed The disc's speed rating
     * @param glide The disc's glide rating
     * @param turn The disc's turn rating
     * @param fade The disc's fade rating
     * @param discName The disc's display name
     */
    public Putter(int speed, int glide, int turn, int fade, String discName) {
        // The disc type is fixed to PUTTER, whatever flight numbers are passed.
        super(speed, glide, turn, fade, discName, DiscType.PUTTER);
    }

    /**
     * Handles throwing logic for putters.
     */
    @Override
    public void handleThrow(Player player, PlayerSkills skills, String technique,
                            BlockFace facing, ThrowMechanic mechanic) {
        // The mechanic must be a ThrowMechanicImpl, or the cast throws ClassCastException.
        // DiscFlightEngine.launch receives only the player, skills and mechanic, not technique or
        // facing.
        DiscFlightEngine.launch(player, skills, (ThrowMechanicImpl) mechanic);
    }

    /**
     * Starts the putter's flight.
     */
    @Override
    public void applyDiscPhysics(Player player, ItemDisplay display, Vector velocity,
                                 int maxTicks, String technique, BlockFace facing) {
        // Passes this disc so the engine flies it with the putter's own flight numbers and type.
        DiscFlightEngine.start(this, player, display, velocity, maxTicks, technique, facing);
    }
}
