/*
 * Moves edits to config.yml through three steps. stage parses each value with the schema and
 * writes only values that differ from what is saved. pending compares a candidate against the
 * running config to list what would change. apply reloads the running config only when the
 * candidate is valid, no pending key needs a restart, and no round, queue or backup is in
 * progress. Every read parses the file from disk again, so each call sees edits made since. The
 * bundled defaults sit behind both saved and active values.
 */
package obvotia.normalDiscGolf.impl.admin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.course.library.FileCourseLibraryStore;
import obvotia.normalDiscGolf.impl.manager.round.lifecycle.RoundHandler;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Saved settings in config.yml versus the active ones the plug-in runs with. Changes are staged
 * into the file, checked with {@link SettingsSchema}, and made active by apply (a reload) only
 * while disc golf is idle; startup settings wait for a restart.
 */
public final class AdminSettings {
    /**
     * apply checks in this order: INVALID, NOTHING_PENDING, RESTART_REQUIRED, BUSY, BACKUP_BUSY,
     * and otherwise APPLIED.
     */
    public enum ApplyResult { APPLIED, NOTHING_PENDING, INVALID, RESTART_REQUIRED, BUSY, BACKUP_BUSY }

    private final NormalDiscGolfPlugin plugin;
    /**
     * config.yml in the data folder, the same file that Bukkit's reloadConfig reads.
     */
    private final Path file;
    /** The bundled config.yml, which every saved and active value falls back to. */
    private final Configuration defaults;
    private final SettingsSchema schema;

    public AdminSettings(NormalDiscGolfPlugin plugin) {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve("config.yml");
        Configuration bundled = plugin.getConfig().getDefaults();
        // getDefaults returns null when no defaults are attached. An empty in-memory configuration
        // is used then, so later default lookups need no null checks.
        this.defaults = bundled != null ? bundled : new MemoryConfiguration();
        this.schema = new SettingsSchema(defaults);
    }

    public SettingsSchema schema() { return schema; }

    /** A fresh parse of the saved file with the bundled defaults behind it. */
    public YamlConfiguration read() throws IOException {
        // load returns an empty configuration for a missing file, so read then yields the defaults
        // alone.
        YamlConfiguration saved = load();
        saved.setDefaults(defaults);
        return saved;
    }

    /** Parses and saves one setting; false when the saved value already matched. */
    public boolean stage(String key, String input) throws IOException {
        return stage(Map.of(key, input));
    }

    /** Every value is parsed before any is written, so one bad value stages nothing. */
    public boolean stage(Map<String, String> edits) throws IOException {
        // All parsing happens before the file is even read, so an exception from schema.parse
        // leaves config.yml untouched.
        TreeMap<String, Object> values = new TreeMap<>();
        for (Map.Entry<String, String> edit : edits.entrySet()) {
            values.put(edit.getKey(), schema.parse(edit.getKey(), edit.getValue()));
        }
        YamlConfiguration saved = read();
        // saved.get falls back to the bundled default. A value equal to the default with no saved
        // override is therefore dropped as unchanged. Example: staging 90 for a key whose default
        // is 90, with nothing saved, writes nothing and returns false.
        values.entrySet().removeIf(value -> same(saved.get(value.getKey()), value.getValue()));
        if (values.isEmpty()) return false;
        // The defaults behind saved are not written out, so only the file's own values are saved.
        values.forEach(saved::set);
        save(saved);
        return true;
    }

    /** Removes the saved override so the bundled default applies; false when none was saved. */
    public boolean reset(String key) throws IOException {
        if (!schema.known(key)) throw new IllegalArgumentException("Unknown setting " + key + ".");
        // Uses load, not read. Bukkit's contains also counts default values, so with defaults
        // attached a default-only key would look saved.
        YamlConfiguration raw = load();
        if (!raw.contains(key)) return false;
        // Setting null removes the key from the file, so the default shows through again.
        raw.set(key, null);
        save(raw);
        return true;
    }

    /**
     * Keys whose saved value differs from the active one, sorted. A section that exists on one side
     * only is listed along with its values, so a new profile shows as course.profiles.&lt;id&gt;.
     */
    public List<String> pending(YamlConfiguration candidate) {
        ConfigurationSection active = plugin.getConfig();
        TreeSet<String> keys = new TreeSet<>(candidate.getKeys(true));
        keys.addAll(active.getKeys(true));
        // Keys come from all three sources, so a key dropped from the file or known only from the
        // defaults is still compared.
        keys.addAll(defaults.getKeys(true));
        // Example: with turn-timeout-seconds saved as 120 and active at 90, the key is listed;
        // with both at 90 it is not.
        return keys.stream().filter(key -> differs(candidate.get(key), active.get(key))).toList();
    }

    public ApplyResult apply(YamlConfiguration candidate) throws IOException {
        // Validation runs first, so an invalid file reports INVALID even when it also has no
        // changes.
        if (!schema.check(candidate).valid()) return ApplyResult.INVALID;
        List<String> pending = pending(candidate);
        if (pending.isEmpty()) return ApplyResult.NOTHING_PENDING;
        // A single restart-only key blocks the whole apply, so the other pending keys wait too.
        if (pending.stream().anyMatch(schema::restartOnly)) return ApplyResult.RESTART_REQUIRED;
        NDGManager manager = NDGManager.getInstance();
        RoundHandler rounds = manager.getRoundHandler();
        // Rounds read their settings as they go, so a reload waits until none is running or forming.
        if (!rounds.getActiveRounds().isEmpty() || !rounds.getPreparingRounds().isEmpty()
                || !manager.getRoundQueueManager().getQueuedRounds().isEmpty()) return ApplyResult.BUSY;
        BackupTasks backups = plugin.backupTasks();
        // A backup copies config.yml; changing the active state mid-copy is avoided the same way.
        if (backups != null && backups.running()) return ApplyResult.BACKUP_BUSY;
        // reloadConfig reads config.yml from disk, not candidate, so the values that become active
        // are the ones saved at this moment.
        plugin.reloadConfig();
        return ApplyResult.APPLIED;
    }

    /** One value as the menus and commands show it; null is a key with no value. */
    public static String display(String key, Object value) {
        if (value == null) return "not set";
        if (value instanceof ConfigurationSection) return "section";
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
        }
        String text = String.valueOf(value);
        if (text.isBlank()) return "blank";
        // Unit-named keys read better with their unit, e.g. turn-timeout-seconds = 90 seconds.
        for (String unit : List.of("seconds", "hours", "days", "blocks")) {
            // Only numbers get a unit. Example: 7 under keep-days shows as 7 days, but a string
            // "7" under the same key shows as 7.
            if (value instanceof Number && key.endsWith("-" + unit)) return text + " " + unit;
        }
        return text;
    }

    private YamlConfiguration load() throws IOException {
        YamlConfiguration saved = new YamlConfiguration();
        // A missing file is not an error, so staging can create config.yml from nothing.
        if (Files.notExists(file)) return saved;
        try {
            saved.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
        } catch (InvalidConfigurationException invalid) {
            // The parser's message is kept so the admin sees where the YAML broke.
            throw new IOException("config.yml is not valid YAML. " + invalid.getMessage(), invalid);
        }
        return saved;
    }

    /** Written beside the file and moved into place, so a failed write leaves the old file whole. */
    private void save(YamlConfiguration config) throws IOException {
        FileCourseLibraryStore.writeYaml(file, config);
    }

    /** A section on both sides is not a change itself; its values are compared on their own. */
    private static boolean differs(Object saved, Object active) {
        if (saved instanceof ConfigurationSection || active instanceof ConfigurationSection) {
            // Example: a section on one side and 5 on the other counts as a change. When both are
            // sections, pending also lists their child keys, and those are compared one by one.
            return !(saved instanceof ConfigurationSection && active instanceof ConfigurationSection);
        }
        return !same(saved, active);
    }

    /**
     * YAML reads 2026 back as an Integer where a seed was staged as a Long, so numbers compare by
     * value rather than by boxed type.
     */
    private static boolean same(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            // Any Double or Float on either side switches the comparison to doubles. Example:
            // Integer 5 and Long 5 compare as equal longs, and Integer 1 and Double 1.0 compare as
            // equal doubles.
            boolean whole = !(x instanceof Double || x instanceof Float) && !(y instanceof Double || y instanceof Float);
            return whole ? x.longValue() == y.longValue() : Double.compare(x.doubleValue(), y.doubleValue()) == 0;
        }
        if (a instanceof List<?> x && b instanceof List<?> y) {
            if (x.size() != y.size()) return false;
            // Lists match only with the same length and the same elements in order, and the number
            // rule applies inside them.
            for (int i = 0; i < x.size(); i++) if (!same(x.get(i), y.get(i))) return false;
            return true;
        }
        // Everything else, including two nulls, is decided by Objects.equals.
        return Objects.equals(a, b);
    }
}
