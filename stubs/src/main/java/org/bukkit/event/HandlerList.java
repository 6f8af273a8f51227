// Stand-in for the server API (not the real Bukkit): the registered handlers of one event class,
// kept in priority order (registration order within a priority).
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public final class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new ArrayList<>();

    private final EnumMap<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) slots.put(priority, new ArrayList<>());
        synchronized (ALL_LISTS) {
            ALL_LISTS.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        // A listener already registered is added again here, where Bukkit throws
        // IllegalStateException.
        slots.get(listener.getPriority()).add(listener);
        baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> list : slots.values()) list.removeIf(r -> r.getPlugin().equals(plugin));
        baked = null;
    }

    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] result = baked;
        if (result != null) return result;
        synchronized (this) {
            List<RegisteredListener> all = new ArrayList<>();
            for (List<RegisteredListener> list : slots.values()) all.addAll(list);
            return baked = all.toArray(new RegisteredListener[0]);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : lists()) list.unregister(plugin);
    }

    private static List<HandlerList> lists() {
        synchronized (ALL_LISTS) {
            return new ArrayList<>(ALL_LISTS);
        }
    }
}
