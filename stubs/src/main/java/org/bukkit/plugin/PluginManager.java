// Stand-in for the server API (not the real Bukkit): plug-ins and their event handlers.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    /** Calls every handler of the event's class, in priority order. */
    void callEvent(Event event);

    void disablePlugin(Plugin plugin);
}
