/*
 * Plays hand-built courses through the CourseImpl hooks. Holes come from a sorted layout map
 * instead of a grid. Lies are found by scanning down a column for real blocks, and surface types
 * are read from the world itself. The wind seed is derived from the course id. validate reports,
 * in player-readable messages, every gap or unset part that would stop the course from being
 * played.
 */
package obvotia.normalDiscGolf.impl.course.custom;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.course.tile.TileTypes;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * A hand-built course in a permanent world. Each hole is a tee and a basket at the block where
 * the editor stood, plus a par; there is no grid, so every playable spot counts as fairway and
 * only liquid or the void is a hazard. Instances are immutable; drafts build new ones.
 */
public class CustomCourse extends CourseImpl {
    /** How far below a landing safeLie looks for ground, so a disc in a tree is played from below. */
    private static final int GROUND_SEARCH = 24;

    /** One hole of a draft or course; any part may still be unset. */
    public record Hole(CourseGrid.GridPoint tee, CourseGrid.GridPoint basket, Integer par) {
        /**
         * The all-unset hole that Draft.hole returns for an index with no entry. Because the with*
         * methods never change the receiver, one shared instance is enough.
         */
        static final Hole EMPTY = new Hole(null, null, null);

        /**
         * Each with* method returns a new Hole and copies the other two parts unchanged.
         */
        public Hole withPar(int par) {
            return new Hole(tee, basket, par);
        }

        public Hole withTee(CourseGrid.GridPoint tee) {
            return new Hole(tee, basket, par);
        }

        public Hole withBasket(CourseGrid.GridPoint basket) {
            return new Hole(tee, basket, par);
        }
    }

    private final String id;
    private final String name;
    private final UUID owner;
    private final UUID worldId;
    private final Map<Integer, Hole> layout;

    /**
     * Package-private, so only the store and its drafts build courses. The TreeMap copy sorts
     * holes by index and detaches the layout from the caller's map, so later edits to a draft
     * never show in a built course.
     */
    CustomCourse(String id, String name, UUID owner, String worldName, UUID worldId, Map<Integer, Hole> layout) {
        super(worldName);
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.worldId = worldId;
        this.layout = Collections.unmodifiableMap(new TreeMap<>(layout));
    }

    /** The block centre at the point's own height, which is where the editor stood. */
    public static Location centered(World world, CourseGrid.GridPoint point) {
        // Unlike CourseImpl.standing, this takes an integer height straight from the point.
        return new Location(world, point.x() + 0.5, point.y(), point.z() + 0.5);
    }

    public String id() {
        return id;
    }

    @Override
    public String name() {
        return name;
    }

    public UUID owner() {
        return owner;
    }

    /**
     * Package-private; the store writes it to the course file as world-id.
     */
    UUID worldId() {
        return worldId;
    }

    /** Holes by zero-based index, in order. */
    public Map<Integer, Hole> layout() {
        return layout;
    }

    /**
     * One message per problem; an empty list means the course can be saved and played. Holes
     * must run from 1 without gaps and each needs a tee, a basket apart from it and a par.
     */
    public List<String> validate() {
        List<String> problems = new ArrayList<>();
        if (layout.isEmpty()) problems.add("Add at least one hole with a tee, a basket and a par.");
        // last is the highest index used. The loop starts at 0, so a gap anywhere shows up. With
        // keys {0, 2}, last is 2 and index 1 yields "Hole 2 is missing".
        int last = layout.isEmpty() ? -1 : Collections.max(layout.keySet());
        for (int index = 0; index <= last; index++) {
            Hole hole = layout.get(index);
            int number = index + 1;
            if (hole == null) {
                problems.add("Hole " + number + " is missing. Number the holes from 1 without gaps.");
                continue;
            }
            if (hole.tee() == null) problems.add("Hole " + number + " needs a tee.");
            if (hole.basket() == null) problems.add("Hole " + number + " needs a basket.");
            if (hole.par() == null) problems.add("Hole " + number + " needs a par.");
            // Only x and z are compared, so a tee and basket stacked in one column at different
            // heights still count as the same block.
            if (hole.tee() != null && hole.basket() != null && hole.tee().x() == hole.basket().x()
                    && hole.tee().z() == hole.basket().z()) {
                problems.add("Hole " + number + " has its tee and basket on the same block.");
            }
        }
        // The world is looked up by name, not by its stored UID.
        if (Bukkit.getWorld(worldName()) == null) problems.add("The course world " + worldName() + " is not loaded.");
        return problems;
    }

    @Override
    public int holes() {
        // Counts entries, so a layout with gaps reports fewer holes than its highest index
        // suggests; validate reports such gaps.
        return layout.size();
    }

    /** Pars of the holes that have one, by zero-based index. */
    @Override
    public Map<Integer, Integer> holePars() {
        Map<Integer, Integer> pars = new TreeMap<>();
        // Holes without a par are left out, so the map may have fewer entries than holes().
        layout.forEach((index, hole) -> {
            if (hole.par() != null) pars.put(index, hole.par());
        });
        return Collections.unmodifiableMap(pars);
    }

    @Override
    protected CourseGrid.GridPoint teePoint(int hole) {
        // Custom points are where the editor stood, which is already a standing height, so the
        // base class uses them without an offset.
        return layout.get(hole).tee();
    }

    @Override
    protected CourseGrid.GridPoint basketPoint(int hole) {
        return layout.get(hole).basket();
    }

    /** Custom tees face their basket. */
    @Override
    protected CourseGrid.GridPoint aimPoint(int hole) {
        return basketPoint(hole);
    }

    /**
     * Liquid in the spot, or under it when the spot itself is open, is a hazard, and so is
     * anything below the world. Every other spot is fairway.
     */
    @Override
    public TileTypes tileAt(Location location) {
        // Anything below the world's minimum height is out of bounds, whatever the block.
        if (location.getY() < location.getWorld().getMinHeight()) return TileTypes.OUT_OF_BOUNDS;
        Block block = location.getBlock();
        // For an open block the type underneath is used, so a disc in the air over a pond reads as
        // water.
        Material surface = block.isPassable() ? block.getRelative(BlockFace.DOWN).getType() : block.getType();
        if (block.getType() == Material.LAVA || surface == Material.LAVA) return TileTypes.LAVA;
        if (block.getType() == Material.WATER || surface == Material.WATER) return TileTypes.WATER;
        return TileTypes.FAIRWAY;
    }

    /**
     * Ground is the first solid block below the landing that is not leaves; liquid on the way
     * down makes the column unplayable.
     */
    @Override
    protected Integer standingHeight(World world, int x, int fromY, int z) {
        // Scans from the landing down at most 24 blocks, never below the world floor. From y 80 it
        // checks 80 down to 56.
        for (int y = fromY; y >= Math.max(world.getMinHeight(), fromY - GROUND_SEARCH); y--) {
            Block block = world.getBlockAt(x, y, z);
            // Liquid anywhere above the first solid block makes the whole column unplayable.
            if (block.isLiquid()) return null;
            // Leaves are passed through like air, so a disc caught in a canopy is played from
            // whatever solid block lies below.
            if (block.isPassable() || block.getType().name().endsWith("_LEAVES")) continue;
            // Only the first solid block is tried: if its feet and head space is blocked, the
            // column is rejected rather than searched further.
            return clear(world, x, y + 1, z) ? y + 1 : null;
        }
        return null;
    }

    /** Fixed per course id, so wind is the same every time the course is played. */
    @Override
    public long seed() {
        // A name-based UUID of the prefixed id, so the same id always yields the same 64 bits and
        // different ids almost surely differ.
        return UUID.nameUUIDFromBytes(("custom-course:" + id).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
    }

    @Override
    public String generationInfo() {
        // Sums only the pars that are set, so a draft with unset pars shows a lower total.
        int par = holePars().values().stream().mapToInt(Integer::intValue).sum();
        return "Custom course " + name + " • " + holes() + (holes() == 1 ? " hole" : " holes") + " • Par " + par;
    }

    @Override
    public String holeName(int hole) {
        // Indices are zero-based, so index 0 is shown as Hole 1.
        return name + " • Hole " + (hole + 1);
    }

    @Override
    public boolean isCustom() {
        return true;
    }
}
