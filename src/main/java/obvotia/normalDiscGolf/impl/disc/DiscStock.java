/*
 * Chooses the shop assortment from the clock alone. Time is cut into fixed-length windows. Each
 * window picks one priced disc per type by cycling through the catalog order. The end of the
 * window is reported as the restock time.
 */
package obvotia.normalDiscGolf.impl.disc;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import obvotia.normalDiscGolf.api.disc.DiscType;

public record DiscStock(Set<DiscModel> offers, Instant restockAt) {
    /**
     * Deterministic server-wide assortment: every player on the server sees the same offerings
     * during a rotation window.
     */
    public static DiscStock at(Instant now, int rotationHours, List<DiscModel> catalog) {
        // A non-positive rotation disables rotation: the full catalog is offered, including
        // starters, and restockAt is null.
        if (rotationHours <= 0) {
            return new DiscStock(Set.copyOf(catalog), null);
        }
        long hours = Math.min(rotationHours, 168);
        long seconds = hours * 3600L;
        // Example: 6 hours gives 21600 s. At epoch second 100000 the cycle is 4, and the restock
        // time becomes 5 × 21600 = 108000.
        long cycle = Math.floorDiv(now.getEpochSecond(), seconds);
        LinkedHashSet<DiscModel> selected = new LinkedHashSet<>();
        for (DiscType type : DiscType.values()) {
            List<DiscModel> choices = catalog.stream()
                    .filter(disc -> disc.type() == type && disc.price() > 0)
                    .toList();
            if (!choices.isEmpty()) {
                // Cycle 4 with the three priced putters gives index 4 mod 3 = 1, which is ANCHOR.
                selected.add(choices.get(Math.floorMod(cycle, choices.size())));
            }
        }
        return new DiscStock(Set.copyOf(selected), Instant.ofEpochSecond((cycle + 1L) * seconds));
    }
}
