// Stand-in server (not the real server API): the one in-memory server. It keeps the worlds, the
// online and once-seen players, the plug-ins, the scheduler and the command map; Bukkit.*
// delegates here. The console starts it from plug-in jars; tests start it with start(Path) and
// load a plug-in class with loadPlugin(Class).
package standin;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;

public final class StandInServer implements Server {
    public static final String DEFAULT_WORLD = "world";

    private final File worldContainer;
    private final File pluginsFolder;
    private final Logger logger = new Logger("StandIn", null) {};
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final ConsoleCommandSender console = new ConsoleSender();
    // By lower-case name, in creation order; the first is the default world.
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, OfflinePlayer> seen = new LinkedHashMap<>();
    private ScoreboardManager scoreboards;

    private StandInServer(File worldContainer, File pluginsFolder) {
        this.worldContainer = worldContainer;
        this.pluginsFolder = pluginsFolder;
        logger.setUseParentHandlers(false);
        logger.addHandler(new EchoHandler());
    }

    /**
     * Starts a server whose worlds live in the folder and whose plug-ins are in its "plugins"
     * folder, with the default world created. One server runs at a time.
     */
    public static StandInServer start(Path dataRoot) {
        return start(dataRoot, dataRoot.resolve("plugins"));
    }

    static StandInServer start(Path dataRoot, Path pluginsFolder) {
        StandInServer server = new StandInServer(dataRoot.toFile(), pluginsFolder.toFile());
        Bukkit.setServer(server);
        server.createWorld(new WorldCreator(DEFAULT_WORLD));
        return server;
    }

    /** Loads the plug-in jars of the plugins folder and enables them, in file-name order. */
    public List<Plugin> loadPlugins() {
        List<Plugin> loaded = pluginManager.loadPlugins(pluginsFolder);
        for (Plugin plugin : loaded) pluginManager.enablePlugin(plugin);
        return loaded;
    }

    /** Loads and enables a plug-in class from the class path; plugin.yml comes from there too. */
    public <T extends JavaPlugin> T loadPlugin(Class<T> type) throws InvalidPluginException {
        T plugin = pluginManager.loadPlugin(type, pluginsFolder);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Disables the plug-ins in reverse order, stops background tasks and clears Bukkit's server. */
    public void stop() {
        pluginManager.disablePlugins();
        scheduler.shutdown();
        Bukkit.setServer(null);
    }

    /** Advances time by that many ticks (20 a second). */
    public void tick(int ticks) {
        // Ticks run back to back with no pause, unlike the real server's 50 ms spacing, so only
        // the tick count stands for time here.
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    /** An offline-mode player joins at the default world's spawn as an operator; PlayerJoinEvent fires. */
    public StandInPlayer join(String name) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(name, id, getWorlds().get(0).getSpawnLocation());
        // Every player who joins here is an operator, while on the real server only players on its
        // operator list are.
        player.setOp(true);
        synchronized (this) {
            online.put(id, player);
            seen.put(id, new StandInOfflinePlayer(id, name));
        }
        PlayerJoinEvent event = new PlayerJoinEvent(player, "§e" + name + " joined the game");
        // Only PlayerJoinEvent fires here; the real server first runs its login checks and
        // PlayerLoginEvent, which can refuse the player.
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) Echo.line(event.getJoinMessage());
        return player;
    }

    /** The player's menu closes and PlayerQuitEvent fires while still online; then the player is gone. */
    public void quit(Player player) {
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, "§e" + player.getName() + " left the game");
        pluginManager.callEvent(event);
        synchronized (this) {
            online.remove(player.getUniqueId());
        }
        if (event.getQuitMessage() != null) Echo.line(event.getQuitMessage());
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public String getVersion() {
        return "StandIn (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public synchronized Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String prefix = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            String candidate = player.getName();
            if (candidate.toLowerCase(Locale.ROOT).startsWith(prefix) && candidate.length() - name.length() < delta) {
                found = player;
                delta = candidate.length() - name.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** The online player, a player seen before, or a player never seen (no name). */
    @Override
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = online.get(id);
        if (player != null) return player;
        OfflinePlayer known = seen.get(id);
        return known != null ? known : new StandInOfflinePlayer(id, null);
    }

    /** Every player who has joined this server. */
    @Override
    public synchronized OfflinePlayer[] getOfflinePlayers() {
        // Only players who joined since this server started are listed, while the real server also
        // lists players saved in the default world's player data.
        return seen.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public synchronized List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public synchronized World getWorld(String name) {
        return worlds.get(name.toLowerCase(Locale.ROOT));
    }

    /** WorldInitEvent fires for a new world before it is returned. */
    @Override
    public World createWorld(WorldCreator creator) {
        World world;
        synchronized (this) {
            world = worlds.get(creator.name().toLowerCase(Locale.ROOT));
            if (world != null) return world;
            world = new StandInWorld(creator);
            worlds.put(creator.name().toLowerCase(Locale.ROOT), world);
        }
        // Only WorldInitEvent fires, while the real server follows it with WorldLoadEvent once the
        // world has loaded.
        pluginManager.callEvent(new WorldInitEvent(world));
        return world;
    }

    /** Refused for the default world, for a world with players in it, or when a handler cancels. */
    @Override
    public boolean unloadWorld(World world, boolean save) {
        if (world == null) return false;
        synchronized (this) {
            if (worlds.get(world.getName().toLowerCase(Locale.ROOT)) != world) return false;
            if (getWorlds().get(0) == world) return false;
        }
        if (!world.getPlayers().isEmpty()) return false;
        WorldUnloadEvent event = new WorldUnloadEvent(world);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return false;
        // The save flag is ignored and nothing is written; the real server saves the world first
        // when it is true.
        synchronized (this) {
            worlds.remove(world.getName().toLowerCase(Locale.ROOT));
        }
        return true;
    }

    @Override
    public File getWorldContainer() {
        return worldContainer;
    }

    @Override
    public Path getLevelDirectory() {
        return worldContainer.toPath().resolve(DEFAULT_WORLD);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots"
                    + " (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    /** One manager, so the main scoreboard is shared. */
    @Override
    public synchronized ScoreboardManager getScoreboardManager() {
        if (scoreboards == null) scoreboards = new StandInScoreboardManager();
        return scoreboards;
    }

    @Override
    public CommandMap getCommandMap() {
        return commandMap;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** A failing command tells the sender and logs the exception, as the real server does. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            if (commandMap.dispatch(sender, commandLine)) return true;
        } catch (CommandException failure) {
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, failure.getMessage(), failure.getCause());
            return false;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /** The console: holds every permission; what it is sent is printed. */
    private static final class ConsoleSender implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            Echo.line("[console] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    }

    /**
     * Log records go where Echo prints, with their stack traces. With Echo silent (tests),
     * warnings and errors still reach standard error.
     */
    private static final class EchoHandler extends Handler {
        private final Formatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            String text = "[" + record.getLevel().getName() + "] " + formatter.formatMessage(record);
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                text += System.lineSeparator() + trace.toString().stripTrailing();
            }
            if (Echo.out != null) Echo.line(text);
            else if (record.getLevel().intValue() >= Level.WARNING.intValue()) System.err.println(text);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
