// Stand-in for the server API (not the real Bukkit): the base of every event.
package org.bukkit.event;

public abstract class Event {
    /** Each concrete event keeps its own static list and returns it here. */
    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
