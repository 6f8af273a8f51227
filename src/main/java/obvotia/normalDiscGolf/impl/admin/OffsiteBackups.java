/*
 * Copies backup archives to an HTTP(S) folder and checks every copy by SHA-256. put uploads with
 * If-None-Match and reports a 412 as false, readDigest takes the digest from a .sha256 companion,
 * and fetch streams a file through the digest, optionally into a local file. request and send
 * attach the Authorization header and turn transport, 401 and 403 failures into IOExceptions with
 * admin-facing text. upload, verify, download and probe combine these so that no file counts until
 * its bytes hash to the recorded digest. The HttpClient is created on first send and then reused.
 */
package obvotia.normalDiscGolf.impl.admin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Off-server copies of backup archives over HTTP(S). Each archive is stored under the configured
 * URL as &lt;file&gt; with a &lt;file&gt;.sha256 companion. Uploads ask the store never to replace an
 * existing file (If-None-Match: *, refused with 412), and every transfer is checked against the
 * recorded digest. The authorization header value comes from an environment variable, so no
 * secret is kept in config.yml.
 */
public final class OffsiteBackups {
    /**
     * Limit for opening a connection; TRANSFER_TIMEOUT is set separately on each request.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration TRANSFER_TIMEOUT = Duration.ofMinutes(10);
    /** A companion holds 64 hex digits, two spaces and the file name; anything longer is not one. */
    private static final int COMPANION_LIMIT = 256;
    /**
     * UTC, so probe names sort by time whatever the server's zone.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss").withZone(ZoneOffset.UTC);

    private final DataBackups backups;
    /** Null when no URL is set, which means off-server copies are disabled. */
    private final URI base;
    private final String authorizationEnv;
    /**
     * Created by send on first use, so building an instance whenever settings change opens
     * nothing.
     */
    private HttpClient client;

    /** Throws IllegalArgumentException, with a message for the admin, for settings that cannot work. */
    OffsiteBackups(DataBackups backups, String url, String authorizationEnv) {
        // Checked even when no URL is set, so a bad name fails the settings as a whole. Example:
        // NDG_BACKUP_AUTHORIZATION passes, while 2KEY and MY-KEY do not.
        if (!authorizationEnv.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Enter an environment variable name.");
        }
        this.backups = backups;
        // endpoint throws the same IllegalArgumentException for a bad URL, which
        // BackupTasks.offsite turns into a null store.
        this.base = endpoint(url);
        this.authorizationEnv = authorizationEnv;
    }

    /**
     * The folder URL files are stored under, or null for a blank setting. HTTPS is required;
     * plain HTTP is accepted only for this machine, where nothing crosses the network.
     */
    public static URI endpoint(String url) {
        // A null URL is treated like a blank one, which disables copies.
        String value = url == null ? "" : url.strip();
        if (value.isEmpty()) return null;
        URI uri;
        try {
            // Malformed text is rejected here. A relative URI parses but has no host, so it is
            // rejected below.
            uri = new URI(value);
        } catch (URISyntaxException invalid) {
            throw new IllegalArgumentException("Enter an absolute HTTPS URL for the off-server store.");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost();
        if (host == null || uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Use a URL with a host and no user name, password, query, or fragment. "
                    + "Put the credentials in the variable named by backups.offsite.authorization-env.");
        }
        // Only these exact host spellings count as local; URI.getHost keeps the brackets around
        // IPv6 literals, hence [::1].
        boolean local = host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1") || host.equals("[::1]");
        if (!scheme.equals("https") && !(scheme.equals("http") && local)) {
            throw new IllegalArgumentException("Use an HTTPS URL. Plain HTTP is accepted only for localhost.");
        }
        // The URL names a folder, so archive names resolve beneath it rather than beside it.
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (!path.endsWith("/")) path += "/";
        // Rebuilt from raw parts, which keeps percent-escapes as written and lower-cases the
        // scheme.
        return URI.create(scheme + "://" + uri.getRawAuthority() + path);
    }

    public boolean enabled() {
        return base != null;
    }

    /**
     * Uploads a synthetic ZIP and its companion, reads both back, and checks that a second upload
     * under the same name is refused. Returns the synthetic file name; the files stay on the store.
     */
    public String probe() throws IOException {
        // The UTC stamp plus eight random hex characters makes a clash with an earlier probe
        // unlikely, which matters because put never overwrites.
        String filename = "ndg-probe-" + STAMP.format(Instant.now()) + "-"
                + UUID.randomUUID().toString().substring(0, 8) + ".zip";
        byte[] archive = probeArchive();
        String digest = HexFormat.of().formatHex(CourseUpgradeCheck.sha256().digest(archive));
        // put returns false only on 412, so a refusal of either upload means the name already
        // exists.
        if (!put(filename, HttpRequest.BodyPublishers.ofByteArray(archive))
                || !put(filename + ".sha256", companion(filename, digest))) {
            throw new IOException("The off-server store already holds " + filename + ". Run the probe again.");
        }
        // Checks both the companion read back and the digest of the archive bytes served back, so
        // a store that alters either one is caught.
        if (!digest.equals(readDigest(filename)) || !digest.equals(fetch(filename, null))) {
            throw new IOException("The off-server store returned different bytes for " + filename + ".");
        }
        // A repeat put must come back 412. A 2xx means the store ignored If-None-Match, and any
        // other status throws from put itself.
        if (put(filename, HttpRequest.BodyPublishers.ofByteArray(archive))) {
            throw new IOException("The off-server store replaced an existing file. It must refuse "
                    + "uploads with If-None-Match: * to an existing name (HTTP 412).");
        }
        return filename;
    }

    /** Uploads a local backup and its companion, then reads the digest back. Returns the digest. */
    public String upload(String filename) throws IOException {
        // The digest is computed from the local file before anything is sent, reading it once
        // without keeping its bytes.
        Path archive = backups.verifiedArchive(filename);
        String digest;
        try (InputStream in = Files.newInputStream(archive)) {
            digest = digest(in, OutputStream.nullOutputStream());
        }
        // ofFile streams the archive from disk again for the upload.
        boolean created = put(filename, HttpRequest.BodyPublishers.ofFile(archive));
        // A file already under this name may be the remains of an earlier attempt, so it counts
        // only when its bytes are this backup's; the companion is not written for anything else.
        if (!created && !digest.equals(fetch(filename, null))) {
            throw new IOException("An off-server file named " + filename + " already exists with other contents.");
        }
        // The companion's put result is ignored. An existing companion is accepted here and judged
        // by the read-back below.
        put(filename + ".sha256", companion(filename, digest));
        // Example: a companion left by another upload with a different digest fails here, even
        // though the archive itself matched.
        if (!digest.equals(readDigest(filename))) {
            throw new IOException("The off-server SHA-256 file for " + filename + " does not match the local backup.");
        }
        return digest;
    }

    /** Reads the off-server archive through and checks it against its companion. Returns the digest. */
    public String verify(String filename) throws IOException {
        // The name is checked before any request, so nothing is fetched for a name that is not a
        // backup archive.
        if (!DataBackups.archiveName(filename)) throw new IOException("Enter a backup ZIP filename.");
        // The companion is read first, so a missing one stops with a 404 message before the
        // archive is transferred.
        String recorded = readDigest(filename);
        if (!recorded.equals(fetch(filename, null))) {
            throw new IOException("The off-server copy of " + filename + " does not match its SHA-256 file.");
        }
        return recorded;
    }

    /**
     * Downloads an archive beside the local backups, checks it against its companion and the
     * backup manifest, and only then files it under its name. Returns the digest.
     */
    public String download(String filename) throws IOException {
        // Refuses a bad name or one a local backup already has before anything is transferred.
        Path temp = backups.downloadTemp(filename);
        try {
            String recorded = readDigest(filename);
            // The bytes are written to temp as they are hashed, so the check needs no second read.
            if (!recorded.equals(fetch(filename, temp))) {
                throw new IOException("The downloaded " + filename + " does not match its off-server SHA-256 file.");
            }
            backups.importDownload(filename, temp);
            return recorded;
        } finally {
            // Already moved away after a successful import.
            Files.deleteIfExists(temp);
        }
    }

    /** True when the store took the file, false when it refused because the name exists (412). */
    private boolean put(String name, HttpRequest.BodyPublisher body) throws IOException {
        // With If-None-Match: * the server is asked to refuse if any file already exists under
        // that name.
        HttpResponse<Void> response = send(request(name).header("If-None-Match", "*").PUT(body).build(),
                HttpResponse.BodyHandlers.discarding());
        if (response.statusCode() == 412) return false;
        // Example: 201 or 204 count as taken, while 409 or 500 throw with the status in the
        // message.
        if (response.statusCode() / 100 != 2) throw status(response.statusCode(), name);
        return true;
    }

    /** The digest recorded in a file's companion. */
    private String readDigest(String name) throws IOException {
        HttpResponse<InputStream> response = send(request(name + ".sha256").GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        // The body is closed on every path, including the error statuses, which releases the
        // connection.
        try (InputStream in = response.body()) {
            if (response.statusCode() == 404) throw new IOException("No off-server SHA-256 file for " + name + ".");
            if (response.statusCode() != 200) throw status(response.statusCode(), name + ".sha256");
            String text = new String(in.readNBytes(COMPANION_LIMIT), StandardCharsets.UTF_8).strip();
            // The sha256sum layout: the digest first, then the name.
            String digest = text.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
            // A blank or cut-off body yields an empty or short first word and fails this 64-digit
            // check.
            if (!digest.matches("[0-9a-f]{64}")) throw new IOException("The off-server SHA-256 file for " + name + " is not valid.");
            return digest;
        }
    }

    /** Streams an off-server file through SHA-256, into target when one is given. */
    private String fetch(String name, Path target) throws IOException {
        HttpResponse<InputStream> response = send(request(name).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = response.body()) {
            if (response.statusCode() == 404) throw new IOException("No off-server backup named " + name + ".");
            if (response.statusCode() != 200) throw status(response.statusCode(), name);
            // A given target is created or truncated by newOutputStream; with no target the bytes
            // are only hashed.
            try (OutputStream out = target == null ? OutputStream.nullOutputStream() : Files.newOutputStream(target)) {
                return digest(in, out);
            }
        }
    }

    private HttpRequest.Builder request(String name) {
        // resolve stays beneath the folder because endpoint always ends base with a slash.
        HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve(name)).timeout(TRANSFER_TIMEOUT);
        // Read at each request, so the secret is never copied into the settings or kept here.
        String authorization = System.getenv(authorizationEnv);
        // A missing or blank variable sends no Authorization header at all, so a store without
        // authorization still works.
        if (authorization != null && !authorization.isBlank()) request.header("Authorization", authorization.strip());
        return request;
    }

    private <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> body) throws IOException {
        if (client == null) client = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
        HttpResponse<T> response;
        try {
            response = client.send(request, body);
        } catch (InterruptedException interrupted) {
            // The InterruptedException cleared the thread's interrupt flag, so it is set again
            // before the IOException is thrown.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("The off-server transfer was interrupted.");
        } catch (IOException failure) {
            // Connection failures often carry no message of their own.
            throw new IOException("Could not reach the off-server store at " + base.getHost() + ". "
                    + (failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage()), failure);
        }
        // Checked here for every request, so put, readDigest and fetch never see an authorization
        // refusal as a plain status.
        if (response.statusCode() == 401 || response.statusCode() == 403) {
            // Only streaming responses have a body to close; a discarding handler's body is null
            // and skips this.
            if (response.body() instanceof InputStream in) in.close();
            throw new IOException("The off-server store refused the authorization. Check the environment variable "
                    + authorizationEnv + ".");
        }
        return response;
    }

    private static IOException status(int code, String name) {
        return new IOException("The off-server store answered HTTP " + code + " for " + name + ".");
    }

    private static HttpRequest.BodyPublisher companion(String filename, String digest) {
        // Two spaces between digest and name is the sha256sum layout, so the companion also works
        // with sha256sum -c.
        return HttpRequest.BodyPublishers.ofString(digest + "  " + filename + "\n", StandardCharsets.UTF_8);
    }

    /** The SHA-256 of everything read from in, copied into out as it passes. */
    private static String digest(InputStream in, OutputStream out) throws IOException {
        MessageDigest digest = CourseUpgradeCheck.sha256();
        // Reads in 16 KiB chunks, so memory use stays fixed however large the archive is.
        byte[] buffer = new byte[16 * 1024];
        // read returns -1 only at the end of the stream; a zero-length read just loops again.
        for (int count; (count = in.read(buffer)) >= 0;) {
            digest.update(buffer, 0, count);
            out.write(buffer, 0, count);
        }
        // Lower-case hex, the same form readDigest produces, so the equals checks compare like
        // with like.
        return HexFormat.of().formatHex(digest.digest());
    }

    /** A small real ZIP, so the store is tested with the kind of file it will hold. */
    private static byte[] probeArchive() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The ZIP stream must be closed before toByteArray, or the central directory would be
        // missing from the bytes.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("ndg-probe.txt"));
            // The time in the entry makes each probe's bytes, and so its digest, different from
            // earlier probes.
            zip.write(("NormalDiscGolf off-server probe " + Instant.now() + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
