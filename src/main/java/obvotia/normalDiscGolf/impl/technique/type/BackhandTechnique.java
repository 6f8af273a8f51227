/*
 * Flies the backhand throw, registered under the id backhand, with the shared standard flight
 * unmirrored, so turn bends it one way while it is fast and fade hooks it back as it slows; it
 * adds no physics of its own.
 */
package obvotia.normalDiscGolf.impl.technique.type;

import obvotia.normalDiscGolf.common.disc.DiscImpl;
import obvotia.normalDiscGolf.impl.technique.ThrowTechnique;
import obvotia.normalDiscGolf.impl.technique.data.TechniquePhysicsData;

import org.bukkit.block.BlockFace;
import org.bukkit.util.Vector;

public class BackhandTechnique extends ThrowTechnique {
    public BackhandTechnique() {
        super("backhand");
    }

    @Override
    public void applyTechniquePhysics(DiscImpl disc, Vector velocity, int spinTicks, TechniquePhysicsData physicsData, BlockFace blockFacing) {
       // Backhand is the unmirrored standard flight, so the last argument is +1; spinTicks and
       // blockFacing are not used here.
       applyStandardFlight(disc, velocity, physicsData, 1);
    }
}
