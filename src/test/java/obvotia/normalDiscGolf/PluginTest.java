/*
 * Shared base for the plug-in tests. A static setup writes config.yml into a temporary server
 * root, starts StandInServer, loads the plug-in and opens a Console. Every helper then drives the
 * game with console lines such as join, pack, hold, click and tick. Player helpers read back what
 * each player was sent. Round helpers keep ticking until a round starts, until someone may throw
 * or until a flight lands, and fail with an assertion when a wait runs out. All state sits in
 * static fields that every test of a class shares.
 */
package obvotia.normalDiscGolf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.disc.ThrowFeedback;
import obvotia.normalDiscGolf.impl.round.RoundImpl;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.Echo;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Base of the job tests: the plug-in enabled on the stand-in server as onEnable wires it, driven
 * with the console's words. Surefire runs each test class in a fresh JVM, since NDGManager is a
 * singleton of the plug-in's class.
 */
public abstract class PluginTest {
    @TempDir
    protected static Path root;
    protected static StandInServer server;
    protected static NormalDiscGolfPlugin plugin;
    protected static Console console;

    /** Lines of config.yml a test class starts with, besides the test port and countdown. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Settings {
        /**
         * Appended as it stands after the generated lines, so it must be valid top-level YAML, for
         * example "course:\n  holes: 2".
         */
        String value();
    }

    @BeforeAll
    static void enable(TestInfo info) throws Exception {
        Path data = Files.createDirectories(root.resolve("plugins/NormalDiscGolf"));
        // Read at runtime through getAnnotation, which is why Settings has RUNTIME retention; a
        // class without the annotation gets only the two generated settings.
        Settings settings = info.getTestClass().map(type -> type.getAnnotation(Settings.class)).orElse(null);
        // The pack web server listens on a free port of this machine; the lobby countdown reads
        // the wall clock, so rounds start as soon as their course is ready.
        Files.writeString(data.resolve("config.yml"), "resource-pack:\n  port: " + freePort()
                + "\nqueue-countdown-seconds: 0\n" + (settings == null ? "" : settings.value() + "\n"));
        // config.yml is written before the server starts, so the plug-in finds these values when
        // it loads.
        server = StandInServer.start(root);
        plugin = server.loadPlugin(NormalDiscGolfPlugin.class);
        console = new Console(server);
    }

    @AfterAll
    static void disable() {
        // server stays null if enable failed before the server started, and the check keeps
        // teardown from hiding that failure behind a NullPointerException.
        if (server != null) server.stop();
    }

    static int freePort() throws IOException {
        // Port 0 makes the system pick a free port on the loopback address; the socket closes
        // before returning, so only the number is kept and the plug-in binds it later.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    protected static NDGManager manager() {
        return NDGManager.getInstance();
    }

    /** Runs console lines in order, e.g. "join Alice", "Alice /ndg queue ffa", "tick 20". */
    protected static void run(String... lines) {
        for (String line : lines) console.run(line);
    }

    protected static StandInPlayer player(String name) {
        return (StandInPlayer) server.getPlayerExact(name);
    }

    /** Everything the player was sent so far, colour codes removed, one string. */
    protected static String chat(String name) {
        return String.join("\n", plain(player(name).messages()));
    }

    /** Forgets what the player was sent, so a later check sees only new messages. */
    protected static void clear(String name) {
        player(name).messages().clear();
    }

    /** Runs one player line, e.g. says("Alice", "/ndg leave"), and returns only what it answered. */
    protected static String says(String name, String line) {
        clear(name);
        run(name + " " + line);
        return chat(name);
    }

    /** What the console is sent while the lines run, colour codes removed. */
    protected static String console(String... lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Echo.out is a static hook; the finally block resets it even when a line throws, so
        // output from later lines is not captured into this buffer.
        Echo.out = new PrintStream(out, true, StandardCharsets.UTF_8);
        try {
            run(lines);
        } finally {
            Echo.out = null;
        }
        // Each section sign and the character after it form a colour or format code, and the regex
        // removes every such pair.
        return out.toString(StandardCharsets.UTF_8).replaceAll("\u00a7.", "");
    }

    /** Players join, unless online already, and load the resource pack, which queueing asks for. */
    protected static void join(String... names) {
        for (String name : names) {
            // Only a missing player joins, so tests can call join for someone already online
            // without a second join line; the pack line still runs for every name.
            if (player(name) == null) run("join " + name);
            run("pack " + name + " successfully_loaded");
        }
        run("tick 2");
    }

    /** Players join and load the resource pack, then queue the format. */
    protected static void queue(String format, String... names) {
        join(names);
        for (String name : names) run(name + " /ndg queue " + format);
    }

    /** Ticks until the player's round has started; its course is generated first. */
    protected static RoundImpl activeRound(String name) {
        UUID id = player(name).getUniqueId();
        // At most 100 waits of 20 ticks, 2000 ticks in all, before failing with the player's chat
        // for context.
        for (int wait = 0; wait < 100; wait++) {
            for (GameRound round : manager().getRoundHandler().getActiveRounds())
                if (round.containsPlayer(id)) return (RoundImpl) round;
            run("tick 20");
        }
        throw new AssertionError(name + " is in no active round:\n" + chat(name));
    }

    /** Whoever may throw next, once the flyover, flight and celebration are over; null when the round ended. */
    protected static Player nextThrower(RoundImpl round) {
        return nextThrower(round, true);
    }

    /** As nextThrower; without chooseLies a Best Shot team's open lie choice gives null. */
    protected static Player nextThrower(RoundImpl round, boolean chooseLies) {
        // At most 200 passes; the loop also ends once the round is over, and then null is
        // returned.
        for (int wait = 0; wait < 200 && !round.isOver(); wait++) {
            // A Best Shot team takes the first lie offered.
            Team choosing = round.play().choosingLie();
            if (choosing != null) {
                if (!chooseLies) return null;
                // The owner of the choosing team types lie 1, then the loop starts again from the
                // top to look for the next choice or thrower.
                run(server.getPlayer(choosing.getOwner()).getName() + " /ndg lie 1");
                continue;
            }
            // A team with no thrower gives a null id, which counts as a refusal and leads to more
            // ticks.
            UUID id = round.play().thrower(round.play().currentTeam());
            Player player = id == null ? null : server.getPlayer(id);
            String refusal = player == null ? "no thrower" : round.play().validate(player);
            // validate returns null when the player may throw now, and a reason otherwise.
            if (refusal == null) return player;
            // The flyover holds every throw until each player has skipped it, as the refusal tells.
            if (refusal.startsWith("Wait for the preview")) skipFlyover(round);
            else run("tick 5");
        }
        // Reaching here while the round is still running means 200 passes found nobody who could
        // throw, and the message carries the current refusal.
        if (!round.isOver()) throw new AssertionError("Nobody can throw: " + round.play().validate(
                server.getPlayer(round.play().thrower(round.play().currentTeam()))));
        return null;
    }

    protected static void skipFlyover(RoundImpl round) {
        // Every member of every team sends skip, because the flyover waits for all of them.
        for (Team team : round.getTeams())
            for (UUID id : team.getTeamMembers()) run(server.getPlayer(id).getName() + " /ndg skip");
    }

    /**
     * One real throw from the player's lie, facing the basket as the round turns them: a putter
     * near the basket, a driver far from it, the meter stopped at a power for the distance.
     */
    protected static void throwDisc(RoundImpl round, Player player) {
        Location at = player.getLocation();
        Location basket = round.getCourse().basket(at.getWorld(), round.getCurrentHole());
        double distance = Math.hypot(basket.getX() - at.getX(), basket.getZ() - at.getZ());
        // A lie 20 blocks away takes slot 1 and 12 ticks, about 0.53 power; one 40 blocks away
        // takes slot 2 and 16 ticks, about 0.69.
        int slot = distance <= 14 ? 0 : distance <= 30 ? 1 : 2;
        // One Disc and Disc Roulette leave only the first slot filled.
        if (player.getInventory().getItem(slot) == null) slot = 0;
        // The meter gains 0.04 power a tick from 0.05, so 14 ticks reach about 0.6.
        throwWith(round, player, slot, distance <= 14 ? 14 : distance <= 30 ? 12 : 16);
    }

    /** Holds the hot-bar slot, opens the meter, releases after the ticks and waits for the landing. */
    protected static void throwWith(RoundImpl round, Player player, int slot, int ticks) {
        String name = player.getName();
        // The four lines run in order, so the meter charges for exactly ticks ticks between
        // opening and release.
        run("hold " + name + " " + slot, "right " + name, "tick " + ticks, "left " + name);
        // At most 60 waits of 5 ticks, 300 ticks in all; unlike activeRound, it returns without
        // failing if the disc is still in flight.
        for (int wait = 0; wait < 60 && round.play().inFlight(); wait++) run("tick 5");
    }

    /** Plays turn by turn until the round ends; returns the number of throws. */
    protected static int playOut(RoundImpl round, int maxThrows) {
        int throwsMade = 0;
        for (Player player = nextThrower(round); player != null; player = nextThrower(round)) {
            // The count goes up before the throw, so a round may use exactly maxThrows throws and
            // the one after that fails.
            if (++throwsMade > maxThrows) throw new AssertionError("Round still running after " + maxThrows + " throws");
            throwDisc(round, player);
        }
        return throwsMade;
    }

    /**
     * Plays the round out: on the player's turn the disc is nudged a block or two through the
     * meter until the player has missed the given times on the hole, then it goes in as the flight
     * resolver reports a basket.
     */
    protected static void holeOut(RoundImpl round, Map<String, Integer> misses) {
        // Keyed by player name joined with the hole number, so each hole's count starts again at
        // zero.
        Map<String, Integer> thrown = new HashMap<>();
        for (Player player = nextThrower(round); player != null; player = nextThrower(round)) {
            int hole = round.getCurrentHole();
            // merge returns the new count, so with 2 misses the player's first two turns on a hole
            // are one-tick throws from slot 0 and the third goes in.
            if (thrown.merge(player.getName() + hole, 1, Integer::sum) <= misses.getOrDefault(player.getName(), 0)) {
                throwWith(round, player, 0, 1);
                continue;
            }
            // beginShot with a clean release comes before resolve, which sets the shot's result at
            // this hole's basket without a flight.
            round.play().beginShot(player, ThrowFeedback.Release.CLEAN);
            round.play().resolve(player, round.getCourse().basket(round.world(), hole), true);
        }
        run("tick 100");
    }

    protected static Team team(RoundImpl round, String name) {
        return round.play().team(player(name).getUniqueId());
    }

    static List<String> plain(List<String> lines) {
        return lines.stream().map(line -> line.replaceAll("\u00a7.", "")).toList();
    }
}
