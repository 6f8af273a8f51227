// Stand-in (not a real off-server store): a small HTTP file store on 127.0.0.1 for the plug-in's
// off-server backup copies (backups.offsite.url). It keeps what is uploaded in memory: PUT stores
// a new file and refuses to replace an existing one (412 Precondition Failed), GET and HEAD serve
// it back (404 when missing), and when an authorization value is given every request must carry
// it as its Authorization header (401 otherwise). Run it on its own with
// java standin.OffsiteStore <port> [authorization], or start one from a test.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class OffsiteStore {
    private final HttpServer server;
    private final String authorization;
    /** Request path to file bytes, e.g. "/backups/ndg-20260101-000000-0a1b2c3d.zip". */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Port 0 picks a free port; authorization null or blank accepts every request. */
    public OffsiteStore(int port, String authorization) throws IOException {
        this.authorization = authorization == null || authorization.isBlank() ? null : authorization.strip();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public OffsiteStore start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The URL to put in backups.offsite.url, with files kept under /backups/. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/backups/";
    }

    /** What was stored under a request path, or null. */
    public byte[] file(String path) {
        return files.get(path);
    }

    public Set<String> paths() {
        return Set.copyOf(files.keySet());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, null);
                return;
            }
            switch (exchange.getRequestMethod()) {
                case "PUT" -> {
                    byte[] body;
                    try (InputStream in = exchange.getRequestBody()) {
                        body = in.readAllBytes();
                    }
                    // putIfAbsent keeps the first upload, so a name is never replaced.
                    reply(exchange, files.putIfAbsent(path, body) == null ? 201 : 412, null);
                }
                case "GET" -> {
                    byte[] body = files.get(path);
                    reply(exchange, body == null ? 404 : 200, body);
                }
                case "HEAD" -> {
                    byte[] body = files.get(path);
                    if (body == null) {
                        reply(exchange, 404, null);
                    } else {
                        exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
                        exchange.sendResponseHeaders(200, -1);
                    }
                }
                default -> reply(exchange, 405, null);
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: java standin.OffsiteStore <port> [authorization]");
            System.exit(2);
        }
        OffsiteStore store = new OffsiteStore(Integer.parseInt(args[0]), args.length == 2 ? args[1] : null).start();
        System.out.println("Off-server store stand-in at " + store.url() + " (stop with Ctrl+C)");
    }
}
