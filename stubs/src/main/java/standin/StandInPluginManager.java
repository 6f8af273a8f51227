// Stand-in server (not the real server API): the plug-ins, in load order, and event dispatch.
// registerEvents finds @EventHandler methods by reflection and files each under the handler
// list of its event class, as the real server does.
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class StandInPluginManager implements PluginManager {
    private final Server server;
    private final JavaPluginLoader loader;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public StandInPluginManager(Server server) {
        this.server = server;
        this.loader = new JavaPluginLoader(server);
    }

    /** Loads every jar of the folder (not enabled yet); a jar that fails is logged and skipped. */
    public List<Plugin> loadPlugins(File folder) {
        List<Plugin> loaded = new ArrayList<>();
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return loaded;
        // Jars load in file-name order only, while the real server orders plug-ins by their
        // depend, softdepend and loadbefore entries.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                loaded.add(add(loader.loadPlugin(jar)));
            } catch (InvalidPluginException | RuntimeException failure) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + jar + "' in folder '" + folder + "'", failure);
            }
        }
        return loaded;
    }

    /** Loads a plug-in class from the class path (tests); its data folder goes under the folder. */
    public <T extends JavaPlugin> T loadPlugin(Class<T> type, File pluginsFolder) throws InvalidPluginException {
        T plugin = loader.loadPlugin(type, pluginsFolder);
        add(plugin);
        return plugin;
    }

    private synchronized Plugin add(Plugin plugin) {
        if (plugins.containsKey(plugin.getName())) {
            throw new IllegalStateException("Ambiguous plugin name '" + plugin.getName() + "'");
        }
        plugins.put(plugin.getName(), plugin);
        // Here onLoad runs as soon as each plug-in is added, before later jars are read; the real
        // server loads every jar first and only then calls onLoad on each.
        plugin.onLoad();
        return plugin;
    }

    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid "
                        + "EventHandler method signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = parameters[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                // A handler list may be shared with subclasses that have none of their own.
                if (!eventClass.isInstance(event)) return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException failure) {
                    throw new EventException(failure.getCause());
                } catch (IllegalAccessException failure) {
                    throw new EventException(failure);
                }
            };
            handlerList(eventClass).register(new RegisteredListener(listener, executor, handler.priority(), plugin,
                    handler.ignoreCancelled()));
        }
    }

    /** The list of the nearest class declaring a static getHandlerList. */
    private static HandlerList handlerList(Class<? extends Event> type) {
        Class<?> current = type;
        while (true) {
            try {
                Method method = current.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException missing) {
                Class<?> parent = current.getSuperclass();
                if (parent == null || parent == Event.class || !Event.class.isAssignableFrom(parent)) {
                    throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                            + ". Static getHandlerList method required!");
                }
                current = parent;
            } catch (ReflectiveOperationException failure) {
                throw new IllegalPluginAccessException(failure.toString());
            }
        }
    }

    /** Handlers of disabled plug-ins are skipped; a failing handler is logged and the rest still run. */
    @Override
    public synchronized void callEvent(Event event) {
        // This dispatch holds the lock even for asynchronous events and never checks the calling
        // thread; the real server rejects an asynchronous event fired on the main thread, or a
        // synchronous one fired off it.
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            Plugin plugin = registration.getPlugin();
            if (!plugin.isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable failure) {
                Throwable cause = failure instanceof EventException && failure.getCause() != null ? failure.getCause() : failure;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + plugin.getDescription().getFullName(), cause);
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        loader.enablePlugin(plugin);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        loader.disablePlugin(plugin);
    }

    /** In reverse load order. */
    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) disablePlugin(all[i]);
    }
}
