/*
 * Handles the admin backup and upgrade-check subcommands: it parses the arguments, hands slow
 * archive work to the plugin's BackupTasks through run, and prints results when each job finishes.
 * Restores use two steps. showPreview issues a short confirmation code that is tied to the archive
 * and the preview fingerprint and held in REVIEWS per sender, and the restore branch accepts only
 * that code before queueing. The two page overloads parse and slice every paged listing. Players
 * also get clickable chat buttons, while other senders see plain text.
 */
package obvotia.normalDiscGolf.impl.command;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.admin.BackupTasks;
import obvotia.normalDiscGolf.impl.admin.DataBackups;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Backup archive commands and the generated course-layout compatibility check. */
final class AdminBackupCommand {

    /**
     * Rows shown per page by every paged listing and used in the preview's last-page check.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Pending restore confirmations keyed by senderKey, so each player or console sender holds at
     * most one live code. Entries are written by showPreview, read by the restore branch, and
     * dropped when they expire or are used.
     */
    private static final java.util.Map<String, Review> REVIEWS = new java.util.HashMap<>();

    /**
     * Binds a confirmation code to one archive and the preview fingerprint it was issued for,
     * valid until expires.
     */
    private record Review(String archive, String fingerprint, String code, java.time.Instant expires) {}

    private AdminBackupCommand() {}

    /**
     * Picks a branch from the lowercased action in args[2] and the exact argument count, so extra
     * arguments fall through to the usage text. IllegalArgumentException from the probe, offsite
     * and page checks is thrown on the caller's thread before any job is submitted.
     */
    static void backup(CommandSender sender, NormalDiscGolfPlugin plugin, String[] args) {
        DataBackups backups = plugin.dataBackups();
        // A bare "/ndg admin backup" opens the menu for players, while other senders fall through
        // to the list action.
        if (args.length == 2 && sender instanceof Player player) {
            obvotia.normalDiscGolf.impl.gui.AdminBackupsMenu.open(player);
            return;
        }
        String action = args.length == 2 ? "list" : args[2].toLowerCase(Locale.ROOT);
        if (action.equals("status") && args.length == 3) {
            var schedule = plugin.backupTasks();
            var policy = schedule.policy();
            sender.sendMessage(ChatColor.GOLD + "Automatic backups • " + (policy.enabled() ? "Enabled" : "Disabled"));
            sender.sendMessage(ChatColor.GRAY + "Interval " + policy.intervalSeconds() + " seconds"
                    + " • Keep " + policy.keep() + " automatic backups");
            var offsite = schedule.offsite();
            sender.sendMessage(ChatColor.GRAY + "Off-server copies • " + (offsite == null ? "Invalid settings"
                    : offsite.enabled() ? "Configured" : "Disabled"));
            // The next due time is cut to whole seconds before display and is skipped when no run
            // is scheduled.
            if (schedule.next() != null) sender.sendMessage(ChatColor.GRAY + "Next backup due "
                    + schedule.next().truncatedTo(java.time.temporal.ChronoUnit.SECONDS));
            if (schedule.running()) sender.sendMessage(ChatColor.GRAY + "A backup operation is in progress.");
            sender.sendMessage(ChatColor.GRAY + "Use /ndg admin list backups to view the settings.");
        } else if (action.equals("create") && args.length == 3) {
            // Offsite settings are read before submitting, so the job uses the settings in force
            // when the command ran.
            var offsite = plugin.backupTasks().offsite();
            // Only create passes flush=true to BackupTasks.submit.
            run(sender, plugin, true, () -> {
                var created = backups.create();
                // Returns null when offsite is missing or disabled, so no remote line is printed.
                // An upload IOException becomes a warning instead of failing the whole create.
                String remoteReport = mirror(offsite, created.filename());
                return to -> {
                    to.sendMessage(ChatColor.GREEN + "Backup created • " + created.filename());
                    to.sendMessage(ChatColor.GRAY + "Files " + created.files() + " • Course baselines "
                            + created.checkedCourses() + " • Courses to review " + created.flaggedCourses());
                    if (remoteReport != null) to.sendMessage(remoteReport);
                    showArchiveActions(to, created.filename());
                };
            });
        } else if (action.equals("probe") && args.length == 3) {
            var offsite = plugin.backupTasks().offsite();
            // A null offsite means the settings could not be read, which status reports as
            // "Invalid settings".
            if (offsite == null || !offsite.enabled()) throw new IllegalArgumentException(
                    "Set backups.offsite.url and apply the settings first.");
            run(sender, plugin, false, () -> {
                String filename = offsite.probe();
                return to -> {
                    to.sendMessage(ChatColor.GREEN + "Off-server probe passed. ZIP upload, "
                            + "SHA-256 read-back, and overwrite protection verified.");
                    to.sendMessage(ChatColor.GRAY + "Synthetic files created: " + filename
                            + " and " + filename + ".sha256");
                };
            });
        } else if (args.length == 4 && java.util.List.of("upload", "verify", "download").contains(action)) {
            var offsite = plugin.backupTasks().offsite();
            if (offsite == null || !offsite.enabled()) throw new IllegalArgumentException(
                    "Set backups.offsite.url and apply the settings first.");
            String filename = args[3];
            run(sender, plugin, false, () -> {
                // Each offsite call returns the SHA-256 digest that is printed below.
                String digest = switch (action) {
                    case "upload" -> offsite.upload(filename);
                    case "verify" -> offsite.verify(filename);
                    default -> offsite.download(filename);
                };
                return to -> {
                    to.sendMessage(ChatColor.GREEN + (action.equals("download")
                            ? "Off-server backup downloaded and verified: "
                            : "Off-server backup verified: ") + filename);
                    to.sendMessage(ChatColor.GRAY + "SHA-256 " + digest);
                    if (action.equals("download")) showArchiveActions(to, filename);
                };
            });
        } else if (action.equals("list") && args.length <= 4) {
            // Parsed before submitting, so a bad page number is rejected at once and no job is
            // started.
            int page = args.length == 4 ? page(args[3]) : 1;
            run(sender, plugin, false, () -> {
                List<String> names = backups.list();
                String pending = plugin.dataRestore().pendingArchive();
                return to -> {
                    to.sendMessage(ChatColor.GOLD + "NormalDiscGolf backups");
                    if (pending != null) to.sendMessage(ChatColor.YELLOW
                            + "Restore scheduled for next restart: " + pending + "  •  /ndg admin backup cancel");
                    if (names.isEmpty()) to.sendMessage(ChatColor.GRAY
                            + "Use /ndg admin backup create to save your first archive.");
                    for (String filename : page(to, names, page)) {
                        to.sendMessage(ChatColor.AQUA + filename);
                        showArchiveActions(to, filename);
                    }
                };
            });
        } else if (action.equals("preview") && (args.length == 4 || args.length == 5)) {
            // args[3] is the archive and the optional args[4] is the page.
            int page = args.length == 5 ? page(args[4]) : 1;
            run(sender, plugin, false, () -> {
                var preview = backups.preview(args[3]);
                return to -> showPreview(to, args[3], preview, page);
            });
        } else if (action.equals("restore") && args.length == 5) {
            // All four checks must pass: a code exists for this sender, it is unexpired, and both
            // the archive and code match. With no live entry, a stale entry or a mistyped code,
            // the user is sent back to a fresh preview.
            Review review = REVIEWS.get(senderKey(sender));
            if (review == null || !review.expires().isAfter(java.time.Instant.now())
                    || !review.archive().equals(args[3]) || !review.code().equals(args[4])) {
                sender.sendMessage(ChatColor.YELLOW + "Open a fresh restore preview for this "
                        + "backup and use its confirmation code.");
                return;
            }
            run(sender, plugin, false, () -> {
                // The fingerprint from the reviewed preview is queued with the archive so the
                // restore is tied to the changes that were shown.
                plugin.dataRestore().queue(review.archive(), review.fingerprint());
                return to -> {
                    // Removes only if the entry is still this review. A newer preview issued for
                    // the same sender while the job ran is kept.
                    REVIEWS.remove(senderKey(to), review);
                    to.sendMessage(ChatColor.GREEN + "Restore scheduled for next restart: " + review.archive());
                    to.sendMessage(ChatColor.YELLOW + "Restart the server to create the pre-restore "
                            + "backup and apply the changes. Use /ndg admin backup cancel to cancel before restarting.");
                };
            });
        } else if (action.equals("cancel") && args.length == 3) {
            run(sender, plugin, false, () -> {
                boolean canceled = plugin.dataRestore().cancel();
                return to -> to.sendMessage(ChatColor.YELLOW + (canceled ? "Scheduled restore canceled."
                        : "No restore is scheduled."));
            });
        } else {
            sender.sendMessage(ChatColor.YELLOW + "Use /ndg admin backup status, create, "
                    + "list [page], preview <archive.zip> [page], restore <archive.zip> "
                    + "<confirmation-code>, or cancel.");
            sender.sendMessage(ChatColor.GRAY + "Off-server commands: /ndg admin backup probe "
                    + "or upload|verify|download <archive.zip>.");
        }
    }

    /**
     * Best-effort copy after a local create. Only IOException is caught, and the local ZIP stays
     * in place either way.
     */
    private static String mirror(obvotia.normalDiscGolf.impl.admin.OffsiteBackups offsite, String filename) {
        if (offsite == null || !offsite.enabled()) return null;
        try {
            offsite.upload(filename);
            return ChatColor.GREEN + "Off-server backup verified: " + filename;
        } catch (IOException failure) {
            return ChatColor.YELLOW + "Local ZIP saved. Off-server upload failed. " + failure.getMessage();
        }
    }

    /**
     * Accepts "upgrade check" plus an optional archive or the word "current" and an optional page.
     * Any other shape prints usage.
     */
    static void upgrade(CommandSender sender, NormalDiscGolfPlugin plugin, String[] args) {
        if (args.length < 3 || args.length > 5 || !args[2].equalsIgnoreCase("check")) {
            sender.sendMessage(ChatColor.YELLOW + "Use /ndg admin upgrade check "
                    + "[archive.zip|current] [page].");
            return;
        }
        // A null filename (omitted or "current") is passed to check for the live data.
        String filename = args.length >= 4 && !args[3].equalsIgnoreCase("current")
                ? args[3] : null;
        int page = args.length == 5 ? page(args[4]) : 1;
        run(sender, plugin, false, () -> {
            var check = plugin.dataBackups().check(filename);
            return to -> showUpgrade(to, check, page);
        });
    }

    /**
     * Prints action counts and one page of rows. When the restore would change anything, it also
     * shows or reuses a confirmation code.
     */
    private static void showPreview(CommandSender sender, String archive,
                                    DataBackups.RestorePreview preview, int page) {
        List<DataBackups.RestoreRow> rows = preview.rows();
        long replacements = count(rows, DataBackups.RestoreAction.REPLACE);
        long additions = count(rows, DataBackups.RestoreAction.ADD);
        sender.sendMessage(ChatColor.GOLD + "Restore preview • Backup build " + preview.fromVersion());
        sender.sendMessage(ChatColor.AQUA + "Replace " + replacements + " • Add " + additions
                + " • Keep current " + count(rows, DataBackups.RestoreAction.KEEP_CURRENT)
                + " • Identical " + count(rows, DataBackups.RestoreAction.IDENTICAL));
        for (DataBackups.RestoreRow row : page(sender, rows, page)) {
            String action = row.action().name().toLowerCase(Locale.ROOT).replace('_', ' ');
            sender.sendMessage((row.action() == DataBackups.RestoreAction.REPLACE
                    ? ChatColor.YELLOW : ChatColor.GRAY) + action + " • " + row.file());
        }
        // A preview that only keeps or matches files issues no code, so there is nothing to
        // restore.
        if (replacements + additions == 0) return;
        // When the page is past the end, the page helper has already printed the valid range, so
        // no code is issued.
        if (page > Bounds.ceilDiv(rows.size(), PAGE_SIZE)) return;
        sender.sendMessage(ChatColor.YELLOW + "Confirm to schedule this restore for the next "
                + "server restart. NDG backs up current data first and checks that the "
                + "reviewed changes still match.");
        java.time.Instant now = java.time.Instant.now();
        // Expired entries from all senders are pruned here, because this is the only place entries
        // are added.
        REVIEWS.values().removeIf(old -> !old.expires().isAfter(now));
        String key = senderKey(sender);
        Review review = REVIEWS.get(key);
        // The same code is reused while the archive and fingerprint are unchanged, so paging
        // through one preview keeps one code. If the archive or its changes differ, a new code is
        // issued.
        if (review == null || !review.archive().equals(archive)
                || !review.fingerprint().equals(preview.fingerprint())) {
            review = new Review(archive, preview.fingerprint(),
                    java.util.UUID.randomUUID().toString().substring(0, 8), now.plusSeconds(900));
            REVIEWS.put(key, review);
        }
        String confirm = "/ndg admin backup restore " + archive + " " + review.code();
        // SUGGEST_COMMAND only places the restore command in the player's chat box, so the player
        // must still send it.
        if (sender instanceof Player player) {
            net.md_5.bungee.api.chat.TextComponent button =
                    new net.md_5.bungee.api.chat.TextComponent("[Confirm Restore on Restart]");
            button.setColor(net.md_5.bungee.api.ChatColor.YELLOW);
            button.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(
                    net.md_5.bungee.api.chat.ClickEvent.Action.SUGGEST_COMMAND, confirm));
            player.spigot().sendMessage(button);
        }
        // Console-style senders get the command without its leading slash.
        sender.sendMessage(ChatColor.GRAY + (sender instanceof Player ? confirm : confirm.substring(1)));
    }

    /**
     * Players are keyed by UUID so the code survives a name change. Other senders are keyed by
     * runtime class and name, e.g. a console sender by its class name, "/", and its sender name.
     */
    private static String senderKey(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId().toString()
                : sender.getClass().getName() + "/" + sender.getName();
    }

    private static long count(List<DataBackups.RestoreRow> rows, DataBackups.RestoreAction action) {
        return rows.stream().filter(row -> row.action() == action).count();
    }

    /**
     * The header is green only when every row is compatible, which also holds for an empty row
     * list.
     */
    private static void showUpgrade(CommandSender sender, DataBackups.UpgradeCheck check, int page) {
        List<DataBackups.CourseRow> rows = check.rows();
        long passed = rows.stream().filter(DataBackups.CourseRow::compatible).count();
        sender.sendMessage(ChatColor.GOLD + "Generated course upgrade check • Build "
                + check.currentVersion());
        if (check.baselineVersion() != null) sender.sendMessage(ChatColor.GRAY + "Backup baseline • Build "
                + check.baselineVersion());
        sender.sendMessage((passed == rows.size() ? ChatColor.GREEN : ChatColor.YELLOW)
                + "Compatible " + passed + " • Review " + (rows.size() - passed));
        if (rows.isEmpty()) sender.sendMessage(ChatColor.GRAY + "No generated Course Library layouts found.");
        for (DataBackups.CourseRow row : page(sender, rows, page)) {
            sender.sendMessage((row.compatible() ? ChatColor.GRAY : ChatColor.YELLOW)
                    + row.file() + " • " + row.detail());
        }
    }

    /**
     * Only players get buttons. RUN_COMMAND runs the preview or layout check at once, which is
     * harmless because neither queues a restore.
     */
    private static void showArchiveActions(CommandSender sender, String filename) {
        if (sender instanceof Player player) {
            net.md_5.bungee.api.chat.TextComponent preview =
                    new net.md_5.bungee.api.chat.TextComponent("[Preview Restore] ");
            preview.setColor(net.md_5.bungee.api.ChatColor.AQUA);
            preview.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(
                    net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND,
                    "/ndg admin backup preview " + filename));
            net.md_5.bungee.api.chat.TextComponent check =
                    new net.md_5.bungee.api.chat.TextComponent("[Check Saved Layouts]");
            check.setColor(net.md_5.bungee.api.ChatColor.AQUA);
            check.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(
                    net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND,
                    "/ndg admin upgrade check " + filename));
            player.spigot().sendMessage(preview, check);
        }
    }

    /**
     * Accepts only positive integers. Zero, negatives, overflow and non-numeric text all throw the
     * same IllegalArgumentException.
     */
    private static int page(String value) {
        try {
            int number = Integer.parseInt(value);
            if (number > 0) return number;
        } catch (NumberFormatException ignored) {}
        throw new IllegalArgumentException("Choose a positive page number.");
    }

    /**
     * An empty list still counts as one page, so page 1 prints nothing extra. A page past the end
     * prints the valid range and returns an empty list.
     */
    private static <T> List<T> page(CommandSender sender, List<T> rows, int page) {
        int pages = Math.max(1, Bounds.ceilDiv(rows.size(), PAGE_SIZE));
        if (page > pages) {
            sender.sendMessage(ChatColor.YELLOW + "Choose a page from 1 to " + pages + ".");
            return List.of();
        }
        if (pages > 1) sender.sendMessage(ChatColor.GRAY + "Page " + page + "/" + pages);
        // Example: 23 rows at page 3 gives subList(20, min(30, 23)), which is rows 20 to 22.
        return rows.subList((page - 1) * PAGE_SIZE, Math.min(page * PAGE_SIZE, rows.size()));
    }

    /**
     * Allows one job at a time through BackupTasks.running(). The job does the work and returns a
     * Consumer that prints the result to the sender when the job completes.
     */
    private static void run(CommandSender sender, NormalDiscGolfPlugin plugin, boolean flush,
                            BackupTasks.Work<java.util.function.Consumer<CommandSender>> job) {
        BackupTasks tasks = plugin.backupTasks();
        if (tasks.running()) {
            sender.sendMessage(ChatColor.YELLOW + "A backup or upgrade check is already running.");
            return;
        }
        sender.sendMessage(ChatColor.GRAY + "Working on NDG data…");
        tasks.submit(flush, job, (result, failure) -> {
            // Reachability is checked when the job finishes. A sender who lost the config
            // permission, or a player who logged off, gets no message, but a failure is still
            // logged.
            boolean reachable = sender.hasPermission("ndg.admin.config")
                    && (!(sender instanceof Player player) || player.isOnline());
            if (failure == null) {
                if (reachable) result.accept(sender);
            } else if (failure instanceof IOException) {
                if (reachable) sender.sendMessage(ChatColor.RED + failure.getMessage());
            } else {
                plugin.getLogger().log(java.util.logging.Level.WARNING,
                        "NDG backup operation failed", failure);
                if (reachable) sender.sendMessage(ChatColor.RED
                        + "The backup operation failed. See the server log.");
            }
        });
    }

}
