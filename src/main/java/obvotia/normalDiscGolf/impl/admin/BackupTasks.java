/*
 * Schedules automatic backups and runs every backup job, manual or automatic, through a single
 * running flag. A timer started in the constructor calls check once a minute; check asks next
 * whether a run is due. When one is, check submits a job that creates an archive, prunes older
 * automatic archives and optionally uploads the new one off-server. submit does the work on an
 * async thread and clears running back on the main thread together with the result callback.
 * lastAutomatic and retryAt set the due time, and offsite caches one OffsiteBackups for the
 * current settings.
 */
package obvotia.normalDiscGolf.impl.admin;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.manager.task.TaskManager;
import obvotia.normalDiscGolf.impl.player.PlayerDataManager;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Runs backup work one job at a time off the main thread: the jobs admins ask for and the
 * automatic backups on the backups.* schedule. Results come back on the main thread. Settings are
 * read from the active config, so saved changes count once applied.
 */
public final class BackupTasks {
    /** Job bodies read and write archives, which throws IOException. */
    @FunctionalInterface
    public interface Work<T> {
        T run() throws IOException;
    }

    /**
     * Built fresh by policy on every call; both numbers are at least 1.
     */
    public record Policy(boolean enabled, int intervalSeconds, int keep) {}

    /** What one automatic run did, reported back on the main thread. */
    private record Automatic(DataBackups.Created created, int pruned, Instant at, String remoteFailure) {}

    /** How often the schedule is looked at: once a minute. */
    private static final long CHECK_TICKS = 20L * 60;
    /** A failed automatic backup is tried again after five minutes, not every check. */
    private static final long RETRY_SECONDS = 300;

    private final NormalDiscGolfPlugin plugin;
    private final PlayerDataManager players;
    /** Main-thread only: set as a job is submitted and cleared as its result is handed back. */
    private boolean running;
    /**
     * Time of the newest automatic backup. Null means none is known, which makes one due at once.
     */
    private Instant lastAutomatic;
    /**
     * Earliest time a retry may run after a failure; null after a success.
     */
    private Instant retryAt;
    private OffsiteBackups offsite;
    /**
     * The URL and variable name that offsite was built from. Each call compares against them to
     * decide whether to rebuild.
     */
    private List<String> offsiteSettings;

    public BackupTasks(NormalDiscGolfPlugin plugin, PlayerDataManager players) {
        this.plugin = plugin;
        this.players = players;
        try {
            lastAutomatic = plugin.dataBackups().lastAutomatic();
        } catch (IOException failure) {
            // Unknown means due, so the first check makes a fresh one.
            plugin.getLogger().log(Level.WARNING, "Could not read the automatic backups", failure);
        }
        // First check after one minute, then one every minute, registered with TaskManager like
        // the lobby countdown.
        TaskManager.register(Bukkit.getScheduler().runTaskTimer(plugin, this::check, CHECK_TICKS, CHECK_TICKS));
    }

    public Policy policy() {
        FileConfiguration config = plugin.getConfig();
        // Example: an interval of 0 becomes 1 second and a keep of 0 becomes 1, so at least one
        // automatic archive survives pruning. Missing keys give enabled, 21600 seconds (six hours)
        // and 10 archives.
        return new Policy(config.getBoolean("backups.enabled", true),
                Math.max(1, config.getInt("backups.interval-seconds", 21600)),
                Math.max(1, config.getInt("backups.keep", 10)));
    }

    /** Null when the off-server settings are invalid; kept while the settings stay the same. */
    public OffsiteBackups offsite() {
        FileConfiguration config = plugin.getConfig();
        List<String> settings = List.of(config.getString("backups.offsite.url", ""),
                config.getString("backups.offsite.authorization-env", "NDG_BACKUP_AUTHORIZATION"));
        // Both strings are compared, so a change to either one rebuilds. An invalid pair is
        // remembered as well, so it is not rebuilt again until the settings change.
        if (!settings.equals(offsiteSettings)) {
            offsiteSettings = settings;
            try {
                offsite = new OffsiteBackups(plugin.dataBackups(), settings.get(0), settings.get(1));
            } catch (IllegalArgumentException invalid) {
                // A null store makes check skip the upload, while the local backup still runs.
                offsite = null;
            }
        }
        return offsite;
    }

    /** When the next automatic backup is due, or null while they are disabled. */
    public Instant next() {
        Policy policy = policy();
        if (!policy.enabled()) return null;
        // Example: a last run at 12:00 with a 21600-second interval is due at 18:00; with no known
        // run it is due now.
        Instant due = lastAutomatic == null ? Instant.now() : lastAutomatic.plusSeconds(policy.intervalSeconds());
        // A retry time only pushes the due time later, never earlier. A failure at 18:00 sets
        // retryAt to 18:05, so the next try waits until 18:05 even though 18:00 has passed.
        return retryAt != null && retryAt.isAfter(due) ? retryAt : due;
    }

    public boolean running() {
        return running;
    }

    /**
     * Runs the job asynchronously and hands done (result, failure) back on the main thread. A
     * flush saves player profiles first, on the main thread, so the copy holds the latest data.
     * Callers check running first, so only one job runs at a time.
     */
    public <T> void submit(boolean flush, Work<T> job, BiConsumer<T, Throwable> done) {
        // Set and later cleared on the main thread, the only thread that check and the callers
        // read it from.
        running = true;
        // saveAll finishes before the async job is scheduled, so the job reads profiles already
        // written.
        if (flush) players.saveAll();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            T result = null;
            Throwable failure = null;
            try {
                result = job.run();
            } catch (Throwable thrown) {
                // Anything at all must come back, or the single job slot would stay taken.
                failure = thrown;
            }
            // Copied into effectively final locals so the main-thread lambda can capture them.
            T finished = result;
            Throwable failed = failure;
            // After a disable the main thread takes no more tasks, and nobody waits for the result.
            if (!plugin.isEnabled()) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Cleared before done runs, so done can submit a follow-up job straight away.
                running = false;
                done.accept(finished, failed);
            });
        });
    }

    private void check() {
        Instant due = next();
        // Returns when backups are disabled, when any job holds the slot, or before the due time;
        // the minute timer calls again.
        if (due == null || running || Instant.now().isBefore(due)) return;
        Policy policy = policy();
        // Policy and remote are read on the main thread and captured, so the async job touches
        // neither the config nor the offsite cache.
        OffsiteBackups remote = offsite();
        submit(true, () -> {
            DataBackups backups = plugin.dataBackups();
            DataBackups.Created created = backups.createAutomatic();
            // A restore waiting for the next start keeps its source archive past the limit.
            int pruned = backups.pruneAutomatic(created.filename(), policy.keep(), plugin.dataRestore().pendingArchive());
            String remoteFailure = null;
            if (remote != null && remote.enabled()) {
                try {
                    remote.upload(created.filename());
                } catch (IOException failure) {
                    // The local archive stands on its own; the copy is only reported.
                    remoteFailure = failure.getMessage();
                }
            }
            // lastAutomatic is read from the backups after creation, so the schedule follows the
            // archive's recorded time rather than the time of submission.
            return new Automatic(created, pruned, backups.lastAutomatic(), remoteFailure);
        }, (automatic, failure) -> {
            if (failure != null) {
                // lastAutomatic stays unchanged, so the run is due again as soon as retryAt
                // passes.
                retryAt = Instant.now().plusSeconds(RETRY_SECONDS);
                plugin.getLogger().log(Level.WARNING, "Automatic NDG backup failed", failure);
                return;
            }
            // A success clears the retry delay and moves the schedule to the new archive's time,
            // even when the off-server copy failed.
            retryAt = null;
            lastAutomatic = automatic.at();
            plugin.getLogger().info("Automatic NDG backup " + automatic.created().filename() + " saved ("
                    + automatic.created().files() + " files, " + automatic.pruned() + " older removed).");
            // An off-server failure sets no retry; the next upload happens only with the next
            // automatic backup.
            if (automatic.remoteFailure() != null) {
                plugin.getLogger().warning("Off-server copy of " + automatic.created().filename()
                        + " failed. " + automatic.remoteFailure());
            }
        });
    }
}
