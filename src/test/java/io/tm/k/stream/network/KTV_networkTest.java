/*
 * Runs KTV_network.getVideoList against a local HTTP server that answers /dataApi/videos according
 * to the channel_id in the query. It checks the Pair that comes back: true with the items array on
 * success, and false with a message otherwise. The server counts requests, which shows how many
 * attempts a failing call makes and that an empty id sends none. setUp points
 * KTV_RestfulAdapter.BASE_URL at the server's port, and the adapter rebuilds its client when that
 * URL changes.
 */
package io.tm.k.stream.network;

import static org.junit.Assert.*;

import androidx.core.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class KTV_networkTest {
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for BASE_URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dataApi/videos", ex -> {
            requests.incrementAndGet();
            String query = ex.getRequestURI().getQuery();
            int status = 200;
            String body;
            // Four answers: UCok gets a 200 with items; UCbroken a 500 whose body has an "all"
            // message; UCbare a 502 whose body has no "all"; any other id a 200 holding only
            // "all".
            if (query.contains("channel_id=UCok")) {
                body = "{\"items\":[{\"video_id\":\"v1\",\"title\":\"One\"}]}";
            } else if (query.contains("channel_id=UCbroken")) {
                status = 500;
                body = "{\"all\":\"server down\"}";
            } else if (query.contains("channel_id=UCbare")) {
                status = 502;
                body = "{\"error\":\"bad gateway\"}";
            } else {
                body = "{\"all\":\"unknown channel\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        KTV_RestfulAdapter.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Pair<Boolean, Object> get(String channelId) throws Exception {
        // toBlocking().first() waits for the first emission, so each test reads the final result
        // after any retries.
        return KTV_network.getVideoList(channelId, "1").toBlocking().first();
    }

    @Test
    public void itemsAnswerGivesTheArray() throws Exception {
        Pair<Boolean, Object> result = get("UCok");
        assertTrue(result.first);
        JsonArray items = (JsonArray) result.second;
        assertEquals("v1", items.get(0).getAsJsonObject().get("video_id").getAsString());
    }

    @Test
    public void allAnswerGivesTheMessage() throws Exception {
        Pair<Boolean, Object> result = get("UCnone");
        assertFalse(result.first);
        assertEquals("unknown channel", result.second);
    }

    @Test
    public void httpErrorGivesItsBodyMessageAfterRetries() throws Exception {
        Pair<Boolean, Object> result = get("UCbroken");
        assertFalse(result.first);
        assertEquals("server down", result.second);
        // Three requests for one call: the number of attempts expected when the server answers
        // with an HTTP error.
        assertEquals(3, requests.get());

        // an error body without the message
        result = get("UCbare");
        assertFalse(result.first);
        assertEquals("Network Error", result.second);
    }

    @Test
    public void emptyChannelIdSendsNoRequest() throws Exception {
        Pair<Boolean, Object> result = get("");
        assertFalse(result.first);
        assertTrue(result.second instanceof JsonObject);
        // No request reaches the server for an empty channel id, and the second value is a
        // JsonObject rather than a message string.
        assertEquals(0, requests.get());
    }
}
