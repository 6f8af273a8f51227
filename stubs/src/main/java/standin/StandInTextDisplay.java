// Stand-in server (not the real server API): a display entity showing text.
package standin;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;

public final class StandInTextDisplay extends StandInDisplay implements TextDisplay {
    private String text = "";
    private int lineWidth = 200;
    // The client's default: black at a quarter opacity.
    private Color backgroundColor = Color.fromARGB(64, 0, 0, 0);
    private boolean shadowed;
    private boolean seeThrough;
    private boolean defaultBackground;

    public StandInTextDisplay(Location location) {
        super("Text Display", location);
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    @Override
    public void setLineWidth(int width) {
        lineWidth = width;
    }

    @Override
    public void setBackgroundColor(Color color) {
        backgroundColor = color;
    }

    @Override
    public void setShadowed(boolean shadow) {
        shadowed = shadow;
    }

    @Override
    public void setSeeThrough(boolean seeThrough) {
        this.seeThrough = seeThrough;
    }

    @Override
    public void setDefaultBackground(boolean defaultBackground) {
        this.defaultBackground = defaultBackground;
    }
}
