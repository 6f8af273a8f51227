/*
 * Builds three kinds of woodland landmark out of blocks at a landmark's grid position, picking the
 * builder from the landmark's type. Each builder stacks blocks upward from one block above the
 * grid's surface at the centre, sized by the landmark's height. Parts that spread sideways go
 * through column, which starts from each cell's own surface, so the shape sits on uneven ground.
 * The class keeps no state and cannot be instantiated.
 */
package obvotia.normalDiscGolf.impl.course.obstacle.generator;

import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.course.grid.WoodlandHole;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Leaves;

final class WoodlandLandmarks {
    private WoodlandLandmarks() {
    }

    static void place(World world, CourseGrid grid, WoodlandHole.Landmark landmark) {
        int x = landmark.position().x();
        int z = landmark.position().z();
        // First block above the centre's surface; every builder measures its heights from here.
        int floor = grid.surfaceHeight(x, z) + 1;
        switch (landmark.type()) {
            case OLD_GROWTH_PINE -> pine(world, grid, x, floor, z, landmark.height());
            case MOSSY_BOULDER -> boulder(world, grid, x, floor, z, landmark.height());
            case RUINED_GATEPOST -> gatepost(world, grid, x, floor, z, landmark.height());
        }
    }
    /**
     * The trunk is height logs tall; its lowest three layers add wood at the four orthogonal
     * neighbours, each filled down to its own surface.
     */
    private static void pine(World world, CourseGrid grid, int x, int floor, int z, int height) {
        for (int y = 0; y < height; y++) {
            put(world, x, floor + y, z, Material.SPRUCE_LOG);
            if (y < 3) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (Math.abs(dx) + Math.abs(dz) == 1) {
                            column(world, grid, x + dx, floor + y, z + dz, Material.SPRUCE_WOOD);
                        }
                    }
                }
            }
        }
        // The canopy spans the top seven levels, and distance counts down from the tip. For height
        // 12, y runs 6 to 12; distance 6 gives radius 3, and distance 0 gives radius 0, so only
        // the centre tip is placed there.
        for (int y = height - 6; y <= height; y++) {
            int distance = height - y;
            // Alternating canopy layers, widest near the bottom, a single tip leaf at the top
            int radius = switch (distance) {
                case 1 -> 1;
                case 2, 3, 5 -> 2;
                case 4, 6 -> 3;
                default -> 0;
            };
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // The centre is skipped below the tip because the trunk log occupies it; only
                    // at y >= height is the centre cell allowed.
                    if (dx * dx + dz * dz <= radius * radius && (dx != 0 || dz != 0 || y >= height)) {
                        Block block = world.getBlockAt(x + dx, floor + y, z + dz);
                        block.setType(Material.SPRUCE_LEAVES, false);
                        // Leaves are marked persistent so natural leaf decay does not remove them.
                        Leaves leaves = (Leaves) block.getBlockData();
                        leaves.setPersistent(true);
                        block.setBlockData(leaves, false);
                    }
                }
            }
        }
    }

    private static void boulder(World world, CourseGrid grid, int x, int floor, int z, int height) {
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Scaling dz by 1.18 makes the footprint an ellipse narrower along z; cells with
                // reach over 3 are skipped.
                double reach = Math.hypot(dx, dz * 1.18D);
                if (reach > 3.0D) {
                    continue;
                }
                // Height falls 1.25 blocks per unit of reach: with height 4, reach 0 tops out at
                // floor+3, and reach 2 rounds 2.5 to 3, giving floor+0.
                int top = floor + height - 1 - (int) Math.round(reach * 1.25D);
                int surface = grid.surfaceHeight(x + dx, z + dz);
                // Each cell gets at least one block, even where top lies below its surface.
                for (int y = surface + 1; y <= Math.max(surface + 1, top); y++) {
                    // The top block is moss; below it, floorMod keeps the andesite pattern stable
                    // for negative offsets.
                    Material material = y >= top ? Material.MOSS_BLOCK : Math.floorMod(dx * 5 + dz * 7 + y, 4) == 0 ? Material.ANDESITE : Material.MOSSY_COBBLESTONE;
                    put(world, x + dx, y, z + dz, material);
                }
            }
        }
    }

    private static void gatepost(World world, CourseGrid grid, int x, int floor, int z, int height) {
        // The base is a diamond of Manhattan radius 2: the outer ring rises to floor and the inner
        // cells to floor+1, under the pillar that starts at floor+2.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int distance = Math.abs(dx) + Math.abs(dz);
                if (distance <= 2) {
                    column(world, grid, x + dx, floor + (distance == 2 ? 0 : 1), z + dz, Material.MOSSY_COBBLESTONE);
                }
            }
        }
        for (int y = 2; y < height; y++) {
            put(world, x, floor + y, z, y % 2 == 0 ? Material.MOSSY_STONE_BRICKS : Material.CRACKED_STONE_BRICKS);
        }
        // A chiseled cap goes at height, and a lantern sits on top of it.
        put(world, x, floor + height, z, Material.CHISELED_STONE_BRICKS);
        put(world, x, floor + height + 1, z, Material.LANTERN);
    }

    /**
     * Fills from one above the local surface up to top, and always places at least one block.
     */
    private static void column(World world, CourseGrid grid, int x, int top, int z, Material material) {
        int bottom = grid.surfaceHeight(x, z) + 1;
        for (int y = bottom; y <= Math.max(top, bottom); y++) {
            put(world, x, y, z, material);
        }
    }

    /**
     * Physics is off so placing a block does not trigger updates in its neighbours mid-build.
     */
    private static void put(World world, int x, int y, int z, Material material) {
        world.getBlockAt(x, y, z).setType(material, false);
    }
}
