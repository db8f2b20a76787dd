package com.dalnelio.jjmht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {
    private final List<String> errors = new ArrayList<>();
    private final List<TrackData> results = new ArrayList<>();

    private void lookUp(String streamUrl) throws Exception {
        ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoLookup.LookupCallback() {
            @Override
            public void onLookupError(String error, int value) {
                errors.add(value + " " + error);
            }

            @Override
            public void onLookupResult(TrackData result) {
                results.add(result);
            }
        });
        task.execute(streamUrl);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusOfTheStandInWithOneListener() throws Exception {
        ShoutcastStandIn standIn = new ShoutcastStandIn();
        int port = standIn.start(0);
        String streamUrl = "http://127.0.0.1:" + port + "/stream";
        try (InputStream listener = new URL(streamUrl).openStream()) {
            assertEquals('R', listener.read());
            lookUp(streamUrl);
        } finally {
            standIn.stop();
        }
        assertEquals(0, errors.size());
        TrackData data = results.get(0);
        assertEquals(ShoutcastStandIn.SONG_TITLE, data.getText());
        assertEquals(1, data.online);
        assertEquals(1, data.currentListeners);
        assertEquals(1, data.uniqueListeners);
        assertEquals(1, data.peakListeners);
        assertEquals(ShoutcastStandIn.MAX_LISTENERS, data.maxListeners);
        assertEquals(64, data.bitrate);
    }

    @Test
    public void aPageThatIsNotAStatusPageGivesMinusOneWithTheUrlThenEmpty() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html>Not found</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            lookUp(streamUrl);
        } finally {
            server.stop(0);
        }
        assertEquals(List.of("-1 " + streamUrl), errors);
        assertEquals(1, results.size());
        assertSame(TrackData.empty(), results.get(0));
    }
}
