// Stand-in for the server API (org.bukkit.util): an axis-aligned box with a ray test.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;

public class BoundingBox implements Cloneable {
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    /** The corners may come in any order. */
    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    /** A box reaching x, y and z from the centre in each direction. */
    public static BoundingBox of(Location center, double x, double y, double z) {
        return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z,
                center.getX() + x, center.getY() + y, center.getZ() + z);
    }

    /** Minimum faces are inside, maximum faces outside. */
    public boolean contains(Vector position) {
        double x = position.getX(), y = position.getY(), z = position.getZ();
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    /**
     * The first point within maxDistance where the ray enters the box, with the face it enters
     * through; a ray starting inside reports where it leaves. Null when it misses.
     */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        // Bukkit also throws IllegalArgumentException for a null start or direction and for
        // non-finite components; this stub checks only the direction's length, so a null start
        // fails with NullPointerException.
        if (direction.lengthSquared() <= 0) throw new IllegalArgumentException("Direction's magnitude is 0");
        if (maxDistance < 0) return null;
        Vector dir = direction.clone().normalize();
        double sx = start.getX(), sy = start.getY(), sz = start.getZ();
        double divX = 1 / dir.getX(), divY = 1 / dir.getY(), divZ = 1 / dir.getZ();

        boolean px = dir.getX() >= 0;
        double tMin = ((px ? minX : maxX) - sx) * divX;
        double tMax = ((px ? maxX : minX) - sx) * divX;
        BlockFace faceMin = px ? BlockFace.WEST : BlockFace.EAST;
        BlockFace faceMax = px ? BlockFace.EAST : BlockFace.WEST;

        boolean py = dir.getY() >= 0;
        double tyMin = ((py ? minY : maxY) - sy) * divY;
        double tyMax = ((py ? maxY : minY) - sy) * divY;
        if (tMin > tyMax || tMax < tyMin) return null;
        if (tyMin > tMin) {
            tMin = tyMin;
            faceMin = py ? BlockFace.DOWN : BlockFace.UP;
        }
        if (tyMax < tMax) {
            tMax = tyMax;
            faceMax = py ? BlockFace.UP : BlockFace.DOWN;
        }

        boolean pz = dir.getZ() >= 0;
        double tzMin = ((pz ? minZ : maxZ) - sz) * divZ;
        double tzMax = ((pz ? maxZ : minZ) - sz) * divZ;
        if (tMin > tzMax || tMax < tzMin) return null;
        if (tzMin > tMin) {
            tMin = tzMin;
            faceMin = pz ? BlockFace.NORTH : BlockFace.SOUTH;
        }
        if (tzMax < tMax) {
            tMax = tzMax;
            faceMax = pz ? BlockFace.SOUTH : BlockFace.NORTH;
        }

        // Behind the start, or beyond the reach.
        if (tMax < 0 || tMin > maxDistance) return null;
        double t = tMin < 0 ? tMax : tMin;
        BlockFace face = tMin < 0 ? faceMax : faceMin;
        return new RayTraceResult(dir.multiply(t).add(start), face);
    }

    @Override
    public String toString() {
        return "BoundingBox[minX=" + minX + ", minY=" + minY + ", minZ=" + minZ
                + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "]";
    }
}
