// Stand-in for the server API (not the real Bukkit): a map of values addressed by dotted paths;
// a value that is itself a map is a nested section. Reads fall back to the root's defaults.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    /** Keys written in this section (not the defaults'); with deep, also "a.b" keys of nested sections. */
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    boolean contains(String path);

    /** With ignoreDefault, only values written in this section count. */
    boolean contains(String path, boolean ignoreDefault);

    String getCurrentPath();

    String getName();

    Configuration getRoot();

    Object get(String path);

    /** The value written at the path, or def; defaults are not consulted. */
    Object get(String path, Object def);

    /** A null value removes the path; a map becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path, double def);

    long getLong(String path, long def);

    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
