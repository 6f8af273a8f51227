// Stand-in server (not the real server API): what every entity keeps in memory: its id, where it
// is, the flags set on it and its plug-in data. Removing it takes it out of its world.
package standin;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public abstract class StandInEntity implements Entity {
    private final UUID id;
    private final String typeName;
    private final StandInPersistentDataContainer data = new StandInPersistentDataContainer();
    private Location location;
    private float fallDistance;
    private int fireTicks;
    private boolean invulnerable;
    private boolean gravity = true;
    private String customName;
    private boolean removed;

    protected StandInEntity(String typeName, UUID id, Location location) {
        this.typeName = typeName;
        this.id = Objects.requireNonNull(id, "id");
        this.location = Objects.requireNonNull(location, "location").clone();
    }

    /** Where the entity is now; the location field itself, not a copy. */
    protected Location position() {
        return location;
    }

    /**
     * Moves the entity, and from one world's entity list to the other's when the world changes.
     * Players are not on those lists: a world finds its players among the online ones.
     */
    protected void place(Location to) {
        World from = location.getWorld();
        location = to.clone();
        World now = location.getWorld();
        if(from == now || removed || this instanceof Player) return;
        if(from instanceof StandInWorld world) world.removeEntity(this);
        if(now instanceof StandInWorld world) world.addEntity(this);
    }

    @Override
    public Location getLocation() {
        return position().clone();
    }

    @Override
    public World getWorld() {
        return position().getWorld();
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean teleport(Location destination) {
        if(destination.getWorld() == null) throw new IllegalArgumentException("location.world");
        if(removed) return false;
        place(destination);
        return true;
    }

    /** The horizontal direction of the yaw, as the server rounds it (0 is south, 90 west). */
    @Override
    public BlockFace getFacing() {
        int quarter = Math.floorMod((int) Math.floor(position().getYaw() / 90.0 + 0.5), 4);
        return switch(quarter) {
            case 0 -> BlockFace.SOUTH;
            case 1 -> BlockFace.WEST;
            case 2 -> BlockFace.NORTH;
            default -> BlockFace.EAST;
        };
    }

    /** Standing on a solid block: the block just under the feet is solid. */
    @Override
    public boolean isOnGround() {
        Location feet = position();
        // The server returns the flag its movement code last set; here the block 0.05 below the
        // feet decides, so feet at y 64.0 look at y 63.95, in block 63, and an entity without
        // gravity is never on the ground.
        return gravity && feet.getWorld() != null && feet.clone().add(0, -0.05, 0).getBlock().getType().isSolid();
    }

    /** Nothing in the stand-in moves entities by their velocity, so it is not kept. */
    @Override
    public void setVelocity(Vector velocity) {
    }

    @Override
    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    /** The glow is drawn by the client only, so it is not kept. */
    @Override
    public void setGlowing(boolean flag) {
    }

    /** The stand-in saves no entities, so there is nothing for the flag to change. */
    @Override
    public void setPersistent(boolean persistent) {
    }

    @Override
    public void setCustomName(String name) {
        customName = name == null || name.isEmpty() ? null : name;
    }

    /** The name tag is drawn by the client only, so the flag is not kept. */
    @Override
    public void setCustomNameVisible(boolean flag) {
    }

    /** Nothing in the stand-in mounts entities, so there is never a vehicle to leave. */
    @Override
    public boolean leaveVehicle() {
        return false;
    }

    @Override
    public void remove() {
        if(removed) return;
        removed = true;
        if(location.getWorld() instanceof StandInWorld world) world.removeEntity(this);
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public boolean isValid() {
        return !isDead();
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    // As a command sender: the custom name or the kind of entity; entities see no chat.

    @Override
    public String getName() {
        return customName != null ? customName : typeName;
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String name) {
        // Always false here; the server answers from the permission's default, so one that
        // defaults to true or not-op holds for an entity.
        return false;
    }

    @Override
    public String toString() {
        return typeName + "{" + id + " at " + location + (removed ? ", removed" : "") + "}";
    }
}
