/*
 * Describes one decorative structure placed at a base point, with a height and a quarter-turn
 * rotation. materialAt turns a world position into a rotated local offset and a level above the
 * base, then hands off to a shape method for the kind. A null result means nothing is placed
 * there. Kind holds each shape's footprint radius and height range.
 */
package obvotia.normalDiscGolf.impl.course.grid;

import org.bukkit.Material;

record TerrainLandmark(TerrainLandmark.Kind kind, CourseGrid.GridPoint base, int height, int rotation) {
    enum Kind {
        GLACIER(4, 10, 15),
        CRAG(5, 14, 19),
        CAIRN(3, 7, 10),
        WRECK(5, 7, 10),
        LIGHTHOUSE(4, 10, 14),
        PALM(6, 7, 10),
        BASALT(3, 11, 16),
        VENT(4, 9, 14),
        KEEP(4, 8, 12);

        final int radius;
        final int minHeight;
        final int maxHeight;

        Kind(int radius, int minHeight, int maxHeight) {
            this.radius = radius;
            this.minHeight = minHeight;
            this.maxHeight = maxHeight;
        }

        static Kind forShowcase(TerrainShowcase showcase) {
            return switch (showcase) {
                case GLACIER_PASS -> GLACIER;
                case EAGLE_RIDGE -> CRAG;
                case SUMMIT_STEPS -> CAIRN;
                case WRECK_LAGOON -> WRECK;
                case LANTERN_CAY -> LIGHTHOUSE;
                case PALM_COVE -> PALM;
                case BASALT_GATE -> BASALT;
                case EMBER_CROSSING -> VENT;
                case ASHEN_KEEP -> KEEP;
                // Showcases with no entry here, such as SANDSTONE_GATE or SKY_CROWN, get no
                // landmark kind.
                default -> null;
            };
        }
    }

    /**
     * Square footprint test: a CAIRN with padding 2 covers offsets of up to 5 on each axis.
     */
    boolean covers(int x, int z, int padding) {
        return Math.abs(x - base.x()) <= kind.radius + padding
                && Math.abs(z - base.z()) <= kind.radius + padding;
    }

    Material materialAt(int x, int y, int z) {
        int dx = x - base.x();
        int dz = z - base.z();
        // Rotations 1 to 3 turn the offset by quarter turns, and any other value acts as 0. The
        // shape helpers receive u and v as their x and z.
        int u = switch (rotation) {
            case 1 -> dz;
            case 2 -> -dx;
            case 3 -> -dz;
            default -> dx;
        };
        int v = switch (rotation) {
            case 1 -> -dx;
            case 2 -> -dz;
            case 3 -> dx;
            default -> dz;
        };
        // Positions at or below the base all read as level 1, and any level above height is empty.
        int level = Math.max(1, y - base.y());
        if (level > height) return null;
        // This switch has no default, so adding a Kind requires a case here.
        return switch (kind) {
            case GLACIER, CRAG, BASALT, VENT -> rock(u, level, v);
            case CAIRN -> cairn(u, level, v);
            case WRECK -> wreck(u, level, v);
            case LIGHTHOUSE -> lighthouse(u, level, v);
            case PALM -> palm(u, level, v);
            case KEEP -> keep(u, level, v);
        };
    }

    private Material rock(int x, int y, int z) {
        // surface is a 0 to 3 pattern that varies with position and roughens the slope. Scaling z
        // by 1.24 makes the footprint oval.
        int surface = Math.floorMod(x * 3 + z * 5 + height, 4);
        double distance = Math.hypot(x, z * 1.24);
        double falloff = kind == Kind.BASALT ? 0.76 : 0.47;
        // The column top falls with distance from the center. For example, CRAG with height 14 at
        // (5, 0) has surface 1 and round(5*14*0.47/5) = 7, so the shoulder is 14-7-1 = 6.
        int shoulder = height - (int) Math.round(distance * height * falloff / kind.radius) - (distance == 0 ? 0 : surface);
        if (distance > kind.radius || y > shoulder) return null;
        return switch (kind) {
            case GLACIER -> {
                if (y == shoulder && surface == 0) yield Material.SNOW_BLOCK;
                yield y <= shoulder - 4 && surface != 1 ? Material.PACKED_ICE : Material.BLUE_ICE;
            }
            case CRAG -> {
                if (y >= shoulder - 1) yield Material.SNOW_BLOCK;
                yield surface == 0 ? Material.CALCITE : surface == 1 ? Material.DIORITE : Material.STONE;
            }
            case BASALT -> surface == 0 && y < shoulder - 2 ? Material.BLACKSTONE : Material.POLISHED_BASALT;
            case VENT -> {
                if (y >= shoulder - 2) yield Material.MAGMA_BLOCK;
                if (surface == 1 && y % 4 == 0) yield Material.SHROOMLIGHT;
                yield Material.BLACKSTONE;
            }
            default -> throw new IllegalStateException("Expected a rock landmark");
        };
    }

    private Material cairn(int x, int y, int z) {
        int radius = Math.max(Math.abs(x), Math.abs(z));
        if (y == height) return radius == 0 ? Material.LANTERN : null;
        // Steps in from radius 3 to 2 to 1. With height 8, levels 1-2 reach radius 3, levels 3-4
        // reach radius 2, levels 5-7 reach radius 1, and level 8 holds only the lantern.
        int allowed = y <= 2 ? 3 : y <= height / 2 ? 2 : 1;
        if (radius > allowed) return null;
        if (y == 1 || y == height - 1) return Material.POLISHED_ANDESITE;
        return y % 2 == 0 ? Material.COBBLESTONE : Material.MOSSY_STONE_BRICKS;
    }

    private Material wreck(int x, int y, int z) {
        // Checked in order: a plank floor at level 1 that narrows past |x| 3, wood rails at |z| 2
        // up to level 3, a log column at the center, and wool at z 0. With height 9, the wool at x
        // 1 spans levels 6-8.
        if (y == 1 && Math.abs(x) <= 5 && Math.abs(z) <= (Math.abs(x) > 3 ? 1 : 2)) return Material.DARK_OAK_PLANKS;
        if (y <= 3 && Math.abs(x) <= 4 && Math.abs(z) == 2 && Math.floorMod(x + y, 3) != 0) return Material.DARK_OAK_WOOD;
        if (x == 0 && z == 0) return Material.STRIPPED_DARK_OAK_LOG;
        if (z == 0 && x > 0 && x <= 3 && y >= height - 3 && y <= height - (x % 3)) return Material.LIGHT_GRAY_WOOL;
        return null;
    }

    private Material lighthouse(int x, int y, int z) {
        // Uses Manhattan distance: radius 4 up to level 2 and radius 2 above that, with light and
        // glass in the two levels under the top.
        int radius = Math.abs(x) + Math.abs(z);
        if (y == height) return radius <= 2 ? Material.WAXED_OXIDIZED_COPPER : null;
        if (y >= height - 2) {
            return radius == 0 ? Material.SEA_LANTERN : radius == 1 ? Material.CYAN_STAINED_GLASS : null;
        }
        int allowed = y <= 2 ? 4 : 2;
        if (radius > allowed) return null;
        return y % 4 == 0 ? Material.CUT_RED_SANDSTONE : Material.SMOOTH_SANDSTONE;
    }

    private Material palm(int x, int y, int z) {
        // The trunk shifts along +x as it rises. With height 8 it sits at x 0 for levels 1-3, x 1
        // for levels 4-5 and x 2 for levels 6-8. Extra logs at x 0 on level 4 and x 1 on level 6
        // join the steps.
        int trunk = y < height / 2 ? 0 : y < height - 2 ? 1 : 2;
        if (z == 0 && (x == trunk || x == trunk - 1 && (y == height / 2 || y == height - 2))) {
            return Material.STRIPPED_JUNGLE_LOG;
        }
        int frondDistance = Math.abs(x - 2) + Math.abs(z);
        int allowedDistance = y == height - 2 ? 4 : 3;
        // Leaves fill a cross around x 2 in the top three levels, reaching 4 on level height-2 and
        // 3 above that.
        if (y >= height - 2 && frondDistance <= allowedDistance && (Math.abs(x - 2) <= 1 || Math.abs(z) <= 1)) {
            return Material.JUNGLE_LEAVES;
        }
        return null;
    }

    private Material keep(int x, int y, int z) {
        int radius = Math.max(Math.abs(x), Math.abs(z));
        if (radius > 3) return null;
        if (y <= 2) return Material.CHISELED_POLISHED_BLACKSTONE;
        if (x == 0 && z == 0) return y <= height - 2 ? Material.SHROOMLIGHT : null;
        // Leaves a 3-wide opening on the negative local z side, up to level 5.
        if (z <= -2 && Math.abs(x) <= 1 && y <= 5) return null;
        // Cells at radius 1 stay hollow, and the wall top is notched by dropping 0 to 3 levels in
        // a pattern set by position.
        if (radius < 2 || y > height - Math.floorMod(x * 3 + z, 4)) return null;
        return Math.abs(x) == 3 && Math.abs(z) == 3 ? Material.POLISHED_BLACKSTONE : Material.CRACKED_POLISHED_BLACKSTONE_BRICKS;
    }
}
