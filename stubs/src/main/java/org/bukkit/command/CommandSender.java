// Stand-in for the server API (not the real Bukkit): whoever runs commands and reads messages
// (a player or the console).
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);

    /** Chat components; each kind of sender supplies its own. */
    class Spigot {
        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(BaseComponent... components) {
            for (BaseComponent component : components) sendMessage(component);
        }
    }
}
