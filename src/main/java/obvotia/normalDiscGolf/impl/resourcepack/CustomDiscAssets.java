/*
 * Loads a disc's model.json and the PNG textures it references from one disc folder and checks
 * both. Texture references are rewritten into the ndg namespace so that write can store the model
 * and its files in a resource pack zip. load returns null when there is no model file and turns
 * any rule break into an IOException. hasGeometry and shaderModel reparse the stored model string
 * on each call.
 */
package obvotia.normalDiscGolf.impl.resourcepack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/** A disc model and its textures, copied into the pack. */
public final class CustomDiscAssets {
    /**
     * Size caps are 262144 bytes for model.json and 1048576 bytes for each texture.
     */
    private static final int MAX_MODEL_BYTES = 256 * 1024;
    private static final int MAX_TEXTURE_BYTES = 1024 * 1024;

    private final String model;
    private final Map<String, byte[]> textures;

    private CustomDiscAssets(String model, Map<String, byte[]> textures) {
        this.model = model;
        this.textures = Collections.unmodifiableMap(new TreeMap<>(textures));
    }

    public static CustomDiscAssets load(Path discFolder, String id) throws IOException {
        Path modelFile = discFolder.resolve("model.json");
        // With no model file the disc has no custom assets and null is returned. A symbolic link
        // counts as present here and is then checked by read.
        if (!Files.exists(modelFile, LinkOption.NOFOLLOW_LINKS)) return null;
        try {
            byte[] modelBytes = read(modelFile, discFolder, MAX_MODEL_BYTES);
            JsonObject model = JsonParser.parseString(
                    new String(modelBytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (model.has("parent")) {
                // Only vanilla parent models are accepted; they resolve on the client.
                String parent = model.get("parent").getAsString();
                // A bare parent such as item/generated becomes minecraft:item/generated. Any other
                // namespace is refused, and the path part must pass resourcePath.
                if (!parent.contains(":")) parent = "minecraft:" + parent;
                if (!parent.startsWith("minecraft:")) {
                    throw new IllegalArgumentException(
                            "only vanilla parent models are supported");
                }
                resourcePath(parent.substring("minecraft:".length()));
                model.addProperty("parent", parent);
            } else if (!model.has("elements")
                    || model.getAsJsonArray("elements").isEmpty()) {
                throw new IllegalArgumentException(
                        "model needs elements or a vanilla parent");
            }
            Map<String, byte[]> textures = new TreeMap<>();
            if (model.has("textures")) {
                JsonObject references = model.getAsJsonObject("textures");
                if (references.size() > 24) {
                    throw new IllegalArgumentException(
                            "model has more than 24 texture references");
                }
                for (Map.Entry<String, JsonElement> entry : references.entrySet()) {
                    String value = entry.getValue().getAsString();
                    // References starting with # point at another texture variable and are left as
                    // they are.
                    if (value.startsWith("#")) continue;
                    // The text after the first colon is the path. With no colon, indexOf gives -1,
                    // so the whole value is used; for example, disc/blue stays disc/blue.
                    String resource = resourcePath(value.substring(value.indexOf(':') + 1));
                    Path textureFolder = discFolder.resolve("textures");
                    Path file = textureFolder.resolve(resource + ".png");
                    // Fall back to the bare file name when the full path is missing.
                    if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                        // For disc/blue this tries textures/disc/blue.png, then textures/blue.png.
                        file = textureFolder.resolve(Path.of(resource).getFileName() + ".png");
                    }
                    // A minecraft: reference with no local file is left for the client to resolve.
                    // Any other reference needs a file, because read fails on a missing path.
                    if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)
                            || !value.startsWith("minecraft:")) {
                        // The key and the rewritten value share the path: custom/ID/disc/blue
                        // becomes ndg:custom/ID/disc/blue. A repeated reference is read and
                        // checked only once.
                        String key = "custom/" + id + "/" + resource;
                        if (!textures.containsKey(key)) {
                            byte[] bytes = read(file, discFolder, MAX_TEXTURE_BYTES);
                            validateTexture(bytes, file);
                            textures.put(key, bytes);
                        }
                        entry.setValue(new JsonPrimitive("ndg:" + key));
                    }
                }
            }
            return new CustomDiscAssets(model.toString(), textures);
        } catch (RuntimeException invalid) {
            // JSON syntax errors, wrong element types and rule breaks all surface as IOException.
            // IOExceptions from read pass through as they are.
            throw new IOException("invalid model.json: " + invalid.getMessage(), invalid);
        }
    }

    private static String resourcePath(String path) {
        // Allows only lower-case letters, digits and the characters _ . / - with no leading or
        // trailing slash. Each segment must be non-empty and neither . nor .., so a//b and ../x
        // both fail.
        if (!path.matches("[a-z0-9_./-]+") || path.startsWith("/") || path.endsWith("/")) {
            throw new IllegalArgumentException("invalid asset reference: " + path);
        }
        for (String component : path.split("/")) {
            if (component.isEmpty() || component.equals(".") || component.equals("..")) {
                throw new IllegalArgumentException("invalid asset reference: " + path);
            }
        }
        return path;
    }

    private static byte[] read(Path file, Path root, int limit) throws IOException {
        // Both paths are resolved to real paths, following links. A link pointing outside the disc
        // folder is therefore refused, as is anything that is not a regular file.
        Path target = file.toRealPath();
        if (!target.startsWith(root.toRealPath()) || !Files.isRegularFile(target)) {
            throw new IOException("asset must be inside the disc folder: "
                    + file.getFileName());
        }
        try (InputStream input = Files.newInputStream(target)) {
            // Reading one byte past the limit tells a file of exactly the limit from a larger one
            // without loading the whole file.
            byte[] bytes = input.readNBytes(limit + 1);
            if (bytes.length > limit) {
                throw new IOException("asset is too large: " + file.getFileName());
            }
            return bytes;
        }
    }

    private static void validateTexture(byte[] bytes, Path file) throws IOException {
        try (MemoryCacheImageInputStream input =
                     new MemoryCacheImageInputStream(
                             new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers =
                    ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IOException("expected a PNG texture: " + file.getFileName());
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                if (!reader.getFormatName().equalsIgnoreCase("png")
                        || reader.getWidth(0) > 512
                        || reader.getHeight(0) > 512) {
                    throw new IOException("expected a PNG up to 512x512: "
                            + file.getFileName());
                }
                // Decoding the first image in full makes a file with a valid header but broken
                // data fail here.
                reader.read(0);
            } finally {
                reader.dispose();
            }
        }
    }

    void write(ZipOutputStream zip, String id) throws IOException {
        // Writes entries named assets/ndg/models/item/ID.json and
        // assets/ndg/textures/custom/ID/path.png. When load and write get the same id, these match
        // the ndg: references set in load. The TreeMap yields the textures in sorted key order.
        PackedIntegration.entry(zip, "assets/ndg/models/item/" + id + ".json", model);
        for (Map.Entry<String, byte[]> texture : textures.entrySet()) {
            PackedIntegration.entry(zip,
                    "assets/ndg/textures/" + texture.getKey() + ".png", texture.getValue());
        }
    }

    /** Whether the model defines a non-empty elements array of its own. */
    boolean hasGeometry() {
        // A model that only names a parent has no elements array, so this returns false.
        return JsonParser.parseString(model).getAsJsonObject().get("elements")
                instanceof JsonArray elements && !elements.isEmpty();
    }

    /**
     * The model with a tintindex on every face: side faces get 1 at night, all other
     * faces 0. Models without elements are returned unchanged.
     */
    String shaderModel(boolean night) {
        // Parses a fresh copy so the stored model never gains tint indexes. Elements or faces that
        // are not JSON objects are skipped.
        JsonObject styled = JsonParser.parseString(model).getAsJsonObject();
        if (!(styled.get("elements") instanceof JsonArray elements)) return model;
        for (JsonElement element : elements) {
            if (!(element instanceof JsonObject part)
                    || !(part.get("faces") instanceof JsonObject faces)) continue;
            for (Map.Entry<String, JsonElement> face : faces.entrySet()) {
                if (!(face.getValue() instanceof JsonObject surface)) continue;
                boolean side = !face.getKey().equals("up") && !face.getKey().equals("down");
                surface.addProperty("tintindex", night && side ? 1 : 0);
            }
        }
        return styled.toString();
    }
}
