// Stand-in for the server API (not the real Bukkit): the name, version and main class a plug-in
// declares in its plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException failure) {
            throw new InvalidDescriptionException(failure, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map<?, ?> map)) throw new InvalidDescriptionException("plugin.yml is not a map");
        this.name = required(map, "name");
        this.version = required(map, "version");
        this.main = required(map, "main");
        // Bukkit then turns spaces in the name into underscores for getName and rejects a main
        // class under org.bukkit; this stub keeps the spaces and allows any main class.
        if (!name.matches("[A-Za-z0-9 _.-]+")) {
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) throw new InvalidDescriptionException(key + " is not defined");
        return value.toString();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
