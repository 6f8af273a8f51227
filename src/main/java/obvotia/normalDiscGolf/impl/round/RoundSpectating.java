/*
 * Coordinates a round's spectators around one DiscFollowCamera, with per-player sets for players
 * who follow live throws and players who opt out of replays. A flight runs as beginFlight, then
 * flightFrame for each position, then finishFlight or abortFlight. While a flight is live, the
 * disc's positions are recorded for ghosts and for a possible highlight Clip. playHighlight
 * replays a Clip on a one-tick timer, moving a glowing display disc and the camera along the
 * recorded frames. The finished callback runs when the replay ends or fails; if the round is
 * already over, the replay disposes everything and the callback is not run.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.disc.ShotSetup;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;
import obvotia.normalDiscGolf.impl.util.Bounds;
import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/** Live spectator coordination: persistent opt-ins, replay settings, camera sessions and replay tasks. */
public final class RoundSpectating {
    /**
     * Cap on recorded positions. Once a flight passes 160 frames, the whole recording is dropped
     * (see flightFrame), so that flight gets neither a ghost nor a clip.
     */
    private static final int MAX_FRAMES = 20 * 8;
    /**
     * Extra ticks the replay keeps running after the disc reaches its last frame, holding the
     * camera on the landing spot before the replay stops.
     */
    private static final int END_HOLD_TICKS = 12;

    private final RoundImpl round;
    /**
     * Opt-ins to the disc camera; they last across flights until removePlayer or dispose.
     */
    private final Set<UUID> following = new HashSet<>();
    /**
     * Stored as opt-outs, so every player watches replays unless they switch them off.
     */
    private final Set<UUID> replayOptOut = new HashSet<>();
    private final DiscFollowCamera camera;
    /**
     * Only set when replays were enabled at beginFlight; finishFlight builds no clip while it is
     * null.
     */
    private ItemStack liveItem;
    /**
     * Non-null only while a ghost or replay needs the recording; reset to null on overflow and by
     * abortFlight.
     */
    private List<Location> liveFrames;
    private boolean live;
    /**
     * Both of these are non-null only during a highlight replay, and replaying() tests the task.
     */
    private ItemDisplay replayDisc;
    private BukkitTask replayTask;

    record Clip(ItemStack item, List<Location> frames, boolean putt) {}

    RoundSpectating(RoundImpl round) {
        this.round = round;
        // The camera treats a player as part of this round only if their session's round id equals
        // this round's id.
        this.camera = new DiscFollowCamera(id -> NDGManager.getInstance().getPlayerSessionManager().getRoundId(id)
                .filter(round.getId()::equals).isPresent());
    }

    private NormalDiscGolfPlugin plugin() {
        return NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class);
    }

    public boolean cameraAvailable() {
        return plugin().getConfig().getBoolean("spectating.disc-camera", true);
    }

    public boolean replaysAvailable() {
        return plugin().getConfig().getBoolean("spectating.replays", true);
    }

    public boolean follows(UUID id) {
        return following.contains(id);
    }

    public boolean watchesReplays(UUID id) {
        return !replayOptOut.contains(id);
    }

    public boolean viewing(UUID id) {
        return camera.viewing(id);
    }

    public boolean replaying() {
        return replayTask != null;
    }

    public boolean permitsSpectatorTeleport(UUID id, Location to) {
        return camera.permitsSpectatorTeleport(id, to);
    }

    public void follow(Player player, boolean enabled) {
        UUID id = player.getUniqueId();
        if (enabled) {
            boolean added = following.add(id);
            // Attaches only on a new opt-in during a live flight, so repeated enable calls do not
            // reattach the player.
            if (added && live) attach(player);
        } else {
            following.remove(id);
            // Turning following off in mid-flight detaches the player at once.
            if (live) skip(id);
        }
    }

    public void watchReplays(UUID id, boolean enabled) {
        if (enabled) replayOptOut.remove(id);
        else {
            replayOptOut.add(id);
            // Opting out during a replay detaches the player from the camera immediately.
            if (replaying()) skip(id);
        }
    }

    public void beginFlight(Player thrower, ItemDisplay disc) {
        live = true;
        Location discPosition = disc.getLocation();
        // The camera starts even when the disc camera is disabled; in that case nobody is attached
        // below.
        camera.start(discPosition, thrower.getLocation().getDirection(), false);
        if (replaysAvailable()) liveItem = disc.getItemStack().clone();
        // Positions are recorded only if a replay or a ghost will use them. The first frame is the
        // launch point.
        if (liveItem != null || round.play().ghosts() != null) {
            liveFrames = new ArrayList<>();
            liveFrames.add(discPosition.clone());
        }
        if (cameraAvailable()) {
            for (UUID id : following) {
                Player player = Bukkit.getPlayer(id);
                if (player != null) attach(player);
            }
        }
    }

    public void flightFrame(Location position) {
        if (!live) return;
        if (liveFrames != null) {
            // With 160 frames already stored, the next call drops the recording entirely, so
            // recordedFrames returns an empty list and finishFlight returns null.
            if (liveFrames.size() < MAX_FRAMES) liveFrames.add(position.clone());
            else liveFrames = null;
        }
        camera.move(position);
    }

    /** The same recording serves both ghosts and highlight replays. */
    List<Location> recordedFrames() {
        // Returns the live list, not a copy, and an empty list when nothing was recorded or the
        // cap was exceeded.
        return liveFrames == null ? List.of() : liveFrames;
    }

    Clip finishFlight(ShotSetup.Stance stance, boolean goal) {
        // A clip needs a goal, an item copied at launch and at least two frames, because
        // playHighlight aims the camera from frame 0 toward frame 1. The frames are copied before
        // abortFlight nulls the list.
        Clip clip = goal && liveItem != null && liveFrames != null && liveFrames.size() > 1
                ? new Clip(liveItem, List.copyOf(liveFrames), stance == ShotSetup.Stance.PUTT) : null;
        abortFlight();
        return clip;
    }

    public void abortFlight() {
        // Does nothing when no flight is live, so calling it again is harmless.
        if (!live) return;
        camera.close();
        live = false;
        liveItem = null;
        liveFrames = null;
    }

    boolean playHighlight(Player scorer, ScoreCard.Basket basket, Clip clip, Runnable finished) {
        if (clip == null || basket == null || !replaysAvailable()) return false;
        double minimum = plugin().getConfig().getDouble("spectating.long-putt-blocks", 10.0);
        // A non-finite value falls back to 10; anything else is clamped to 1..15. For example, a
        // value of 40 becomes 15.
        minimum = Double.isFinite(minimum) ? Bounds.clamp(minimum, 1, 15) : 10;
        // Aces are always replayed; otherwise only putts of at least the minimum distance are. An
        // 8-block putt against a minimum of 10 returns false.
        if (!basket.ace() && (!clip.putt() || basket.distance() < minimum)) return false;
        String highlight = basket.ace() ? "Ace!" : "Long putt (" + Math.round(basket.distance()) + " blocks)";
        List<Location> frames = clip.frames();
        Location discPosition = frames.get(0);
        camera.start(discPosition,
                frames.get(1).toVector().subtract(discPosition.toVector()), true);

        for (Team team : round.getTeams()) {
            for (UUID id : team.getTeamMembers()) {
                Player player = Bukkit.getPlayer(id);
                // Only team members who are online, have not opted out and were accepted by attach
                // get the message and title.
                if (player == null || !watchesReplays(id) || !attach(player)) continue;
                player.sendMessage(ChatColor.AQUA + "Instant replay: " + scorer.getName() + " - " + highlight);
                player.sendTitle(ChatColor.AQUA + "Instant replay", scorer.getName() + " - " + highlight, 3, 32, 8);
            }
        }
        // With no viewers, it returns false before spawning a disc or a task, and the finished
        // callback is not run.
        if (!camera.hasViewers()) return false;
        replayDisc = BukkitCompatibility.spawn(discPosition, ItemDisplay.class, item -> {
            item.setItemStack(clip.item());
            item.setBillboard(Display.Billboard.CENTER);
            item.setBrightness(new Display.Brightness(15, 15));
            item.setGlowColorOverride(Color.AQUA);
            item.setGlowing(true);
            // A one-tick teleport duration makes the per-tick moves below appear smooth.
            BukkitCompatibility.teleportDuration(item, 1);
            item.setPersistent(false);
        });
        // The replay length is frames minus one, clamped to 20..60 ticks. Five frames play slowly
        // over 20 ticks, and 121 frames are sped up into 60.
        int duration = Bounds.clamp(frames.size() - 1, 20, 60);
        replayTask = new BukkitRunnable() {
            private int elapsed;

            @Override
            public void run() {
                // dispose cancels this task through stopReplay and skips the finished callback.
                if (round.isOver()) {
                    dispose();
                    return;
                }
                try {
                    // The fraction reaches 1.0 at tick duration and stays there during the end
                    // hold.
                    Location position = frameAt(frames, Math.min(++elapsed, duration) / (double) duration);
                    camera.move(position);
                    // The replay continues while anyone is watching and fewer than duration+12
                    // ticks have passed. With duration 20, ticks 1..31 return here and tick 32
                    // stops the replay.
                    if (camera.hasViewers() && elapsed < duration + END_HOLD_TICKS) {
                        // The disc and its particle stop at the last frame, while the camera holds
                        // there.
                        if (elapsed <= duration) {
                            replayDisc.teleport(position);
                            position.getWorld().spawnParticle(Particle.END_ROD, position, 1, 0, 0, 0, 0);
                        }
                        // Plays exactly once, on the tick the disc reaches the end of the path.
                        if (elapsed == duration) position.getWorld().playSound(position,
                                Sound.BLOCK_CHAIN_HIT, 0.8f, 1.35f);
                        return;
                    }
                } catch (RuntimeException failure) {
                    // A failure is logged and then ends the replay the same way a normal finish
                    // does.
                    plugin().getLogger().log(Level.WARNING,
                            "Could not play replay in " + round.getId(), failure);
                }
                stopReplay();
                finished.run();
            }
        }.runTaskTimer(plugin(), 1, 1);
        return true;
    }

    private static Location frameAt(List<Location> frames, double fraction) {
        // Linear interpolation between neighbouring frames. With 5 frames, a fraction of 0.6 gives
        // index 2.4, which is 40% of the way from frame 2 to frame 3. At a fraction of 1, the min
        // keeps the upper frame in range.
        double index = fraction * (frames.size() - 1);
        int first = (int) index;
        Location from = frames.get(first);
        Location to = frames.get(Math.min(first + 1, frames.size() - 1));
        return from.clone().add(to.toVector().subtract(from.toVector()).multiply(index - first));
    }

    private boolean attach(Player player) {
        // Only players in adventure mode can attach, and the camera itself may still refuse them.
        if (player.getGameMode() != GameMode.ADVENTURE || !camera.attach(player)) return false;
        // The exit hint is shown only during live flights; replays announce themselves with their
        // own title.
        if (live) player.sendMessage(ChatColor.GRAY + "Disc camera attached. Sneak or use /ndg skip to exit.");
        return true;
    }

    public void skip(UUID id) {
        camera.skip(id);
    }

    void removePlayer(UUID id) {
        // Detaches the player and forgets both of their choices.
        skip(id);
        following.remove(id);
        replayOptOut.remove(id);
    }

    private void stopReplay() {
        // Safe to call repeatedly: each step is guarded or only resets fields.
        if (replayTask != null) replayTask.cancel();
        replayTask = null;
        camera.close();
        if (replayDisc != null) replayDisc.remove();
        replayDisc = null;
    }

    public void dispose() {
        abortFlight();
        stopReplay();
        following.clear();
        replayOptOut.clear();
    }
}
