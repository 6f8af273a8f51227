/*
 * Builds a custom model data table for catalog and arcade discs at construction. It then writes
 * vanilla item model files whose overrides send each number to that disc's ndg item model.
 * modelData lets item code look up the number assigned to a disc.
 */
package obvotia.normalDiscGolf.impl.resourcepack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import obvotia.normalDiscGolf.impl.disc.ArcadeDisc;
import obvotia.normalDiscGolf.impl.disc.DiscCatalog;
import obvotia.normalDiscGolf.impl.disc.DiscModel;

import org.bukkit.Material;

/**
 * Assigns custom model data numbers to disc models and writes the matching
 * overrides onto their carrier item models.
 */
final class LegacyDiscModels {
    private record Model(DiscModel disc, Material carrier) {}

    private final Map<String, Integer> numbers = new HashMap<>();
    private final Map<Material, List<String>> overrides = new EnumMap<>(Material.class);

    LegacyDiscModels(DiscCatalog catalog) {
        ArrayList<Model> entries = new ArrayList<>();
        for (DiscModel disc : catalog.models()) {
            // Catalog discs use the material chosen for their disc type as carrier, while arcade
            // discs use their icon material.
            entries.add(new Model(disc, DiscItems.discMaterial(disc.type())));
        }
        for (ArcadeDisc disc : ArcadeDisc.all()) {
            entries.add(new Model(disc.model(), disc.icon()));
        }
        // Sorting by id makes the numbering independent of catalog and arcade order, so the same
        // set of ids always gets the same numbers.
        entries.sort(Comparator.comparing(model -> model.disc().id()));

        for (Model entry : entries) {
            String id = entry.disc().id();
            // Numbers count up from 300000 in sorted id order, so the third id gets 300002.
            int number = 300_000 + numbers.size();
            numbers.put(id, number);
            overrides.computeIfAbsent(entry.carrier(), key -> new ArrayList<>())
                    .add("{\"predicate\":{\"custom_model_data\":" + number + "},\"model\":\"ndg:item/" + id + "\"}");
        }
    }

    /**
     * Returns null for a disc that was not in the table when it was built.
     */
    Integer modelData(DiscModel disc) {
        return numbers.get(disc.id());
    }

    void write(ZipOutputStream zip) throws IOException {
        // Each carrier's override list is in ascending number order. This suits the game's legacy
        // rule that the last override whose custom_model_data threshold the item meets is used.
        for (Map.Entry<Material, List<String>> entry : overrides.entrySet()) {
            // The material's key path without its namespace names both the written file and the
            // carrier's own layer0 texture.
            String carrier = entry.getKey().getKey().getKey();
            PackedIntegration.entry(zip, "assets/minecraft/models/item/" + carrier + ".json",
                    "{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"minecraft:item/"
                    + carrier + "\"},\"overrides\":[" + String.join(",", entry.getValue()) + "]}");
        }
    }
}
