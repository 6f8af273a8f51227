// Stand-in server (not the real server API): the settings every display entity takes. They only
// change how the client draws it, so they are checked as the server checks them and not kept.
package standin;

import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.util.Transformation;

public abstract class StandInDisplay extends StandInEntity implements Display {
    protected StandInDisplay(String typeName, Location location) {
        super(typeName, UUID.randomUUID(), location);
    }

    @Override
    public void setTransformation(Transformation transformation) {
        if(transformation == null) throw new IllegalArgumentException("Transformation cannot be null");
    }

    @Override
    public void setInterpolationDuration(int duration) {
    }

    @Override
    public void setInterpolationDelay(int ticks) {
    }

    @Override
    public void setTeleportDuration(int duration) {
        if(duration < 0 || duration > 59) throw new IllegalArgumentException("duration (" + duration + ") cannot be lower than 0 or higher than 59");
    }

    @Override
    public void setViewRange(float range) {
    }

    @Override
    public void setDisplayWidth(float width) {
    }

    @Override
    public void setDisplayHeight(float height) {
    }

    @Override
    public void setGlowColorOverride(Color color) {
    }

    @Override
    public void setBillboard(Billboard billboard) {
        if(billboard == null) throw new IllegalArgumentException("Billboard cannot be null");
    }

    @Override
    public void setBrightness(Brightness brightness) {
    }
}
