// Stand-in for the server API (org.bukkit.entity): any entity in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender, PersistentDataHolder {
    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    boolean teleport(Location location);

    BlockFace getFacing();

    boolean isOnGround();

    void setVelocity(Vector velocity);

    float getFallDistance();

    void setFallDistance(float distance);

    int getFireTicks();

    void setFireTicks(int ticks);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    void setGravity(boolean gravity);

    void setGlowing(boolean flag);

    void setPersistent(boolean persistent);

    void setCustomName(String name);

    void setCustomNameVisible(boolean flag);

    boolean leaveVehicle();

    void remove();

    boolean isDead();

    boolean isValid();
}
