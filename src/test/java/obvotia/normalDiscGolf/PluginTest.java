package obvotia.normalDiscGolf;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import obvotia.normalDiscGolf.impl.NDGManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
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
        String value();
    }

    @BeforeAll
    static void enable(TestInfo info) throws Exception {
        Path data = Files.createDirectories(root.resolve("plugins/NormalDiscGolf"));
        Settings settings = info.getTestClass().map(type -> type.getAnnotation(Settings.class)).orElse(null);
        // The pack web server listens on a free port of this machine; the lobby countdown reads
        // the wall clock, so rounds start as soon as their course is ready.
        Files.writeString(data.resolve("config.yml"), "resource-pack:\n  port: " + freePort()
                + "\nqueue-countdown-seconds: 0\n" + (settings == null ? "" : settings.value() + "\n"));
        server = StandInServer.start(root);
        plugin = server.loadPlugin(NormalDiscGolfPlugin.class);
        console = new Console(server);
    }

    @AfterAll
    static void disable() {
        if (server != null) server.stop();
    }

    static int freePort() throws IOException {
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

    static List<String> plain(List<String> lines) {
        return lines.stream().map(line -> line.replaceAll("\u00a7.", "")).toList();
    }
}
