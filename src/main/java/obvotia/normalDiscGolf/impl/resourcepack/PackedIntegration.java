/*
 * Builds the disc golf resource pack as an in-memory zip, saves it to the plugin data folder and
 * publishes its bytes, SHA-1 and ETag together as one record that the optional JDK HttpServer
 * reads on its own threads. The constructor reads the config, builds the pack, validates the
 * delivery URL and, when serving, starts the server before any player can be offered the pack.
 * Each player's state is stored in a map: send() records the offer, and status events from the
 * client then move the state forward. delivery() combines that map with the config flags, the
 * player's eligibility and the URL, and loaded(), texturedMenus(), ready() and send() all build on
 * it. close() stops the server and clears every stored state.
 */
package obvotia.normalDiscGolf.impl.resourcepack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.disc.DiscCatalog;
import obvotia.normalDiscGolf.impl.disc.DiscFlightResolver;
import obvotia.normalDiscGolf.impl.listener.RoundPlayerListener;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * Builds and distributes the disc golf resource pack and tracks, per player,
 * whether the pack is loaded so the GUIs can show textured menus or fall back
 * to vanilla icons.
 *
 * When serving is enabled, a built-in HTTP server hands out the pack; it binds
 * to the loopback interface only when the delivery URL points at a loopback host.
 */
public final class PackedIntegration implements Listener, AutoCloseable {

    /**
     * Per-player pack state. DISABLED, LOCAL_ONLY and UNAVAILABLE are only ever computed by
     * delivery() and never stored in the map. AVAILABLE is only the default for a player with no
     * entry; the remaining states are written by send() or by status events.
     */
    public enum Delivery {
        DISABLED ("Vanilla icons · pack disabled",
                "This server has disabled custom disc models."),
        LOCAL_ONLY ("Vanilla icons · local pack only",
                "Custom models are offered only to players connecting from the server machine."),
        UNAVAILABLE ("Vanilla icons · pack unavailable",
                "The server could not offer its pack. Ask an admin to check the pack settings."),
        AVAILABLE ("Vanilla icons · click to load",
                "Use /ndg pack retry to load the disc models."),
        OFFERED ("Pack offered",
                "Accept the server resource pack prompt in Minecraft."),
        DOWNLOADING ("Downloading the pack",
                "Minecraft is downloading the disc models."),
        APPLYING ("Applying the pack",
                "Minecraft downloaded the pack and is applying the disc models."),
        LOADED ("Custom disc models active",
                "Parkland disc models are active."),
        DECLINED ("Pack declined · click to retry",
                "Enable server resource packs in Minecraft and use /ndg pack retry."),
        FAILED_DOWNLOAD ("Download failed · click to retry",
                "Minecraft could not download the pack. Use /ndg pack retry."),
        FAILED_RELOAD ("Pack could not load · click to retry",
                "Minecraft downloaded the pack but could not apply it. Use /ndg pack retry."),
        REMOVED ("Pack removed · click to retry",
                "Minecraft removed the pack. Use /ndg pack retry.");

        private final String label;
        private final String guidance;

        Delivery(String label, String guidance) {
            this.label = label;
            this.guidance = guidance;
        }

        public String label() { return label; }
        public String guidance() { return guidance; }

        /**
         * States between an offer and a final outcome. status() accepts client events only while a
         * player is in one of these states or in LOADED.
         */
        private boolean pending() {
            return this == OFFERED || this == DOWNLOADING || this == APPLYING;
        }

        /**
         * The states from which send() may make a new offer. Pending states and LOADED block a
         * duplicate offer, and the three computed states block it because no offer is possible.
         */
        private boolean canOffer() {
            return this == AVAILABLE || this == DECLINED || this == FAILED_DOWNLOAD
                    || this == FAILED_RELOAD || this == REMOVED;
        }
    }

    /** One wire representation, read by the HTTP thread and rebuilt atomically. */
    private record PackArchive(byte[] bytes, byte[] hash, String etag) { }

    /**
     * Fixed pack id that is sent with every offer and checked in status(), so status events for
     * any other server pack are ignored.
     */
    private static final UUID PACK_UUID =
            UUID.fromString("454c9909-7092-4e6b-bd65-f799099b1ab1");

    private final NormalDiscGolfPlugin plugin;
    private final DiscCatalog catalog;
    private final LegacyDiscModels legacyModels;

    private final String packUrl;
    private final boolean enabled;
    private final boolean menuTextures;
    private final boolean nativeDiscShaders;
    private final boolean nativeMenuShaders;
    /**
     * True when the validated URL host is a loopback host. If URL validation fails, it keeps the
     * automatic-local value; packUrl is then blank, but non-local players still see LOCAL_ONLY.
     */
    private final boolean localOnly;
    private final boolean required;

    /**
     * Volatile so the HTTP threads see each record that savePack() publishes. Readers take one
     * snapshot of the reference and use only that.
     */
    private volatile PackArchive archive;
    /**
     * Stays null when serving is off or the URL check fails before the server starts; close()
     * checks for this.
     */
    private HttpServer server;
    /** UUID → delivery state, read from the main thread. */
    private final Map<UUID, Delivery> deliveries = new HashMap<>();

    public PackedIntegration(NormalDiscGolfPlugin plugin, DiscCatalog catalog) throws IOException {
        this.plugin = plugin;
        this.catalog = catalog;
        // Custom-model-data models are only used on 1.19.4 servers.
        this.legacyModels = Bukkit.getBukkitVersion().startsWith("1.19.4-")
                ? new LegacyDiscModels(catalog) : null;

        var config = plugin.getConfig();
        this.enabled = config.getBoolean("resource-pack.enabled", true);
        this.menuTextures = config.getBoolean("resource-pack.menu-textures", true);
        // Both native shader options are forced off when the legacy custom-model-data models are
        // in use.
        this.nativeDiscShaders =
                legacyModels == null && config.getBoolean("resource-pack.native-disc-shaders", false);
        this.nativeMenuShaders = legacyModels == null && menuTextures
                && config.getBoolean("resource-pack.native-menu-shaders", false);
        var serve = config.getBoolean("resource-pack.serve", true);
        var port = config.getInt("resource-pack.port", 8088);
        var configuredUrl = config.getString("resource-pack.url", "").trim();
        var automaticLocal = enabled && configuredUrl.isEmpty() && serve
                && config.getBoolean("resource-pack.local-auto", true);
        var requestedUrl = automaticLocal ? "http://127.0.0.1:" + port + "/ndg/pack.zip" : configuredUrl;
        // Automatic local delivery reads local-required (default true); any other setup reads
        // required (default false).
        this.required = automaticLocal
                ? config.getBoolean("resource-pack.local-required", true)
                : config.getBoolean("resource-pack.required", false);

        // The pack is built before the server starts, so the archive is never null when
        // servePack() first reads it. It is built even when the pack is disabled.
        savePack();
        var loopbackOnly = automaticLocal;
        var deliveryUrl = "";
        if (enabled && !requestedUrl.isBlank()) {
            try {
                var uri = URI.create(requestedUrl);
                // Rejects schemes other than HTTP(S) and URIs without a host. Malformed syntax
                // makes URI.create throw IllegalArgumentException, which the catch below also
                // handles.
                if ((!"http".equalsIgnoreCase(uri.getScheme())
                        && !"https".equalsIgnoreCase(uri.getScheme()))
                        || uri.getHost() == null) {
                    throw new IllegalArgumentException("resource-pack.url must be an absolute HTTP(S) URL");
                }
                loopbackOnly = isLoopbackHost(uri.getHost());
                if (serve) {
                    // The server is started whenever serve is on, even for a remote host. In that
                    // case it binds on every interface.
                    startServer(uri.getHost(), loopbackOnly, port);
                }
                // Set only after validation and server start succeed. Any failure leaves the URL
                // blank, so eligible players get UNAVAILABLE and send() makes no offer.
                deliveryUrl = requestedUrl;
            } catch (IOException | IllegalArgumentException e) {
                plugin.getLogger().warning("Could not offer the disc models: " + e.getMessage());
            }
        } else if (enabled && required) {
            plugin.getLogger().warning("The disc golf pack is required but no delivery URL is configured.");
        }
        this.localOnly = loopbackOnly;
        this.packUrl = deliveryUrl;
        // Registered last, so status and quit events only reach a fully built instance.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    private void startServer(String host, boolean loopbackOnly, int port) throws IOException {
        // The port is checked only when serving. An out-of-range value throws
        // IllegalArgumentException, which the constructor logs, leaving the URL blank.
        if (port < 1 || port > 65_535) {
            throw new IllegalArgumentException("resource-pack.port must be between 1 and 65535");
        }
        var loopback = host.equalsIgnoreCase("localhost") ? "127.0.0.1" : host;
        // A non-loopback host binds the wildcard address, so the pack is reachable on every
        // interface at this port.
        var bind = loopbackOnly ? new InetSocketAddress(loopback, port) : new InetSocketAddress(port);
        // A backlog of 0 asks the JDK for its system default.
        server = HttpServer.create(bind, 0);
        server.createContext("/ndg/pack.zip", this::servePack);
        server.start();
    }

    private void servePack(HttpExchange exchange) throws IOException {
        // Try-with-resources closes the exchange on every return path, including early errors.
        try (exchange) {
            // HttpServer contexts match by path prefix, so a path such as /ndg/pack.zip/extra
            // reaches this method and gets a 404 here.
            if (!exchange.getRequestURI().getPath().equals("/ndg/pack.zip")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // Method names are compared case-sensitively, so "get" is answered with 405.
            var head = exchange.getRequestMethod().equals("HEAD");
            if (!head && !exchange.getRequestMethod().equals("GET")) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                exchange.sendResponseHeaders(405, -1);
                return;
            }

            // Reading the volatile once keeps the bytes and the ETag from the same archive, even
            // if savePack() publishes a new one during the request.
            var current = archive;
            var bytes = current.bytes();
            var etag = current.etag();
            var headers = exchange.getResponseHeaders();
            headers.set("Content-Type", "application/zip");
            headers.set("Cache-Control", "no-cache");
            headers.set("ETag", etag);
            // Each If-None-Match value is split on commas and stripped. A match on the exact tag,
            // its weak W/ form or * returns 304. For example, with the ETag "def", the header
            // "abc", W/"def" matches on its second token.
            var cached = exchange.getRequestHeaders().getOrDefault("If-None-Match", List.of());
            if (cached.stream().flatMap(value -> Arrays.stream(value.split(",")))
                    .map(String::strip)
                    .anyMatch(tag -> tag.equals(etag) || tag.equals("W/" + etag) || tag.equals("*"))) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            // Set explicitly so a HEAD response still reports the full size.
            headers.set("Content-Length", Integer.toString(bytes.length));
            // A length of -1 means no body follows, which is used for HEAD.
            exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
            if (!head) {
                exchange.getResponseBody().write(bytes);
            }
        }
    }

    /**
     * Rebuilds the whole pack from the catalog and current options. Entries written in the same
     * order with fixed timestamps give the same bytes, and so the same hash and ETag.
     */
    public void savePack() throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            entry(zip, "pack.mcmeta", legacyModels != null
                    ? "{\"pack\":{\"pack_format\":13,\"description\":\"Normal Disc Golf • Parkland\"}}"
                    // The shader overlay entry is added only when a native shader option is on.
                    : """
                        {"pack":{"pack_format":64,"supported_formats":[64,97],
                        "min_format":[64,0],"max_format":[97,1],"description":"Normal Disc Golf • Parkland"}%s}
                        """.formatted(nativeDiscShaders || nativeMenuShaders
                    ? NativeDiscShaders.OVERLAY_METADATA : ""));
            DiscPackModels.write(zip, catalog);
            MenuTextures.write(zip);
            if (legacyModels != null) {
                legacyModels.write(zip);
            }
            if (nativeDiscShaders || nativeMenuShaders) {
                NativeDiscShaders.writeShader(zip, plugin);
            }
            if (nativeDiscShaders) {
                NativeDiscShaders.writeDiscs(zip, catalog);
            }
            if (nativeMenuShaders) {
                MenuTextures.writeShaderIcons(zip);
            }
        }
        // The SHA-1 covers the complete zip and is sent with each offer, so it must match the
        // bytes the server hands out.
        var data = bytes.toByteArray();
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must support SHA-1, so this only guards a checked exception.
            throw new IllegalStateException(impossible);
        }
        var directory = plugin.getDataFolder().toPath();
        Files.createDirectories(directory);
        // Overwrites the previous file. A write failure throws before the new archive is
        // published, so the old one stays in service.
        Files.write(directory.resolve("NormalDiscGolfPack.zip"), data);
        // Publish only after the bytes have been written.
        archive = new PackArchive(data, hash, "\"" + HexFormat.of().formatHex(hash) + "\"");
    }

    /**
     * Text entries are stored as UTF-8.
     */
    static void entry(ZipOutputStream zip, String name, String content) throws IOException {
        entry(zip, name, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Store a normalized timestamp so identical content produces identical bytes. */
    static void entry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        var entry = new ZipEntry(name);
        entry.setTime(0L);
        zip.putNextEntry(entry);
        zip.write(content);
        zip.closeEntry();
    }

    /** Copy the immutable archive that matches {@link #getHash()}. */
    public byte[] getBytes() { return archive.bytes().clone(); }

    /** Legacy 1.19.4 custom-model-data models, or {@code null} on other versions. */
    LegacyDiscModels legacyModels() { return legacyModels; }
    boolean nativeDiscShaders() { return nativeDiscShaders; }

    /** SHA-1 of the archive returned by {@link #getBytes()}. */
    public byte[] getHash() { return archive.hash().clone(); }

    /** The URL the pack is offered at, or blank when it is not offered. */
    public String getPackUrl() { return packUrl; }
    /** Whether offers are limited to players connecting from loopback. */
    public boolean isLocalOnly() { return localOnly; }

    /** Non-secret, aggregate delivery summary for administrator diagnostics. */
    public record DiagnosticState(String delivery, boolean required, String sha1,
                                  String modelFormat, boolean texturedMenus,
                                  boolean nativeDiscShaders, boolean nativeMenuShaders,
                                  Map<Delivery, Integer> clientCounts) { }

    /**
     * Counts only the states present among the given players; states with no players are absent
     * from the map.
     */
    public DiagnosticState diagnosticState(Collection<? extends Player> players) {
        var counts = new EnumMap<Delivery, Integer>(Delivery.class);
        for (var player : players) {
            counts.merge(delivery(player), 1, Integer::sum);
        }
        var status = !enabled ? "disabled"
                : packUrl.isBlank() ? "unavailable"
                : localOnly ? "local-only"
                : packUrl.regionMatches(true, 0, "https://", 0, 8) ? "remote-https" : "remote-http";
        // The pack is reported as required only while it is enabled.
        return new DiagnosticState(status, enabled && required, HexFormat.of().formatHex(getHash()),
                legacyModels == null ? "item-model" : "custom-model-data",
                menuTextures, nativeDiscShaders, nativeMenuShaders, Map.copyOf(counts));
    }

    /** The delivery state for one player. A blank URL yields {@link Delivery#UNAVAILABLE}. */
    public Delivery delivery(Player player) {
        // Order matters: a non-local player on a local-only server gets LOCAL_ONLY even when the
        // URL is blank.
        if (!enabled) {
            return Delivery.DISABLED;
        }
        if (!eligible(player)) {
            return Delivery.LOCAL_ONLY;
        }
        if (packUrl.isBlank()) {
            return Delivery.UNAVAILABLE;
        }
        // A player with no entry, such as a new arrival or someone who rejoined, gets AVAILABLE.
        return deliveries.getOrDefault(player.getUniqueId(), Delivery.AVAILABLE);
    }

    /** Whether this particular client is currently rendering the packed models. */
    public boolean loaded(Player player) {
        return delivery(player) == Delivery.LOADED;
    }

    /** Whether this particular client currently receives textured GUI menus. */
    public boolean texturedMenus(Player player) {
        return menuTextures && loaded(player);
    }

    /** Whether the player satisfies the pack requirement, if any. */
    public boolean ready(Player player) {
        // True whenever no requirement applies to this player, including players who cannot be
        // offered the pack at all.
        return !enabled || !required || !eligible(player) || loaded(player);
    }

    private boolean eligible(Player player) {
        if (!localOnly) {
            return true;
        }
        // A player with no known socket or address counts as not local.
        var socket = player.getAddress();
        return socket != null
                && socket.getAddress() != null
                && socket.getAddress().isLoopbackAddress();
    }

    /**
     * Accepts "localhost" in any case, dotted 127.x.x.x forms, and ::1 with or without the
     * brackets that URI.getHost keeps for IPv6.
     */
    private static boolean isLoopbackHost(String host) {
        return host.equalsIgnoreCase("localhost")
                || host.matches("127(?:\\.\\d{1,3}){3}")
                || host.equals("[::1]")
                || host.equals("::1");
    }

    /** Offers the pack to the player; returns whether an offer was sent. */
    public boolean send(Player player) {
        // Blocks a second offer while one is pending or the pack is already loaded.
        if (!delivery(player).canOffer()) {
            return false;
        }
        PackRequest.send(player, PACK_UUID, packUrl, getHash(),
                "Parkland disc models and colors", required);
        // Recorded after the request is sent, which lets the following status events move past
        // OFFERED.
        deliveries.put(player.getUniqueId(), Delivery.OFFERED);
        return true;
    }

    @EventHandler
    public void status(PlayerResourcePackStatusEvent event) {
        if (!PackRequest.matches(event, PACK_UUID)) {
            return;
        }
        var player = event.getPlayer();
        var id = player.getUniqueId();
        var previous = deliveries.get(id);
        // Events are ignored unless an offer is pending or the pack is loaded. For example, after
        // DECLINED a late ACCEPTED changes nothing until send() is called again.
        if (previous == null || !(previous.pending() || previous == Delivery.LOADED)) {
            return;
        }
        // Status names that are not listed map to null and are dropped below.
        var next = switch (event.getStatus().name()) {
            case "ACCEPTED" -> Delivery.DOWNLOADING;
            case "DOWNLOADED" -> Delivery.APPLYING;
            case "SUCCESSFULLY_LOADED" -> Delivery.LOADED;
            case "DECLINED" -> Delivery.DECLINED;
            case "FAILED_DOWNLOAD", "INVALID_URL" -> Delivery.FAILED_DOWNLOAD;
            case "FAILED_RELOAD" -> Delivery.FAILED_RELOAD;
            case "DISCARDED" -> Delivery.REMOVED;
            default -> null;
        };
        // Ignore unknown status names and out-of-order events: once a newer
        // state has been accepted, a delayed "downloading" event must not
        // regress the state.
        if (next == null || previous == next
                || (previous == Delivery.LOADED && next.pending())
                || (previous == Delivery.APPLYING && next == Delivery.DOWNLOADING)) {
            return;
        }
        // The in-round disc models need a refresh only when the state enters or leaves LOADED. For
        // example, LOADED to REMOVED swaps the disc models back to vanilla.
        deliveries.put(id, next);
        refreshModels(player, previous == Delivery.LOADED || next == Delivery.LOADED);
        // LOADED gets a confirmation and retryable outcomes get guidance; intermediate steps send
        // no message.
        if (next == Delivery.LOADED) {
            player.sendMessage("§aParkland disc models are ready.");
        } else if (next.canOffer()) {
            player.sendMessage((required
                    ? "§eThe disc golf pack is required. "
                    : "§eUsing vanilla disc icons. ") + next.guidance());
        }
    }

    /**
     * Disc models are refreshed only for a player in an active round whose rendering changed. Open
     * GUIs are refreshed on every state change.
     */
    private void refreshModels(Player player, boolean modelsChanged) {
        if (modelsChanged && DiscFlightResolver.findActiveRound(player) != null) {
            RoundPlayerListener.refreshDiscModels(player);
        }
        NDGManager.getInstance().getGuiManager().refreshForPack(player);
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // Dropping the entry means the next session starts from AVAILABLE.
        deliveries.remove(event.getPlayer().getUniqueId());
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        if (server != null) {
            server.stop(0);
        }
        deliveries.clear();
    }
}
