/*
 * Holds per-flight state for one arcade disc. Each tick the flight code calls beginStep, which
 * clears the effect and may boost a rocket; phase or sticks may then set the effect, and effect()
 * reports which ability fired on that tick.
 */
package obvotia.normalDiscGolf.impl.disc;

import obvotia.normalDiscGolf.impl.disc.util.MathUtil;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.util.Vector;

/**
 * Carries arcade-disc state through the ticks of a flight.
 */
public final class ArcadeFlight {
    private final ArcadeDisc disc;
    /**
     * Once set it is never cleared, so a phantom phases through at most one block per flight.
     */
    private Block phasedBlock;
    private ArcadeDisc effect;

    public ArcadeFlight(ArcadeDisc disc) {
        this.disc = disc;
    }

    /**
     * The rocket boosts only on tick 5 while in flight, changing the given vector in place: x of
     * 1.0 becomes 1.42, and y rises by 0.10.
     */
    void beginStep(Vector velocity, int tick, boolean inFlight) {
        effect = null;
        if (disc == ArcadeDisc.ROCKET && tick == 5 && inFlight) {
            velocity.setX(velocity.getX() * 1.42D);
            velocity.setZ(velocity.getZ() * 1.42D);
            velocity.setY(velocity.getY() + 0.10D);
            effect = disc;
        }
    }

    public boolean canPhase() {
        return disc == ArcadeDisc.PHANTOM && phasedBlock == null;
    }

    public Block phasedBlock() {
        return phasedBlock;
    }

    public void phase(Block block) {
        if (canPhase()) {
            phasedBlock = block;
            effect = disc;
        }
    }

    /**
     * Only a sticky disc hitting the top face of a block sticks; all other hits return false.
     */
    boolean sticks(MathUtil.FlightHit hit) {
        if (disc != ArcadeDisc.STICKY || hit.type() != MathUtil.HitType.BLOCK || hit.face() != BlockFace.UP) {
            return false;
        }
        effect = disc;
        return true;
    }

    ArcadeDisc effect() {
        return effect;
    }
}
