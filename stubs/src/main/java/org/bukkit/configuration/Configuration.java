// Stand-in for the server API (not the real Bukkit): a root section that may carry defaults.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {

    Configuration getDefaults();
}
