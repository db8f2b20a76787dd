/*
 * Runs ShoutcastInfoTask against a local JDK HttpServer that answers /7.html with one fixed page,
 * and records the callbacks in errors and results. lookUp binds the server to a free loopback
 * port, points the task at /stream on it, waits up to 10 s for the background work, then idles the
 * main looper so the callbacks posted there run before the server stops. The tests check that
 * every comma-separated field is parsed, including a song title that itself contains commas, and
 * that a page without the status line gives an error followed by the empty result.
 */
package com.dalnelio.jjmht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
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

    /** Looks up a stream whose server answers 7.html with this page; returns the stream URL. */
    private String lookUp(String page) throws Exception {
        // Port 0 picks a free port; backlog 0 leaves the queue length to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The declared length is the body's exact byte count, so the response is complete when
            // the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The task gets only this stream address; the results show it reads 7.html on the same
        // host and port.
        String streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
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
            // get waits for the background work only; the callbacks run on the main looper, hence
            // the idle.
            task.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Stops at once, even after a failed lookup.
            server.stop(0);
        }
        return streamUrl;
    }

    @Test
    public void readsEachFieldOfTheStatusLine() throws Exception {
        // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
        lookUp("<html><body>5,1,7,32,3,64,Song, with a comma</body></html>");
        assertEquals(0, errors.size());
        TrackData data = results.get(0);
        // Fields after the sixth stay together as the title, commas included.
        assertEquals("Song, with a comma", data.getText());
        // Status 1 is the second field; 5, 7, 32, 3 and 64 map to current, peak, maximum and
        // unique listeners and bitrate in page order.
        assertEquals(1, data.online);
        assertEquals(5, data.currentListeners);
        assertEquals(3, data.uniqueListeners);
        assertEquals(7, data.peakListeners);
        assertEquals(32, data.maxListeners);
        assertEquals(64, data.bitrate);
    }

    @Test
    public void aPageThatIsNotAStatusPageGivesMinusOneWithTheUrlThenEmpty() throws Exception {
        String streamUrl = lookUp("<html>Not found</html>");
        // The error value is -1 and its message the stream address.
        assertEquals(List.of("-1 " + streamUrl), errors);
        assertEquals(1, results.size());
        // assertSame shows the empty result is one shared instance.
        assertSame(TrackData.empty(), results.get(0));
    }
}
