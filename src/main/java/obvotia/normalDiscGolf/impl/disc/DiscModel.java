/*
 * Defines the fixed catalog of built-in disc models: shop price, flight ratings, type and
 * appearance. Each model can turn into a playable disc of its type. Models priced 0 are the
 * per-type starters returned by starter(). Only models priced above 0 can be picked by DiscStock's
 * shop rotation. The catalog list order decides which disc a given rotation cycle selects.
 */
package obvotia.normalDiscGolf.impl.disc;

import java.util.List;

import obvotia.normalDiscGolf.api.disc.DiscType;
import obvotia.normalDiscGolf.common.disc.DiscImpl;

/** Immutable catalog disc: shop data, flight numbers and appearance. */
public record DiscModel(
        String id,
        String displayName,
        DiscType type,
        int price,
        int speed,
        int glide,
        int turn,
        int fade,
        DiscAppearance appearance
) {
    /**
     * Price 0 marks a starter model, so DiscStock's price > 0 filter keeps it out of the shop
     * rotation. The last three ints are passed unchanged into DiscAppearance.
     */
    public static final DiscModel STARTER_PUTTER = builtIn("starter-putter", "Starter Putter", DiscType.PUTTER, 0, 2, 4, 0, 1,
            DiscAppearance.Shape.CLASSIC, 9424469, 3765565, 15269834);
    public static final DiscModel FLOAT = builtIn("float", "Float", DiscType.PUTTER, 60, 2, 6, 0, 0,
            DiscAppearance.Shape.DOME, 14218495, 5540016, 7397586);
    public static final DiscModel ANCHOR = builtIn("anchor", "Anchor", DiscType.PUTTER, 70, 3, 3, 0, 2,
            DiscAppearance.Shape.PUDDLE, 12868931, 5714746, 16763527);
    public static final DiscModel LANTERN = builtIn("lantern", "Lantern", DiscType.PUTTER, 85, 3, 5, -1, 1,
            DiscAppearance.Shape.ROUNDED, 16762429, 10178844, 16774578);
    public static final DiscModel STARTER_MIDRANGE = builtIn("starter-midrange", "Starter Midrange", DiscType.MID_RANGE,
            0, 5, 5, -1, 1, DiscAppearance.Shape.ROUNDED, 6862572, 3165835, 13760767);
    public static final DiscModel GLIDER = builtIn("glider", "Glider", DiscType.MID_RANGE, 90, 5, 7, -2, 0,
            DiscAppearance.Shape.DOME, 11312112, 4864367, 16573439);
    public static final DiscModel CORNERSTONE = builtIn("cornerstone", "Cornerstone", DiscType.MID_RANGE, 100, 6, 4, 0, 3,
            DiscAppearance.Shape.BEVELED, 9869195, 4213069, 15981205);
    public static final DiscModel MARSHLIGHT = builtIn("marshlight", "Marshlight", DiscType.MID_RANGE, 115, 6, 6, -3, 1,
            DiscAppearance.Shape.PUDDLE, 4372630, 2380899, 13762481);
    public static final DiscModel STARTER_DRIVER = builtIn("starter-driver", "Starter Driver", DiscType.DRIVER, 0, 9, 5, -2, 2,
            DiscAppearance.Shape.BEVELED, 16422737, 10833710, 16770484);
    public static final DiscModel TAILWIND = builtIn("tailwind", "Tailwind", DiscType.DRIVER, 140, 10, 7, -3, 1,
            DiscAppearance.Shape.DOME, 15294592, 7418447, 16768153);
    public static final DiscModel SWITCHBACK = builtIn("switchback", "Switchback", DiscType.DRIVER, 150, 11, 4, 0, 4,
            DiscAppearance.Shape.LOW_PROFILE, 4607349, 2697277, 14729727);
    public static final DiscModel SKYLARK = builtIn("skylark", "Skylark", DiscType.DRIVER, 175, 12, 6, -1, 3,
            DiscAppearance.Shape.LOW_PROFILE, 16115382, 3766950, 15628639);

    /**
     * Static fields initialise in text order, so this list must stay below the constants, or it
     * would read nulls and List.of would throw. Within each type, the order here is the index
     * order DiscStock rotates through.
     */
    private static final List<DiscModel> BUILT_INS = List.of(
            STARTER_PUTTER, FLOAT, ANCHOR, LANTERN,
            STARTER_MIDRANGE, GLIDER, CORNERSTONE, MARSHLIGHT,
            STARTER_DRIVER, TAILWIND, SWITCHBACK, SKYLARK);

    /**
     * Returns the shared unmodifiable list without copying it.
     */
    public static List<DiscModel> builtIns() {
        return BUILT_INS;
    }

    private static DiscModel builtIn(String id, String name, DiscType type, int price, int speed, int glide, int turn,
            int fade, DiscAppearance.Shape shape, int plate, int rim, int accent) {
        return new DiscModel(id, name, type, price, speed, glide, turn, fade,
                new DiscAppearance(shape, plate, rim, accent));
    }

    /**
     * Formats ratings with double spaces, e.g. STARTER_PUTTER gives "Speed 2  Glide 4  Turn 0
     * Fade 1".
     */
    public String flightStats() {
        return "Speed " + speed + "  Glide " + glide + "  Turn " + turn + "  Fade " + fade;
    }

    /**
     * Each call builds a new disc instance from this model's ratings and name. The switch has no
     * default, so adding a DiscType constant fails compilation here until a case is added.
     */
    public DiscImpl createDisc() {
        return switch (type) {
            case PUTTER -> new Putter(speed, glide, turn, fade, displayName);
            case MID_RANGE -> new MidRange(speed, glide, turn, fade, displayName);
            case DRIVER -> new Driver(speed, glide, turn, fade, displayName);
        };
    }

    /**
     * Maps each type to its price-0 model, the one excluded from shop rotation.
     */
    public static DiscModel starter(DiscType type) {
        return switch (type) {
            case PUTTER -> STARTER_PUTTER;
            case MID_RANGE -> STARTER_MIDRANGE;
            case DRIVER -> STARTER_DRIVER;
        };
    }
}
