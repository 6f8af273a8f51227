// Stand-in server (not the real server API): a block position in a StandInWorld. It holds no
// state of its own; every read and write goes to the world, so two blocks at the same position
// are equal and see the same contents.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        BlockData data = world.dataAt(x, y, z);
        return data == null ? Material.AIR : data.getMaterial();
    }

    @Override
    public BlockData getBlockData() {
        BlockData data = world.dataAt(x, y, z);
        return data == null ? Material.AIR.createBlockData() : data.clone();
    }

    /** Signs give a Sign snapshot holding their lines; other blocks a plain snapshot. */
    @Override
    public BlockState getState() {
        // Only signs get a typed snapshot here; a chest, furnace or other container gives a plain
        // StandInBlockState, where the real server gives its Chest, Furnace and so on.
        return getType().name().endsWith("_SIGN") ? new StandInBlockState.SignState() : new StandInBlockState();
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return new StandInBlock(world, x + modX, y + modY, z + modZ);
    }

    @Override
    public boolean isEmpty() {
        return getType().isAir();
    }

    @Override
    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA;
    }

    /** Nothing collides with it: air, liquids, plants, signs and the light block. */
    @Override
    public boolean isPassable() {
        return !getType().isSolid();
    }

    // The stand-in has no block physics, so applyPhysics changes nothing.
    @Override
    public void setType(Material type, boolean applyPhysics) {
        world.store(x, y, z, StandInWorld.defaultData(type));
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.store(x, y, z, data.clone());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInBlock other && other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "StandInBlock{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + getType() + "}";
    }
}
