/*
 * Spawns and tracks non-persistent display entities that make up clubhouse sign panels. Panels are
 * registered with add and indexed by the chunk holding their base. show spawns each
 * not-yet-rendered panel of a loaded chunk, and unload or clear despawn them while keeping the
 * registration, so a chunk can be shown again. A panel with a station also gets an Interaction
 * hitbox, which target maps back to the panel. The daily board's body text is held separately so
 * dailyScores can rewrite it in place.
 */
package obvotia.normalDiscGolf.impl.clubhouse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class ClubhouseDisplays {
    enum Station { SHOP, DAILY, PRACTICE, LIBRARY, QUEUE }

    record Style(Material trim, ChatColor heading) {
        static final Style GOLD = new Style(Material.YELLOW_TERRACOTTA, ChatColor.GOLD);
        static final Style AQUA = new Style(Material.CYAN_CONCRETE, ChatColor.AQUA);
        static final Style GREEN = new Style(Material.GREEN_TERRACOTTA, ChatColor.GREEN);
    }

    /**
     * spawn never reads tee; it travels with the panel that target returns.
     */
    record Panel(Location base, float width, float height, float titleScale, float bodyScale,
                 Style style, String title, String body, Station station, PracticeTee tee) {}

    private record ChunkPosition(int x, int z) {
        static ChunkPosition at(Location location) {
            // Shifting by 4 floors block coordinates to chunk coordinates, negatives included:
            // block x 37 gives chunk 2, block x -1 gives chunk -1.
            return new ChunkPosition(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        }
    }

    /**
     * body is null when the panel body is empty, and target is null when it has no station.
     */
    private record Rendered(List<Entity> entities, TextDisplay body, Interaction target) {}

    private final World world;
    private final Map<ChunkPosition, List<Panel>> panelsByChunk = new HashMap<>();
    /**
     * Panels are records, so panels with equal components share one key and render once.
     */
    private final Map<Panel, Rendered> rendered = new HashMap<>();
    private final Map<UUID, Panel> targets = new HashMap<>();
    /**
     * Body of the most recently spawned DAILY panel, reset when that panel is removed.
     */
    private TextDisplay dailyBody;

    ClubhouseDisplays(World world) {
        this.world = world;
    }

    void add(Panel panel) {
        panelsByChunk.computeIfAbsent(ChunkPosition.at(panel.base()), ignored -> new ArrayList<>()).add(panel);
    }

    void showLoaded() {
        for (ChunkPosition chunk : panelsByChunk.keySet()) show(chunk.x(), chunk.z());
    }

    boolean hasPanels(int chunkX, int chunkZ) {
        return panelsByChunk.containsKey(new ChunkPosition(chunkX, chunkZ));
    }

    boolean show(int chunkX, int chunkZ) {
        List<Panel> panels = panelsByChunk.get(new ChunkPosition(chunkX, chunkZ));
        // Nothing is spawned when the chunk has no panels or is not loaded.
        if (panels == null || !world.isChunkLoaded(chunkX, chunkZ)) return false;
        // computeIfAbsent skips panels already rendered, so repeated calls spawn no duplicates.
        for (Panel panel : panels) rendered.computeIfAbsent(panel, this::spawn);
        return true;
    }

    void unload(int chunkX, int chunkZ) {
        // Only despawns; the panels stay registered so a later show recreates them.
        for (Panel panel : panelsByChunk.getOrDefault(new ChunkPosition(chunkX, chunkZ), List.of())) {
            remove(panel);
        }
    }

    void clear() {
        // Copies the keys first because remove deletes from rendered during the loop.
        for (Panel panel : List.copyOf(rendered.keySet())) remove(panel);
    }

    Panel target(Entity entity) {
        return targets.get(entity.getUniqueId());
    }

    boolean hasDailyBoard() {
        // isValid turns false once the entity is removed, so a stale reference counts as no board.
        return dailyBody != null && dailyBody.isValid();
    }

    void dailyScores(String scores) {
        // Writes only changed text, so identical scores cause no entity update.
        if (hasDailyBoard() && !scores.equals(dailyBody.getText())) dailyBody.setText(scores);
    }

    private void remove(Panel panel) {
        Rendered old = rendered.remove(panel);
        if (old == null) return;
        if (old.target() != null) targets.remove(old.target().getUniqueId());
        // Identity check: the daily reference is dropped only if it belongs to this panel.
        if (dailyBody == old.body()) dailyBody = null;
        old.entities().forEach(Entity::remove);
    }

    private Rendered spawn(Panel panel) {
        Location base = panel.base();
        float width = panel.width();
        float height = panel.height();
        ArrayList<Entity> entities = new ArrayList<>();
        // Translated left by half the width so the slab is centred on the base x.
        entities.add(block(base, Material.DEEPSLATE_TILES, -width / 2f, 0, width, height, .09f));
        // The .10-deep trim is slightly deeper than the .09 backing, so it stands out from it.
        entities.add(block(base, panel.style().trim(), -width / 2f, height - .07f, width, .07f, .10f));
        // For PRO SHOP the title sits at 1.28 - .10 - .25 * 1.55, about .79.
        float titleY = panel.body().isEmpty() ? .11f : height - .10f - .25f * panel.titleScale();
        // Text sits .025 toward negative z, in front of the slab, which extends toward positive z.
        entities.add(text(base.clone().add(0, titleY, -.025), panel.titleScale(),
                panel.style().heading() + "" + ChatColor.BOLD + panel.title()));
        TextDisplay body = null;
        if (!panel.body().isEmpty()) {
            body = text(base.clone().add(0, .095, -.025), panel.bodyScale(), panel.body());
            entities.add(body);
            if (panel.station() == Station.DAILY) dailyBody = body;
        }
        Interaction target = null;
        if (panel.station() != null) {
            double chunkEnd = (ChunkPosition.at(base).z() + 1) * 16.0;
            // Interaction hitboxes are square and centred on their position, so shifting by half
            // the width less .08 puts the front face .08 before the slab. The shift stops .05
            // short of the chunk edge so the hitbox stays in the panel's chunk: width 3.5 at z
            // 35.2 gives min(1.67, 12.75) = 1.67.
            double depth = Math.min(width / 2.0 - .08, chunkEnd - .05 - base.getZ());
            target = BukkitCompatibility.spawn(base.clone().add(0, 0, depth), Interaction.class, hitbox -> {
                hitbox.setInteractionWidth(width);
                hitbox.setInteractionHeight(height);
                hitbox.setResponsive(true);
                hitbox.setPersistent(false);
            });
            targets.put(target.getUniqueId(), panel);
            entities.add(target);
        }
        return new Rendered(entities, body, target);
    }

    private static BlockDisplay block(Location base, Material material,
                                      float x, float y, float width, float height, float depth) {
        return BukkitCompatibility.spawn(base, BlockDisplay.class, display -> {
            display.setBlock(material.createBlockData());
            display.setTransformation(transform(new Vector3f(x, y, 0), new Vector3f(width, height, depth)));
            configure(display);
        });
    }

    private static TextDisplay text(Location base, float scale, String content) {
        // Faces the text toward negative z; this mutates the given location, which callers clone.
        base.setYaw(180f);
        return BukkitCompatibility.spawn(base, TextDisplay.class, display -> {
            display.setText(content);
            display.setLineWidth(200);
            display.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            display.setDefaultBackground(false);
            display.setShadowed(true);
            display.setBrightness(new Display.Brightness(15, 15));
            display.setTransformation(transform(new Vector3f(), new Vector3f(scale)));
            configure(display);
        });
    }

    private static void configure(Display display) {
        display.setBillboard(Display.Billboard.FIXED);
        // The 6 by 2 culling box covers the widest panel, 4.9.
        display.setDisplayWidth(6f);
        display.setDisplayHeight(2f);
        // Non-persistent entities are not saved with the chunk, so show must recreate them.
        display.setPersistent(false);
    }

    private static Transformation transform(Vector3f translation, Vector3f scale) {
        return new Transformation(translation, new Quaternionf(), scale, new Quaternionf());
    }

    /** Removes an older spruce sign whose first line matches the expected title. */
    static void removeLegacySign(Block block, String expectedTitle) {
        if (block.getType() == Material.SPRUCE_SIGN
                && block.getState() instanceof Sign sign
                && expectedTitle.equals(ChatColor.stripColor(sign.getLine(0)))) {
            // The false flag skips physics updates to neighbouring blocks.
            block.setType(Material.AIR, false);
        }
    }
}
