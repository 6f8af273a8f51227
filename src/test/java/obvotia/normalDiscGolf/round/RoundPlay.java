package obvotia.normalDiscGolf.round;

import java.util.UUID;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.round.RoundImpl;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Queues players and plays their rounds with real throws through the power meter. */
abstract class RoundPlay extends PluginTest {
    /** Players join and load the resource pack, then queue the format. */
    static void queue(String format, String... names) {
        for (String name : names) run("join " + name, "pack " + name + " successfully_loaded");
        run("tick 2");
        for (String name : names) run(name + " /ndg queue " + format);
    }

    /** Ticks until the player's round has started; its course is generated first. */
    static RoundImpl activeRound(String name) {
        UUID id = player(name).getUniqueId();
        for (int wait = 0; wait < 100; wait++) {
            for (GameRound round : manager().getRoundHandler().getActiveRounds())
                if (round.containsPlayer(id)) return (RoundImpl) round;
            run("tick 20");
        }
        throw new AssertionError(name + " is in no active round");
    }

    /** Whoever may throw next, once the flyover, flight and celebration are over; null when the round ended. */
    static Player nextThrower(RoundImpl round) {
        return nextThrower(round, true);
    }

    /** As nextThrower; without chooseLies a Best Shot team's open lie choice gives null. */
    static Player nextThrower(RoundImpl round, boolean chooseLies) {
        for (int wait = 0; wait < 200 && !round.isOver(); wait++) {
            // A Best Shot team takes the first lie offered.
            Team choosing = round.play().choosingLie();
            if (choosing != null) {
                if (!chooseLies) return null;
                run(server.getPlayer(choosing.getOwner()).getName() + " /ndg lie 1");
                continue;
            }
            UUID id = round.play().thrower(round.play().currentTeam());
            Player player = id == null ? null : server.getPlayer(id);
            String refusal = player == null ? "no thrower" : round.play().validate(player);
            if (refusal == null) return player;
            // The flyover holds every throw until each player has skipped it, as the refusal tells.
            if (refusal.startsWith("Wait for the preview")) skipFlyover(round);
            else run("tick 5");
        }
        if (!round.isOver()) throw new AssertionError("Nobody can throw: " + round.play().validate(
                server.getPlayer(round.play().thrower(round.play().currentTeam()))));
        return null;
    }

    static void skipFlyover(RoundImpl round) {
        for (Team team : round.getTeams())
            for (UUID id : team.getTeamMembers()) run(server.getPlayer(id).getName() + " /ndg skip");
    }

    /**
     * One real throw from the player's lie, facing the basket as the round turns them: a putter
     * near the basket, a driver far from it, the meter stopped at a power for the distance.
     */
    static void throwDisc(RoundImpl round, Player player) {
        Location at = player.getLocation();
        Location basket = round.getCourse().basket(at.getWorld(), round.getCurrentHole());
        double distance = Math.hypot(basket.getX() - at.getX(), basket.getZ() - at.getZ());
        int slot = distance <= 14 ? 0 : distance <= 30 ? 1 : 2;
        // One Disc and Disc Roulette leave only the first slot filled.
        if (player.getInventory().getItem(slot) == null) slot = 0;
        // The meter gains 0.04 power a tick from 0.05, so 14 ticks reach about 0.6.
        throwWith(round, player, slot, distance <= 14 ? 14 : distance <= 30 ? 12 : 16);
    }

    /** Holds the hot-bar slot, opens the meter, releases after the ticks and waits for the landing. */
    static void throwWith(RoundImpl round, Player player, int slot, int ticks) {
        String name = player.getName();
        run("hold " + name + " " + slot, "right " + name, "tick " + ticks, "left " + name);
        for (int wait = 0; wait < 60 && round.play().inFlight(); wait++) run("tick 5");
    }

    /** Plays turn by turn until the round ends; returns the number of throws. */
    static int playOut(RoundImpl round, int maxThrows) {
        int throwsMade = 0;
        for (Player player = nextThrower(round); player != null; player = nextThrower(round)) {
            if (++throwsMade > maxThrows) throw new AssertionError("Round still running after " + maxThrows + " throws");
            throwDisc(round, player);
        }
        return throwsMade;
    }

    static Team team(RoundImpl round, String name) {
        return round.play().team(player(name).getUniqueId());
    }
}
