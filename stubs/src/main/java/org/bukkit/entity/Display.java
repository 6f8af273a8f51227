// Stand-in for the server API (org.bukkit.entity): the display entities' shared settings.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public interface Display extends Entity {

    void setTransformation(Transformation transformation);

    void setInterpolationDuration(int duration);

    void setInterpolationDelay(int ticks);

    void setTeleportDuration(int duration);

    void setViewRange(float range);

    void setDisplayWidth(float width);

    void setDisplayHeight(float height);

    void setGlowColorOverride(Color color);

    void setBillboard(Billboard billboard);

    void setBrightness(Brightness brightness);

    /** How the display turns toward the viewer. */
    enum Billboard {
        /**
         * Bukkit's Billboard also has HORIZONTAL, between VERTICAL and CENTER; this stub does not.
         */
        FIXED,
        VERTICAL,
        CENTER
    }

    /** Block and sky light levels (0 to 15) the display is drawn with. */
    final class Brightness {
        /**
         * Unlike Bukkit's Brightness, this one has no getters for its levels.
         */
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if(blockLight < 0 || blockLight > 15) throw new IllegalArgumentException("Block brightness out of range: " + blockLight);
            if(skyLight < 0 || skyLight > 15) throw new IllegalArgumentException("Sky brightness out of range: " + skyLight);
            this.blockLight = blockLight;
            this.skyLight = skyLight;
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
