/*
 * Keeps one open aim meter per player id, drives every meter from a single repeating task, and
 * turns clicks, drops and slot changes into lock, release or cancel. The task starts with the
 * first tracked meter and stops when the map empties. A meter always leaves the map before it
 * releases or after it cancels, so the map holds only live aims. Everything runs on the server
 * thread, so the map is unsynchronised.
 */
package obvotia.normalDiscGolf.impl.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.common.mechanic.ThrowMechanicImpl;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds every open aim meter, one per player, ticks them together and feeds them their clicks.
 * Round aims are cancelled by the round's own triggers; the handlers here also cover practice
 * aims, which run outside rounds.
 */
public final class ThrowMechanicListener implements Listener {
    private final Map<UUID, ThrowMechanicImpl> meters = new HashMap<>();
    /** Runs only while a meter is open. */
    private BukkitTask ticker;

    /**
     * Starts driving an aim, replacing any meter the player already had. Round aims from
     * /throwdisc and practice aims from the clubhouse both come here.
     */
    public void track(ThrowMechanicImpl mechanic) {
        // put returns the meter being replaced, which is cancelled so a player never has two live
        // aims.
        ThrowMechanicImpl previous = meters.put(mechanic.owner(), mechanic);
        if (previous != null) previous.cancel();
        // The timer starts only when none is running; a delay and period of 1 tick call tick on
        // every server tick.
        if (ticker == null) {
            NormalDiscGolfPlugin plugin = NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class);
            ticker = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        }
    }

    /**
     * Left-clicks lock power or release. A main-hand right-click while aiming is swallowed: a
     * held use key repeats it, and it must not restart the aim. Off-hand twins are left alone.
     */
    public boolean released(PlayerInteractEvent event) {
        ThrowMechanicImpl mechanic = meters.get(event.getPlayer().getUniqueId());
        // Off-hand events and players without a meter return false, so the caller handles those
        // clicks as usual.
        if (mechanic == null || event.getHand() != EquipmentSlot.HAND) return false;
        Action action = event.getAction();
        boolean left = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
        // Physical actions such as treading on a pressure plate are not aim clicks and return
        // false.
        if (!left && action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return false;
        // Consumed clicks do nothing else, so no block is hit and no item is used.
        event.setCancelled(true);
        // Only a left-click reaches the meter; click returning true means this click ends the aim
        // and the throw goes ahead. A right-click is consumed and nothing more.
        if (left && mechanic.click()) release(mechanic);
        return true;
    }

    /** Returns true only when a meter was open and is now closed. */
    public boolean cancelMechanic(UUID id) {
        ThrowMechanicImpl mechanic = meters.remove(id);
        if (mechanic == null) return false;
        mechanic.cancel();
        stopIfIdle();
        return true;
    }

    /** Closes every meter without throwing; used on disable. */
    public void cancelAll() {
        for (ThrowMechanicImpl mechanic : meters.values()) mechanic.cancel();
        meters.clear();
        stopIfIdle();
    }

    private void tick() {
        // Copied, because a release can start round code that cancels other meters.
        for (ThrowMechanicImpl mechanic : new ArrayList<>(meters.values())) {
            // Skips meters that were removed or replaced since the snapshot was taken, for example
            // by a release earlier in this loop.
            if (meters.get(mechanic.owner()) != mechanic) continue;
            if (!mechanic.player().isOnline()) {
                // A meter whose player went offline is cancelled and removed rather than ticked.
                cancelMechanic(mechanic.owner());
                continue;
            }
            try {
                // tick returning true means the meter finished on its own, and it is released the
                // same way as a finishing click.
                if (mechanic.tick()) release(mechanic);
            } catch (RuntimeException failure) {
                // A broken preview or release closes only this aim; the others keep running.
                cancelMechanic(mechanic.owner());
                NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getLogger()
                        .log(Level.WARNING, "Aim meter failed for " + mechanic.player().getName(), failure);
            }
        }
    }

    /** The meter leaves the map before the throw, so code the throw runs sees no open aim. */
    private void release(ThrowMechanicImpl mechanic) {
        // The two-argument remove drops the entry only if it still maps to this meter, so a
        // replacement tracked for the same player stays.
        meters.remove(mechanic.owner(), mechanic);
        // The ticker may stop here before release runs; if the throw tracks a new meter, track
        // starts a fresh timer.
        stopIfIdle();
        mechanic.release();
    }

    private void stopIfIdle() {
        // The null check makes repeated calls harmless once the timer is already stopped.
        if (meters.isEmpty() && ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }

    /**
     * The drop key cancels a practice aim, as it does in rounds. RoundPlayerListener handles round
     * aims first, so only aims outside a round are still open here.
     */
    @EventHandler public void drop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        // The drop is blocked and the message sent only when a meter was actually open; otherwise
        // the item drops as usual.
        if (cancelMechanic(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.YELLOW + "Aim cancelled.");
        }
    }

    /** Switching hotbar slots abandons a practice aim too. */
    @EventHandler public void changeSlot(PlayerItemHeldEvent event) { cancelMechanic(event.getPlayer().getUniqueId()); }
}
