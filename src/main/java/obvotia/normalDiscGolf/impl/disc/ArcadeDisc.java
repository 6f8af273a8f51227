/*
 * Three arcade discs, each wrapping a DiscModel built from its type's starter model, with its own
 * id, name and art plus an icon and a description. ALL and MODELS are immutable lists in
 * declaration order; the abilities themselves are carried out by ArcadeFlight.
 */
package obvotia.normalDiscGolf.impl.disc;

import java.util.List;

import obvotia.normalDiscGolf.api.disc.DiscType;

import org.bukkit.Material;

/**
 * Built-in arcade discs with their art and special abilities.
 */
public enum ArcadeDisc {
    PHANTOM("arcade-phantom", "Phantom Disc", DiscType.MID_RANGE, Material.ECHO_SHARD,
            new DiscAppearance(DiscAppearance.Shape.DOME, 0x9682FF, 0x36226E, 0x9FF9FF),
            "Phases through the first eligible obstacle block."),
    ROCKET("arcade-rocket", "Rocket Disc", DiscType.DRIVER, Material.FIREWORK_ROCKET,
            new DiscAppearance(DiscAppearance.Shape.LOW_PROFILE, 0xFF8040, 0xA62D24, 0xFFDB78),
            "Automatically boosts after five ticks in the air."),
    STICKY("arcade-sticky", "Sticky Disc", DiscType.PUTTER, Material.HONEYCOMB,
            new DiscAppearance(DiscAppearance.Shape.PUDDLE, 0xE8AF4A, 0xA17132, 0xFFEB96),
            "Stops on the first solid ground contact.");

    private static final List<ArcadeDisc> ALL = List.of(values());
    /**
     * Built after every constant has been constructed, so model() is already set for each one.
     */
    private static final List<DiscModel> MODELS = ALL.stream().map(ArcadeDisc::model).toList();

    private final DiscModel model;
    private final Material icon;
    private final String description;

    ArcadeDisc(String id, String name, DiscType type, Material icon, DiscAppearance appearance, String description) {
        DiscModel base = DiscModel.starter(type);
        // Speed, glide, turn and fade come from the starter for the same type. The fourth argument
        // is 0, in the position DiscCatalog fills from "price".
        this.model = new DiscModel(id, name, type, 0, base.speed(), base.glide(),
                base.turn(), base.fade(), appearance);
        this.icon = icon;
        this.description = description;
    }

    public DiscModel model() {
        return model;
    }

    public Material icon() {
        return icon;
    }

    public String description() {
        return description;
    }

    public static List<ArcadeDisc> all() {
        return ALL;
    }

    public static List<DiscModel> models() {
        return MODELS;
    }

    /**
     * Linear, case-sensitive match on the model id; an unknown or null id returns null.
     */
    public static ArcadeDisc find(String id) {
        for (ArcadeDisc disc : ALL) {
            if (disc.model.id().equals(id)) {
                return disc;
            }
        }
        return null;
    }
}
