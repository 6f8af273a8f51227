// Stand-in for the server API (not the real Bukkit): a disabled plug-in used the server, or a
// handler's event has no handler list.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
