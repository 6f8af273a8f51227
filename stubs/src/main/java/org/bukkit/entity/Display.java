// Stand-in for the server API (org.bukkit.entity): the display entities' shared settings.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public interface Display extends Entity {
    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    int getInterpolationDuration();

    void setInterpolationDuration(int duration);

    int getInterpolationDelay();

    void setInterpolationDelay(int ticks);

    int getTeleportDuration();

    void setTeleportDuration(int duration);

    float getViewRange();

    void setViewRange(float range);

    float getDisplayWidth();

    void setDisplayWidth(float width);

    float getDisplayHeight();

    void setDisplayHeight(float height);

    Color getGlowColorOverride();

    void setGlowColorOverride(Color color);

    Billboard getBillboard();

    void setBillboard(Billboard billboard);

    Brightness getBrightness();

    void setBrightness(Brightness brightness);

    /** How the display turns toward the viewer. */
    enum Billboard {
        FIXED,
        VERTICAL,
        CENTER
    }

    /** Block and sky light levels (0 to 15) the display is drawn with. */
    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if(blockLight < 0 || blockLight > 15) throw new IllegalArgumentException("Block brightness out of range: " + blockLight);
            if(skyLight < 0 || skyLight > 15) throw new IllegalArgumentException("Sky brightness out of range: " + skyLight);
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() {
            return blockLight;
        }

        public int getSkyLight() {
            return skyLight;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Brightness brightness
                    && brightness.blockLight == blockLight && brightness.skyLight == skyLight;
        }

        @Override
        public int hashCode() {
            return blockLight * 16 + skyLight;
        }

        @Override
        public String toString() {
            return "Brightness{blockLight=" + blockLight + ", skyLight=" + skyLight + "}";
        }
    }
}
