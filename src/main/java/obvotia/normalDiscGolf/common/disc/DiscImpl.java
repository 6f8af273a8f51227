/*
 * Holds a disc's four flight numbers, name and type as immutable values that subclasses read when
 * they fly the disc. A subclass passes its type to the protected constructor and implements two
 * steps. handleThrow turns a released ThrowMechanic into a launch, and applyDiscPhysics moves an
 * existing item display tick by tick. clone lets a caller take a separate instance of the same
 * disc.
 */
package obvotia.normalDiscGolf.common.disc;

import obvotia.normalDiscGolf.api.disc.DiscType;
import obvotia.normalDiscGolf.api.mechanic.ThrowMechanic;
import obvotia.normalDiscGolf.impl.player.PlayerSkills;

import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Runtime disc built from a catalog DiscModel: its flight numbers, display name and type. Each
 * subclass fixes the type and hands its throws to DiscFlightEngine.
 */
public abstract class DiscImpl implements Cloneable {
    /**
     * Flight numbers are stored exactly as passed, with no range check, so the subclass physics
     * sees the catalog values unchanged.
     */
    private final int speed;
    private final int glide;
    /** Negative means more turn, as on a real disc. */
    private final int turn;
    private final int fade;
    /** The catalog display name, which DiscItems uses to find the disc's art. */
    private final String name;
    private final DiscType type;

    /**
     * Protected so that only a subclass, which chooses the DiscType, can build a disc.
     */
    protected DiscImpl(int speed, int glide, int turn, int fade, String name, DiscType type) {
        this.speed = speed;
        this.glide = glide;
        this.turn = turn;
        this.fade = fade;
        this.name = name;
        this.type = type;
    }

    public DiscType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getSpeed() {
        return speed;
    }

    public int getGlide() {
        return glide;
    }

    public int getTurn() {
        return turn;
    }

    public int getFade() {
        return fade;
    }

    /**
     * Every field is final and immutable, so a shallow copy is a full copy.
     */
    @Override
    public DiscImpl clone() throws CloneNotSupportedException {
        // The class implements Cloneable, so Object.clone does not throw here; the checked
        // exception appears only in the signature.
        return (DiscImpl) super.clone();
    }

    /** Throws this disc with the mechanic's released power, stance and angle. */
    public abstract void handleThrow(Player player, PlayerSkills skills, String technique,
                                     BlockFace facing, ThrowMechanic mechanic);

    /** Flies an already spawned display with this disc's flight numbers. */
    public abstract void applyDiscPhysics(Player player, ItemDisplay display, Vector velocity,
                                          int maxTicks, String technique, BlockFace facing);
}
