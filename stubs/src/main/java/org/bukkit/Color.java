// Stand-in for the server API (org.bukkit): an ARGB colour value.
package org.bukkit;

public final class Color {
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color FUCHSIA = fromRGB(0xFF00FF);
    public static final Color LIME = fromRGB(0x00FF00);
    public static final Color ORANGE = fromRGB(0xFFA500);
    public static final Color YELLOW = fromRGB(0xFFFF00);

    /**
     * There are no getRed or other component getters, unlike Bukkit's Color.
     */
    private final int alpha, red, green, blue;

    private Color(int alpha, int red, int green, int blue) {
        // Each component is one byte, as on the real server.
        for (int component : new int[] {alpha, red, green, blue}) {
            if (component < 0 || component > 255) throw new IllegalArgumentException("Colour component out of range: " + component);
        }
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(255, red, green, blue);
    }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(255, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    private int argb() {
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Color color && color.argb() == argb();
    }

    @Override
    public int hashCode() {
        return argb();
    }

    @Override
    public String toString() {
        return "Color:[argb0x" + Integer.toHexString(argb()).toUpperCase() + "]";
    }
}
