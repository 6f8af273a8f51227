/*
 * Moves a normal throw through the air one tick at a time. applyPhysics packs the tick, the tick
 * budget and the thrower's drag, turn and fade multipliers into a TechniquePhysicsData and passes
 * it to the subclass, which may call applyStandardFlight. That shared flight changes the given
 * velocity in place. Drag scales it, gravity minus glide lift lowers it, and turn and fade rotate
 * it about the vertical axis. How far it rotates depends on the current horizontal speed over the
 * disc's rated launch speed.
 */
package obvotia.normalDiscGolf.impl.technique;

import obvotia.normalDiscGolf.common.disc.DiscImpl;
import obvotia.normalDiscGolf.impl.disc.DiscTrajectory;
import obvotia.normalDiscGolf.impl.technique.data.TechniquePhysicsData;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.block.BlockFace;
import org.bukkit.util.Vector;

/**
 * Air physics of a normal throw, run once per airborne tick. Release bank and wind are added by
 * DiscTrajectory afterwards, so a technique adds neither.
 */
public abstract class ThrowTechnique {
    /** Gravity per tick before glide lifts part of it away. */
    private static final double GRAVITY = 0.05D;

    private final String id;

    protected ThrowTechnique(String id) {
        this.id = id;
    }

    /** The registry key, also the technique name players type and skills are keyed by. */
    public String getId() {
        return id;
    }

    /**
     * tick reaches the subclass twice, as spinTicks and inside the data record, so a technique can
     * read either.
     */
    public void applyPhysics(DiscImpl disc, Vector velocity, int tick, int maxTicks, BlockFace facing,
                             double drag, double turn, double fade) {
        applyTechniquePhysics(disc, velocity, tick, new TechniquePhysicsData(tick, maxTicks, drag, turn, fade), facing);
    }

    public abstract void applyTechniquePhysics(DiscImpl disc, Vector velocity, int spinTicks,
                                               TechniquePhysicsData physicsData, BlockFace blockFacing);

    /**
     * Shared flight of every normal throw. Speed is compared with the disc's rated launch speed:
     * while the disc is fast its turn bends it one way, and as it slows its fade hooks it back.
     * direction is +1 for an unmirrored throw, where a positive rotation is the fade side, and -1
     * for a mirrored one.
     */
    protected void applyStandardFlight(DiscImpl disc, Vector velocity, TechniquePhysicsData physicsData,
                                       int direction) {
        // ratio is taken before drag is applied, so it measures the speed the disc had coming into
        // this tick; at rated speed it is 1.
        double ratio = Math.hypot(velocity.getX(), velocity.getZ()) / DiscTrajectory.ratedLaunchSpeed(disc);
        velocity.multiply(physicsData.drag());
        // Glide carries up to 85% of gravity, in proportion to forward speed, so a slowing disc
        // drops more steeply. A climbing disc gets half the lift, and the lift runs out over the
        // last quarter of the tick budget, so steep throws still come down before it ends.
        double lift = Math.min(0.85D, (0.35D + 0.06D * disc.getGlide()) * Math.min(1.0D, ratio * 1.1D));
        // For glide 5 at rated speed, lift is (0.35 + 0.30) * min(1, 1.1) = 0.65, so the disc
        // loses 0.05 * 0.35 = 0.0175 per tick; while climbing the lift is only 0.325.
        if (velocity.getY() > 0.0D) lift *= 0.5D;
        int tick = physicsData.tick();
        int maxTicks = physicsData.maxTicks();
        // With maxTicks 100 the factor is 1 up to tick 75, 0.4 at tick 90 and 0 from tick 100 on,
        // so near the end the full gravity applies.
        lift *= Bounds.clamp((maxTicks - tick) / (0.25D * maxTicks), 0.0D, 1.0D);
        velocity.setY(velocity.getY() - GRAVITY * (1.0D - lift));
        // Only negative turn counts, as in TrickFlight. It acts above 60% of rated speed and is
        // full from 100%, for example 0.009 radians per tick for turn -2 at full speed.
        double turnAmount = Math.max(0.0D, -disc.getTurn()) * physicsData.turn();
        // At ratio 0.8 the factor is 0.5, so turn -2 with multiplier 1 gives -0.0045 * 2 * 0.5 =
        // -0.0045 radians; a disc with positive turn gets no bend here at all.
        double bend = -0.0045D * turnAmount * Bounds.clamp((ratio - 0.6D) / 0.4D, 0.0D, 1.0D);
        // Every disc fades a little (the 0.5); the fade grows as speed falls below 80% and is full
        // from 45%.
        double fadeAmount = (0.5D + disc.getFade()) * physicsData.fade();
        // For fade 2 with multiplier 1 at ratio 0.45 this adds 0.006 * 2.5 * 1 = 0.015 radians,
        // and at ratio 0.8 or above it adds nothing; between 0.6 and 0.8 turn and fade both act
        // and partly cancel.
        bend += 0.006D * fadeAmount * Bounds.clamp((0.8D - ratio) / 0.35D, 0.0D, 1.0D);
        // The rotation is about the Y axis, so only the horizontal heading changes and the
        // vertical speed just set stays as it is; a mirrored throw flips the sign.
        velocity.rotateAroundY(direction * bend);
    }
}
