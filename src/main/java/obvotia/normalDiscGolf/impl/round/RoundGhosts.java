/*
 * Keeps each player's best-round "ghost" for a round, made of a stroke count and optional recorded
 * flight paths, and lets players show it as particles, replay it or compare scorecards against it.
 * During play, record stores resampled throw paths by player and hole, and completed turns them
 * into a FlightGhost once the scorecard is full. tick redraws the static paths for players in
 * visible, while replay runs a per-tick task held in playing. All state is keyed by player UUID,
 * and remove or clear resets it for one player or for everyone.
 */
package obvotia.normalDiscGolf.impl.round;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.competition.FlightGhost;
import obvotia.normalDiscGolf.impl.competition.StrokeStandings;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;
import obvotia.normalDiscGolf.impl.util.Bounds;
import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public final class RoundGhosts {

   /**
    * Small dust used for the static paths drawn by draw; PLAYBACK is the larger dust used by
    * replay.
    */
   private static final Particle.DustOptions GHOST =
      new Particle.DustOptions(Color.fromRGB(168, 139, 255), 0.85f);
   private static final Particle.DustOptions PLAYBACK =
      new Particle.DustOptions(Color.fromRGB(168, 139, 255), 1.5f);
   /**
    * Caps the particles sent to one player in a single draw call, whatever the hole's point count.
    */
   private static final int DOTS_PER_UPDATE = 64;
   /**
    * Compared against squared distances so draw needs no square root; points more than 32 blocks
    * from the viewer are skipped.
    */
   private static final int VIEW_RANGE_SQUARED = 32 * 32;

   private final RoundImpl round;
   private final String label;
   private final String command;

   /**
    * strokes is the player's best total; ghost may be null when loading failed or the loader
    * returned nothing, and sendUnavailable then still reports the stroke count.
    */
   private record Baseline(int strokes, FlightGhost ghost) {
   }

   private final Map<UUID, Baseline> baselines = new HashMap<>();
   /**
    * Player, then zero-based hole index, then the throws on that hole in the order recorded, each
    * throw a list of resampled points.
    */
   private final Map<UUID, Map<Integer, List<List<FlightGhost.Point>>>> paths =
      new HashMap<>();
   private final Set<UUID> visible = new HashSet<>();
   private final Map<UUID, BukkitTask> playing = new HashMap<>();

   RoundGhosts(RoundImpl round, String label, String command) {
      this.round = round;
      this.label = label;
      this.command = command;
   }

   @FunctionalInterface
   public interface GhostLoader {
      FlightGhost load(StrokeStandings.Entry score) throws IOException;
   }

   /**
    * Only team owners with an entry in scores get a baseline. A read failure is logged and the
    * baseline is still stored with a null ghost, so the best stroke count remains known.
    */
   public void loadBaselines(
      Map<UUID, StrokeStandings.Entry> scores, GhostLoader loader) {
      for (Team team : round.getTeams()) {
         UUID id = team.getOwner();
         StrokeStandings.Entry score = scores.get(id);
         if (score == null) {
            continue;
         }
         FlightGhost ghost = null;
         try {
            ghost = loader.load(score);
         } catch (IOException failure) {
            NormalDiscGolfPlugin.getPlugin(
               NormalDiscGolfPlugin.class)
               .getLogger()
               .log(Level.WARNING,
                  "Could not read " + label + " ghost for " + id, failure);
         }
         setBaseline(id, score.strokes(), ghost);
      }
   }

   private void setBaseline(UUID id, int strokes, FlightGhost ghost) {
      baselines.put(id, new Baseline(strokes, ghost));
      Player player = Bukkit.getPlayer(id);
      // The ready message is sent only to an online player who has a usable ghost.
      if (player != null && ghost != null) {
         player.sendMessage(ChatColor.AQUA + "Your " + label +
                            " ghost is ready. Use " + command +
                            " on to show its paths.");
      }
   }

   /**
    * A single frame is not a path, so flights shorter than two frames are dropped.
    */
   void record(UUID player, int hole, List<Location> frames) {
      if (frames.size() < 2) {
         return;
      }
      // Resample the flight to at most 32 evenly spaced points, keeping both ends.
      int count = Math.min(frames.size(), 32);
      ArrayList<FlightGhost.Point> points = new ArrayList<>(count);
      try {
         for (int i = 0; i < count; i++) {
            // Spreads the sampled indices evenly: with 100 frames and count 32, index i maps to
            // round(i * 99 / 31), giving 0, 3, 6 and so on up to 99.
            var point = frames.get((int) Math.round(
               i * (frames.size() - 1.0) / (count - 1)));
            points.add(FlightGhost.Point.at(point.getX(), point.getY(),
               point.getZ()));
         }
      } catch (IllegalArgumentException outsideCourse) {
         // If any frame is rejected by FlightGhost.Point.at, the whole throw is discarded rather
         // than stored with gaps.
         return;
      }
      // Throws are appended in call order as immutable copies, so later throws on a hole extend
      // the list.
      paths.computeIfAbsent(player, key -> new HashMap<>())
         .computeIfAbsent(hole, key -> new ArrayList<>())
         .add(List.copyOf(points));
   }

   /**
    * Returns null unless the card is present and complete and every hole has both a score and
    * recorded throws. A hole may hold fewer recorded throws than strokes, since dropped throws
    * leave gaps, but not more: a score of 3 with 4 recorded throws gives null.
    */
   public FlightGhost completed(UUID player, ScoreCard card) {
      Map<Integer, List<List<FlightGhost.Point>>> played =
         paths.get(player);
      if (card == null ||
          !card.completedBy(player, round.getCourse().holes()) ||
          played == null) {
         return null;
      }
      var holes = new ArrayList<FlightGhost.Hole>();
      for (int hole = 0; hole < round.getCourse().holes(); hole++) {
         Integer score = card.getHoleScores().get(hole);
         var throwsInHole = played.get(hole);
         if (score == null || throwsInHole == null ||
             throwsInHole.size() > score) {
            return null;
         }
         holes.add(new FlightGhost.Hole(score, throwsInHole));
      }
      return new FlightGhost(holes);
   }

   public void command(Player player, String option) {
      // "status" is handled even though the usage message below does not list it.
      switch (option) {
         case "status" -> sendStatus(player);
         case "on" -> setVisible(player, true);
         case "off" -> setVisible(player, false);
         case "play" -> replay(player);
         case "compare" -> sendComparison(player, true);
         default -> player.sendMessage(ChatColor.YELLOW + "Use " + command +
                                       " [on|off|play|compare].");
      }
   }

   /**
    * Read-only snapshot of one player's ghost state, taken at the time of the call.
    */
   public Controls controls(UUID id) {
      return new Controls(label, ghost(id) != null, visible.contains(id),
         playing.containsKey(id));
   }

   /**
    * Null when the player has no usable ghost; hole must be a valid index into the ghost's holes.
    */
   public Integer bestOnHole(UUID id, int hole) {
      FlightGhost best = ghost(id);
      return best == null ? null
         : best.holes().get(hole).strokes();
   }

   private void setVisible(Player player, boolean enabled) {
      UUID id = player.getUniqueId();
      // Paths can only be turned on when a ghost exists; turning them off also cancels any running
      // replay.
      if (enabled && ghost(id) == null) {
         sendUnavailable(player);
         return;
      }
      if (enabled) {
         visible.add(id);
      } else {
         visible.remove(id);
         stopPlayback(id);
      }
      player.sendMessage(ChatColor.AQUA + label +
                         " ghost paths are " +
                         (enabled ? "on." : "off."));
      // Draws at once so the paths appear without waiting for the next tick.
      if (enabled) {
         draw(player);
      }
   }

   private void sendStatus(Player player) {
      if (ghost(player.getUniqueId()) == null) {
         sendUnavailable(player);
         return;
      }
      player.sendMessage(ChatColor.AQUA + label +
                         " ghost paths are " +
                         (visible.contains(player.getUniqueId()) ? "on." : "off."));
      player.sendMessage(ChatColor.GRAY + "Use " + command +
                         " play to replay this hole or " + command +
                         " compare for the scorecard.");
   }

   /**
    * explainUnavailable lets callers skip the explanation message when the player has no ghost.
    */
   public void sendComparison(Player player, boolean explainUnavailable) {
      FlightGhost best = ghost(player.getUniqueId());
      if (best == null) {
         if (explainUnavailable) {
            sendUnavailable(player);
         }
         return;
      }
      ScoreCard card = round.getScoreCardById(player.getUniqueId());
      if (card == null) {
         return;
      }
      player.sendMessage(ChatColor.AQUA + label +
                         " ghost scorecard • Best " + best.totalStrokes() +
                         " strokes");
      for (int hole = 0; hole < best.holes().size(); hole++) {
         player.sendMessage(ChatColor.GRAY + holeLine(card, best, hole));
      }
      // finished counts the holes with a score on the card; the total difference covers only those
      // holes.
      int finished = card.getHoleScores().size();
      if (finished > 0) {
         player.sendMessage(ChatColor.AQUA + "Through " + finished +
                            (finished == 1 ? " hole: "
                                           : " holes: ") +
                            difference(delta(card, best)));
      }
   }

   /**
    * Sends only when a ghost exists and the player is online.
    */
   void announceHole(UUID id, ScoreCard card, int hole) {
      FlightGhost best = ghost(id);
      Player player = Bukkit.getPlayer(id);
      if (best != null && player != null) {
         player.sendMessage(ChatColor.AQUA + label + " ghost • " +
                            holeLine(card, best, hole));
      }
   }

   /**
    * Returns an empty string when there is no ghost, so callers can append it unconditionally.
    */
   String target(UUID id, int hole) {
      Integer best = bestOnHole(id, hole);
      return best == null ? "" : " §7• §bBest on hole: " + best;
   }

   void tick() {
      // Offline players are skipped but stay in visible, so their paths return when they come
      // back.
      for (UUID id : visible) {
         Player player = Bukkit.getPlayer(id);
         if (player != null) {
            draw(player);
         }
      }
   }

   void remove(UUID player) {
      stopPlayback(player);
      paths.remove(player);
      visible.remove(player);
      baselines.remove(player);
   }

   void clear() {
      playing.values().forEach(BukkitTask::cancel);
      playing.clear();
      paths.clear();
      visible.clear();
      baselines.clear();
   }

   private void draw(Player player) {
      // Drawing is limited to players in adventure mode in the round's world.
      if (!canView(player)) {
         return;
      }
      FlightGhost best = ghost(player.getUniqueId());
      if (best == null) {
         return;
      }
      // Shows only the current hole, so the ghost must have an entry for round.getCurrentHole().
      var shots = best.holes().get(round.getCurrentHole()).throwsInOrder();
      int count = shots.stream().mapToInt(List::size).sum();
      // Thin the points so at most DOTS_PER_UPDATE particles are sent per draw.
      int step = Bounds.ceilDiv(count, DOTS_PER_UPDATE);
      var viewer = player.getLocation();
      int pointIndex = 0;
      for (var shot : shots) {
         for (var point : shot) {
            // pointIndex counts across all throws, so the thinning stays even over the whole hole.
            if (pointIndex++ % step != 0) {
               continue;
            }
            double dx = point.x() - viewer.getX();
            double dy = point.y() - viewer.getY();
            double dz = point.z() - viewer.getZ();
            if (dx * dx + dy * dy + dz * dz <= VIEW_RANGE_SQUARED) {
               player.spawnParticle(BukkitCompatibility.DUST, point.x(),
                  point.y(), point.z(), 1, 0, 0, 0, 0, GHOST);
            }
         }
      }
   }

   /**
    * Stops any earlier replay first, so each player has at most one playback task.
    */
   private void replay(Player player) {
      UUID id = player.getUniqueId();
      FlightGhost best = ghost(id);
      if (best == null) {
         sendUnavailable(player);
         return;
      }
      if (!canView(player)) {
         player.sendMessage(ChatColor.YELLOW +
                            "Replay your ghost from the course after the flyover.");
         return;
      }
      stopPlayback(id);
      int hole = round.getCurrentHole();
      var shots = best.holes().get(hole).throwsInOrder();
      player.sendMessage(ChatColor.AQUA + "Replaying your " + label +
                         " ghost on hole " + (hole + 1) + ".");
      // Runs every tick after a one-tick delay and spawns one particle per tick, walking each
      // throw point by point.
      BukkitTask task = new BukkitRunnable() {
         private int shot;
         private int point;
         private int pause;

         @Override
         public void run() {
            // Playback ends once the round is over, the hole changes, the player can no longer
            // view it, or every throw has played; stopPlayback also cancels this task.
            if (round.isOver() || round.getCurrentHole() != hole ||
                !canView(player) || shot == shots.size()) {
               stopPlayback(id);
               return;
            }
            // Short pause between consecutive throws.
            if (pause > 0) {
               pause--;
               return;
            }
            var path = shots.get(shot);
            var frame = path.get(point++);
            player.spawnParticle(BukkitCompatibility.DUST, frame.x(), frame.y(),
               frame.z(), 1, 0, 0, 0, 0, PLAYBACK);
            // At the end of a throw, moves to the next one and waits five ticks before drawing
            // again.
            if (point == path.size()) {
               point = 0;
               shot++;
               pause = 5;
            }
         }
      }
         .runTaskTimer(NormalDiscGolfPlugin.getPlugin(
                          NormalDiscGolfPlugin.class),
            1L, 1L);
      // Stored so that stopPlayback, remove and clear can cancel the task later.
      playing.put(id, task);
   }

   /**
    * Compares world references directly, so the player must be in the round's own world instance.
    */
   private boolean canView(Player player) {
      return player.isOnline() &&
             player.getGameMode() == GameMode.ADVENTURE &&
             player.getWorld() == round.world();
   }

   /**
    * Safe to call with no playback running; it removes the entry as well as cancelling the task.
    */
   private void stopPlayback(UUID id) {
      BukkitTask task = playing.remove(id);
      if (task != null) {
         task.cancel();
      }
   }

   public record Controls(String label, boolean recorded, boolean visible,
                          boolean playing) {
   }

   /**
    * Null both when there is no baseline and when the baseline has no ghost.
    */
   private FlightGhost ghost(UUID player) {
      Baseline baseline = baselines.get(player);
      return baseline == null ? null : baseline.ghost();
   }

   /**
    * Tells apart a player with no best score at all from one whose best score has no ghost paths.
    */
   private void sendUnavailable(Player player) {
      Baseline best = baselines.get(player.getUniqueId());
      if (best == null) {
         player.sendMessage(ChatColor.YELLOW +
                            "Hole out on every hole to record your first " +
                            label + " ghost.");
      } else {
         player.sendMessage(ChatColor.YELLOW + "Your " + label + " best is " +
                            best.strokes() +
                            " strokes. Match or beat it to record a ghost.");
      }
   }

   /**
    * With 4 played against a best of 3 on the first hole this gives "Hole 1: You 4 | Best 3 | 1
    * stroke behind"; an unplayed hole shows a dash and no difference.
    */
   private static String holeLine(ScoreCard card, FlightGhost best, int hole) {
      int target = best.holes().get(hole).strokes();
      Integer played = card.getHoleScores().get(hole);
      return "Hole " + (hole + 1) + ": You " +
             (played == null ? "—" : played) + " | Best " + target +
             (played == null ? "" : " | " + difference(played - target));
   }

   /**
    * Sums played minus best over the holes on the card only, so unplayed holes add nothing.
    */
   private static long delta(ScoreCard card, FlightGhost best) {
      return card.getHoleScores().entrySet().stream()
         .mapToLong(entry -> entry.getValue() -
                             best.holes().get(entry.getKey()).strokes())
         .sum();
   }

   /**
    * Negative means fewer strokes than the ghost: -2 gives "2 strokes ahead" and 1 gives "1 stroke
    * behind".
    */
   private static String difference(long delta) {
      if (delta == 0) {
         return "Tied";
      }
      long difference = Math.abs(delta);
      return difference + (difference == 1 ? " stroke " : " strokes ") +
             (delta < 0 ? "ahead" : "behind");
   }
}
