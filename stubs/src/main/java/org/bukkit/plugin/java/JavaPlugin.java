// Stand-in for the server API (not the real Bukkit): the base of a plug-in's main class. The
// config is the data folder's config.yml with the jar's config.yml as its defaults.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

public abstract class JavaPlugin implements Plugin {
    /** The loaded instance of each main class, for getPlugin. */
    private static final Map<Class<?>, JavaPlugin> LOADED = new ConcurrentHashMap<>();

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private File configFile;
    private Logger logger;
    private FileConfiguration newConfig;
    private volatile boolean enabled;

    public JavaPlugin() {
        JavaPluginLoader.Setup setup = JavaPluginLoader.PENDING.get();
        // Bukkit instead requires the class to be loaded by its PluginClassLoader; here any class
        // created through JavaPluginLoader works, including classes on the test class path.
        if (setup == null) throw new IllegalStateException("JavaPlugin requires the plugin loader");
        this.server = setup.server();
        this.description = setup.description();
        this.dataFolder = setup.dataFolder();
        this.classLoader = setup.loader();
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = new PluginLogger(this);
        // A second instance of the same class replaces the first here, where Bukkit refuses to
        // initialise a plug-in twice in one class loader.
        LOADED.put(getClass(), this);
    }

    /**
     * Only the exact main class is found here, with IllegalStateException otherwise; Bukkit looks
     * the plug-in up through the class's PluginClassLoader and throws IllegalArgumentException for
     * a class that loader did not load.
     */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        JavaPlugin plugin = LOADED.get(clazz);
        if (plugin == null) throw new IllegalStateException(clazz + " is not a loaded plugin");
        return clazz.cast(plugin);
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** The flag is set first, so a plug-in may disable itself from onEnable. */
    final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    public void reloadConfig() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        try (InputStream defaults = getResource("config.yml")) {
            if (defaults != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
            }
        } catch (IOException ignored) {
            // Closing a jar entry's stream does not fail in practice; the defaults are read by then.
        }
        newConfig = config;
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (outFile.exists() && !replace) {
                logger.warning("Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
                return;
            }
            outFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(outFile)) {
                in.transferTo(out);
            }
        } catch (IOException failure) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, failure);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException failure) {
            return null;
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
