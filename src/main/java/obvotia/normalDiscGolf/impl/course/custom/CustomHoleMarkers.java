/*
 * Shows text labels above the tee and basket of the hole being played on a custom course. The
 * labels are kept in a list so the next show call, or clear, can remove exactly the entities this
 * instance spawned.
 */
package obvotia.normalDiscGolf.impl.course.custom;

import java.util.ArrayList;
import java.util.List;

import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;

/**
 * Floating labels over the current hole's tee and basket on a custom course. Custom worlds are
 * permanent, so the labels are not persistent and are removed again when the hole changes or the
 * round ends. One instance per round.
 */
public class CustomHoleMarkers {
    /**
     * Only the labels this instance spawned, for the hole currently shown.
     */
    private final List<TextDisplay> labels = new ArrayList<>();

    /** Replaces the previous hole's labels. */
    public void show(CustomCourse course, World world, int hole) {
        // Clearing first means at most one tee label and one basket label exist per instance.
        clear();
        Integer par = course.holePars().get(hole);
        // The tee label sits 2.2 blocks above the standing point. The basket label sits 2.4 above
        // the basket centre, which is 3.3 above the standing height.
        label(course.tee(world, hole).add(0, 2.2, 0), "§a§lTee • Hole " + (hole + 1)
                + (par == null ? "" : "\n§fPar " + par));
        label(course.basket(world, hole).add(0, 2.4, 0), "§e⚑ " + (hole + 1));
    }

    private void label(Location location, String text) {
        labels.add(BukkitCompatibility.spawn(location, TextDisplay.class, display -> {
            display.setText(text);
            display.setBillboard(Display.Billboard.CENTER);
            // Not saved with the chunk, so labels never reappear when the world is reloaded.
            display.setPersistent(false);
            display.setSeeThrough(false);
        }));
    }

    public void clear() {
        // Removes the entities, then forgets them; a second call finds an empty list and does
        // nothing.
        labels.forEach(TextDisplay::remove);
        labels.clear();
    }
}
