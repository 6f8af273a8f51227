/*
 * Steers flex, tomahawk and thumber throws. The constructor fixes per-throw constants from the
 * disc's glide, turn and fade and from the chosen angle. aim reshapes the launch direction,
 * speedScale cuts launch speed, and advance runs once per tick to change the motion vector in
 * place. aim and speedScale throw IllegalStateException for any other stance, while advance sends
 * every non-FLEX stance down the overhand branch.
 */
package obvotia.normalDiscGolf.impl.disc;

import obvotia.normalDiscGolf.common.disc.DiscImpl;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.util.Vector;

public final class TrickFlight {
    private final ShotSetup.Stance stance;
    private final double bendSign;
    private final double drag;
    private final double glide;
    private final double turn;
    private final double fade;
    private final int flexBreak;
    private final double panStrength;

    public TrickFlight(ShotSetup.Stance stance, DiscImpl disc, ShotSetup.Angle angle, boolean mirrored, double drag) {
        this.stance = stance;
        this.bendSign = mirrored ? -1.0D : 1.0D;
        this.drag = drag;
        this.glide = disc.getGlide();
        // Only negative turn counts, and it is stored as a positive size: a turn of -2 gives 2,
        // while a turn of 1 gives 0.
        this.turn = Math.max(0.0D, -disc.getTurn());
        this.fade = disc.getFade();
        // Tick at which a flex stops turning and starts fading: 9 for FLAT, 7 for HYZER, 11 for
        // ANHYZER.
        this.flexBreak = 9 - 2 * angle.bank();
        this.panStrength = 1.0D + 0.15D * angle.bank();
    }

    /**
     * Keeps the yaw but replaces the vertical part with a stance-specific pitch. It then rescales
     * the horizontal part so the result is a unit vector.
     */
    public Vector aim(Vector direction) {
        double y = switch (stance) {
            case FLEX -> Math.max(0.14D, direction.getY());
            case TOMAHAWK -> Bounds.clamp(direction.getY(), 0.64D, 0.91D);
            case THUMBER -> Bounds.clamp(direction.getY(), 0.73D, 0.94D);
            default -> throw new IllegalStateException("Unsupported trick shot: " + stance);
        };
        double yaw = Math.atan2(direction.getZ(), direction.getX());
        double horizontal = Math.sqrt(1.0D - y * y);
        return new Vector(Math.cos(yaw) * horizontal, y, Math.sin(yaw) * horizontal);
    }

    public double speedScale() {
        return switch (stance) {
            case FLEX -> 0.96D;
            case TOMAHAWK -> 0.88D;
            case THUMBER -> 0.78D;
            default -> throw new IllegalStateException("Unsupported trick shot: " + stance);
        };
    }

    public void advance(Vector motion, int tick) {
        if (stance == ShotSetup.Stance.FLEX) {
            motion.multiply(drag);
            // Gravity starts after tick 3, and each point of glide eases it by 0.0015.
            if (tick > 3) motion.setY(motion.getY() - (0.031D - 0.0015D * glide));
            double bend;
            if (tick <= flexBreak) {
                bend = -(0.034D + 0.004D * turn);
            } else {
                // After the break, the fade ramps to full over 4 ticks.
                double breaking = Math.min(1.0D, (tick - flexBreak) / 4.0D);
                // The fade stays at full strength until tick 25, then shrinks each tick until it
                // reaches the 0.2 floor from tick 37.
                double fadeTail = Bounds.clamp((39 - tick) / 14.0D, 0.2D, 1.0D);
                bend = (0.055D + 0.005D * fade) * breaking * fadeTail;
            }
            // A mirrored throw negates every sideways rotation.
            motion.rotateAroundY(bendSign * bend);
            return;
        }

        boolean thumber = stance == ShotSetup.Stance.THUMBER;
        motion.multiply(drag * 0.982D);
        motion.setY(motion.getY() - (thumber ? 0.086D : 0.078D));
        // Once the disc is descending, horizontal speed drops 10% per tick.
        if (motion.getY() < 0.0D) motion.setX(motion.getX() * 0.9D).setZ(motion.getZ() * 0.9D);
        // Side bend peaks at tick 11 and falls linearly to zero at ticks 2 and 20.
        double phase = Math.max(0.0D, 1.0D - Math.abs(tick - 11) / 9.0D);
        // A thumber bends the opposite way to a tomahawk. Bank scales the pan by 1.15 for HYZER
        // and 0.85 for ANHYZER.
        motion.rotateAroundY(bendSign * (thumber ? -1 : 1) * panStrength * (0.053D + 0.003D * fade) * phase);
    }

    /**
     * Level 1 or lower gives 1.0, and each level above removes 0.09, down to 0.64 from level 5.
     */
    public static double releaseControl(int level) {
        return 1.0D - 0.09D * Bounds.clamp(level - 1, 0, 4);
    }
}
