/*
 * Restores data files from a backup archive in two stages. First, queue stores the archive name
 * and the fingerprint of a reviewed preview in a pending properties file. On the next startup,
 * applyOnStartup plans the restore again, checks the fingerprint, stages the target bytes and
 * takes a safety backup. It then writes a recovery journal and installs each changed file with an
 * atomic move. If the journal is still present at startup, an earlier apply stopped partway, so
 * rollback puts back each file's earlier content from the safety archive and deletes files that
 * did not exist before.
 */
package obvotia.normalDiscGolf.impl.admin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/** Durable pre-restore queue, recovery journal, and atomic byte-for-byte restore engine for {@link DataBackups}. */
public final class DataRestore {
	private static final LinkOption NOFOLLOW = LinkOption.NOFOLLOW_LINKS;

	private final DataBackups backups;
	private final Path data;
	private final Path pending;
	private final Path journal;

	public DataRestore(Path data, DataBackups backups) {
		// The root is made absolute and normalized so that destination paths, temp directories and
		// both metadata files all resolve against the same fixed directory.
		this.data = data.toAbsolutePath().normalize();
		this.backups = backups;
		this.pending = this.data.resolve("restore-pending.properties");
		this.journal = this.data.resolve("restore-in-progress.properties");
	}

	/** Durably schedules only the exact reviewed restore; it is applied on the next startup. */
	public void queue(String filename, String reviewed) throws IOException {
		// Only one restore can be pending at a time, and pendingArchive throws on a stored name
		// that fails validation, so a damaged request is never silently overwritten.
		if (pendingArchive() != null) throw new IOException("A restore is already scheduled. Cancel it before scheduling another.");
		// Called only for its checks: it throws if the archive's current plan no longer matches
		// the reviewed fingerprint or has no changes, so nothing is written in that case.
		reviewedPlan(filename, reviewed);
		Properties request = new Properties();
		request.setProperty("archive", filename);
		request.setProperty("preview", reviewed);
		write(pending, request);
	}

	public String pendingArchive() throws IOException {
		if (Files.notExists(pending, NOFOLLOW)) return null;
		String archive = read(pending).getProperty("archive");
		if (!DataBackups.archiveName(archive)) throw new IOException("Invalid pending restore archive.");
		return archive;
	}

	public boolean cancel() throws IOException {
		// Removes only the pending request and never touches a recovery journal; returns false
		// when nothing was queued.
		return Files.deleteIfExists(pending);
	}

	/** Rolls back an interrupted restore if needed, otherwise applies the durable pending restore exactly once. */
	public void applyOnStartup(Logger log) throws IOException {
		// A journal means an earlier apply stopped after changing data, so that restore is undone
		// and the pending request is dropped instead of being applied on top.
		if (!Files.notExists(journal, NOFOLLOW)) {
			rollback(log);
			Files.deleteIfExists(pending);
			return;
		}
		if (Files.notExists(pending, NOFOLLOW)) return;
		Properties request = read(pending);
		// The request is deleted before it is applied, so a request that fails or crashes partway
		// is never retried; this is what makes it run at most once.
		Files.delete(pending);
		String filename = request.getProperty("archive");
		try {
			apply(filename, reviewedPlan(filename, request.getProperty("preview")), log);
		} catch (IOException failure) {
			// The journal is written only after the safety backup, so its presence tells whether
			// any file may already have been replaced.
			if (!Files.notExists(journal, NOFOLLOW)) {
				log.log(Level.WARNING, "Restore could not finish. Rolling back the interrupted changes.", failure);
				try {
					rollback(log);
				} catch (IOException rollbackFailure) {
					// The journal is deleted only at the end of rollback, so after this failure it
					// remains and the next startup tries the rollback again.
					rollbackFailure.addSuppressed(failure);
					throw rollbackFailure;
				}
			} else {
				// Failures before the journal exists left every file untouched, so they are logged
				// and not rethrown.
				log.warning("Restore canceled before changing data. " + failure.getMessage());
			}
		}
	}

	private DataBackups.RestorePlan reviewedPlan(String filename, String reviewed) throws IOException {
		DataBackups.RestorePlan plan = backups.plan(filename);
		if (!plan.preview().fingerprint().equals(reviewed)) throw new IOException("The restore changes differ from the reviewed preview. Open a fresh preview.");
		if (plan.changes().isEmpty()) throw new IOException("This backup has no changes to restore.");
		return plan;
	}

	private void apply(String source, DataBackups.RestorePlan plan, Logger log) throws IOException {
		// A sorted copy gives the same order for staging, the journal and installation on every
		// run.
		TreeMap<String, DataBackups.RestoreChange> changes = new TreeMap<>(plan.changes());
		Path staged = Files.createTempDirectory(data.resolve("backups"), "restore-");
		try {
			TreeMap<String, String> desired = new TreeMap<>();
			changes.forEach((fileName, change) -> desired.put(fileName, change.after()));
			backups.stage(source, staged, desired);
			// Each live file must still hash to the plan's before value, where null means absent,
			// so a conflict aborts before the safety backup or any install.
			for (Map.Entry<String, DataBackups.RestoreChange> entry : changes.entrySet())
				if (!Objects.equals(hash(destination(entry.getKey())), entry.getValue().before()))
					throw new IOException("Restore target changed or conflicts with an existing file: " + entry.getKey());

			// Rollback restores from this safety archive, so it is verified to hold the before
			// hash of every file that existed.
			String safety = backups.create().filename();
			TreeMap<String, String> before = new TreeMap<>();
			changes.forEach((fileName, change) -> { if (change.before() != null) before.put(fileName, change.before()); });
			backups.verifyFiles(safety, before);
			Properties recovery = new Properties();
			recovery.setProperty("safety", safety);
			// Each entry reads "file.<name>" = "<before>|<after>", with "-" marking a file that
			// did not exist; for example, a new file gets "-|" followed by its after hash.
			changes.forEach((name, change) -> recovery.setProperty("file." + name, (change.before() == null ? "-" : change.before()) + "|" + change.after()));
			write(journal, recovery);
			log.info("Pre-restore backup created: " + safety);

			for (Map.Entry<String, DataBackups.RestoreChange> entry : changes.entrySet()) {
				String name = entry.getKey();
				Path target = destination(name);
				// Checked again just before each install, because a file may have changed since
				// the precheck.
				if (!Objects.equals(hash(target), entry.getValue().before())) throw new IOException("Restore target changed: " + name);
				install(staged.resolve(name), target);
			}
			// The journal is removed only after every install, so a crash before this point leaves
			// it in place for rollback.
			Files.delete(journal);
			log.info("Restored " + changes.size() + " NDG files from " + source + ". Pre-restore backup: " + safety);
		} finally {
			clean(staged, log);
		}
	}

	private void rollback(Logger log) throws IOException {
		Properties recovery = read(journal);
		String safety = recovery.getProperty("safety");
		if (!DataBackups.archiveName(safety)) throw new IOException("Invalid restore recovery archive.");
		TreeMap<String, String> undo = new TreeMap<>();
		ArrayList<Path> remove = new ArrayList<>();
		boolean found = false;
		for (String key : recovery.stringPropertyNames()) {
			if (!key.startsWith("file.")) continue;
			String name = key.substring(5);
			String[] hashes = recovery.getProperty(key).split("\\|", -1);
			// Every hash must be digits, a colon and 64 lowercase hex characters, and the name
			// must pass DataBackups.allowed, before any path is resolved from it.
			if (!DataBackups.allowed(name) || hashes.length != 2 || !hashes[1].matches("[0-9]+:[0-9a-f]{64}")
					|| !hashes[0].equals("-") && !hashes[0].matches("[0-9]+:[0-9a-f]{64}")) throw new IOException("Invalid restore recovery entry.");
			found = true;
			String before = hashes[0].equals("-") ? null : hashes[0];
			Path target = destination(name);
			String live = hash(target);
			// Files still at their before state were never reached and are skipped; files at their
			// after state are undone; any other content throws and keeps the journal.
			if (Objects.equals(before, live)) continue;
			if (!hashes[1].equals(live)) throw new IOException("Restore recovery found unexpected data at " + name + ".");
			if (before == null) remove.add(target);
			else undo.put(name, before);
		}
		if (!found) throw new IOException("The restore recovery journal contains no changes.");
		Path staged = Files.createTempDirectory(data.resolve("backups"), "recovery-");
		try {
			// Only files whose earlier content must come back are staged from the safety archive;
			// files that were new are deleted afterward.
			backups.stage(safety, staged, undo);
			for (String name : undo.keySet()) install(staged.resolve(name), destination(name));
			for (Path target : remove) Files.delete(target);
			Files.delete(journal);
			log.warning("Rolled back the interrupted NDG restore. Pre-restore backup: " + safety);
		} finally {
			clean(staged, log);
		}
	}

	/**
	 * Walks the name one segment at a time and rejects any existing ancestor that is not a real
	 * directory, without following links; the last segment's type is checked later by hash.
	 */
	private Path destination(String name) throws IOException {
		Path current = data;
		String[] parts = name.split("/");
		for (int i = 0; i < parts.length; i++) {
			if (Files.notExists(current, NOFOLLOW) || Files.isDirectory(current, NOFOLLOW)) current = current.resolve(parts[i]);
			else throw new IOException("Restore path has a non-directory parent: " + name);
		}
		return current;
	}

	private static String hash(Path target) throws IOException {
		// Returns null for a missing file, which matches a plan's null before value; links and
		// directories throw.
		if (Files.notExists(target, NOFOLLOW)) return null;
		if (!Files.isRegularFile(target, NOFOLLOW)) throw new IOException("Restore target is not a regular file: " + target.getFileName());
		try (InputStream in = Files.newInputStream(target, NOFOLLOW)) { return DataBackups.transfer(in, null, Files.size(target)); }
	}

	private static void install(Path source, Path target) throws IOException {
		Files.createDirectories(target.getParent());
		// The temp file sits in the target's directory so the move stays on one file system, and
		// force(true) makes the bytes durable before the target is replaced.
		Path temp = Files.createTempFile(target.getParent(), "ndg-restore-", ".tmp");
		try {
			try (InputStream in = Files.newInputStream(source); FileChannel out = FileChannel.open(temp, StandardOpenOption.WRITE)) {
				in.transferTo(Channels.newOutputStream(out));
				out.force(true);
			}
			Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// Removes the temp file when copying or moving fails; after a successful move this
			// does nothing.
			Files.deleteIfExists(temp);
		}
	}

	private static Properties read(Path file) throws IOException {
		Properties values = new Properties();
		try (InputStream in = Files.newInputStream(file, NOFOLLOW)) {
			// Reading one byte past the limit is enough to tell that the file is oversized.
			byte[] bytes = in.readNBytes(DataBackups.MANIFEST_LIMIT + 1);
			if (bytes.length > DataBackups.MANIFEST_LIMIT) throw new IOException("Restore metadata is too large.");
			values.load(new ByteArrayInputStream(bytes));
			return values;
		} catch (IllegalArgumentException invalid) {
			throw new IOException("Invalid restore metadata.", invalid);
		}
	}

	private static void write(Path file, Properties values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		values.store(bytes, "NormalDiscGolf restore");
		if (bytes.size() > DataBackups.MANIFEST_LIMIT) throw new IOException("Restore metadata is too large.");
		Path temp = Files.createTempFile(file.getParent(), "ndg-restore-", ".tmp");
		try {
			try (FileChannel out = FileChannel.open(temp, StandardOpenOption.WRITE)) {
				bytes.writeTo(Channels.newOutputStream(out));
				out.force(true);
			}
			Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			Files.deleteIfExists(temp);
		}
	}

	private static void clean(Path staged, Logger log) {
		try (Stream<Path> files = Files.walk(staged)) {
			// Reverse order deletes children before their directories; failures are only logged,
			// so cleanup never hides the restore's own result.
			for (Path path : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
		} catch (IOException | UncheckedIOException failure) {
			log.warning("Could not remove temporary restore files at " + staged.getFileName() + ".");
		}
	}
}
