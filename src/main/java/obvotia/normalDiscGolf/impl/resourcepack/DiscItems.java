/*
 * Builds disc item stacks named after the disc, and attaches a model only when the resource pack
 * counts as loaded. For display and flight stacks every player in the holder's world must have the
 * pack; otherwise only the holder needs it. The form of the model depends on the pack: custom
 * model data for legacy models, a native shader model key, or the key ndg:ID.
 */
package obvotia.normalDiscGolf.impl.resourcepack;

import java.io.IOException;

import obvotia.normalDiscGolf.api.disc.DiscType;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.disc.ArcadeDisc;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Builds disc item stacks, applying the disc's model when the resource pack is loaded. */
public final class DiscItems {
    private DiscItems() {}

    public static ItemStack discItem(DiscType type, String name) {
        // Plain named item with the family's material, without any custom model.
        return namedItem(discMaterial(type), name);
    }

    /**
     * Material for a disc family: putter is a slime ball, mid-range a heart of the sea,
     * everything else a fire charge.
     */
    static Material discMaterial(DiscType type) {
        return type == DiscType.PUTTER ? Material.SLIME_BALL
                : type == DiscType.MID_RANGE ? Material.HEART_OF_THE_SEA
                : Material.FIRE_CHARGE;
    }

    private static ItemStack namedItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§a" + name);
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack discItem(DiscType type, String name, Player player, boolean display) {
        // The model is looked up by family and exact display name.
        return applyModel(discItem(type, name), findModel(type, name), player, display, false);
    }

    /**
     * The flight version of a disc's stack: the model is applied as for display, using
     * the night variant when requested.
     */
    public static ItemStack flightItem(DiscType type, String name, Player player, boolean night) {
        return applyModel(discItem(type, name), findModel(type, name), player, true, night);
    }

    public static boolean hasShaderFlightModel(ItemStack item) {
        // Reads the stack's item model key and asks NativeDiscShaders whether it is a flight
        // model.
        return NativeDiscShaders.isFlight(BukkitCompatibility.itemModel(item.getItemMeta()));
    }

    private static DiscModel findModel(DiscType type, String name) {
        // Takes the first catalog model whose family matches and whose display name equals the
        // name exactly, including case. With no match, the family's starter model is used.
        return NDGManager.getInstance().getDiscCatalog().models().stream()
                .filter(disc -> disc.type() == type && disc.displayName().equals(name))
                .findFirst()
                .orElse(DiscModel.starter(type));
    }

    public static ItemStack discItem(DiscModel model, Player player, boolean display) {
        return applyModel(discItem(model.type(), model.displayName()),
                model, player, display, false);
    }

    public static ItemStack arcadeItem(ArcadeDisc disc, Player player, boolean display) {
        // Arcade discs use their own icon material instead of the family material from
        // discMaterial.
        return applyModel(namedItem(disc.icon(), disc.model().displayName()),
                disc.model(), player, display, false);
    }

    public static ItemStack arcadeFlightItem(ArcadeDisc disc, Player player, boolean night) {
        return applyModel(namedItem(disc.icon(), disc.model().displayName()),
                disc.model(), player, true, night);
    }

    private static ItemStack applyModel(ItemStack item, DiscModel model, Player player,
            boolean display, boolean night) {
        try {
            PackedIntegration pack = NDGManager.getInstance().getPacked();
            boolean available = display
                    ? player.getWorld().getPlayers().stream().allMatch(pack::loaded)
                    : pack.loaded(player);
            if (available) {
                ItemMeta meta = item.getItemMeta();
                // Legacy models take precedence over native shaders, which in turn take precedence
                // over the plain ndg:ID item model key.
                if (pack.legacyModels() != null) {
                    meta.setCustomModelData(pack.legacyModels().modelData(model));
                } else if (pack.nativeDiscShaders()) {
                    BukkitCompatibility.itemModel(meta, NativeDiscShaders.model(model, night));
                } else {
                    BukkitCompatibility.itemModel(meta, new NamespacedKey(
                            "ndg", model.id()));
                }
                item.setItemMeta(meta);
            }
        } catch (IOException ignored) {}
        return item;
    }
}
