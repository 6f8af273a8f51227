package obvotia.normalDiscGolf.impl.round;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Follows a thrown disc with spectating viewers attached to an invisible armor stand anchor. */
public final class DiscFollowCamera {
	/**
	 * A snapshot of the player's state, used to restore them on detach.
	 */
	private record Viewer(Player player, Location origin, GameMode mode, boolean allowFlight, boolean flying) {}
	private final Map<UUID, Viewer> viewers = new HashMap<>();
	private final Predicate<UUID> mayReturnAcrossWorlds;
	private ArmorStand anchor;
	private Location disc;
	private Vector heading;
	private boolean titled;

	public DiscFollowCamera(Predicate<UUID> mayReturnAcrossWorlds) { this.mayReturnAcrossWorlds = mayReturnAcrossWorlds; }

	public void start(Location disc, Vector travel, boolean titled) {
		this.disc = disc;
		heading = travel.clone().setY(0);
		// Straight vertical or near-zero travel falls back to a +Z heading, so normalize never
		// runs on a zero vector.
		heading = heading.lengthSquared() > 0.001D ? heading.normalize() : new Vector(0, 0, 1);
		this.titled = titled;
	}

	public boolean viewing(UUID id) { return viewers.containsKey(id); }
	public boolean hasViewers() { return !viewers.isEmpty(); }

	/** Viewers may only be teleported onto this camera's anchor. */
	public boolean permitsSpectatorTeleport(UUID id, Location destination) {
		// Players who are not viewers are not restricted. Viewers may only move to within 0.5
		// blocks of the anchor in the same world.
		return !viewing(id) ||
				anchor != null && destination != null && anchor.getWorld().equals(destination.getWorld()) &&
						destination.distanceSquared(anchor.getLocation()) < 0.25D;
	}

	public boolean attach(Player player) {
		UUID id = player.getUniqueId();
		// start must run before attach, because disc is read here. Worlds are compared by
		// identity.
		if (player.getWorld() != disc.getWorld() || player.getGameMode() == GameMode.SPECTATOR || viewing(id)) return false;
		// The anchor is spawned only for the first viewer. It is a non-persistent invisible marker
		// with no gravity, so it does not collide, fall or get saved.
		if (anchor == null) anchor = BukkitCompatibility.spawn(cameraPosition(), ArmorStand.class, stand -> {
			stand.setMarker(true); stand.setVisible(false); stand.setGravity(false); stand.setInvulnerable(true); stand.setPersistent(false);
		});
		viewers.put(id, new Viewer(player, player.getLocation(), player.getGameMode(), player.getAllowFlight(), player.isFlying()));
		player.setGameMode(GameMode.SPECTATOR);
		// If the mode change did not take effect or the teleport failed, the player is restored
		// and not kept as a viewer.
		if (player.getGameMode() != GameMode.SPECTATOR || !player.teleport(anchor.getLocation())) {
			skip(id); // Restore the player if spectating could not start.
			return false;
		}
		player.setSpectatorTarget(anchor);
		return true;
	}

	/** Blends recent horizontal travel into the heading so bounces do not snap the camera. */
	public void move(Location position) {
		Vector travel = position.toVector().subtract(disc.toVector()).setY(0);
		// Moves under about 0.09 blocks are ignored so jitter cannot turn the camera. Larger moves
		// are blended at 70% old heading and 30% new.
		if (travel.lengthSquared() > 0.008D) {
			Vector blended = heading.clone().multiply(0.7D).add(travel.normalize().multiply(0.3D));
			if (blended.lengthSquared() > 0.001D) heading = blended.normalize();
		}
		disc = position;
		// Drop viewers that went offline, left spectator mode, changed world or lost the anchor as target.
		for (Viewer viewer : List.copyOf(viewers.values())) {
			Player player = viewer.player();
			if (!player.isOnline() || player.getGameMode() != GameMode.SPECTATOR ||
					player.getWorld() != position.getWorld() || !anchor.equals(player.getSpectatorTarget())) skip(player.getUniqueId());
		}
		// The anchor is null once the last viewer has been dropped.
		if (anchor != null) anchor.teleport(cameraPosition());
	}

	private Location cameraPosition() {
		// Trail behind and above the disc, pulled in front of any block in the way.
		Location focus = disc.clone().add(0, 0.12D, 0);
		// The target offset is 3.4 blocks behind and 1.55 above the disc, about 3.74 blocks from
		// the focus.
		Vector desired = heading.clone().multiply(-3.4D).setY(1.55D);
		double range = desired.length();
		Vector direction = desired.clone().normalize();
		RayTraceResult wall = focus.getWorld().rayTraceBlocks(focus, direction, range, FluidCollisionMode.NEVER, true);
		if (wall != null) {
			// Keep a small gap to the hit block.
			double safeRange = wall.getHitPosition().distance(focus.toVector()) - 0.22D;
			if (safeRange < 0.24D) {
				return anchor == null ? focus.clone().setDirection(heading) :
						// Too close to the block: keep the anchor in place and only aim it at the disc.
						anchor.getLocation().setDirection(focus.toVector().subtract(anchor.getLocation().toVector()));
			}
			desired = direction.multiply(safeRange);
		}
		// The camera faces back along the offset, toward the disc.
		return focus.add(desired).setDirection(desired.multiply(-1));
	}

	/** Detaches the viewer and returns them to where they started watching. */
	public void skip(UUID id) { detach(id, true); }
	public void close() { for (UUID id : List.copyOf(viewers.keySet())) skip(id); }
	/**
	 * Unlike skip, this leaves the player where they teleported to.
	 */
	public void detachAfterTeleport(UUID id) { detach(id, false); }

	private void detach(UUID id, boolean returnToOrigin) {
		Viewer viewer = viewers.remove(id);
		if (viewer == null) return;
		Player player = viewer.player();
		boolean otherWorld = !player.getWorld().equals(viewer.origin().getWorld());
		// A viewer who is now in another world is only sent back when the predicate allows it. A
		// player no longer in spectator mode is not restored at all.
		if ((!returnToOrigin || !otherWorld || mayReturnAcrossWorlds.test(id)) && player.getGameMode() == GameMode.SPECTATOR) {
			player.setSpectatorTarget(null);
			player.setGameMode(viewer.mode());
			player.setAllowFlight(viewer.allowFlight());
			// Flying is only restored when flight is also allowed.
			player.setFlying(viewer.allowFlight() && viewer.flying());
			if (returnToOrigin) player.teleport(viewer.origin());
			if (titled) player.resetTitle();
		}
		// The last viewer to leave removes the anchor. A later attach then spawns a new one.
		if (viewers.isEmpty()) { anchor.remove(); anchor = null; }
	}
}
