// Stand-in for the server API (not the real Bukkit): a configuration in YAML, read and written
// with snakeyaml. Whole numbers load as Integer (Long when large), decimals as Double.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        String dump = yaml().dump(plain(this));
        return dump.equals("{}\n") ? "" : dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException failure) {
            throw new InvalidConfigurationException(failure);
        }
        // Comments and the header in the text are dropped here; Bukkit's YamlConfiguration keeps
        // them.
        map.clear();
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> values)) throw new InvalidConfigurationException("Top level is not a Map.");
        for (Map.Entry<?, ?> entry : values.entrySet()) set(entry.getKey().toString(), entry.getValue());
    }

    /** A new configuration from the file; a missing or broken file gives an empty one (logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // A file that does not exist yet is simply empty.
        } catch (IOException | InvalidConfigurationException failure) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, failure);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException failure) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", failure);
        }
        return config;
    }

    /** Sections become plain maps for the dumper. */
    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            result.put(entry.getKey(), entry.getValue() instanceof ConfigurationSection child ? plain(child) : entry.getValue());
        }
        return result;
    }

    private static Yaml yaml() {
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumper = new DumperOptions();
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setSplitLines(false);
        // Unlike Bukkit's, this loader and dumper know nothing of ConfigurationSerializable, so a
        // map with a "==" key loads as a plain section.
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }
}
