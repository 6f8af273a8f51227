/*
 * Checks an admin-entered pack URL, then checks that what it serves is byte-identical to the
 * exported ZIP. endpoint turns raw input into a URI, or throws IllegalArgumentException with a
 * message meant for the user. check takes that URI and fetches it with a fresh HttpClient. It
 * turns every outcome, success or failure, into a Result whose message names the exported file.
 */
package obvotia.normalDiscGolf.impl.admin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/** The setup wizard's check that an HTTPS pack URL serves exactly the exported pack. */
public final class PackVerification {
    /**
     * Used as both the connect timeout and the request timeout, so a silent host fails in each
     * stage after about thirty seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    public record Result(boolean matches, String message) {}

    private PackVerification() {}

    /** Players download the pack from this URL, so it must be HTTPS with a host and no credentials. */
    public static URI endpoint(String input) {
        // Null and blank input give the same first error, and spaces around a pasted link are
        // dropped before parsing.
        String value = input == null ? "" : input.strip();
        if (value.isEmpty()) throw new IllegalArgumentException("Enter the HTTPS URL for the exported ZIP.");
        URI uri;
        try {
            uri = new URI(value);
        } catch (URISyntaxException invalid) {
            throw new IllegalArgumentException("Enter a valid HTTPS URL for the exported ZIP.");
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Use an HTTPS URL with a host name and no user name, password, or fragment.");
        }
        return uri;
    }

    /**
     * Downloads the URL as a client would and compares it byte for byte with the export. Every
     * outcome, failures included, becomes a Result, because this runs off the main thread.
     */
    public static Result check(URI endpoint, Path export, byte[] expected) {
        String file = export.getFileName().toString();
        HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT)
                // Hosts often redirect downloads; NORMAL never follows HTTPS down to HTTP.
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpRequest request = HttpRequest.newBuilder(endpoint).timeout(TIMEOUT).GET().build();
        try {
            // The body is streamed, so no more than expected.length + 1 bytes are ever read,
            // however large the served file is.
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = response.body()) {
                // Only 200 passes; any other status fails, including other 2xx codes such as 206.
                if (response.statusCode() != 200) {
                    return new Result(false, "The pack URL answered HTTP " + response.statusCode()
                            + ". Upload " + file + " and check the link.");
                }
                // One byte past the expected size is enough to tell a larger file apart.
                byte[] served = in.readNBytes(expected.length + 1);
                // With a 1000-byte export, a 1000-byte body compares equal. A 1001-byte or larger
                // body returns 1001 bytes and differs, and a shorter body returns fewer bytes and
                // also differs.
                if (Arrays.equals(served, expected)) {
                    // Locale.ROOT keeps the decimal point the same on every server; for example,
                    // 1536 bytes shows as 1.5 KB.
                    return new Result(true, String.format(Locale.ROOT,
                            "The HTTPS download matches %s (%.1f KB). Restart the server to use it.",
                            file, expected.length / 1024.0));
                }
                return new Result(false, "The HTTPS download differs from " + file
                        + ". Upload the current file from " + export + " again.");
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the calling thread still sees the interruption after
            // this returns.
            Thread.currentThread().interrupt();
            return new Result(false, "The pack download check was interrupted.");
        } catch (IOException | RuntimeException failure) {
            // RuntimeException is caught as well, so nothing escapes to the background thread; an
            // exception with no message is reported by its class name.
            return new Result(false, "Could not download the pack URL. "
                    + (failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage()));
        }
    }
}
