// Stand-in server (not the real server API): a display entity showing text. Only the text is
// kept; the rest changes how the client draws it.
package standin;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;

public final class StandInTextDisplay extends StandInDisplay implements TextDisplay {
    private String text = "";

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

    /**
     * These style setters ignore their values here, whereas in Bukkit each value is kept and
     * returned by its getter.
     */
    @Override
    public void setLineWidth(int width) {
    }

    @Override
    public void setBackgroundColor(Color color) {
    }

    @Override
    public void setShadowed(boolean shadow) {
    }

    @Override
    public void setSeeThrough(boolean seeThrough) {
    }

    @Override
    public void setDefaultBackground(boolean defaultBackground) {
    }
}
