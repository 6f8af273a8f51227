// Stand-in server (not the real server API): an invisible click box of a set width and height.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Interaction;

public final class StandInInteraction extends StandInEntity implements Interaction {
    private float width = 1;
    private float height = 1;
    private boolean responsive;

    public StandInInteraction(Location location) {
        super("Interaction", UUID.randomUUID(), location);
    }

    @Override
    public void setInteractionWidth(float width) {
        this.width = width;
    }

    @Override
    public void setInteractionHeight(float height) {
        this.height = height;
    }

    @Override
    public void setResponsive(boolean response) {
        responsive = response;
    }
}
