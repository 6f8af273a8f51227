// Stand-in for the server API (org.bukkit.entity): a display entity that shows text.
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    String getText();

    void setText(String text);

    void setLineWidth(int width);

    void setBackgroundColor(Color color);

    void setShadowed(boolean shadow);

    void setSeeThrough(boolean seeThrough);

    void setDefaultBackground(boolean defaultBackground);
}
