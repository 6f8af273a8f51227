/*
 * Checks the resource pack flow from start to finish: the offer a joining player gets, the HTTP
 * responses of the plug-in's pack server, how pack status events and /ndg pack retry move a
 * player's state, and how loading or discarding the pack changes an open menu's title. Requests go
 * through one shared java.net.http client to the URL taken from the offer. The said helper clears
 * a player's chat before each line so that only that line's replies are compared.
 */
package obvotia.normalDiscGolf.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import obvotia.normalDiscGolf.PluginTest;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The resource pack: offered on join, served by the built-in web server, status events, /ndg pack. */
class PackTest extends PluginTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Headers are passed as name, value pairs, which the builder requires to come in even numbers.
     * Bodies are read as bytes so the hash can be checked.
     */
    private static HttpResponse<byte[]> request(String url, String method, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody());
        if (headers.length > 0) request.headers(headers);
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String said(String name, String line) {
        clear(name);
        run(line);
        return chat(name);
    }

    @Test
    void joinOffersThePackTheWebServerServes() throws Exception {
        run("join Alice");
        List<StandInPlayer.PackOffer> offers = player("Alice").packOffers();
        assertEquals(1, offers.size());
        StandInPlayer.PackOffer offer = offers.get(0);
        int port = plugin.getConfig().getInt("resource-pack.port");
        // The pack is served on loopback, on the configured port, under /ndg/pack.zip.
        assertEquals("http://127.0.0.1:" + port + "/ndg/pack.zip", offer.url());
        assertTrue(offer.force(), "the automatic local pack is required by default");
        assertEquals("Parkland disc models and colors", offer.prompt());

        HttpResponse<byte[]> pack = request(offer.url(), "GET");
        assertEquals(200, pack.statusCode());
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(pack.body());
        // The hash sent with the offer must be the SHA-1 of the exact bytes served.
        assertArrayEquals(offer.hash(), sha1);
        String etag = pack.headers().firstValue("ETag").orElseThrow();
        // The ETag is that SHA-1 in lowercase hex inside quotes. The weak form W/"…" in
        // If-None-Match still matches and gives 304, as HTTP's weak comparison allows for
        // conditional GET.
        assertEquals("\"" + HexFormat.of().formatHex(sha1) + "\"", etag);
        assertEquals("no-cache", pack.headers().firstValue("Cache-Control").orElseThrow());
        assertEquals(304, request(offer.url(), "GET", "If-None-Match", "W/" + etag).statusCode());
        HttpResponse<byte[]> head = request(offer.url(), "HEAD");
        assertEquals(String.valueOf(pack.body().length), head.headers().firstValue("Content-Length").orElseThrow());
        // Only the exact path is served. Other methods get 405 with the allowed ones listed.
        assertEquals(404, request(offer.url() + "/x", "GET").statusCode());
        HttpResponse<byte[]> post = request(offer.url(), "POST");
        assertEquals(405, post.statusCode());
        assertEquals("GET, HEAD", post.headers().firstValue("Allow").orElseThrow());
    }

    @Test
    void statusEventsMoveThePlayerAndRetryOffersOnlyWhenNoneIsPending() {
        run("join Bob");
        // Right after joining an offer is pending, so retry only repeats the prompt hint and adds
        // no second offer.
        assertEquals("Accept the server resource pack prompt in Minecraft.", said("Bob", "Bob /ndg pack retry"));
        assertEquals(1, player("Bob").packOffers().size(), "no second prompt while one is pending");
        // An accepted event that arrives after downloaded must not move the state back.
        run("pack Bob accepted", "pack Bob downloaded", "pack Bob accepted");
        assertEquals("Minecraft downloaded the pack and is applying the disc models.", said("Bob", "Bob /ndg pack"),
                "a late accepted event does not move the player back");
        assertEquals("Parkland disc models are ready.", said("Bob", "pack Bob successfully_loaded"));
        assertEquals("The disc golf pack is required. Minecraft removed the pack. Use /ndg pack retry.",
                said("Bob", "pack Bob discarded"));
        assertEquals("Disc models offered again.", said("Bob", "Bob /ndg pack retry"));
        assertEquals(2, player("Bob").packOffers().size());
        assertEquals("The disc golf pack is required. Enable server resource packs in Minecraft and use /ndg pack retry.",
                said("Bob", "pack Bob declined"));
        // After a decline, a load event changes nothing and prints nothing until the pack is
        // offered again.
        assertEquals("", said("Bob", "pack Bob successfully_loaded"), "a declined offer takes no status until offered again");

        run("Bob /ndg pack retry", "pack Bob successfully_loaded", "quit Bob", "join Bob");
        assertEquals(1, player("Bob").packOffers().size(), "a player who had the pack loaded is offered it on rejoining");
    }

    @Test
    void loadingThePackReskinsTheOpenMenu() {
        run("join Carol", "Carol /ndg menu");
        // The title has no pack glyph before loading. The same open menu is re-titled when the
        // pack loads, and gets back its plain coloured title when the pack is discarded.
        assertFalse(player("Carol").getOpenInventory().getTitle().contains("\uE730"));
        run("pack Carol successfully_loaded");
        assertTrue(player("Carol").getOpenInventory().getTitle().contains("\uE730"), "the picker's title glyph");
        run("pack Carol discarded");
        assertEquals("§4§lRound Picker", player("Carol").getOpenInventory().getTitle());
    }
}
