// Stand-in server (not the real server API): an armor stand and its marker flag; whether it is
// drawn is the client's business, so visibility is not kept.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;

public final class StandInArmorStand extends StandInLivingEntity implements ArmorStand {
    private boolean marker;

    public StandInArmorStand(Location location) {
        super("Armor Stand", UUID.randomUUID(), location, 20);
    }

    /** A marker has no size, so its eyes are at its feet. */
    @Override
    public double getEyeHeight(boolean ignorePose) {
        return marker ? 0 : 1.7875;
    }

    @Override
    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    @Override
    public void setVisible(boolean visible) {
    }
}
