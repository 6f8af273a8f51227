// Stand-in for the server API (not the real Bukkit): a handler failed; wraps what it threw.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
