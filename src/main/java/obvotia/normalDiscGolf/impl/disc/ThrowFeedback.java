/*
 * Reports a finished throw to the player. Release names how the disc was let go, distance measures
 * horizontal travel, and send joins the release label, distance and result text into one aqua chat
 * line.
 */
package obvotia.normalDiscGolf.impl.disc;

import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class ThrowFeedback {
    public enum Release {
        CLEAN("Clean release"),
        EARLY("Early release"),
        LATE("Late release"),
        UNTIMED("Timing off"),
        UNRECORDED("Release unrecorded");

        private final String label;

        Release(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    private ThrowFeedback() {
        // Utility class.
    }

    /**
     * Ignores height, so a climb or drop adds nothing: (0,64,0) to (3,70,4) gives 5.0.
     */
    public static double distance(Location from, Location to) {
        return Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
    }

    public static void send(Player player, Release release, double distance, String result) {
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale.
        player.sendMessage(
                ChatColor.AQUA + "Throw result • " + release.label() + " • "
                        + String.format(Locale.ROOT, "%.1f blocks", distance) + " • " + result);
    }
}
