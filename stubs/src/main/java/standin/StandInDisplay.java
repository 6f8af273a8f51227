// Stand-in server (not the real server API): the settings every display entity keeps.
package standin;

import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class StandInDisplay extends StandInEntity implements Display {
    private Transformation transformation =
            new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private int interpolationDuration;
    private int interpolationDelay;
    private int teleportDuration;
    private float viewRange = 1.0f;
    private float displayWidth;
    private float displayHeight;
    private Color glowColorOverride;
    private Billboard billboard = Billboard.FIXED;
    private Brightness brightness;

    protected StandInDisplay(String typeName, Location location) {
        super(typeName, UUID.randomUUID(), location);
    }

    @Override
    public void setTransformation(Transformation transformation) {
        if(transformation == null) throw new IllegalArgumentException("Transformation cannot be null");
        this.transformation = transformation;
    }

    @Override
    public void setInterpolationDuration(int duration) {
        interpolationDuration = duration;
    }

    @Override
    public void setInterpolationDelay(int ticks) {
        interpolationDelay = ticks;
    }

    @Override
    public void setTeleportDuration(int duration) {
        if(duration < 0 || duration > 59) throw new IllegalArgumentException("duration (" + duration + ") cannot be lower than 0 or higher than 59");
        teleportDuration = duration;
    }

    @Override
    public void setViewRange(float range) {
        viewRange = range;
    }

    @Override
    public void setDisplayWidth(float width) {
        displayWidth = width;
    }

    @Override
    public void setDisplayHeight(float height) {
        displayHeight = height;
    }

    @Override
    public void setGlowColorOverride(Color color) {
        glowColorOverride = color;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        if(billboard == null) throw new IllegalArgumentException("Billboard cannot be null");
        this.billboard = billboard;
    }

    @Override
    public void setBrightness(Brightness brightness) {
        this.brightness = brightness;
    }
}
