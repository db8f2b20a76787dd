/*
 * Robolectric tests of AudioService playback control. One test walks next-track and end-of-track
 * behaviour through the repeat modes and shuffle. The other checks that a PLAY command carrying a
 * playlist id and a pending load intent makes the service take its playlist from the playlist
 * manager. Commands arrive as start intents, and the main looper is idled afterwards so queued
 * work runs. The state string of every state-change broadcast is appended to states.
 */
package com.dalnelio.jjmht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package-visible so that other tests can build playlists with the same folder.
     */
    static final String FOLDER = "Shoutcastradio_1617284123_b0b6cf5415/radio_playlist_10";
    private static final String ACTION = "com.dalnelio.jjmht.audio.action.";
    private static final String TRACK_INDEX = "com.dalnelio.jjmht.extra.TRACK_INDEX";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    /** A playlist with the app's asset folder, built the way the app builds its lists. */
    static Playlist playlist(String... typesAndUrls) {
        // Arguments alternate type and url, and a trailing odd argument is ignored. ("file", "a",
        // "stream", "b") gives two items titled "Track 0" and "Track 1", and the titles also serve
        // as descriptions.
        int n = typesAndUrls.length / 2;
        String[] types = new String[n], files = new String[n], titles = new String[n];
        for (int i = 0; i < n; i++) {
            types[i] = typesAndUrls[2 * i];
            files[i] = typesAndUrls[2 * i + 1];
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistExpander(FOLDER, "Radio").expand(files, titles, titles, types).toPlaylist();
    }

    static void idle() {
        // Runs every main-looper task that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // Every data source reports a 1000 ms duration and no preparation delay, so a track ends
        // after 1000 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter("com.dalnelio.jjmht.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.dalnelio.jjmht.extra.STATE"));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    private void command(String action, int index) {
        // NEXT passes -1 as the index, and every command uses start id 1.
        controller.withIntent(new Intent(ACTION + action).putExtra(TRACK_INDEX, index)).startCommand(0, 1);
        idle();
    }

    @Test
    public void nextAndCompletionFollowRepeatAndPlaylistModes() {
        Playlist list = playlist("file", "http://127.0.0.1/a.wav", "file", "http://127.0.0.1/b.wav", "stream", "http://127.0.0.1/live");
        service.setPlaylist(list);

        // Index 2 is the stream, the last item. With repeat off, NEXT from there stops playback.
        command("PLAY", 2);
        command("NEXT", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // With ALL_TRACKS, NEXT from the last item wraps to index 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command("PLAY", 2);
        command("NEXT", -1);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        states.clear();
        // Moving the clock 1000 ms reaches the end of track 0. ONE_TRACK replays the same index,
        // which gives exactly Preparing then Playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(0, list.getCurrentIndex());

        // With shuffle and repeat off, NEXT from index 2 picks some other index and keeps playing.
        list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command("PLAY", 2);
        command("NEXT", -1);
        assertTrue(service.isPlaying());
        assertNotEquals(2, list.getCurrentIndex());
    }

    @Test
    public void takesItsPlaylistFromTheManagerLoadIntent() throws Exception {
        Playlist saved = playlist("file", "http://127.0.0.1/a.wav", "file", "http://127.0.0.1/b.wav");
        // Writes the playlist to the app file saved.json, which the manager's load intent then
        // reads.
        new Playlist.PlaylistLoader(saved).write(app, "saved.json");
        Intent load = Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.createLoadIntent(app, "saved.json");

        // The service is expected to fire the wrapped load intent to get the playlist whose id it
        // was given.
        controller.withIntent(new Intent(ACTION + "PLAY").putExtra(TRACK_INDEX, 1)
                .putExtra("com.dalnelio.jjmht.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.dalnelio.jjmht.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE))).startCommand(0, 1);
        // The fired intent is recorded as the next started service. onHandleIntent is called
        // directly so the load runs on the test thread.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.class, started).create().get()
                .onHandleIntent(started);
        idle();

        // The loaded list keeps the saved id, and the requested index 1 becomes current and is
        // playing.
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
