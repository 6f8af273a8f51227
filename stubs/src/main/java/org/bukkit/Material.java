// Stand-in for the server API (org.bukkit): every material the plug-in names, in name order.
// Each is a solid block unless marked as an item, air, a liquid or an open block (plants, signs,
// light) that nothing collides with.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.block.data.BlockData;

import standin.StandInBlockData;

public enum Material implements Keyed {
    AIR(Form.AIR), AMETHYST_SHARD(Form.ITEM), ANDESITE, ARROW(Form.ITEM), AZALEA, BARREL, BARRIER,
    BASALT, BEDROCK, BIRCH_LEAVES, BIRCH_LOG, BLACKSTONE, BLACK_STAINED_GLASS_PANE,
    BLAZE_POWDER(Form.ITEM), BLUE_ICE, BOOK(Form.ITEM), BUNDLE(Form.ITEM), CALCITE, CHAIN, CHEST,
    CHISELED_POLISHED_BLACKSTONE, CHISELED_RED_SANDSTONE, CHISELED_STONE_BRICKS, CLAY,
    CLOCK(Form.ITEM), COARSE_DIRT, COBBLESTONE, COBBLESTONE_SLAB, COMPASS(Form.ITEM),
    CRACKED_POLISHED_BLACKSTONE_BRICKS, CRACKED_STONE_BRICKS, CRIMSON_FUNGUS(Form.OPEN),
    CRIMSON_NYLIUM, CRIMSON_ROOTS(Form.OPEN), CUT_RED_SANDSTONE, CUT_SANDSTONE, CYAN_CONCRETE,
    CYAN_STAINED_GLASS, DARK_OAK_PLANKS, DARK_OAK_WOOD, DEAD_BUSH(Form.OPEN), DEEPSLATE_TILES,
    DIAMOND(Form.ITEM), DIORITE, DIRT, DIRT_PATH, ECHO_SHARD(Form.ITEM), EMERALD(Form.ITEM),
    ENDER_EYE(Form.ITEM), EXPERIENCE_BOTTLE(Form.ITEM), FEATHER(Form.ITEM), FERN(Form.OPEN),
    FILLED_MAP(Form.ITEM), FIREWORK_ROCKET(Form.ITEM), FIREWORK_STAR(Form.ITEM),
    FIRE_CHARGE(Form.ITEM), GOLDEN_HELMET(Form.ITEM), GOLD_BLOCK, GOLD_INGOT(Form.ITEM),
    GOLD_NUGGET(Form.ITEM), GRANITE, GRASS_BLOCK, GRAVEL, GRAY_DYE(Form.ITEM),
    GRAY_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, GREEN_TERRACOTTA,
    HEART_OF_THE_SEA(Form.ITEM), HONEYCOMB(Form.ITEM), IRON_BARS, IRON_NUGGET(Form.ITEM),
    IRON_TRAPDOOR, JUNGLE_LEAVES, JUNGLE_LOG, LANTERN, LAVA(Form.LIQUID), LIGHT(Form.OPEN),
    LIGHT_BLUE_DYE(Form.ITEM), LIGHT_GRAY_WOOL, LIME_DYE(Form.ITEM), MAGMA_BLOCK, MAP(Form.ITEM),
    MOSSY_COBBLESTONE, MOSSY_COBBLESTONE_WALL, MOSSY_STONE_BRICKS, MOSS_BLOCK, MUD,
    NAME_TAG(Form.ITEM), NETHERRACK, OAK_LEAVES, OAK_LOG, OAK_PLANKS, ORANGE_DYE(Form.ITEM),
    ORANGE_TERRACOTTA, OXEYE_DAISY(Form.OPEN), PACKED_ICE, PAINTING(Form.ITEM), PAPER(Form.ITEM),
    PODZOL, POLISHED_ANDESITE, POLISHED_BASALT, POLISHED_BLACKSTONE, POLISHED_BLACKSTONE_BRICKS,
    POLISHED_TUFF, REDSTONE(Form.ITEM), RED_SAND, RED_SANDSTONE, RED_STAINED_GLASS_PANE,
    RED_TERRACOTTA, ROOTED_DIRT, SAND, SANDSTONE, SEA_LANTERN, SHORT_GRASS(Form.OPEN), SHROOMLIGHT,
    SLIME_BALL(Form.ITEM), SMOOTH_SANDSTONE, SMOOTH_STONE, SMOOTH_STONE_SLAB, SNOW_BLOCK, SOUL_SAND,
    SPRUCE_FENCE, SPRUCE_LEAVES, SPRUCE_LOG, SPRUCE_PLANKS, SPRUCE_SAPLING(Form.OPEN),
    SPRUCE_SIGN(Form.OPEN), SPRUCE_SLAB, SPRUCE_STAIRS, SPRUCE_WOOD, SPYGLASS(Form.ITEM), STONE,
    STONE_BRICKS, STONE_BRICK_SLAB, STONE_SLAB, STRIPPED_DARK_OAK_LOG, STRIPPED_JUNGLE_LOG,
    STRIPPED_JUNGLE_WOOD, STRIPPED_SPRUCE_LOG, STRIPPED_SPRUCE_WOOD, TARGET, TERRACOTTA, TUFF,
    WARPED_NYLIUM, WATER(Form.LIQUID), WAXED_OXIDIZED_COPPER, WHITE_CONCRETE,
    WRITABLE_BOOK(Form.ITEM), WRITTEN_BOOK(Form.ITEM), YELLOW_CONCRETE, YELLOW_STAINED_GLASS,
    YELLOW_STAINED_GLASS_PANE, YELLOW_TERRACOTTA;

    private enum Form { BLOCK, ITEM, AIR, LIQUID, OPEN }

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) BY_NAME.put(material.name(), material);
    }

    private final Form form;
    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    Material() {
        this(Form.BLOCK);
    }

    Material(Form form) {
        this.form = form;
    }

    /**
     * Null for an unknown name. Accepts a "minecraft:" prefix, any case and spaces for
     * underscores, as the real lookup does.
     */
    public static Material getMaterial(String name) {
        // This trimming and upper-casing follows Bukkit's matchMaterial. Bukkit's getMaterial
        // takes the name exactly as given, so "oak_log" gives null there but OAK_LOG here.
        String filtered = name.startsWith(NamespacedKey.MINECRAFT + ":")
                ? name.substring(NamespacedKey.MINECRAFT.length() + 1) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(filtered);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** False for items that cannot be placed, such as PAPER. */
    public boolean isBlock() {
        return form != Form.ITEM;
    }

    public boolean isAir() {
        return form == Form.AIR;
    }

    /** A block that things stand on and collide with. */
    public boolean isSolid() {
        return form == Form.BLOCK;
    }

    /** New block data of the material's own kind, e.g. Leaves for OAK_LEAVES. */
    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return StandInBlockData.create(this);
    }
}
