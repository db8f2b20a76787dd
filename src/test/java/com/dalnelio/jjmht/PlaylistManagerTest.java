/*
 * Drives the playlist manager service directly through onHandleIntent under Robolectric and checks
 * the local broadcast that each job ends with. setUp registers one receiver for the five result
 * actions. handle runs a job, idles through AudioServiceTest.idle, then reports the last
 * broadcast's action suffix and status extra as one string. The tests cover saving and reloading a
 * list, stale, missing and unreadable files, expanding the station list from resource arrays while
 * a player waits for it, and a CANCEL start that turns the next load into an error. The current
 * playlist is static on the manager, so each test sets it before its first job.
 */
package com.dalnelio.jjmht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Jobs use BASE + "action." and results arrive as BASE + "broadcast."; extras use the separate
     * EXTRA prefix, which lacks the Shoutcastradio_1617284123_b0b6cf5415 part.
     */
    private static final String BASE = "com.dalnelio.jjmht.Shoutcastradio_1617284123_b0b6cf5415.PlaylistManager.";
    private static final String EXTRA = "com.dalnelio.jjmht.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every received broadcast in arrival order; the first test reads index 1 because its SAVE
     * answer comes first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // An intent that carries a category matches only a filter that lists it, so this keeps
        // broadcasts sent with CATEGORY_DEFAULT reaching the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BASE + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The file name may be null, as for CANCEL, or empty, as for EXPAND.
     */
    private static Intent job(String action, String fileName) {
        return new Intent(BASE + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Runs one job of a manager and returns the last broadcast, with its status extra. */
    private String handle(Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager manager, Intent intent) {
        manager.onHandleIntent(intent);
        AudioServiceTest.idle();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // BASE.length() + 10 also skips "broadcast.", which is 10 characters, so
        // "...broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED"; a missing status extra prints as
        // "null".
        return last.getAction().substring(BASE.length() + 10) + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    private Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager manager() {
        // create() runs onCreate but sends no start command, so jobs reach the manager only
        // through handle.
        return Robolectric.buildService(Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.class).create().get();
    }

    /** Each track's type and address, in order. */
    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            // Type and resolved address are compared as strings, so the check does not depend on
            // how items define equals.
            tracks.add(playlist.getItem(i).type + " " + playlist.getUrl(i));
        }
        return tracks;
    }

    @Test
    public void savesThenLoadsFreshStaleOrMissingFiles() throws Exception {
        Playlist playlist = AudioServiceTest.playlist("file", "http://127.0.0.1/a.wav", "asset", "tone.wav");
        Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED null", handle(manager(), job("SAVE", "list.json")));
        assertEquals(PlaylistStatus.SAVED, Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.getStatus(app));

        // With the current list cleared, the list checked next can only have come from reading the
        // file.
        Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null", handle(manager(), job("LOAD", "list.json")));
        Playlist loaded = Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.getCurrentPlaylist();
        // Index 0 is the SAVED broadcast and index 1 the LOADED one, which carries the id of the
        // list that was saved.
        assertEquals(playlist.id, broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(tracks(playlist), tracks(loaded));
        assertEquals(AudioServiceTest.FOLDER, loaded.folder);

        // After 5 ms the file is older than the 1 ms maximum age passed next, so the load answers
        // STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(manager(), job("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(manager(), job("LOAD", "missing.json")));
        // Mode 0 is Context.MODE_PRIVATE; the text is not a saved list, so parsing fails with
        // ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a list".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", handle(manager(), job("LOAD", "broken.json")));
        assertEquals(PlaylistStatus.ERROR_LOADING, Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandsTheStationListForAWaitingPlayer() throws Exception {
        // Started on port 8000 and stopped in finally, so a failed assertion does not leave the
        // port taken for later tests.
        ShoutcastStandIn standIn = new ShoutcastStandIn();
        standIn.start(8000);
        try {
            // The current list is unexpanded and has id "radio", the same id the player asks for
            // below.
            Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.setCurrentPlaylist(
                    new Playlist.PlaylistExpander("radio", "Radio").toPlaylist());
            // a player waiting for this list, as from a notification's play
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            // The player waits for the "radio" list to play track 3 and holds a PendingIntent to
            // load radio.json; the expand below must hand the new list to it and select index 3.
            player.withIntent(new Intent("com.dalnelio.jjmht.audio.action.PLAY").putExtra("com.dalnelio.jjmht.extra.TRACK_INDEX", 3)
                    .putExtra("com.dalnelio.jjmht.extra.PLAYLIST_ID", "radio")
                    .putExtra("com.dalnelio.jjmht.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
                            job("LOAD", "radio.json").setClass(app, Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.class),
                            PendingIntent.FLAG_IMMUTABLE))).startCommand(0, 1);
            // EXPAND takes an empty file name; the four resource arrays supply the files, titles,
            // descriptions and track types.
            Intent expand = job("EXPAND", "")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Shoutcastradio_1617284123_b0b6cf5415_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Shoutcastradio_1617284123_b0b6cf5415_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1617284123_b0b6cf5415_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1617284123_b0b6cf5415_track_types);

            assertEquals("PLAYLIST_EXPANDED null", handle(manager(), expand));
            Playlist expanded = Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.getCurrentPlaylist();
            assertEquals(4, expanded.size());
            assertTrue(expanded.getItem(0).type.isLiveStream());
            assertTrue(expanded.getItem(3).isLocal());
            // assertSame shows the player holds the very instance the manager produced.
            assertSame(expanded, player.get().getPlaylist());
            assertEquals(3, expanded.getCurrentIndex());
            player.destroy();
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void cancelStopsTheQueuedJob() throws Exception {
        // list.json exists and is valid, so the error below can only come from the cancellation.
        new Playlist.PlaylistLoader(AudioServiceTest.playlist("stream", "http://127.0.0.1/live")).write(app, "list.json");
        ServiceController<Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager> controller =
                Robolectric.buildService(Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.class).create();

        // The CANCEL start reaches the same service instance that then handles LOAD, which answers
        // ERROR with CANCELLED_LOADING.
        controller.withIntent(job("CANCEL", null)).startCommand(0, 1);
        assertEquals("ERROR CANCELLED_LOADING", handle(controller.get(), job("LOAD", "list.json")));
    }
}
