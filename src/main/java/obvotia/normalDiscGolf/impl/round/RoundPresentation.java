/*
 * Moves round players to their lies and runs the hole flyover as a spectator camera. Two static
 * maps hold the shared state: rounds maps each round to its running Preview, and players maps each
 * viewer to the preview they watch. release is the single path that removes a viewer from both,
 * restores their game mode and, when the last viewer leaves, cancels the per-tick task and
 * unregisters the preview. placePlayersAtCurrentTee creates and starts a preview, frame advances
 * it each tick until its duration runs out, and skip, cancelRound and cancelAll end it early.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Moves round players onto the course: tee placement with the hole flyover, and the teleports to
 * each new lie. A flyover runs once per round at a time, and each player can skip it by sneaking
 * or with /ndg skip.
 */
public final class RoundPresentation {

    /** One flyover for the players of one round. Viewers keep the mode they had before it. */
    private static final class Preview {
        private final RoundImpl round;
        private final HoleFlyover flyover;
        /**
         * Length in ticks, twenty per second of the configured preview time.
         */
        private final int duration;
        /**
         * Kept in step with players: watch adds each viewer to both maps, and release removes them
         * from both.
         */
        private final Map<UUID, GameMode> viewers = new HashMap<>();
        private BukkitTask task;
        /**
         * Ticks run so far. frame increments it before using it.
         */
        private int elapsed;

        private Preview(RoundImpl round, HoleFlyover flyover, int duration) {
            this.round = round;
            this.flyover = flyover;
            this.duration = duration;
        }
    }

    private static final Map<GameRound, Preview> rounds = new HashMap<>();
    private static final Map<UUID, Preview> players = new HashMap<>();

    private RoundPresentation() {
    }

    /**
     * Puts every online member on their team's lie for the current hole, which startHole has just
     * set to the tee. With preview on, generated courses first show the hole flyover. Returns false
     * when the course world or a lie is missing.
     */
    public static boolean placePlayersAtCurrentTee(Plugin plugin, RoundImpl round, boolean preview) {
        World world = round.world();
        if (world == null) return false;
        // A flyover still running from the previous hole ends without moving anyone.
        stop(rounds.get(round), false);
        // Custom courses never get a flyover, and a failed build returns null. Either way show is
        // null, and placement goes on without a preview.
        Preview show = preview && !round.getCourse().isCustom() ? flyover(plugin, round, world) : null;
        for (Team team : round.getTeams()) {
            Location lie = round.play().lie(team);
            if (lie == null) return false;
            for (UUID id : team.getTeamMembers()) {
                Player player = Bukkit.getPlayer(id);
                // Offline members are skipped, but the team's lie is still required.
                if (player == null) continue;
                player.teleport(facingBasket(round, lie));
                if (show != null) watch(show, player);
            }
        }
        // A preview nobody watches is never registered or scheduled, so isPreviewing(round) stays
        // false.
        if (show != null && !show.viewers.isEmpty()) {
            rounds.put(round, show);
            // Runs from the next tick on, once per tick, until release or stop cancels it.
            show.task = new BukkitRunnable() {
                @Override
                public void run() {
                    frame(show);
                }
            }.runTaskTimer(plugin, 1L, 1L);
        }
        return true;
    }

    private static Preview flyover(Plugin plugin, RoundImpl round, World world) {
        // The preview length is 2 to 10 seconds, 5 by default.
        int seconds = Bounds.clamp(plugin.getConfig().getInt("preview.seconds", 5), 2, 10);
        try {
            // Seconds times 20 gives ticks: a setting of 12 is clamped to 10 and yields 200 ticks,
            // and a setting of 1 yields 40.
            return new Preview(round, round.play().flyover(world, round.getCurrentHole()), seconds * 20);
        } catch (RuntimeException failure) {
            // A hole that cannot be previewed is simply played without one.
            plugin.getLogger().log(Level.WARNING, "Could not build the hole preview for " + round.getId(), failure);
            return null;
        }
    }

    private static void watch(Preview show, Player player) {
        // A player still watching another preview is released from it first.
        skip(player);
        // The mode is saved before switching to spectator so release can give it back.
        show.viewers.put(player.getUniqueId(), player.getGameMode());
        players.put(player.getUniqueId(), show);
        player.setGameMode(GameMode.SPECTATOR);
        player.teleport(show.flyover.frame(0));
        // Holes are zero-based, hence the plus one. The title fades in over 5 ticks, stays 50 and
        // fades out over 10.
        player.sendTitle("§6Hole " + (show.round.getCurrentHole() + 1), show.flyover.subtitle(), 5, 50, 10);
    }

    private static void frame(Preview show) {
        show.elapsed++;
        // A finished round leaves its players to the closing; a finished flyover puts them on
        // their lies.
        if (show.round.isOver() || show.elapsed > show.duration) {
            stop(show, !show.round.isOver());
            return;
        }
        // Progress runs from 1/duration up to exactly 1.0. With 100 ticks the frames show 0.01
        // through 1.0, and the 101st tick stops the preview.
        double progress = show.elapsed / (double) show.duration;
        Location camera = show.flyover.frame(progress);
        // Iterates a copy because release removes entries from viewers during the loop.
        for (UUID id : List.copyOf(show.viewers.keySet())) {
            Player player = Bukkit.getPlayer(id);
            // A viewer who went offline or left spectator mode is dropped without changes.
            if (player == null || player.getGameMode() != GameMode.SPECTATOR) {
                release(show, id, false);
                continue;
            }
            player.teleport(camera);
            // Markers are drawn every other tick; dust lingers long enough to stay visible.
            if (show.elapsed % 2 == 0) show.flyover.markRoute(player, camera, progress);
        }
    }

    /** Ends a preview for all its viewers. With toLie, each is put back on the team's lie. */
    private static void stop(Preview show, boolean toLie) {
        if (show == null) return;
        // Copied for the same reason. Each release may also cancel the task and unregister the
        // preview once viewers is empty.
        for (UUID id : List.copyOf(show.viewers.keySet())) release(show, id, toLie);
        // Also covers a preview that never had a viewer.
        if (show.task != null) show.task.cancel();
        // The two-argument remove drops the entry only while it still points to this preview, so a
        // newer preview for the same round stays registered.
        rounds.remove(show.round, show);
    }

    private static void release(Preview show, UUID id, boolean toLie) {
        GameMode mode = show.viewers.remove(id);
        players.remove(id, show);
        Player player = Bukkit.getPlayer(id);
        // mode is null when the id was not a viewer. A viewer who already left spectator mode
        // keeps their current mode and position.
        if (mode != null && player != null && player.getGameMode() == GameMode.SPECTATOR) {
            player.setGameMode(mode);
            // The lie is looked up through the player's team at release time, so any lie change
            // during the preview is used.
            Location lie = show.round.play().lie(show.round.play().team(id));
            if (toLie && lie != null) player.teleport(facingBasket(show.round, lie));
        }
        // However the viewer leaves (skip, drop or stop), the last one out stops the camera task.
        if (show.viewers.isEmpty()) {
            if (show.task != null) show.task.cancel();
            rounds.remove(show.round, show);
        }
    }

    /** Ends the player's preview and puts them on their lie. Does nothing outside a preview. */
    public static void skip(Player player) {
        Preview show = players.get(player.getUniqueId());
        if (show != null) release(show, player.getUniqueId(), true);
    }

    public static boolean isPreviewing(Player player) {
        return players.containsKey(player.getUniqueId());
    }

    /** True while any player of the round still watches its flyover. */
    public static boolean isPreviewing(RoundImpl round) {
        return rounds.containsKey(round);
    }

    /** The action-bar hint for a previewing player, or null. */
    public static String previewGuidance(Player player) {
        Preview show = players.get(player.getUniqueId());
        return show == null ? null : show.flyover.guidance();
    }

    /** Ends the round's preview in place; the round's closing restores the players. */
    public static void cancelRound(GameRound round) {
        stop(rounds.get(round), false);
    }

    /** Ends every preview. Runs on disable, before player sessions are restored. */
    public static void cancelAll() {
        for (Preview show : List.copyOf(rounds.values())) stop(show, false);
    }

    /**
     * Brings the thrower whose turn it now is back to the lie. Someone already standing on it
     * keeps their position and aim.
     */
    public static void prepareTurn(RoundImpl round) {
        Team team = round.play().currentTeam();
        UUID id = round.play().thrower(team);
        Location lie = round.play().lie(team);
        Player player = id == null ? null : Bukkit.getPlayer(id);
        // Nothing happens when there is no thrower, the thrower is offline, the lie is unknown, or
        // they are watching a flyover or following a disc.
        if (player == null || lie == null || isPreviewing(player) || round.play().spectating().viewing(id)) return;
        // 2.25 is 1.5 squared, the distance validate accepts.
        if (player.getWorld() != lie.getWorld() || player.getLocation().distanceSquared(lie) > 2.25) {
            player.teleport(facingBasket(round, lie));
        }
    }

    /** Moves the thrower's team, or the thrower alone when on no team, to the new lie. */
    public static void teleportTeamToLie(Player thrower, RoundImpl round, Location lie) {
        Team team = round.play().team(thrower.getUniqueId());
        if (team != null) teleportTeamToLie(team, round, lie);
        else thrower.teleport(facingBasket(round, lie));
    }

    /** Players in a preview or attached to the disc camera are left where they are. */
    public static void teleportTeamToLie(Team team, RoundImpl round, Location lie) {
        // Computed once so every member gets the same facing.
        Location target = facingBasket(round, lie);
        for (UUID id : team.getTeamMembers()) {
            Player player = Bukkit.getPlayer(id);
            if (player == null || isPreviewing(player) || round.play().spectating().viewing(id)) continue;
            player.teleport(target);
        }
    }

    /** The lie turned toward the current basket. */
    private static Location facingBasket(RoundImpl round, Location lie) {
        // Cloned so setDirection never changes the caller's stored lie.
        Location target = lie.clone();
        Location basket = round.getCourse().basket(lie.getWorld(), round.getCurrentHole());
        // Zeroing Y makes the facing horizontal, so the pitch comes out level whatever the height
        // of the basket.
        Vector toward = basket.toVector().subtract(lie.toVector()).setY(0);
        // A basket straight above the lie gives no direction, so the stored facing is kept.
        if (toward.lengthSquared() > 0) target.setDirection(toward);
        return target;
    }
}
