/*
 * Forehand throw technique, registered under the id "forehand", which hands all of its flight
 * physics to the shared standard flight routine in ThrowTechnique.
 */
package obvotia.normalDiscGolf.impl.technique.type;

import obvotia.normalDiscGolf.common.disc.DiscImpl;
import obvotia.normalDiscGolf.impl.technique.ThrowTechnique;
import obvotia.normalDiscGolf.impl.technique.data.TechniquePhysicsData;

import org.bukkit.block.BlockFace;
import org.bukkit.util.Vector;

public class ForehandTechnique extends ThrowTechnique {
    public ForehandTechnique() {
        super("forehand");
    }

    @Override
    public void applyTechniquePhysics(DiscImpl disc, Vector velocity, int spinTicks, TechniquePhysicsData physicsData, BlockFace blockFacing) {
       // Only the disc, velocity and physics data are passed on with a fixed -1; spinTicks and
       // blockFacing are ignored by this technique.
       applyStandardFlight(disc, velocity, physicsData, -1);

    }
}
