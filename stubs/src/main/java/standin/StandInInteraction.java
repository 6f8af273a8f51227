// Stand-in server (not the real server API): an invisible click box. Its size and response only
// matter to the client's clicks, which the console makes without them, so they are not kept.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Interaction;

public final class StandInInteraction extends StandInEntity implements Interaction {
    public StandInInteraction(Location location) {
        super("Interaction", UUID.randomUUID(), location);
    }

    @Override
    public void setInteractionWidth(float width) {
    }

    @Override
    public void setInteractionHeight(float height) {
    }

    @Override
    public void setResponsive(boolean response) {
    }
}
