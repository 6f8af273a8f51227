/*
 * Runs the admin branch of the plugin command, and offers tab completion for it. After a
 * permission check, the second argument selects one of several things: the in-game settings menu,
 * the setup wizard, the backup and upgrade handlers, a diagnostics export, or the read, stage and
 * apply steps on saved settings. Edits go to config.yml through AdminSettings and only reach the
 * active configuration when apply succeeds, which is why get shows both values. Bad arguments
 * surface as IllegalArgumentException and their message is sent in red. IOException gets a generic
 * reply and is written to the log.
 */
package obvotia.normalDiscGolf.impl.command;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.stream.Collectors;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.admin.AdminSettings;
import obvotia.normalDiscGolf.impl.admin.SettingsSchema;
import obvotia.normalDiscGolf.impl.course.grid.CourseGenerationProfile;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;
import obvotia.normalDiscGolf.impl.gui.AdminSettingsMenu;
import obvotia.normalDiscGolf.impl.gui.SetupWizardMenu;
import obvotia.normalDiscGolf.impl.resourcepack.PackedIntegration;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

final class AdminCommand {
    /**
     * Returned as is for the second argument in complete, so it must match the switch cases in
     * execute and the usage text in its default branch.
     */
    private static final List<String> ACTIONS = List.of(
            "wizard", "backup", "upgrade", "diagnostics", "status", "check", "list", "get", "set",
            "reset", "apply");

    private AdminCommand() {}

    /**
     * args[0] is the admin token itself and args[1] is the action. The permission is checked
     * before the plugin or settings are touched.
     */
    static void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ndg.admin.config")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to manage NormalDiscGolf settings.");
            return;
        }
        NormalDiscGolfPlugin plugin = NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class);
        AdminSettings settings = plugin.adminSettings();
        try {
            // Only players get the menu for a bare admin command. The console falls through, and
            // the next line turns a lone argument into status.
            if (args.length == 1 && sender instanceof Player player) {
                AdminSettingsMenu.open(player, settings);
                return;
            }
            // Locale.ROOT keeps case folding independent of the server's default locale, so for
            // example "LIST" still matches under a Turkish locale.
            String action = args.length == 1 ? "status" : args[1].toLowerCase(Locale.ROOT);
            switch (action) {
                case "wizard" -> wizard(sender, plugin, args);
                case "backup" -> AdminBackupCommand.backup(sender, plugin, args);
                case "upgrade" -> AdminBackupCommand.upgrade(sender, plugin, args);
                case "diagnostics" -> {
                    requireCount(args, 2);
                    plugin.diagnosticReports().export(sender);
                }
                case "status" -> status(sender, plugin, settings);
                case "check" -> {
                    requireCount(args, 2);
                    showCheck(sender, settings.schema().check(settings.read()));
                }
                case "list" -> {
                    // list takes two to four arguments, with an optional prefix and an optional
                    // page. A non-numeric page makes parseInt throw NumberFormatException, which
                    // is an IllegalArgumentException and is reported by the handler below.
                    if (args.length > 4) {
                        throw new IllegalArgumentException("Use /ndg admin list [prefix] [page].");
                    }
                    YamlConfiguration candidate = settings.read();
                    // An empty prefix matches every key, because startsWith("") is always true.
                    String prefix = args.length >= 3 ? args[2] : "";
                    int page = args.length == 4 ? Integer.parseInt(args[3]) : 1;
                    List<String> keys = settings.schema().keys(candidate).stream()
                            .filter(key -> key.startsWith(prefix))
                            .toList();
                    // Math.max keeps at least one page, so an empty match still passes the page
                    // check as page 1/1 and prints the no-match line.
                    int pages = Math.max(1, Bounds.ceilDiv(keys.size(), 12));
                    if (page < 1 || page > pages) {
                        throw new IllegalArgumentException("Choose a page from 1 to " + pages + ".");
                    }
                    sender.sendMessage(ChatColor.GOLD + "NormalDiscGolf settings • Page " + page + "/" + pages);
                    if (keys.isEmpty()) {
                        sender.sendMessage(ChatColor.YELLOW + "No settings match that prefix.");
                    }
                    // Twelve keys per page. With 25 keys on page 3 this is subList(24, min(36,
                    // 25)) = subList(24, 25), a single key.
                    for (String key : keys.subList((page - 1) * 12, Math.min(page * 12, keys.size()))) {
                        sender.sendMessage(ChatColor.GRAY + key + " = "
                                + AdminSettings.display(key, candidate.get(key)));
                    }
                }
                case "get" -> {
                    requireCount(args, 3);
                    String key = args[2];
                    // Unknown keys are rejected before either configuration is read.
                    if (!settings.schema().known(key)) {
                        throw new IllegalArgumentException("Unknown setting " + key + ".");
                    }
                    sender.sendMessage(ChatColor.AQUA + key);
                    // Active comes from the in-memory plugin config and Saved from the file read
                    // by settings.read(), so the two differ while a change is staged but not
                    // applied.
                    sender.sendMessage(ChatColor.GRAY + "Active "
                            + AdminSettings.display(key, plugin.getConfig().get(key))
                            + " • Saved " + AdminSettings.display(key, settings.read().get(key)));
                }
                case "set" -> {
                    if (args.length < 4) {
                        throw new IllegalArgumentException("Use /ndg admin set <setting> <value>. Use reset to remove an override.");
                    }
                    // Every argument after the key is joined with single spaces into one value, so
                    // "set k a b" stages "a b". stage returns whether the saved file changed.
                    staged(sender, settings, args[2], settings.stage(args[2], String.join(" ", Arrays.copyOfRange(args, 3, args.length))));
                }
                case "reset" -> {
                    requireCount(args, 3);
                    // reset drops the saved override, and its boolean result is reported by staged
                    // in the same way as for set.
                    staged(sender, settings, args[2], settings.reset(args[2]));
                }
                case "apply" -> {
                    requireCount(args, 2);
                    // The saved file is read once, and the same candidate goes to apply and, on
                    // INVALID, to check, so the errors shown are those of the rejected snapshot.
                    YamlConfiguration candidate = settings.read();
                    switch (settings.apply(candidate)) {
                        case APPLIED -> sender.sendMessage(ChatColor.GREEN + "Saved settings are now active.");
                        case NOTHING_PENDING -> sender.sendMessage(ChatColor.GRAY + "The saved settings are already active.");
                        case INVALID -> showCheck(sender, settings.schema().check(candidate));
                        case RESTART_REQUIRED -> sender.sendMessage(ChatColor.YELLOW + "Saved changes include startup settings. Restart the server to apply them together.");
                        case BUSY -> sender.sendMessage(ChatColor.YELLOW + "Apply again when disc golf has no active, queued, or preparing rounds.");
                        case BACKUP_BUSY -> sender.sendMessage(ChatColor.YELLOW + "Apply again when the backup operation finishes.");
                    }
                }
                default -> sender.sendMessage(ChatColor.YELLOW +
                        "Use /ndg admin [wizard|backup|upgrade|diagnostics|status|check|list|get|set|reset|apply].");
            }
        } catch (IllegalArgumentException invalid) {
            sender.sendMessage(ChatColor.RED + invalid.getMessage());
        } catch (IOException failure) {
            sender.sendMessage(ChatColor.RED + "Could not read or write NormalDiscGolf settings. Check config.yml and the server log.");
            plugin.getLogger().log(Level.WARNING, "Admin settings action failed", failure);
        }
    }

    /**
     * With exactly two arguments a player gets the wizard menu. From the console, or with more
     * arguments, only the url and verify forms do anything. An IOException from setPackUrl
     * propagates to execute's handler.
     */
    private static void wizard(CommandSender sender, NormalDiscGolfPlugin plugin, String[] args) throws IOException {
        if (args.length == 2 && sender instanceof Player player) {
            SetupWizardMenu.open(player);
        } else if (args.length == 4 && args[2].equalsIgnoreCase("url")) {
            plugin.setupWizard().setPackUrl(args[3]);
            sender.sendMessage(ChatColor.GREEN +
                    "Saved the HTTPS pack URL. Verify the download before restarting to use it.");
            // Reopens the menu after saving so the player sees the wizard again with the new URL.
            if (sender instanceof Player player) {
                SetupWizardMenu.open(player);
            }
        } else if (args.length == 3 && args[2].equalsIgnoreCase("verify")) {
            // verify takes a follow-up action, and the command passes one that does nothing.
            plugin.setupWizard().verify(sender, () -> { });
        } else {
            sender.sendMessage(ChatColor.YELLOW +
                    "Open /ndg admin wizard in game. Use wizard url <https-url> or wizard verify from the console.");
        }
    }

    /**
     * A false changed means the saved file already held that value, so no apply hint is printed.
     */
    private static void staged(CommandSender sender, AdminSettings settings, String key, boolean changed) {
        if (!changed) {
            sender.sendMessage(ChatColor.GRAY + "The saved value is already set that way.");
            return;
        }
        sender.sendMessage(ChatColor.GREEN + "Saved " + key + " to config.yml.");
        // Restart-only keys get a restart hint. Others are told to run apply, which refuses while
        // rounds are active, queued or preparing.
        sender.sendMessage(ChatColor.GRAY + (settings.schema().restartOnly(key)
                ? "Restart the server to apply this startup setting."
                : "Use /ndg admin apply when disc golf is idle."));
    }

    /**
     * Reports the active in-memory configuration for the course, clubhouse and pack, and compares
     * the saved file against it for pending changes.
     */
    private static void status(CommandSender sender, NormalDiscGolfPlugin plugin, AdminSettings settings)
            throws IOException {
        FileConfiguration config = plugin.getConfig();
        CourseGenerationProfile course = CourseGenerationProfile.serverDefault(config);
        NDGManager manager = NDGManager.getInstance();
        sender.sendMessage(ChatColor.GOLD + "NormalDiscGolf setup");
        sender.sendMessage(ChatColor.GRAY + "Default course • " + course.holes() + " holes • "
                + course.terrains().stream().map(CourseTerrain::label).collect(Collectors.joining(", ")));
        sender.sendMessage(ChatColor.GRAY + "Clubhouse • " + (manager.getClubhouse().available()
                ? "Ready" : config.getBoolean("clubhouse.enabled", true) ? "Unavailable" : "Disabled"));
        String pack;
        // Pack failures are caught here rather than in execute, so the pending-changes line still
        // prints and the admin gets a specific message.
        try {
            final PackedIntegration integration = manager.getPacked();
            // The checks run in order: the disabled flag first, then a blank URL, then local-only
            // delivery.
            pack = !config.getBoolean("resource-pack.enabled", true)
                    ? "Disabled"
                    : integration.getPackUrl().isBlank()
                            ? "Exported ZIP, delivery unavailable"
                            : integration.isLocalOnly()
                                    ? "Local clients only" : "Configured for remote clients";
        } catch (IOException failure) {
            plugin.getLogger().log(Level.WARNING, "Resource pack status failed", failure);
            pack = "Unavailable, see server log";
        }
        sender.sendMessage(ChatColor.GRAY + "Resource pack • " + pack);
        // pending lists keys whose saved value differs from the active one. Any restart-only key
        // among them adds the restart note.
        var pending = settings.pending(settings.read());
        sender.sendMessage(ChatColor.GRAY + "Saved changes pending • " + pending.size()
                + (pending.stream().anyMatch(settings.schema()::restartOnly) ? " • Server restart required" : ""));
        if (sender instanceof Player) {
            sender.sendMessage(ChatColor.GRAY + "Use /ndg admin to open the settings menu.");
        }
    }

    /**
     * Prints a pass or fail header, then every error in red and every warning in yellow. Warnings
     * alone do not cause a fail.
     */
    private static void showCheck(CommandSender sender, SettingsSchema.Check check) {
        sender.sendMessage(check.valid()
                ? ChatColor.GREEN + "Config check passed."
                : ChatColor.RED + "Config check failed. Correct the errors before applying.");
        for (String issue : check.errors()) {
            sender.sendMessage(ChatColor.RED + issue);
        }
        for (String warning : check.warnings()) {
            sender.sendMessage(ChatColor.YELLOW + warning);
        }
    }

    /**
     * Requires an exact argument count and gives the same generic message for too few or too many.
     */
    private static void requireCount(String[] args, int length) {
        if (args.length != length) {
            throw new IllegalArgumentException("Check the syntax with /ndg admin.");
        }
    }

    /**
     * Uses the same permission as execute, so players without it get no suggestions.
     */
    static List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ndg.admin.config")) {
            return List.of();
        }
        // A length of 2 means the action word is being typed.
        if (args.length == 2) {
            return ACTIONS;
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("wizard")) {
            return List.of("url", "verify");
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("backup")) {
            return List.of("status", "create", "list", "preview", "restore", "cancel", "probe", "upload", "verify", "download");
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("upgrade")) {
            return List.of("check");
        }
        // Keys come from the active config rather than the saved file, and are returned without
        // filtering by what has already been typed.
        if (args.length == 3 && List.of("list", "get", "set", "reset").contains(args[1].toLowerCase(Locale.ROOT))) {
            NormalDiscGolfPlugin plugin = NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class);
            return List.copyOf(plugin.adminSettings().schema().keys(plugin.getConfig()));
        }
        return List.of();
    }
}
