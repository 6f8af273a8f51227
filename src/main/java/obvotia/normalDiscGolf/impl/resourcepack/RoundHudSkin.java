package obvotia.normalDiscGolf.impl.resourcepack;

/** Font glyphs that prefix the round HUD labels. */
public enum RoundHudSkin {
    BANNER, HOLE, DISTANCE, STROKES, SCORE, TURN, TIME, STANDINGS;

    /**
     * The glyph follows declaration order: BANNER is U+E750 and STANDINGS is U+E757. Reordering
     * constants changes the glyphs.
     */
    char glyph() {
        return (char) (0xE750 + ordinal());
    }

    public String label(String value) {
        return "§f" + glyph() + " " + value;
    }
}
