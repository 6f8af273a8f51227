// Stand-in for the server API (not the real Bukkit): creates plug-ins from jars (plugin.yml and
// main class) or, for tests, from a class already on the class path; enables and disables them.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    /** What a JavaPlugin constructor picks up, so getDataFolder and the like work from field initialisers. */
    record Setup(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {}

    static final ThreadLocal<Setup> PENDING = new ThreadLocal<>();

    private final Server server;

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    /** Loads a jar; its data folder is named after the plug-in, beside the jar. */
    public Plugin loadPlugin(File file) throws InvalidPluginException {
        PluginDescriptionFile description;
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) throw new InvalidPluginException(file + " does not contain plugin.yml", null);
            try (InputStream in = jar.getInputStream(entry)) {
                description = new PluginDescriptionFile(in);
            }
        } catch (IOException | InvalidDescriptionException failure) {
            throw new InvalidPluginException("Cannot read the description of " + file, failure);
        }
        try {
            PluginClassLoader loader = new PluginClassLoader(file, getClass().getClassLoader());
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
            File dataFolder = new File(file.getParentFile(), description.getName());
            return create(main, new Setup(server, description, dataFolder, loader));
        } catch (IOException | ReflectiveOperationException | ClassCastException failure) {
            throw new InvalidPluginException("Cannot load " + description.getMain() + " from " + file, failure);
        }
    }

    /** Creates a plug-in from a class on the class path (tests), with plugin.yml from the same class path. */
    public <T extends JavaPlugin> T loadPlugin(Class<T> type, File pluginsFolder) throws InvalidPluginException {
        PluginDescriptionFile description;
        try (InputStream in = type.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new InvalidPluginException("plugin.yml is not on the class path of " + type, null);
            description = new PluginDescriptionFile(in);
        } catch (IOException | InvalidDescriptionException failure) {
            throw new InvalidPluginException("Cannot read plugin.yml for " + type, failure);
        }
        try {
            return type.cast(create(type, new Setup(server, description, new File(pluginsFolder, description.getName()),
                    type.getClassLoader())));
        } catch (ReflectiveOperationException failure) {
            throw new InvalidPluginException("Cannot create " + type, failure);
        }
    }

    private JavaPlugin create(Class<? extends JavaPlugin> main, Setup setup) throws ReflectiveOperationException {
        PENDING.set(setup);
        try {
            return main.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    /**
     * Unlike Bukkit, which rejects a plug-in that is no JavaPlugin with IllegalArgumentException
     * and fires PluginEnableEvent after enabling, this stub returns silently and fires no event.
     */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin java)) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            java.setEnabled(true);
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(),
                    failure);
        }
    }

    /** Runs onDisable, then drops the plug-in's tasks and handlers. */
    public void disablePlugin(Plugin plugin) {
        // Bukkit fires PluginDisableEvent before onDisable, closes the plug-in's class loader here
        // and leaves cancelling tasks and handlers to the plug-in manager; this stub fires nothing
        // and keeps the loader open.
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin java)) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            java.setEnabled(false);
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(),
                    failure);
        }
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }
}
