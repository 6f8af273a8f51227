// Stand-in for the server API (org.bukkit): particle kinds, under their current names (the
// plug-in looks DUST, FIREWORK and HAPPY_VILLAGER up with valueOf).
package org.bukkit;

public enum Particle {
    CLOUD, CRIT, DUST, ELECTRIC_SPARK, END_ROD, FIREWORK, FLAME, HAPPY_VILLAGER, PORTAL;

    /** Colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("Color is null");
            this.color = color;
            this.size = size;
        }

        @Override
        public String toString() {
            return "DustOptions[" + color + ", " + size + "]";
        }
    }
}
