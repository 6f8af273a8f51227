/*
 * Stores recent throws of a practice session and replays two as coloured dust lines seen only by
 * that player. record shifts the newest throw to earlier. With a shop offer set, each throw is
 * also filed as loaner or packed by whether its disc equals the offer, so the comparison becomes
 * shop disc against bag disc instead of earlier against latest. show must be called only once
 * ready is true, and it cancels any replay already running.
 */
package obvotia.normalDiscGolf.impl.clubhouse;

import java.util.List;
import java.util.Locale;

import obvotia.normalDiscGolf.impl.disc.DiscFlightEngine;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/** Keeps recent practice throws and replays two of them side by side as particle paths. */
final class PracticeHistory {
    private static final Particle.DustOptions EARLIER = new Particle.DustOptions(Color.fromRGB(0x62DDEC), 1.1f);
    private static final Particle.DustOptions LATEST = new Particle.DustOptions(Color.fromRGB(0xFFBE55), 1.1f);

    private record Attempt(DiscModel disc, String technique, DiscFlightEngine.PracticeResult flight) {
        String summary() {
            return String.format(Locale.ROOT,"%s · %s · %.1f blocks", disc.displayName(), technique, flight.distance());
        }

        String finish(Location basket) {
            // Ignores height: an end 3 east and 4 south of the basket reads 5.0 blocks.
            if (flight.goal()) return "basket";
            Location end = flight.path().get(flight.path().size()-1);
            return String.format(Locale.ROOT,"%.1f blocks from the basket",
                    Math.hypot(end.getX()-basket.getX(), end.getZ()-basket.getZ()));
        }
    }

    private final DiscModel offer;
    /**
     * loaner and packed stay null while there is no offer.
     */
    private Attempt earlier, latest, loaner, packed;
    private BukkitTask comparison;

    PracticeHistory(DiscModel offer) { this.offer = offer; }

    DiscModel offer() { return offer; }

    void record(DiscModel disc, String technique, DiscFlightEngine.PracticeResult flight) {
        earlier = latest;
        latest = new Attempt(disc, technique, flight);
        if (offer == null) return;
        if (offer.equals(disc)) loaner = latest; else packed = latest;
    }

    /**
     * Backhand until the first throw.
     */
    String technique() { return latest == null ? "backhand" : latest.technique(); }

    /**
     * Without an offer two throws are needed; with one, at least one throw with each disc.
     */
    boolean ready() { return offer == null ? earlier != null : loaner != null && packed != null; }

    void show(Player player, Plugin plugin, Location basket) {
        stop();
        if (offer == null) {
            player.sendMessage(ChatColor.AQUA + "Earlier path · " + earlier.summary());
            player.sendMessage(ChatColor.GOLD + "Latest path · " + latest.summary());
        } else {
            player.sendMessage(ChatColor.AQUA + "Shop path · " + loaner.summary() + " · " + loaner.finish(basket));
            player.sendMessage(ChatColor.GOLD + "Bag path · " + packed.summary() + " · " + packed.finish(basket));
        }
        List<Location> aquaPath = (offer == null ? earlier : loaner).flight().path();
        List<Location> goldPath = (offer == null ? latest : packed).flight().path();
        // Redraws both paths every 10 ticks from now; after the twelfth run, at tick 110, it
        // cancels itself.
        comparison = new BukkitRunnable() {
            private int frames;

            @Override public void run() {
                draw(player, aquaPath, EARLIER);
                draw(player, goldPath, LATEST);
                if (offer != null) {
                    markFinish(player, aquaPath, EARLIER);
                    markFinish(player, goldPath, LATEST);
                }
                if (++frames >= 12) stop();
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    private static void draw(Player player, List<Location> path, Particle.DustOptions color) {
        // Thins long paths to about 32 points: 100 points give stride 4, drawing indices 0, 4 …
        // 96.
        int stride = Math.max(1, (path.size() + 31) / 32);
        for (int i = 0; i < path.size()-1; i += stride) particle(player, path.get(i), color);
        // The final point is always drawn even when the stride skips it; the path must be
        // non-empty.
        particle(player, path.get(path.size()-1), color);
    }

    private static void markFinish(Player player, List<Location> path, Particle.DustOptions color) {
        Location mark = path.get(path.size()-1).clone();
        // add moves the clone up each time, giving dots at .25, .5 and .75 above the end.
        for (int i = 0; i < 3; i++) particle(player, mark.add(0, .25, 0), color);
    }

    private static void particle(Player player, Location point, Particle.DustOptions color) {
        player.spawnParticle(BukkitCompatibility.DUST, point, 1, 0, 0, 0, 0, color);
    }

    void stop() {
        if (comparison != null) comparison.cancel();
        // Clearing the field makes further stop calls do nothing.
        comparison = null;
    }
}
