/*
 * Generates the disc item models and textures for a resource pack and writes them into a zip
 * stream. write walks the catalog and arcade models and emits an item definition for each disc. It
 * then writes either the catalog's custom assets or generated plate and rim textures plus a
 * layered model. flightModel builds an in-flight variant with a tinted plate and, at night, a
 * separate band. Both model paths turn a bottom-to-top profile of circular Layers into Minecraft
 * model elements by slicing each layer into 0.5-deep slabs along z. modelJson wraps those elements
 * with shared texture and display settings.
 */
package obvotia.normalDiscGolf.impl.resourcepack;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import obvotia.normalDiscGolf.impl.disc.ArcadeDisc;
import obvotia.normalDiscGolf.impl.disc.DiscAppearance;
import obvotia.normalDiscGolf.impl.disc.DiscCatalog;
import obvotia.normalDiscGolf.impl.disc.DiscModel;

final class DiscPackModels {
    /**
     * Depth of each z slab in model units; 16 / 0.5 gives 32 slabs across the model, so a smaller
     * value multiplies the element count.
     */
    private static final double SLICE_DEPTH = 0.5;
    /**
     * Slab half-widths are snapped to multiples of this step, so a chord of 6.9955 becomes 7.0.
     */
    private static final double WIDTH_INCREMENT = 0.125;

    private DiscPackModels() {}

    static void write(ZipOutputStream zip, DiscCatalog catalog) throws IOException {
        for (DiscModel disc : models(catalog)) {
            String id = disc.id();
            // The item definition is written before the custom-asset check, so discs with custom
            // assets still get an item that points at ndg:item/<id>.
            modelEntry(zip, id, id);
            CustomDiscAssets custom = catalog.assets(disc);
            if (custom != null) {
                // Custom assets replace both generated textures and the generated model for this
                // disc.
                custom.write(zip, id);
                continue;
            }
            DiscAppearance colors = disc.appearance();
            // The starter driver ignores its appearance: it uses fixed plate and rim colours and
            // the hand-built driver profile.
            boolean starterDriver = id.equals(DiscModel.STARTER_DRIVER.id());
            // For other discs the plate's ring shades are derived: the outer ring is the plate
            // colour moved 28% toward the rim colour, the inner ring is moved 55% toward the
            // accent, and the stamp uses the accent itself.
            PackedIntegration.entry(zip, "assets/ndg/textures/item/" + id + "_plate.png", starterDriver
                    ? plateTexture(0xc97a4c, 0xb46a41, 0xe3ac7a, 0xead3aa)
                    : plateTexture(colors.plate(), mix(colors.plate(), colors.rim(), 0.28),
                            mix(colors.plate(), colors.accent(), 0.55), colors.accent()));
            PackedIntegration.entry(zip, "assets/ndg/textures/item/" + id + "_rim.png",
                    solidTexture(starterDriver ? 0xb66b42 : colors.rim()));
            PackedIntegration.entry(zip, "assets/ndg/models/item/" + id + ".json",
                    starterDriver ? driverModel(disc, false, false) : model(disc));
        }
        // The generic putter, midrange and driver items are aliases that point at the starter
        // discs' models, so they add no models or textures of their own.
        modelEntry(zip, "putter", DiscModel.STARTER_PUTTER.id());
        modelEntry(zip, "midrange", DiscModel.STARTER_MIDRANGE.id());
        modelEntry(zip, "driver", DiscModel.STARTER_DRIVER.id());
    }

    static List<DiscModel> models(DiscCatalog catalog) {
        // Works on a copy, so appending arcade models never changes the list the catalog returned;
        // catalog models come first.
        ArrayList<DiscModel> models = new ArrayList<>(catalog.models());
        models.addAll(ArcadeDisc.models());
        return models;
    }

    static void modelEntry(ZipOutputStream zip, String item, String model) throws IOException {
        PackedIntegration.entry(zip, "assets/ndg/items/" + item + ".json",
                "{\"model\":{\"type\":\"minecraft:model\",\"model\":\"ndg:item/" + model + "\"}}");
    }

    /**
     * Unlike the held model, #plate layers here get tintindex 0, and at night the top 0.18 units
     * of the widest rim layer become a separate #band slab with tintindex 1.
     */
    static String flightModel(DiscModel disc, boolean night) {
        if (disc.id().equals(DiscModel.STARTER_DRIVER.id())) {
            return driverModel(disc, true, night);
        }
        List<Layer> profile = layers(disc.appearance().shape());
        // Every shape in layers has at least one #rim layer, so orElseThrow does not fire for
        // those shapes.
        Layer rim = profile.stream().filter(candidate -> candidate.texture.equals("#rim"))
                .max(Comparator.comparingDouble(Layer::outer)).orElseThrow();
        List<String> elements = new ArrayList<>();
        for (Layer layer : profile) {
            if (night && layer == rim) {
                // For CLASSIC the rim spans 6.00 to 8.50, so the band covers 8.32 to 8.50 and the
                // remaining rim slab stops at 8.32.
                double bandStart = layer.toY - 0.18;
                addLayer(elements, new Layer(layer.outer, layer.inner, layer.fromY, bandStart, "#rim"), -1);
                // edgesOnly keeps the band's top and bottom caps on the untinted #rim texture, so
                // only its side faces show the band.
                addLayer(elements, new Layer(layer.outer, layer.inner, bandStart, layer.toY, "#band"), 1, true);
            } else {
                addLayer(elements, layer, layer.texture.equals("#plate") ? 0 : -1);
            }
        }
        return modelJson(disc, elements, night);
    }

    static byte[] nightBand() throws IOException {
        return solidTexture(0xbed9ac);
    }

    /**
     * The held model applies no tint to any layer.
     */
    private static String model(DiscModel disc) {
        List<String> elements = new ArrayList<>();
        for (Layer layer : layers(disc.appearance().shape())) {
            addLayer(elements, layer, -1);
        }
        return modelJson(disc, elements, false);
    }

    /**
     * The fixed profile stacks three hollow rim rings (core radius 5.35) widening from 6.10 to
     * 7.40, then a hollow #band ring, then solid rim and plate layers narrowing toward the top.
     */
    private static String driverModel(DiscModel disc, boolean gloss, boolean night) {
        List<Layer> profile = List.of(
                new Layer(6.10, 5.35, 7.18, 7.43, "#rim"),
                new Layer(6.85, 5.35, 7.43, 7.71, "#rim"),
                new Layer(7.40, 5.35, 7.71, 7.94, "#rim"),
                new Layer(7.50, 5.35, 7.94, 8.06, "#band"),
                new Layer(7.28, 0.00, 8.06, 8.25, "#rim"),
                new Layer(6.82, 0.00, 8.25, 8.42, "#plate"),
                new Layer(4.95, 0.00, 8.42, 8.52, "#plate"));
        List<String> elements = new ArrayList<>();
        for (Layer layer : profile) {
            int tint = layer.texture.equals("#plate") && gloss ? 0 : layer.texture.equals("#band") && night ? 1 : -1;
            // Only a tinted night band is drawn with edgesOnly; in day models the band keeps full
            // faces and resolves to #rim through modelJson.
            addLayer(elements, layer, tint, night && tint == 1);
        }
        return modelJson(disc, elements, night);
    }

    private static String modelJson(DiscModel disc, List<String> elements, boolean night) {
        // %1$s is the disc id used in the texture paths and %2$s the comma-joined elements. %3$s
        // is the band texture: the night band texture, or an alias to #rim so day models draw band
        // layers like the rim.
        return """
                {"textures":{"plate":"ndg:item/%1$s_plate","rim":"ndg:item/%1$s_rim","band":"%3$s","particle":"#plate"},
                "display":{
                  "gui":{"rotation":[52,30,0],"scale":[1.12,1.12,1.12],"translation":[0,-0.5,0]},
                  "firstperson_righthand":{"rotation":[5,0,-16],"translation":[0,1,0],"scale":[0.68,0.68,0.68]},
                  "firstperson_lefthand":{"rotation":[5,0,16],"translation":[0,1,0],"scale":[0.68,0.68,0.68]},
                  "ground":{"scale":[0.62,0.62,0.62]}},
                "elements":[%2$s]}
                """.formatted(disc.id(), String.join(",", elements), night ? "ndg:item/flight/night_band" : "#rim");
    }

    /**
     * One cylindrical slice of a profile: the outer and inner radius around the model centre
     * (inner 0 means solid), the vertical span fromY..toY, and a texture variable.
     */
    private record Layer(double outer, double inner, double fromY, double toY, String texture) {}

    /**
     * Each profile lists its layers bottom to top with touching spans; every layer is solid except
     * PUDDLE's top plate ring, which has inner radius 5.35.
     */
    private static List<Layer> layers(DiscAppearance.Shape shape) {
        return switch (shape) {
            case CLASSIC -> List.of(
                    new Layer(7.00, 0.00, 6.00, 8.50, "#rim"),
                    new Layer(6.20, 0.00, 8.50, 9.40, "#plate"));
            case ROUNDED -> List.of(
                    new Layer(6.20, 0.00, 6.20, 7.00, "#rim"),
                    new Layer(7.35, 0.00, 7.00, 8.10, "#rim"),
                    new Layer(6.55, 0.00, 8.10, 8.90, "#plate"));
            case DOME -> List.of(
                    new Layer(7.30, 0.00, 6.90, 7.80, "#rim"),
                    new Layer(6.80, 0.00, 7.80, 8.50, "#plate"),
                    new Layer(5.40, 0.00, 8.50, 9.12, "#plate"),
                    new Layer(3.65, 0.00, 9.12, 9.50, "#plate"));
            case PUDDLE -> List.of(
                    new Layer(7.20, 0.00, 6.30, 7.70, "#rim"),
                    new Layer(6.85, 0.00, 7.70, 8.15, "#plate"),
                    new Layer(7.20, 5.35, 8.15, 9.20, "#plate"));
            case BEVELED -> List.of(
                    new Layer(5.35, 0.00, 6.25, 6.90, "#rim"),
                    new Layer(7.45, 0.00, 6.90, 7.70, "#rim"),
                    new Layer(6.25, 0.00, 7.70, 8.55, "#plate"));
            case LOW_PROFILE -> List.of(
                    new Layer(7.60, 0.00, 7.25, 7.95, "#rim"),
                    new Layer(6.80, 0.00, 7.95, 8.40, "#plate"));
        };
    }

    private static void addLayer(List<String> elements, Layer layer, int tint) {
        addLayer(elements, layer, tint, false);
    }

    /**
     * Approximates a circular layer with boxes: for each 0.5-deep slab along z, the circle's chord
     * at the slab centre sets the x extent around x = 8.
     */
    private static void addLayer(List<String> elements, Layer layer, int tint, boolean edgesOnly) {
        for (double z = 0; z < 16; z += SLICE_DEPTH) {
            // This is the slab centre's offset from the model centre. z = 7.5 gives dz = -0.25,
            // while z = 0 gives -7.75, which lies outside a 7.0 radius, so that slab is skipped.
            double dz = z + SLICE_DEPTH / 2 - 8;
            double half = crossSection(layer.outer, dz);
            if (half == 0) {
                continue;
            }
            double inner = crossSection(layer.inner, dz);
            // A solid layer yields one box per slab and a ring yields a left and a right box
            // between its inner and outer chords; where the inner chord is as wide as the outer
            // one, the slab emits nothing.
            if (inner == 0) {
                elements.add(element(8 - half, layer.fromY, z, 8 + half, layer.toY,
                        z + SLICE_DEPTH, layer.texture, tint, edgesOnly));
            } else if (inner < half) {
                elements.add(element(8 - half, layer.fromY, z, 8 - inner, layer.toY,
                        z + SLICE_DEPTH, layer.texture, tint, edgesOnly));
                elements.add(element(8 + inner, layer.fromY, z, 8 + half, layer.toY,
                        z + SLICE_DEPTH, layer.texture, tint, edgesOnly));
            }
        }
    }

    private static double crossSection(double radius, double dz) {
        // Returns the half chord sqrt(r² - dz²) snapped to 0.125: radius 7.0 at dz -0.25 gives
        // 6.9955, which is 55.96 steps, rounded to 56, so 7.0. A radius of 0 always yields 0,
        // which is how addLayer recognises solid layers.
        return Math.abs(dz) >= radius ? 0 : Math.round(Math.sqrt(radius * radius - dz * dz) / WIDTH_INCREMENT) * WIDTH_INCREMENT;
    }

    private static String element(double x, double y, double z, double xx, double yy, double zz,
            String texture, int tint, boolean edgesOnly) {
        // A negative tint omits tintindex, leaving the face untinted.
        String face = "\"texture\":\"" + texture + "\"" + (tint < 0 ? "" : ",\"tintindex\":" + tint);
        String capMaterial = edgesOnly ? "\"texture\":\"#rim\"" : face;
        // Top and bottom faces take their UVs from the slab's x and z extents, so the caps sample
        // the texture area under the slab's footprint; side faces keep the default UVs.
        String cap = "{\"uv\":[" + x + "," + z + "," + xx + "," + zz + "]," + capMaterial + "}";
        String edge = "{" + face + "}";
        return "{\"from\":[" + x + "," + y + "," + z + "],\"to\":[" + xx + "," + yy + "," + zz + "],\"faces\":{"
                + "\"up\":" + cap + ",\"down\":" + cap + ",\"north\":" + edge + ",\"south\":" + edge
                + ",\"east\":" + edge + ",\"west\":" + edge + "}}";
    }

    /**
     * Paints an opaque 64x64 plate: a radial cosine ripple plus a diagonal gradient shades the
     * base colour. A ring at radius 22, a ring at 18.5 and the stamp then overwrite it, and later
     * checks win where they overlap.
     */
    private static byte[] plateTexture(int base, int rim, int light, int stamp) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                double radius = Math.hypot(x - 31.5, y - 31.5);
                // At pixel (31,31) the radius is about 0.71, which gives 4.94 + 2.58 = 7.52,
                // truncated to a shade of +7.
                int shade = (int) (Math.cos(radius * 0.22) * 5 + (x + y) / 24.0);
                int color = shade(base, shade);
                if (Math.abs(radius - 22) < 0.65) {
                    color = rim;
                }
                if (Math.abs(radius - 18.5) < 0.55) {
                    color = light;
                }
                // Slants the two mark strokes by shifting x 0.43 per row below row 21; the strokes
                // sit at shifted x 23 and 30 with a half-width of 1.2.
                double stampX = x - (y - 21) * 0.43;
                boolean raisedMark = y >= 21 && y <= 34
                        && (Math.abs(stampX - 23) < 1.2 || Math.abs(stampX - 30) < 1.2);
                boolean raisedLine = y >= 35 && y <= 36 && x >= 28 && x <= 42;
                if (raisedMark || raisedLine) {
                    color = stamp;
                }
                // Alpha is forced to opaque because shade and mix return only the 24 RGB bits.
                image.setRGB(x, y, 0xff000000 | color);
            }
        }
        return png(image);
    }

    /**
     * Adds amount to each of the three colour bytes and clamps each to 0..255; any alpha bits in
     * rgb are dropped.
     */
    private static int shade(int rgb, int amount) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int channel = rgb >>> shift & 0xff;
            result |= Math.max(0, Math.min(0xff, channel + amount)) << shift;
        }
        return result;
    }

    /**
     * Blends each channel linearly and rounds: mixing 0x000000 toward 0xffffff at 0.28 gives 71.4
     * per channel, so 0x474747. There is no clamping; the callers here pass 0.28 and 0.55.
     */
    private static int mix(int base, int accent, double amount) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int from = base >>> shift & 0xff;
            int to = accent >>> shift & 0xff;
            result |= (int) Math.round(from + (to - from) * amount) << shift;
        }
        return result;
    }

    private static byte[] solidTexture(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.setRGB(x, y, 0xff000000 | rgb);
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
