// Stand-in for the server API (not the real Bukkit): a plug-in's logger; it prefixes each record
// with the plug-in's name and hands it on to the server's logger.
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(Plugin context) {
        super(context.getClass().getCanonicalName(), null);
        // Bukkit prefers plugin.yml's prefix entry here when set; this stub always uses the name.
        this.prefix = "[" + context.getDescription().getName() + "] ";
        setParent(context.getServer().getLogger());
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord logRecord) {
        logRecord.setMessage(prefix + logRecord.getMessage());
        super.log(logRecord);
    }
}
