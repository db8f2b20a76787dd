/*
 * Robolectric tests of the audio cache service against a real local HTTP server. Each test creates
 * the service and drives it two ways: by start commands, and by direct calls on the
 * AudioCacheControl that it exposes through its ServiceBinder. Through host.await, a test waits
 * until the broadcasts it expects have been recorded. The server offers a valid track, an HTML
 * page, a 404 and a very long chunked stream, which cover a normal download, a refused content
 * type, an HTTP error and a cancel. Tests clear broadcasts before the step they check, so a wait
 * cannot be met by an earlier event.
 */
package com.dalnelio.jjmht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name. recorder strips it, so assertions use short names
     * such as "AudioCache.broadcast.SAVED".
     */
    private static final String P = "com.dalnelio.jjmht.";
    /**
     * Only these actions are registered with recorder. A broadcast not listed here never shows up
     * in broadcasts, and no test can wait for it.
     */
    private static final String[] RECORDED = {
            "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
            "FileDownloader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
            "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED"};
    /**
     * 5000 zero bytes. The first test checks the cached file length against this length.
     */
    private static final byte[] TRACK = new byte[5000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by recorder in arrival order and read by every await condition.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final ServiceHost host = new ServiceHost();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(P.length()));
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> cache;
    private AudioCacheControl control;
    /**
     * Incremented before each command, so every start command carries a new id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> answer(exchange, 200, "audio/mpeg", TRACK, 1));
        // An HTML answer under an .mp3 name, which the cache must refuse by its content type.
        server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html", "<html></html>".getBytes(), 1));
        // A 404 with an empty body, sent with length -1, i.e. no body at all.
        server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "text/plain", new byte[0], 1));
        // 4096 repeats of 64 KiB, 256 MiB in all, sent chunked. This keeps the download running
        // long enough for the cancel test to interrupt it.
        server.createContext("/endless.mp3", exchange -> answer(exchange, 200, "audio/mpeg", new byte[64 * 1024], 4096));
        // A cached pool, so a handler stuck writing the long stream does not block the other
        // paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : RECORDED) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The service is created after the receiver is registered, so broadcasts sent while it
        // starts are recorded too.
        startCacheService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is one instance for all tests: nothing of this test may stay registered.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        cache.destroy();
        host.destroy();
        server.stop(0);
    }

    /** Sends body repeats times (0 length: chunked), until the client goes away. */
    private static void answer(HttpExchange exchange, int code, String type, byte[] body, int repeats) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // For HttpServer, -1 means no body, 0 means chunked, and a positive value is a fixed
        // length. The track sends 5000, the 404 sends -1 and the long stream sends 0.
        exchange.sendResponseHeaders(code, repeats == 1 ? (body.length == 0 ? -1 : body.length) : 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // Writing stops when the client closes the connection; the catch below swallows that.
            for (int i = 0; i < repeats; i++) {
                out.write(body);
            }
        } catch (IOException gone) {
            // the client stopped reading
        }
    }

    private void startCacheService() {
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The binder's referent is cast to AudioCacheControl and held strongly by the test. It is
        // fetched again each time the service is rebuilt.
        control = (AudioCacheControl) ((ServiceBinder<?>) cache.get().onBind(new Intent())).serviceRef.get();
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        if (extra != null) {
            intent.putExtra(P + "extra." + extra, value);
        }
        // Delivers the intent as if it had come through startService, with flags 0 and a fresh
        // start id.
        cache.withIntent(intent).startCommand(0, ++startId);
    }

    private void await(String broadcast) throws Exception {
        // Met by the broadcast having arrived at any time since broadcasts was last cleared.
        host.await(() -> broadcasts.contains(broadcast));
    }

    private String download(String name) throws Exception {
        // Cleared first, so an earlier download's DOWNLOADED or ERROR cannot satisfy this wait.
        broadcasts.clear();
        send("DOWNLOAD", "FROM_URI", base + name);
        // Waits for either ending, so tests of success and of failure both use this helper.
        host.await(() -> broadcasts.contains("AudioCache.broadcast.DOWNLOADED") || broadcasts.contains("AudioCache.broadcast.ERROR"));
        return base + name;
    }

    @Test
    public void downloadsTrackIntoCacheAndAnswersAlreadyInCache() throws Exception {
        String url = download("track.mp3");
        // The recorded list is the failure message, which shows what actually arrived.
        assertTrue(broadcasts.toString(), broadcasts.containsAll(List.of("FileDownloader.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED")));
        File file = new File(control.getFilePath(url));
        assertEquals(TRACK.length, file.length());
        assertTrue(file.getPath().startsWith(control.getCacheDirectory()));
        CacheItem item = control.getItem(url);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.flagged);
        // Once the download has finished, the service must have left the foreground and shown no
        // notification.
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());

        broadcasts.clear();
        send("DOWNLOAD", "FROM_URI", url);
        await("AudioCache.broadcast.ALREADY_IN_CACHE");
        // A second request for a cached url answers ALREADY_IN_CACHE and sets the entry to READY.
        // No new service start is requested.
        assertEquals(CacheItem.State.READY, control.getItem(url).state);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void refusedContentTypeAndHttpErrorEndInError() throws Exception {
        // A refused content type and an HTTP error must end the same way: ERROR state, not cached,
        // no file left behind.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            String url = download(name);
            assertTrue(broadcasts.toString(), broadcasts.contains("AudioCache.broadcast.ERROR"));
            assertEquals(CacheItem.State.ERROR, control.getItem(url).state);
            assertFalse(control.isCached(url));
            assertFalse(new File(control.getFilePath(url)).exists());
            assertTrue(shadowOf(cache.get()).isForegroundStopped());
        }
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        String url = base + "endless.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        // The cancel is sent only after DOWNLOADING, so a transfer is really in progress.
        await("AudioCache.broadcast.DOWNLOADING");
        control.cancelDownload(url);
        await("FileDownloader.broadcast.CANCELLED");
        // The entry is marked CANCELLED by the first report, before the worker has stopped.
        assertEquals(CacheItem.State.CANCELLED, control.getItem(url).state);
        // the worker notices the cancel at its next progress report, drops the partial file and
        // reports once more
        host.await(() -> broadcasts.stream().filter("FileDownloader.broadcast.CANCELLED"::equals).count() == 2);
        // Checked only after the second report, when the worker has removed the partial file.
        assertFalse(new File(control.getFilePath(url)).exists());
        assertFalse(control.isCached(url));
        assertFalse(broadcasts.contains("FileDownloader.broadcast.DOWNLOADED"));
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void deletesCachedItemAndClearsItByPriority() throws Exception {
        String url = download("track.mp3");
        File file = new File(control.getFilePath(url));
        send("DELETE", "FROM_URI", url);
        await("AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(control.isCached(url));
        // Deleting returns the entry to READY instead of removing it from the map.
        assertEquals(CacheItem.State.READY, control.getItem(url).state);

        download("track.mp3");
        assertTrue(file.exists());
        broadcasts.clear();
        // Setting priority 0 alone, with no DELETE command, is expected to remove the cached file.
        control.setItemPriority(url, 0);
        await("AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(control.isCached(url));
    }

    @Test
    public void savesCacheAndLoadsItBack() throws Exception {
        String url = base + "track.mp3";
        // saved.dat does not exist yet, so the switch reports FILE_NOT_FOUND and ERROR.
        control.switchToFile("saved.dat");
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR"));
        // The entry is set up directly through control, with no download.
        control.setItemState(url, CacheItem.State.DOWNLOADED);
        control.setItemFlag(url, true);
        send("SAVE_CACHE", null, null);
        await("AudioCache.broadcast.SAVED");
        assertTrue(app.getFileStreamPath("saved.dat").exists());

        cache.destroy();
        // Before the restart, saved.dat is registered with null. The saved entry must then come
        // back only through the LOADED switch and not be present at start.
        AudioCacheService.registerMap("saved.dat", null);
        startCacheService();
        assertFalse(control.hasItem(url));
        // an entry of the unnamed map made before the first switch is kept
        control.setItemState(base + "page.mp3", CacheItem.State.READY);
        control.switchToFile("saved.dat");
        await("AudioCache.broadcast.LOADED");
        assertEquals(CacheItem.State.DOWNLOADED, control.getItem(url).state);
        assertTrue(control.isCached(url));
        assertTrue(control.hasItem(base + "page.mp3"));
    }

    @Test
    public void downloadForOtherFileIsSavedThereAndMergedBack() throws Exception {
        String url = base + "track.mp3";
        control.switchToFile("first.dat");
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // getNextStartedService takes the worker's start intent without running it, so the switch
        // below happens before the download.
        send("DOWNLOAD", "FROM_URI", url);
        Intent downloadIntent = shadowOf(app).getNextStartedService();
        // the cache switches while the download of first.dat is still to run
        broadcasts.clear();
        control.switchToFile("second.dat");
        // Switching saves first.dat and then finds no second.dat file.
        host.await(() -> broadcasts.containsAll(List.of("AudioCache.broadcast.SAVED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND")));
        // Now the delayed download runs while second.dat is the active map.
        app.startService(downloadIntent);
        await("AudioCache.broadcast.DOWNLOADED");
        // The result goes into the map of the file that was active when the request was made, not
        // into the current map.
        assertFalse(control.hasItem(url));
        assertTrue(AudioCacheService.getMap("first.dat").isCached(url));
        assertTrue(shadowOf(cache.get()).isForegroundStopped());

        // Merging brings first.dat's cached entry into second.dat's map and drops first.dat's
        // registration. Its file is removed later, so the last line waits for that.
        control.mergeAndDelete("first.dat");
        await("AudioCache.broadcast.LOADED");
        assertTrue(control.isCached(url));
        assertEquals(CacheItem.State.DOWNLOADED, control.getItem(url).state);
        assertNull(AudioCacheService.getMap("first.dat"));
        assertNotNull(AudioCacheService.getMap("second.dat"));
        host.await(() -> !app.getFileStreamPath("first.dat").exists());
    }
}
