// Stand-in for the server API (not the real Bukkit): the commands known to the server, by name,
// alias and "prefix:name"; lookups ignore case.
package org.bukkit.command;

import java.util.List;

public interface CommandMap {
    /** Registers the command under its name and aliases; false if its name was already taken. */
    boolean register(String fallbackPrefix, Command command);

    List<String> tabComplete(CommandSender sender, String cmdLine);
}
