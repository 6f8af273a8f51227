/*
 * Serves as a logging Handler on the plugin logger and records a bounded list of warning and error
 * summaries holding only locations and exception class names. noteCourse keeps snapshots of the
 * most recent rounds, keyed by round id. export builds a Report from current server, config and
 * round state on the calling thread. It then writes the Report as pretty-printed JSON on an async
 * task and sends the reply through a scheduled task. The issues deque is guarded by its own lock
 * because publish may be called from any logging thread.
 */
package obvotia.normalDiscGolf.impl.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.course.CourseImpl;
import obvotia.normalDiscGolf.impl.course.grid.CourseGenerationProfile;
import obvotia.normalDiscGolf.impl.course.grid.CourseGenerationSettings;
import obvotia.normalDiscGolf.impl.course.grid.CourseGrid;
import obvotia.normalDiscGolf.impl.course.tile.TileTypes;
import obvotia.normalDiscGolf.impl.manager.round.lifecycle.RoundHandler;
import obvotia.normalDiscGolf.impl.resourcepack.PackedIntegration;
import obvotia.normalDiscGolf.impl.round.RoundFormat;
import obvotia.normalDiscGolf.impl.round.SetupTestRound;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Keeps an ephemeral diagnostic context and writes opt-in server-operator reports.
 * It contains no player identities and no team names.
 */
public final class DiagnosticReports extends Handler {
	private static final int ERROR_LIMIT = 32;
	private static final int RECENT_COURSE_LIMIT = 12;
	private static final int LIVE_COURSE_LIMIT = 24;
	private static final String PACKAGE = "obvotia.normalDiscGolf.";
	/**
	 * Round ids are reported only when they match this shape, and any other id becomes null; the
	 * last 36 characters fit a UUID string.
	 */
	private static final Pattern ROUND_ID = Pattern.compile("ndg_[a-z0-9_-]{1,55}_[0-9a-f-]{36}");
	private static final Pattern PRESET = Pattern.compile("[a-zA-Z0-9_ -]{1,80}");
	/**
	 * Timestamp for report file names, formatted in UTC so names do not depend on the server's
	 * zone.
	 */
	private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss").withZone(ZoneOffset.UTC);
	private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

	public enum Phase {
		QUEUED, PREPARING, READY, PREPARATION_FAILED, START_FAILED, ACTIVE, FLIGHT_FAILED, FINISHED
	}

	private record Recipe(String seed, String preset, CourseGrid.Layout layout, int width, int depth,
			CourseGenerationSettings settings, List<TileTypes> tiles, boolean mandatoryRoutesEnabled) {}
	private record CourseEntry(String at, String round, Phase phase, String format, String source, int holes,
			Integer currentHole, int players, Recipe recipe) {}
	private record Issue(String at, String level, String location, String exception, String cause, List<String> frames) {}
	private record Defaults(String preset, int holes, List<String> terrains, String fixedSeed) {}
	private record Report(int reportVersion, String generatedAt, String pluginVersion, String serverVersion,
			String bukkitVersion, String javaVersion, int generatorVersion, int onlinePlayers, String clubhouse,
			Defaults courseDefaults, String packStatus, PackedIntegration.DiagnosticState resourcePack,
			int liveRoundCount, List<CourseEntry> liveRounds, List<CourseEntry> recentCourses,
			List<Issue> recentWarningsAndErrors) {}

	private final NormalDiscGolfPlugin plugin;
	private final Path directory;
	/**
	 * Insertion-ordered so the first key is always the oldest; store removes and re-adds a key to
	 * move it to the end.
	 */
	private final LinkedHashMap<String, CourseEntry> courses = new LinkedHashMap<>();
	/**
	 * Bounded to ERROR_LIMIT entries; every read and write happens inside synchronized (issues).
	 */
	private final ArrayDeque<Issue> issues = new ArrayDeque<>();

	public DiagnosticReports(NormalDiscGolfPlugin plugin) {
		this.plugin = plugin;
		this.directory = plugin.getDataFolder().toPath().resolve("diagnostics");
		// Together with isLoggable in publish, this keeps only WARNING and SEVERE records; close
		// removes the registration made on the next line.
		setLevel(Level.WARNING);
		plugin.getLogger().addHandler(this);
	}

	public void noteCourse(GameRound round, Phase phase) {
		// Rounds whose course is not a CourseImpl are not recorded.
		if (!(round.getCourse() instanceof CourseImpl course)) return;
		store(round.getId(), snapshot(round, course, phase));
	}

	private void store(String key, CourseEntry entry) {
		courses.remove(key);
		courses.put(key, entry);
		// For example, storing a 13th distinct round evicts the first one stored, leaving 12.
		if (courses.size() > RECENT_COURSE_LIMIT) courses.remove(courses.keySet().iterator().next());
	}

	private CourseEntry snapshot(GameRound round, CourseImpl course, Phase phase) {
		RoundFormat format = RoundFormat.of(round);
		String source = "generated";
		// The first matching case wins, so a custom course counts as custom even in a setup test
		// or a daily round.
		if (course.isCustom()) source = "custom";
		else if (round instanceof SetupTestRound) source = "setup-test";
		else if (course.isLibraryReplay()) source = "saved-layout";
		else if (format == RoundFormat.DAILY || format == RoundFormat.WEEKLY) source = format.id();
		Recipe recipe = null;
		if (!course.isCustom()) {
			CourseGrid grid = course.grid();
			// Generated courses without a recorded preset fall back to the active default preset.
			String preset = course.generationPreset();
			// After this fallback, preset() turns any name not matching PRESET into null.
			if (preset == null && source.equals("generated")) preset = defaultPreset();
			recipe = new Recipe(Long.toString(grid.seed()), preset(preset), grid.layout(), grid.getWidth(),
					grid.getDepth(), grid.terrainSettings(), grid.tileTypes(), grid.mandatoryRoutesEnabled());
		}
		int players = round.getTeams().stream().mapToInt(team -> team.getTeamMembers().size()).sum();
		int holes = course.holes();
		Integer hole = switch (phase) {
			// The current hole is shown one higher and clamped to 1..holes; with 18 holes, a value
			// of -1 gives 1 and 20 gives 18.
			case ACTIVE, FLIGHT_FAILED, FINISHED -> Integer.valueOf(Math.min(holes, Math.max(1, round.getCurrentHole() + 1)));
			default -> null;
		};
		return new CourseEntry(Instant.now().toString(), roundId(round.getId()), phase,
				format == null ? "unknown" : format.id(), source, holes, hole, players, recipe);
	}

	private String defaultPreset() {
		ConfigurationSection section = CourseGenerationProfile.activeSection(plugin.getConfig());
		return section == null ? "default" : section.getName();
	}

	private static String preset(String value) { return value != null && PRESET.matcher(value).matches() ? value : null; }
	private static String roundId(String id) { return ROUND_ID.matcher(id).matches() ? id : null; }

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record)) return;
		Throwable thrown = record.getThrown();
		// Finds the first caller frame inside the plugin package, skipping this class and its
		// nested types, and falls back to "NDG logger" when none is found.
		String caller = StackWalker.getInstance()
				.walk(stackFrames -> stackFrames
						.filter(frame -> ndgFrame(frame.getClassName()))
						.findFirst()
						.map(frame -> location(frame.getClassName(), frame.getMethodName(), frame.getLineNumber()))
						.orElse("NDG logger"));
		// Keeps at most five plugin frames; only class names of the exception and its cause are
		// recorded, never their messages.
		List<String> frames = thrown == null ? List.of() : Arrays.stream(thrown.getStackTrace())
				.filter(frame -> ndgFrame(frame.getClassName()))
				.limit(5)
				.map(frame -> location(frame.getClassName(), frame.getMethodName(), frame.getLineNumber()))
				.toList();
		Throwable cause = thrown == null ? null : thrown.getCause();
		Issue issue = new Issue(record.getInstant().toString(),
				record.getLevel().intValue() >= Level.SEVERE.intValue() ? "SEVERE" : "WARNING", caller,
				thrown == null ? null : thrown.getClass().getName(), cause == null ? null : cause.getClass().getName(), frames);
		synchronized (issues) {
			// Drops the oldest issue once 32 are held, so the newest ones are always kept.
			if (issues.size() == ERROR_LIMIT) issues.removeFirst();
			issues.addLast(issue);
		}
	}

	private static boolean ndgFrame(String className) {
		return className.startsWith(PACKAGE) && !className.startsWith(DiagnosticReports.class.getName());
	}

	private static String location(String className, String method, int line) {
		// The plugin package prefix is stripped, and the line is omitted when unknown. For
		// example, ("obvotia.normalDiscGolf.impl.X", "run", 42) becomes "impl.X#run:42".
		return className.substring(PACKAGE.length()) + "#" + method + (line > 0 ? ":" + line : "");
	}

	/**
	 * Nothing is buffered, so there is nothing to flush.
	 */
	@Override public void flush() {}

	@Override
	public void close() {
		plugin.getLogger().removeHandler(this);
	}

	public void export(CommandSender sender) {
		// The snapshot is taken before the async task starts, so that task only serializes and
		// writes it.
		Report report = capture();
		sender.sendMessage(ChatColor.GRAY + "Writing NDG diagnostics…");
		Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
			try {
				Path file = write(report);
				reply(sender, ChatColor.GREEN + "Diagnostics saved to plugins/NormalDiscGolf/diagnostics/" + file.getFileName());
			} catch (IOException | RuntimeException failure) {
				plugin.getLogger().log(Level.WARNING, "Could not write NDG diagnostics", failure);
				reply(sender, ChatColor.RED + "Could not write NDG diagnostics. See the server log.");
			}
		});
	}

	private Report capture() {
		NDGManager manager = NDGManager.getInstance();
		FileConfiguration config = plugin.getConfig();
		Collection<? extends Player> players = Bukkit.getOnlinePlayers();
		CourseGenerationProfile profile = CourseGenerationProfile.serverDefault(config);
		Long seed = profile.fixedSeed();
		Defaults defaults = new Defaults(preset(defaultPreset()), profile.holes(),
				profile.terrains().stream().map(terrain -> terrain.id()).toList(),
				seed == null ? null : seed.toString());
		PackedIntegration.DiagnosticState pack = null;
		String packStatus;
		try {
			pack = manager.getPacked().diagnosticState(players);
			packStatus = pack.delivery();
		} catch (IOException | RuntimeException failure) {
			packStatus = "unavailable";
			plugin.getLogger().log(Level.WARNING, "Could not capture resource pack diagnostics", failure);
		}
		LinkedHashMap<String, CourseEntry> rounds = new LinkedHashMap<>();
		RoundHandler handler = manager.getRoundHandler();
		// computeIfAbsent keeps the first phase seen, so a round listed as active and also as
		// preparing or queued is reported as ACTIVE.
		addCurrent(rounds, handler.getActiveRounds(), Phase.ACTIVE);
		addCurrent(rounds, handler.getPreparingRounds(), Phase.PREPARING);
		addCurrent(rounds, manager.getRoundQueueManager().getQueuedRounds(), Phase.QUEUED);
		List<Issue> warnings;
		// Copied under the lock so serialization never sees publish changing the deque.
		synchronized (issues) { warnings = List.copyOf(issues); }
		return new Report(1, Instant.now().toString(), plugin.getDescription().getVersion(), Bukkit.getVersion(),
				Bukkit.getBukkitVersion(), System.getProperty("java.version"), 1,
				players.size(), manager.getClubhouse().available() ? "ready"
						: config.getBoolean("clubhouse.enabled", true) ? "unavailable" : "disabled",
				defaults, packStatus, pack, rounds.size(), rounds.values().stream().limit(LIVE_COURSE_LIMIT).toList(),
				List.copyOf(courses.values()), warnings);
	}

	private void addCurrent(Map<String, CourseEntry> entries, Collection<GameRound> rounds, Phase phase) {
		// Sorting by id keeps the report order stable from one run to the next.
		rounds.stream().sorted(Comparator.comparing(GameRound::getId)).forEach(round -> {
			if (round.getCourse() instanceof CourseImpl course) {
				entries.computeIfAbsent(round.getId(), ignored -> snapshot(round, course, phase));
			}
		});
	}

	private Path write(Report report) throws IOException {
		Files.createDirectories(directory);
		Path pending = Files.createTempFile(directory, "ndg-report-" + FILE_TIME.format(Instant.now()) + "-", ".tmp");
		// createTempFile adds a unique part to the timestamped prefix, and the final name only
		// swaps ".tmp" for ".json".
		Path file = pending.resolveSibling(pending.getFileName().toString().replace(".tmp", ".json"));
		try {
			Files.writeString(pending, JSON.toJson(report) + "\n");
			try {
				Files.move(pending, file, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException unsupported) {
				Files.move(pending, file);
			}
			return file;
		} finally {
			Files.deleteIfExists(pending);
		}
	}

	private void reply(CommandSender sender, String message) {
		// Runs as a scheduled task; the message is skipped for a player who has left, and is sent
		// only to senders with the ndg.admin.config permission.
		Bukkit.getScheduler().runTask(plugin, () -> {
			if (!(sender instanceof Player player) || player.isOnline()) {
				if (sender.hasPermission("ndg.admin.config")) sender.sendMessage(message);
			}
		});
	}
}
