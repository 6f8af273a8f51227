/*
 * Generates resource-pack art for menu panels, HUD badges and item icons, and switches menu items
 * onto those icon models. write() builds one font definition (a space provider, then a bitmap
 * glyph for each MenuSkin and RoundHudSkin) and, for each Icon, a 32x32 texture, model and item
 * definition. writeShaderIcons() writes a second set under NativeDiscShaders.ROOT: panels with
 * filled slot wells and icon models that have an animated accent layer. apply() looks up an item's
 * material in ICONS and sets or clears its ndg:gui/ model on a copy. All pixels are drawn through
 * rect(), blend() and paintSymbol(), and every image is stored through png().
 */
package obvotia.normalDiscGolf.impl.resourcepack;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class MenuTextures {

    /**
     * Panel width in pixels; nine 18-pixel slot columns starting at x=8 end at 8+8*18+16=168,
     * leaving room for the corner square drawn at WIDTH-10.
     */
    private static final int WIDTH = 176;
    private static final String MODEL_PATH = "gui/";
    /**
     * MODEL_PATH is a compile-time constant, so Icon keys can use it even while this class is
     * still initialising; if a material were listed under two icons, the one declared later would
     * win.
     */
    private static final Map<Material, Icon> ICONS = icons();

    // Each icon is a 7x7 glyph: rows split by '|', '#' draws the icon color, '+' a highlight, '.' nothing.
    private enum Icon {

        CLUBHOUSE(0xCCAE76, "....#..|...###.|..#####|.######|#######|.##+##.|.##+##.", Material.SPRUCE_SIGN),

        CLOCK(0xF4C46D, "..###..|.#...#.|#..+..#|#..++.#|#.....#|.#...#.|..###..", Material.CLOCK),
        BASKET(0xA3E0B4, ".#####.|..#+#..|..#+#..|.+###+.|..###..|...#...|..###..",
                Material.TARGET, Material.IRON_BARS),
        BAG(0x8ECDED, "..###..|.#+.+#.|.#####.|##+++##|##+.+##|#######|.#####.", Material.BUNDLE),
        COMPASS(0x91E0CD, "..###..|.##.+#.|##.++.#|#..+..#|#.++..#|.#.###.|..###..", Material.COMPASS),
        NAV(0xEBCE9C, "...#...|..###..|.+###+.|#######|.+###+.|..###..|...#...", Material.ARROW),
        ROUNDS(0x79DEB4, "######.|#+++.##|#++...#|#######|#......|#......|###....", Material.EMERALD),
        BOOK(0xE3CE9D, "..#.#..|###.###|#++#++#|#+.#.+#|#++#++#|#######|..###..",
                Material.WRITTEN_BOOK, Material.WRITABLE_BOOK, Material.BOOK),
        CARD(0xEFDCB2, ".#####.|.#+++##|.#++++#|.#+##+#|.#+##+#|.#++++#|.######", Material.PAPER),
        CREDIT(0xF4BC5B, "..###..|.#####.|##+####|##+++##|####+##|.#####.|..###..", Material.GOLD_NUGGET),
        MATCH(0xFFCC78, "#.....#|##...##|.##.##.|..###..|..###..|.+#.#.+|#+...+#", Material.GOLD_INGOT),
        TEAM(0x92D5FF, "..#.#..|.##.##.|.+#.#+.|.......|.##.##.|#######|#######", Material.DIAMOND),
        DISC(0x99E6A8, ".......|..###..|.##+##.|#######|.#####.|..###..|.......",
                Material.SLIME_BALL, Material.LIME_DYE),
        TURN(0xF2A96B, ".###...|.#.##..|.+.###.|....###|.+.###.|.#.##..|.###...", Material.ORANGE_DYE),
        CRYSTAL(0xE4B6FF, "...#...|..#+#..|.##+##.|###++##|.##+##.|..###..|...#...", Material.AMETHYST_SHARD),
        STAR(0xF4B6E7, "...#...|...#...|..###..|#######|..###..|...#...|...#...",
                Material.FIREWORK_STAR, Material.EXPERIENCE_BOTTLE),
        FLAME(0xF8AC72, "...#...|..##...|..###..|.####..|.##+##.|##+++##|.#####.",
                Material.BLAZE_POWDER, Material.FIREWORK_ROCKET),
        PIN(0xEAA867, "#######|#+++++#|#+++++#|#######|#......|#......|###....",
                Material.GOLDEN_HELMET, Material.ENDER_EYE),
        IMAGE(0x9BCBEC, "#######|#+++++#|#+#+++#|#+++#.#|#.###.#|#+++++#|#######",
                Material.PAINTING, Material.SPYGLASS),

        CLOSE(0xF09990, ".......|.#...#.|..#.#..|...#...|..#.#..|.#...#.|.......", Material.BARRIER),

        TREE(0x9FDF9C, "...#...|..###..|...#...|.#####.|...#...|#######|...+...",
                Material.SPRUCE_SAPLING, Material.GRASS_BLOCK),

        MOUNTAIN(0xBED5E7, "...#...|..#+#..|..#+##.|.##.#+#|.##.###|#######|#######", Material.SNOW_BLOCK),

        DESERT(0xE6AA7A, "...#...|...#+..|..###..|..###..|.#####.|#######|#######", Material.RED_SAND),

        ISLAND(0x8AD9D7, "...#...|..###..|.#....#|...#...|.#####.|#######|.+.+.+.", Material.HEART_OF_THE_SEA),

        NETHER(0xF59A93, ".#...#.|.##.##.|.#####.|#.+.+.#|#######|.#####.|..###..", Material.CRIMSON_FUNGUS),

        SKY(0xC3D1FA, "..###..|.#####.|#######|#######|.#####.|...+...|.......", Material.FEATHER),

        LOCK(0x9AA8AD, "..###..|..#.#..|..#.#..|.#####.|.##+##.|.##+##.|.#####.",
                Material.BLACK_STAINED_GLASS_PANE),

        UNDER_PAR(0x85DEAD, ".......|......#|.....##|#...##.|##.##..|.###...|..#....",
                Material.GREEN_STAINED_GLASS_PANE),
        EVEN_PAR(0xF4C46D, ".......|.#####.|.......|.......|.#####.|.......|.......",
                Material.YELLOW_STAINED_GLASS_PANE),
        OVER_PAR(0xF4A29E, ".......|...#...|...#...|.#####.|...#...|...#...|.......",
                Material.RED_STAINED_GLASS_PANE),
        UPCOMING(0x9EAFA6, ".......|.......|.......|.#####.|.......|.......|.......",
                Material.GRAY_STAINED_GLASS_PANE),

        FAIRWAY(0x7AC9AB, "...#...|..###..|..#+#..|...+...|..+++..|.+++++.|#######", Material.MOSS_BLOCK),
        PUTT(0xA4D8F5, "....+#.|..+...#|.+.....|..###..|.##+##.|#######|.#####.", Material.LIGHT_BLUE_DYE),
        PENALTY(0xF09990, "...#...|..#+#..|..#+#..|.##+##.|.#####.|###+###|#######", Material.REDSTONE);

        /**
         * RGB value without alpha bits; rect() turns it into an opaque Color.
         */
        private final int color;
        private final String pixels;
        /**
         * For example UNDER_PAR gets the model ndg:gui/under_par. apply() recognises its own
         * models by the MODEL_PATH prefix.
         */
        private final NamespacedKey key = new NamespacedKey("ndg", MODEL_PATH + name().toLowerCase(Locale.ROOT));
        /**
         * Item types that show this icon; apply() finds them through ICONS.
         */
        private final Material[] materials;

        Icon(int color, String pixels, Material... materials) {
            this.color = color;
            this.pixels = pixels;
            this.materials = materials;
        }
    }

    private MenuTextures() {
    }

    /**
     * EnumMap keyed by Material, filled in Icon declaration order.
     */
    private static Map<Material, Icon> icons() {
        Map<Material, Icon> icons = new EnumMap<>(Material.class);
        for (Icon icon : Icon.values()) {
            for (Material material : icon.materials) icons.put(material, icon);
        }
        return icons;
    }

    /**
     * Returns the input unchanged unless the item's material has an Icon and its current model is
     * either unset or an ndg:gui/ model. Models from any other namespace or path are never
     * touched. For example, a CLOCK with no model and textured=true gets ndg:gui/clock; the same
     * item with textured=false has that model cleared to null. Changes go onto a clone, so callers
     * must use the returned stack.
     */
    public static ItemStack apply(ItemStack item, boolean textured) {
        if (item == null || !BukkitCompatibility.hasItemModels()) return item;
        Icon icon = ICONS.get(item.getType());
        if (icon == null) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        NamespacedKey current = BukkitCompatibility.itemModel(meta);
        // Only this class's own ndg:gui/ models count as replaceable.
        boolean menuIcon = current != null && "ndg".equals(current.getNamespace())
                && current.getKey().startsWith(MODEL_PATH);
        if (current != null && !menuIcon) return item;
        NamespacedKey model = textured ? icon.key : null;
        // Covers both "already has the right icon" and "no model and none wanted", skipping a
        // needless clone.
        if (Objects.equals(current, model)) return item;
        BukkitCompatibility.itemModel(meta, model);
        ItemStack updated = item.clone();
        updated.setItemMeta(meta);
        return updated;
    }

    static void write(ZipOutputStream zip) throws IOException {
        ArrayList<String> providers = new ArrayList<>();
        // Space provider: LEFT advances the cursor by -8 pixels and LABEL by -165.
        providers.add("{\"type\":\"space\",\"advances\":{\"%s\":-8,\"%s\":%d}}".formatted(
                MenuSkin.LEFT, MenuSkin.LABEL, -165));
        for (MenuSkin skin : MenuSkin.values()) {
            String path = "gui/panel/" + skin.id() + ".png";
            // An 18-pixel header plus 18 pixels per slot row; a 3-row skin gives 72.
            int height = 18 + skin.rows() * 18;
            providers.add("""
                            {"type":"bitmap","file":"ndg:%s","ascent":13,"height":%d,"chars":["%s"]}
                            """.formatted(path, height, skin.glyph()).strip());
            // Built without solid wells, so slot interiors are cut out as transparent.
            png(zip, "assets/ndg/", path, panel(skin, height, false));
        }
        // Each badge image is 11x10, matching the declared height of 10.
        for (RoundHudSkin badge : RoundHudSkin.values()) {
            String path = "gui/hud/" + badge.name().toLowerCase(Locale.ROOT) + ".png";
            providers.add("""
                            {"type":"bitmap","file":"ndg:%s","ascent":8,"height":10,"chars":["%s"]}
                            """.formatted(path, badge.glyph()).strip());
            // A switch expression over the enum with no default, so a new RoundHudSkin constant
            // will not compile until it is mapped to an icon here.
            Icon icon = switch (badge) {
                case BANNER -> Icon.CLUBHOUSE;
                case HOLE -> Icon.ROUNDS;
                case DISTANCE -> Icon.BASKET;
                case STROKES -> Icon.CARD;
                case SCORE -> Icon.STAR;
                case TURN -> Icon.NAV;
                case TIME -> Icon.CLOCK;
                case STANDINGS -> Icon.MATCH;
            };
            png(zip, "assets/ndg/", path, hudBadge(icon));
        }
        PackedIntegration.entry(zip, "assets/minecraft/font/default.json",
                "{\"providers\":[" + String.join(",", providers) + "]}");
        // The model name is the key path, e.g. "gui/clock", giving
        // assets/ndg/textures/item/gui/clock.png, a generated-parent model and an item definition
        // pointing at it.
        for (Icon icon : Icon.values()) {
            String model = icon.key.getKey();
            png(zip, "assets/ndg/", "item/" + model + ".png", iconTexture(icon));
            PackedIntegration.entry(zip,
                    "assets/ndg/models/item/" + model + ".json",
                    "{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"ndg:item/" + model + "\"}}");
            PackedIntegration.entry(zip,
                    "assets/ndg/items/" + model + ".json",
                    "{\"model\":{\"type\":\"minecraft:model\",\"model\":\"ndg:item/" + model + "\"}}");
        }
    }

    /**
     * Writes into the overlay directory the same panel paths as write(), but with filled wells. It
     * also writes each icon's model with a second, animated layer.
     */
    static void writeShaderIcons(ZipOutputStream zip) throws IOException {
        String root = NativeDiscShaders.ROOT + "assets/ndg/";
        for (MenuSkin skin : MenuSkin.values()) {
            int height = 18 + skin.rows() * 18;
            png(zip, root, "gui/panel/" + skin.id() + ".png", panel(skin, height, true));
        }
        for (Icon icon : Icon.values()) {
            String model = icon.key.getKey();
            int frames = 12;
            // A vertical strip of 12 frames, each 32x32, for a total height of 384.
            BufferedImage accent = new BufferedImage(32, 32 * frames, BufferedImage.TYPE_INT_ARGB);
            Graphics2D art = accent.createGraphics();
            // translate() accumulates, so each frame is drawn 32 pixels below the previous one. In
            // frames 0 to 8 a 2-pixel highlight steps along the bar from x=7 to x=23 (frame 4 puts
            // it at x=15). Frames 9 to 11 show the plain bar.
            for (int frame = 0; frame < frames; frame++) {
                rect(art, icon.color, 7, 26, 18, 2);
                if (frame < 9) rect(art, blend(icon.color, 0xFFF0CB, 0.7), 7 + frame * 2, 26, 2, 1);
                art.translate(0, 32);
            }
            art.dispose();
            png(zip, root, "item/" + model + "_accent.png", accent);
            // The file name is the accent PNG path plus ".mcmeta", so the animation settings
            // attach to that strip: three ticks per frame, with blending between frames.
            PackedIntegration.entry(zip, root + "textures/item/" + model + "_accent.png.mcmeta",
                    "{\"animation\":{\"frametime\":3,\"interpolate\":true}}");
            // layer0 is the static icon texture written by write(); layer1 is the accent strip.
            PackedIntegration.entry(zip, root + "models/item/" + model + ".json",
                    """
                            {"parent":"minecraft:item/generated","textures":{"layer0":"ndg:item/%1$s","layer1":"ndg:item/%1$s_accent"}}
                            """.formatted(model));

            // One constant tint per layer, in layer order: 16777215 (0xFFFFFF) for the icon and
            // MENU_TINT for the accent.
            PackedIntegration.entry(zip, root + "items/" + model + ".json",
                    """
                            {"model":{"type":"minecraft:model","model":"ndg:item/%s","tints":[
                              {"type":"minecraft:constant","value":16777215},{"type":"minecraft:constant","value":%d}]}}
                            """.formatted(model, NativeDiscShaders.MENU_TINT));
        }
    }

    /**
     * Draws back to front: a dark outline, an accent-tinted rim, the body, a header gradient on
     * rows y=3 to 15, an accent bar and a separator at y=16. Then comes the slot grid and a corner
     * square. The gradient amount falls from 0.304 at y=3 to 0.16 at y=15. Every slot is 16x16 at
     * (8+col*18, 18+row*18) with a left and bottom edge line, and slots in the last row get
     * stronger accent tints.
     */
    private static BufferedImage panel(MenuSkin skin, int height, boolean solidWells) {
        BufferedImage image = new BufferedImage(WIDTH, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D art = image.createGraphics();
        int accent = skin.accent();
        rect(art, 0x0B1315, 0, 0, WIDTH, height);
        rect(art, blend(0x344349, accent, 0.22), 1, 1, WIDTH - 2, height - 2);
        rect(art, 0x142024, 2, 2, WIDTH - 4, height - 4);
        for (int y = 3; y <= 15; y++) {
            rect(art, blend(0x17262A, accent, 0.34 - y * 0.012), 3, y, WIDTH - 6, 1);
        }
        rect(art, accent, 3, 3, 2, 13);
        rect(art, blend(0x142024, accent, 0.55), 5, 16, WIDTH - 10, 1);
        for (int row = 0; row < skin.rows(); row++) {
            for (int col = 0; col < 9; col++) {
                int x = 8 + col * 18;
                int y = 18 + row * 18;
                int edge = blend(0x29373B, accent, row == skin.rows() - 1 ? 0.26 : 0.12);
                rect(art, edge, x - 1, y, 1, 17);
                rect(art, edge, x, y + 16, 16, 1);
                // Filled wells use the same last-row rule, at 0.15 versus 0.055 of the accent.
                if (solidWells) {
                    double tone = row == skin.rows() - 1 ? 0.15 : 0.055;
                    rect(art, blend(0x0C151B, accent, tone), x, y, 16, 16);
                    rect(art, blend(0x122128, accent, tone), x, y + 15, 16, 1);
                }
            }
        }
        rect(art, accent, WIDTH - 10, 7, 4, 4);
        // With the Clear composite, fillRect erases the slot areas to fully transparent pixels
        // instead of painting them. The Graphics2D is disposed afterwards, so the composite is
        // never reset.
        if (!solidWells) {
            art.setComposite(AlphaComposite.Clear);
            for (int row = 0; row < skin.rows(); row++) {
                for (int col = 0; col < 9; col++) {
                    art.fillRect(8 + col * 18,
                            18 + row * 18,
                            16, 16);
                }
            }
        }
        art.dispose();
        return image;
    }

    /**
     * Two overlapping rectangles leave a 2x2 transparent notch at each corner. The background
     * gradient blends from 0.30 at y=3 down to 0.10 at y=28. The 7x7 glyph at scale 2 covers x 9
     * to 22 and y 7 to 20, and the accent bar sits below it at y=26.
     */
    private static BufferedImage iconTexture(Icon icon) {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D art = image.createGraphics();
        rect(art, 0x0B1315, 3, 1, 26, 30);
        rect(art, 0x0B1315, 1, 3, 30, 26);
        for (int y = 3; y <= 28; y++) rect(art, blend(0x17252B, icon.color, 0.30 - (y - 3) * 0.008), 3, y, 26, 1);
        rect(art, blend(0x17252B, icon.color, 0.36), 4, 3, 24, 1);
        paintSymbol(art, icon, 9, 7, 2);
        iconAccent(art, icon);
        art.dispose();
        return image;
    }

    /**
     * A static version of the shader accent bar, with a fixed 5-pixel highlight at its left end.
     */
    private static void iconAccent(Graphics2D art, Icon icon) {
        rect(art, icon.color, 7, 26, 18, 2);
        rect(art, 0xFFF0CB, 7, 26, 5, 1);
    }

    /**
     * Linear per-channel mix that truncates toward zero and drops alpha; amount 0 gives base and 1
     * gives accent. For example, blend(0x000000, 0xFFFFFF, 0.5) gives 127 per channel, which is
     * 0x7F7F7F.
     */
    private static int blend(int base, int accent, double amount) {
        int red = (int) ((base >> 16 & 0xFF) * (1 - amount) + (accent >> 16 & 0xFF) * amount);
        int green = (int) ((base >> 8 & 0xFF) * (1 - amount) + (accent >> 8 & 0xFF) * amount);
        int blue = (int) ((base & 0xFF) * (1 - amount) + (accent & 0xFF) * amount);
        return red << 16 | green << 8 | blue;
    }

    /**
     * The symbol at scale 1 spans x 2 to 8 and y 1 to 7, inside the 9x8 inner area that starts at
     * (1,1).
     */
    private static BufferedImage hudBadge(Icon icon) {
        BufferedImage image = new BufferedImage(11, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D art = image.createGraphics();
        rect(art, 0x344E45, 0, 0, 11, 10);
        rect(art, 0x172725, 1, 1, 9, 8);
        paintSymbol(art, icon, 2, 1, 1);
        art.dispose();
        return image;
    }

    /**
     * Any character other than '.' paints a size-by-size square; '+' uses the highlight colour and
     * every other character uses the icon colour.
     */
    private static void paintSymbol(Graphics2D art, Icon icon, int left, int top, int size) {
        String[] rows = icon.pixels.split("\\|");
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                char pixel = rows[y].charAt(x);
                if (pixel != '.') {
                    rect(art, pixel == '+' ? 0xFFF2CE : icon.color, left + size * x, top + size * y, size, size);
                }
            }
        }
    }

    /**
     * Color(int) ignores the top byte, so every fill is fully opaque.
     */
    private static void rect(Graphics2D art, int color, int x, int y, int width, int height) {
        art.setColor(new Color(color));
        art.fillRect(x, y, width, height);
    }

    /**
     * Encodes the image to PNG in memory and stores it at root + "textures/" + path.
     */
    private static void png(ZipOutputStream zip, String root, String path, BufferedImage image) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        PackedIntegration.entry(zip, root + "textures/" + path, output.toByteArray());
    }
}
