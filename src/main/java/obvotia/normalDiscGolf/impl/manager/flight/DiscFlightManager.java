/*
 * Tracks disc throws that are still in the air, pairing each scheduled task with the thrower, the
 * round id and the item display that shows the disc. A flight is registered when its task starts
 * and leaves the shared static map in one of two ways. completeFlight cancels the task and removes
 * the display at once or after a delay. The player, round and global cleanup methods cancel the
 * task and remove the display at once.
 */
package obvotia.normalDiscGolf.impl.manager.flight;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import obvotia.normalDiscGolf.api.round.GameRound;

import org.bukkit.entity.ItemDisplay;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class DiscFlightManager {

    private static final Map<BukkitTask, ActiveFlight> ACTIVE_FLIGHTS = new HashMap<>();

    private DiscFlightManager() {
    }

    public static void registerFlight(BukkitTask task,
                                      UUID playerId,
                                      GameRound round,
                                      ItemDisplay display) {
        // Registrations missing a task, player or display are dropped without error. A null round
        // is allowed and stored as a null round id, so such a flight can only be cleared by player
        // or global cleanup.
        if (task == null || playerId == null || display == null) {
            return;
        }
        ACTIVE_FLIGHTS.put(task, new ActiveFlight(playerId, round == null ? null : round.getId(), display));
    }

    public static void completeFlight(BukkitTask task, Plugin plugin, long cleanupDelayTicks) {
        if (task == null) {
            return;
        }
        // The entry is removed before the task is cancelled, and the task is cancelled even when
        // nothing was registered for it, so a stray task still stops.
        ActiveFlight state = ACTIVE_FLIGHTS.remove(task);
        task.cancel();
        if (state == null || state.display().isDead()) {
            return;
        }
        // No task can be scheduled without an enabled plugin, and a delay of zero or less means
        // remove now. With a delay of 20 ticks, the display stays visible for those ticks before
        // it is removed.
        if (plugin == null || !plugin.isEnabled() || cleanupDelayTicks <= 0L) {
            removeDisplay(state.display());
            return;
        }
        plugin.getServer().getScheduler()
                .runTaskLater(plugin, () -> removeDisplay(state.display()), cleanupDelayTicks);
    }

    public static void cleanupPlayer(UUID playerId) {
        // removeIf on the entry set deletes each matching entry during the scan, so no separate
        // list of keys is needed. Player ids are never null here because registration rejects
        // them.
        ACTIVE_FLIGHTS.entrySet().removeIf(entry -> {
            if (!entry.getValue().playerId().equals(playerId)) {
                return false;
            }
            cancelFlight(entry.getKey(), entry.getValue());
            return true;
        });
    }

    public static void cleanupRound(String roundId) {
        if (roundId == null) {
            return;
        }
        ACTIVE_FLIGHTS.entrySet().removeIf(entry -> {
            // Calling equals on the argument keeps flights with a null round id from ever
            // matching.
            if (!roundId.equals(entry.getValue().roundId())) {
                return false;
            }
            cancelFlight(entry.getKey(), entry.getValue());
            return true;
        });
    }

    public static void cleanupAll() {
        // The map is cleared after the loop rather than changed inside it, which would break the
        // iteration.
        for (Map.Entry<BukkitTask, ActiveFlight> entry : ACTIVE_FLIGHTS.entrySet()) {
            cancelFlight(entry.getKey(), entry.getValue());
        }
        ACTIVE_FLIGHTS.clear();
    }

    private static void cancelFlight(BukkitTask task, ActiveFlight state) {
        task.cancel();
        removeDisplay(state.display());
    }

    private static void removeDisplay(ItemDisplay display) {
        // Skipping dead displays lets this run more than once for the same display, for example
        // from a delayed removal and a later cleanup.
        if (display != null && !display.isDead()) {
            display.remove();
        }
    }

    private record ActiveFlight(UUID playerId, String roundId, ItemDisplay display) {
    }
}
