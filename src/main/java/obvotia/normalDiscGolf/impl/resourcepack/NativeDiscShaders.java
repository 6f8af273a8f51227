/*
 * Writes the contents of the shader overlay directory ROOT: an item vertex shader copied from the
 * plugin's resources, and a day and a night model for each disc, each with an item definition
 * carrying five constant tints. model() and isFlight() define the ndg:flight/ key scheme used for
 * those disc models. OVERLAY_METADATA is a JSON fragment that registers the overlay directory for
 * a single format range.
 */
package obvotia.normalDiscGolf.impl.resourcepack;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;

import obvotia.normalDiscGolf.impl.disc.DiscCatalog;
import obvotia.normalDiscGolf.impl.disc.DiscModel;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

final class NativeDiscShaders {

    private static final String OVERLAY = "ndg_shaders_26_3";
    static final String ROOT = OVERLAY + "/";

    /**
     * Starts with a comma, so it must be spliced in after an existing field of the metadata
     * object.
     */
    static final String OVERLAY_METADATA = ",\"overlays\":{\"entries\":["
            + "{\"directory\":\"" + OVERLAY
            + "\",\"min_format\":[97,1],\"max_format\":[97,1]}]}\n";

    private static final String FLIGHT = "flight/";
    private static final int GLOSS_TINT = 0x2B49D3;
    private static final int RIM_TINT = 0x51E62A;
    static final int MENU_TINT = 0xCB397B;
    private NativeDiscShaders() {
    }

    /**
     * A disc with id "x" gets ndg:flight/x by day and ndg:flight/night/x at night.
     */
    static NamespacedKey model(DiscModel disc, boolean night) {
        return new NamespacedKey("ndg",
                FLIGHT + (night ? "night/" : "") + disc.id());
    }

    /**
     * Night keys share the flight/ prefix, so they match too.
     */
    static boolean isFlight(NamespacedKey key) {
        return key != null
                && key.getNamespace().equals("ndg")
                && key.getKey().startsWith(FLIGHT);
    }

    static void writeShader(ZipOutputStream zip, Plugin plugin) throws IOException {
        try (InputStream shader = plugin.getResource("ndg/shaders/26.3/item.vsh")) {
            // A missing resource fails the whole pack build instead of writing an overlay without
            // its shader.
            if (shader == null) throw new IOException("Missing the NDG 26.3 item shader");
            PackedIntegration.entry(zip, ROOT + "assets/minecraft/shaders/core/item.vsh", shader.readAllBytes());
        }
    }

    static void writeDiscs(ZipOutputStream zip, DiscCatalog catalog) throws IOException {
        for (DiscModel disc : DiscPackModels.models(catalog)) {
            CustomDiscAssets custom = catalog.assets(disc);
            writeModel(zip, disc, custom, false);
            writeModel(zip, disc, custom, true);
        }
        // Written once after the loop; it is shared by every night model.
        PackedIntegration.entry(zip,
                ROOT + "assets/ndg/textures/item/" + FLIGHT + "night_band.png",
                DiscPackModels.nightBand());
    }

    private static void writeModel(ZipOutputStream zip, DiscModel disc, CustomDiscAssets custom,
                                   boolean night) throws IOException {
        String id = model(disc, night).getKey();
        // Custom discs without geometry count as sprites. Non-sprites get GLOSS then RIM for both
        // variants, while sprites use GLOSS for both slots by day and RIM for both at night. The
        // remaining three tints repeat the first value.
        boolean sprite = custom != null && !custom.hasGeometry();
        int first = sprite && night ? RIM_TINT : GLOSS_TINT;
        int second = sprite && !night ? GLOSS_TINT : RIM_TINT;
        DiscPackModels.modelEntry(zip, id, disc.id());
        PackedIntegration.entry(zip, ROOT + "assets/ndg/items/" + id + ".json",
                """
                        {"model":{"type":"minecraft:model","model":"ndg:item/%s","tints":[
                          {"type":"minecraft:constant","value":%d},{"type":"minecraft:constant","value":%d},
                          {"type":"minecraft:constant","value":%d},{"type":"minecraft:constant","value":%d},
                          {"type":"minecraft:constant","value":%d}]}}
                        """.formatted(id, first, second, first, first, first));
        // Built-in discs use the generated flight model; custom discs supply their own shader
        // model.
        PackedIntegration.entry(zip,
                ROOT + "assets/ndg/models/item/" + id + ".json",
                custom == null ? DiscPackModels.flightModel(disc, night) : custom.shaderModel(night));
    }
}
