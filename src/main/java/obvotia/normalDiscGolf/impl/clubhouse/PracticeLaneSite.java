/*
 * Lays out a practice lane beside a clubhouse. find picks a spot whose floor sits above every
 * surface block in its footprint, build places the floor, fence, posts, basket and, for the wooded
 * lane, trees, and addDisplays adds sign panels. x and z mark the tee end of the lane's centre
 * line and y its floor layer. tee, basket, flightBounds and owns all measure from that origin.
 */
package obvotia.normalDiscGolf.impl.clubhouse;

import org.bukkit.ChatColor;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.util.BoundingBox;

record PracticeLaneSite(PracticeTee lane, World world, int x, int y, int z) {

    private static final int TEE_Z = 4;
    private static final int FLIGHT_HEIGHT = 24;

    private boolean wooded() { return lane == PracticeTee.GAP; }

    private int width() { return wooded() ? 10 : 12; }

    /**
     * DRIVE gives 4 + 96 + 8 = 108 rows past z, GAP gives 56 and PUTT_4 gives 16.
     */
    private int length() { return TEE_Z + lane.distance() + 8; }

    static PracticeLaneSite find(ClubhouseSite clubhouse, PracticeTee lane) {
        World world = clubhouse.world();
        // DRIVE goes toward negative x and every other lane toward positive x, so the long lane
        // sits on the opposite side from the rest.
        int side = lane == PracticeTee.DRIVE ? -1 : 1;

        // Tries 28 blocks out, then 44. The first spot that passes is returned, and null means
        // neither passed.
        for (int offset : new int[]{28, 44}) {
            PracticeLaneSite footprint = new PracticeLaneSite(lane, world, clubhouse.x() + side * offset, clubhouse.y(), clubhouse.z());
            // Skips the height scan for spots whose corners lie outside the world border.
            if (!footprint.insideBorder()) continue;

            int y = world.getMinHeight();
            for (int dx = -footprint.width(); dx <= footprint.width(); dx++) {
                for (int dz = 0; dz <= footprint.length(); dz++) {
                    // y ends one above the tallest surface block anywhere in the footprint, so the
                    // floor layer is air in every column and place never skips it.
                    y = Math.max(y, world.getHighestBlockYAt(footprint.x + dx, footprint.z + dz, HeightMap.WORLD_SURFACE) + 1);
                }
            }

            PracticeLaneSite result = new PracticeLaneSite(lane, world, footprint.x, y, footprint.z);
            if (result.fits()) return result;
        }
        return null;
    }

    boolean fits() {
        // Needs FLIGHT_HEIGHT blocks of room above the floor, below the build limit.
        return y >= world.getMinHeight() && y + FLIGHT_HEIGHT < world.getMaxHeight() && insideBorder();
    }

    private boolean insideBorder() {
        // Checks the two opposite corners of the footprint. The +1 reaches the far side of the
        // last block.
        return world.getWorldBorder().isInside(new Location(world, x - width(), y, z))
                && world.getWorldBorder().isInside(new Location(world, x + width() + 1, y, z + length() + 1));
    }

    Location tee() { return new Location(world, x + 0.5, y + 1, z + TEE_Z + 0.5, 0f, 0f); }

    Location basket() { return new Location(world, x + 0.5, y + 1.9, z + TEE_Z + lane.distance() + 0.5); }

    BoundingBox flightBounds() {
        return new BoundingBox(x - width(), y, z, x + width() + 1, y + FLIGHT_HEIGHT, z + length() + 1);
    }

    void build() {
        int target = TEE_Z + lane.distance();

        for (int dx = -width(); dx <= width(); dx++) {
            for (int dz = 0; dz <= length(); dz++) {
                // The edge is both side rails plus the first and last rows.
                boolean edge = Math.abs(dx) == width() || dz == 0 || dz == length();
                boolean pad = Math.abs(dx) <= 1 && Math.abs(dz - TEE_Z) <= 1;
                boolean green = Math.abs(dx) <= 3 && Math.abs(dz - target) <= 3;

                // The order sets priority: edge, then the 3x3 tee pad, then the 7x7 green round
                // the basket, then podzol on the wooded lane's outer parts.
                Material floor = edge ? Material.MOSSY_STONE_BRICKS
                        : pad ? Material.SMOOTH_STONE
                        : green ? Material.MOSS_BLOCK
                        : wooded() && Math.abs(dx) >= 4 ? Material.PODZOL
                        : Material.GRASS_BLOCK;

                // Stripes fall every 24 rows past the tee on the outer parts of open lanes; for
                // DRIVE that is dz 28, 52, 76 and 100.
                if (!wooded() && Math.abs(dx) >= 8 && dz > TEE_Z && (dz - TEE_Z) % 24 == 0 && !edge) {
                    floor = Material.WHITE_CONCRETE;
                }

                place(dx, 0, dz, floor);
                if (edge) place(dx, 1, dz, Material.SPRUCE_FENCE);
            }
        }

        for (int dx : new int[]{-width(), width()}) {
            for (int dz = 0; dz <= length(); dz += 12) {
                // Posts stand every 12 rows on each rail. Logs fill air under the floor for at
                // most 20 blocks, stopping at the world's minimum height, then a lantern sits on
                // the fence.
                for (int dy = -1; dy >= -20 && y + dy >= world.getMinHeight() && block(dx, dy, dz).isEmpty(); dy--) {
                    place(dx, dy, dz, Material.SPRUCE_LOG);
                }
                place(dx, 2, dz, Material.LANTERN);
            }
        }

        // The basket stack sits on the target row, and basket() points at y + 1.9 inside it.
        place(0, 1, target, Material.IRON_BARS);
        place(0, 2, target, Material.CHAIN);
        place(0, 3, target, Material.YELLOW_CONCRETE);
        for (int dx : new int[]{-1, 1}) place(dx, 3, target, Material.YELLOW_STAINED_GLASS);

        if (wooded()) {
            for (int[] tree : new int[][]{{-6, 9}, {6, 11}, {-3, 18}, {3, 18}, {-7, 27}, {7, 33}, {-5, 39}}) {
                tree(tree[0], tree[1]);
            }
            for (int dx = -2; dx <= 2; dx++) {
                // Joins the crowns of the two trees at row 18 into an arch. leaf leaves any filled
                // block alone.
                leaf(dx, 5, 18);
            }
        }
    }

    void addDisplays(ClubhouseDisplays displays) {
        ClubhouseDisplays.removeLegacySign(block(2, 1, TEE_Z), lane.label());
        displays.add(new ClubhouseDisplays.Panel(at(2.65, 1.33, TEE_Z + 0.25), 2.45f, 1.04f,
                1.12f, 0.76f, ClubhouseDisplays.Style.GREEN, lane.label(),
                String.valueOf(ChatColor.WHITE) + lane.distance() + " blocks\n" + ChatColor.GREEN + "Right-click to aim",
                ClubhouseDisplays.Station.PRACTICE, lane));

        // The wooded lane gets no distance panels.
        if (wooded()) return;

        for (int distance : new int[]{24, 48, 72}) {
            int dz = TEE_Z + distance;
            // Distance panels stand at dx 8, on the yardage stripes, so none past the lane's end.
            if (dz >= length()) break;
            String label = distance + " blocks";
            ClubhouseDisplays.removeLegacySign(block(8, 1, dz), label);
            displays.add(new ClubhouseDisplays.Panel(at(8.5, 1.22, dz + 0.25), 1.6f, 0.42f,
                    0.92f, 1f, ClubhouseDisplays.Style.GREEN, label, "", null, null));
        }
    }

    private void tree(int x, int z) {
        for (int dy = 1; dy <= 6; dy++) place(x, dy, z, Material.SPRUCE_LOG);
        for (int dy = 5; dy <= 8; dy++) {
            // Radius 2 at dy 5 and 6 with the corners cut by the diamond test, a full 3x3 at dy 7,
            // and one block at dy 8.
            int radius = dy <= 6 ? 2 : dy == 7 ? 1 : 0;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) <= radius + 1) leaf(x + dx, dy, z + dz);
                }
            }
        }
    }

    private void leaf(int dx, int dy, int dz) {
        Block block = block(dx, dy, dz);
        if (!block.isEmpty()) return;
        Leaves leaves = (Leaves) Material.SPRUCE_LEAVES.createBlockData();
        // Persistent leaves do not decay away from logs, and false skips physics updates.
        leaves.setPersistent(true);
        block.setBlockData(leaves, false);
    }

    /**
     * Reaches 8 above the floor, which covers the tree tops at dy 8.
     */
    boolean owns(Block block) {
        return block.getWorld().equals(world)
                && Math.abs(block.getX() - x) <= width()
                && block.getY() >= y
                && block.getY() <= y + 8
                && block.getZ() >= z
                && block.getZ() <= z + length();
    }

    private void place(int dx, int dy, int dz, Material material) {
        Block block = block(dx, dy, dz);
        // Only fills air, so existing blocks and earlier placements stay. That is why build
        // settles each floor block in one call.
        if (block.isEmpty()) block.setType(material, false);
    }

    private Block block(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    private Location at(double dx, double dy, double dz) { return new Location(world, x + dx, y + dy, z + dz); }
}
