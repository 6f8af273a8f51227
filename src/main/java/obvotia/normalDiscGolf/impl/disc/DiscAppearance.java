package obvotia.normalDiscGolf.impl.disc;

/** Shape and colours of a disc's model. */
public record DiscAppearance(DiscAppearance.Shape shape, int plate, int rim, int accent) {
    /**
     * DiscCatalog matches shape names after uppercasing them and turning hyphens into underscores.
     */
    public enum Shape {
        CLASSIC, ROUNDED, DOME, PUDDLE, BEVELED, LOW_PROFILE
    }
}
