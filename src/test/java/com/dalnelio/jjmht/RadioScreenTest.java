/*
 * Runs the radio screen activity end to end under Robolectric, with ServiceHost playing Android's
 * part for the audio and cache services and a ShoutcastStandIn server on port 8000. setUp makes
 * every media source report a 600000 ms length, registers both bindings, starts the activity and
 * waits until the list adapter shows four rows; tearDown takes down the activity, then the
 * services, then the server. The helpers find rows, texts, context menu items, the shared text and
 * the track info dialog, waiting through host.await wherever the result arrives asynchronously.
 * Tests cover the opening expand and save, playback controls, shuffle and repeat preferences,
 * refresh, playback errors, cache state, sharing and track info.
 */
package com.dalnelio.jjmht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    /**
     * Address of the remote track in row 2; it keys the injected error, the injected metadata and
     * the cache entry.
     */
    private static final String TRACK_URL = "http://localhost:8000/track.wav";

    private final ShoutcastStandIn standIn = new ShoutcastStandIn();
    private final ServiceHost host = new ServiceHost();
    private ActivityController<Shoutcastradio_1617284123_b0b6cf5415> controller;
    private Shoutcastradio_1617284123_b0b6cf5415 screen;
    private AudioService audio;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        standIn.start(8000);
        // MediaInfo takes a duration and a preparation delay: 600000 ms long, prepared with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Bindings are registered before the activity is built, because the activity binds while
        // it is being set up.
        audio = host.bindable(AudioService.class, "com.dalnelio.jjmht.audio.action.START");
        host.bindable(AudioCacheService.class, null);
        controller = Robolectric.buildActivity(Shoutcastradio_1617284123_b0b6cf5415.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // Four rows means the expanded list; anything smaller is an earlier state of the screen.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    @After
    public void tearDown() {
        // The activity goes first, so it unbinds while the services still exist.
        controller.pause().stop().destroy();
        host.destroy();
        standIn.stop();
    }

    private View row(int position) throws Exception {
        // A row off screen has no view holder; scrolling and then running frames through await
        // creates one.
        list.scrollToPosition(position);
        host.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /** Long-presses a row and picks the context menu item with this title. */
    private void contextItem(int position, String title) throws Exception {
        // Filled by the row's own context menu creation, then matched by title; an unknown title
        // fails the test.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent from the queue, so each call needs a new share
        // started before it.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private AlertDialog trackInfoDialog() throws Exception {
        // The progress dialog shown during a lookup is not an AlertDialog, so this waits for the
        // finished info dialog.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden fields give null, so a test can assert that a field is not shown at all.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithTheStationListExpandedFromThePlsAndSaved() throws Exception {
        // SAVED means the opening run has both expanded the list and written the file checked
        // next.
        host.await(() -> Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(screen.getFileStreamPath("Shoutcastradio_1617284123_b0b6cf5415_playlist.json").exists());
        assertEquals("Stand-in Radio", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("A tone shipped with the app", ((TextView) row(3).findViewById(R.id.description)).getText().toString());
        // The audio service and the cache service are both bound.
        assertEquals(2, shadowOf(screen.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void playsPausesResumesStepsAndStops() throws Exception {
        // Row 2 is the remote track at TRACK_URL.
        row(2).performClick();
        host.await(audio::isPlaying);
        assertEquals("Stand-in Track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Playing puts the audio service in the foreground with a notification; stopping ends
        // that, as checked further down.
        assertNotNull(shadowOf(audio).getLastForegroundNotification());

        click(R.id.pause);
        host.await(audio::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        host.await(audio::isPlaying);

        // Next from row 2 moves to row 3, the "Tone" asset, and prev goes back.
        click(R.id.next);
        host.await(() -> audio.isPlaying() && "Tone".equals(text(R.id.track_title)));
        click(R.id.prev);
        host.await(() -> audio.isPlaying() && "Stand-in Track".equals(text(R.id.track_title)));

        // An empty now-playing text shows the no-track text.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("com.dalnelio.jjmht.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        host.await(() -> screen.getString(R.string.no_track).equals(text(R.id.track_title)));

        click(R.id.stop);
        host.await(() -> audio.getPlaybackState() == AudioService.PlaybackState.Stopped);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(shadowOf(audio).isForegroundStopped());
        // A stopped service reports position -1.
        assertEquals(-1, audio.getPosition());

        row(1).performClick();
        host.await(audio::isPlaying);
        // Stopping through the menu item leaves the title empty rather than showing the no-track
        // text.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.await(() -> audio.getPlaybackState() == AudioService.PlaybackState.Stopped);
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKeptInPreferences() throws Exception {
        // Both modes are kept as enum names in the preferences file named after AudioActivity.
        SharedPreferences prefs = screen.getSharedPreferences("com.dalnelio.jjmht.AudioActivity", 0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The shuffle indicator turns SHUFFLE off again and shows a toast saying so.
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] messages = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // From the default, three clicks step through ONE_TRACK, ALL_TRACKS and back to OFF, each
        // with its own toast.
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(screen.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // The menu item sets ALL_TRACKS directly instead of stepping through the cycle.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void refreshExpandsTheListAgainAndKeepsThePlayingTrack() throws Exception {
        // Waiting for SAVED ends the opening expand, so the receiver below counts only the expand
        // caused by refresh.
        host.await(() -> Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        row(1).performClick();
        host.await(audio::isPlaying);
        List<String> expanded = new ArrayList<>();
        IntentFilter filter = new IntentFilter(
                "com.dalnelio.jjmht.Shoutcastradio_1617284123_b0b6cf5415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                expanded.add(intent.getAction());
            }
        }, filter);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.await(() -> expanded.size() == 1);
        assertEquals(4, list.getAdapter().getItemCount());
        // The rebuilt list keeps index 1 current, so next plays row 2, the remote track.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.next);
        host.await(() -> audio.isPlaying() && "Stand-in Track".equals(text(R.id.track_title)));
    }

    @Test
    public void aTrackThatCannotPlaySaysSo() throws Exception {
        // Any attempt to play TRACK_URL fails with this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK_URL), new IOException("refused"));
        row(2).performClick();
        String message = screen.getString(R.string.audio_error_playing, "Stand-in Track");
        host.await(() -> message.equals(text(R.id.track_title)));
        // One more looper pass, after which the error text must still be shown and not
        // overwritten.
        host.await(() -> true);
        assertEquals(message, text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void startSetsAStalePlayingCacheEntryToStoppedOnceTheListHasLoaded() throws Exception {
        // The first screen is destroyed while the cache service keeps running in host, so the
        // entry set next survives into the new screen.
        controller.pause().stop().destroy();
        AudioCacheService cache = host.get(AudioCacheService.class);
        // Marks the entry PLAYING although nothing is playing it.
        cache.setItemState(TRACK_URL, CacheItem.State.PLAYING);
        controller = Robolectric.buildActivity(Shoutcastradio_1617284123_b0b6cf5415.class).setup();
        host.await(() -> cache.getItem(TRACK_URL).state == CacheItem.State.STOPPED);
    }

    @Test
    public void sharesNowPlayingAndATrack() throws Exception {
        row(2).performClick();
        host.await(audio::isPlaying);
        shadowOf(screen).clickMenuItem(R.id.share);
        // With no artist or year the text is "Listening to", the title and the address, without
        // parentheses.
        assertEquals("Listening to Stand-in Track " + TRACK_URL, sharedText());

        // Title, then artist and year in parentheses, then the URL.
        AudioItem tone = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3);
        tone.artist = "Band";
        tone.year = "1999";
        contextItem(3, "Share");
        // The asset's address shows as its file name, after the artist and year in parentheses.
        assertEquals("Listening to Tone (Band, 1999) tone.wav", sharedText());
    }

    @Test
    public void showsTrackInfoOfAStreamARemoteAndAnAssetTrack() throws Exception {
        // Row 1 is the live stream, looked up against the server on port 8000, so the status text
        // begins with the online text.
        contextItem(1, "Track info");
        AlertDialog dialog = trackInfoDialog();
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // The stream title, a blank line, then the song title the server reports.
        assertEquals("Stand-in Live" + System.lineSeparator() + System.lineSeparator() + ShoutcastStandIn.SONG_TITLE,
                text(dialog, R.id.title_text));
        // Dismissing matters: otherwise the next trackInfoDialog call could return this dialog
        // while it is still showing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Metadata is keyed by the data source, which includes an empty header map, so it is found
        // only for a source made the same way.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK_URL, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
        row(2).performClick();
        host.await(audio::isPlaying);
        contextItem(2, "Track info");
        dialog = trackInfoDialog();
        assertEquals("Stand-in Band", text(dialog, R.id.artist_text));
        // showing the info leaves the track playing
        assertTrue(audio.isPlaying());
        // A remote file has no Shoutcast section, so that field is hidden.
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        contextItem(3, "Track info");
        dialog = trackInfoDialog();
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("A tone shipped with the app", text(dialog, R.id.description_text));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Turned while the asset is read: the new screen asks again before its list is back.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextItem(3, "Track info");
        Bundle state = new Bundle();
        // State is saved between pause and stop, as on a rotation.
        controller.pause().saveInstanceState(state).stop().destroy();
        controller = Robolectric.buildActivity(Shoutcastradio_1617284123_b0b6cf5415.class).setup(state);
        screen = controller.get();
        // Robolectric does not restore managed dialogs; this is what Android does then.
        screen.showDialog(3);
        // The new screen shows the Tone title although the dropped read task never ran.
        assertEquals("Tone", text(trackInfoDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoCanBeCancelledAndToastsWhenThereIsNothingToGet() throws Exception {
        // Lays out row 1 while the usual server is still up, before the port is handed to the
        // silent socket.
        row(1);
        standIn.stop();
        // A server that takes the connection and never answers keeps the lookup running.
        try (ServerSocket silent = new ServerSocket(8000, 5, InetAddress.getLoopbackAddress())) {
            contextItem(1, "Track info");
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            // Cancelling the progress dialog ends the wait, and no info dialog may follow it.
            progress.cancel();
            host.await(() -> !progress.isShowing());
        }
        // Port 8000 is served again so tearDown can stop the server; await(() -> true) runs one
        // pass so a late result would have shown by the assertion.
        standIn.start(8000);
        host.await(() -> true);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // Asking for the info dialog with nothing looked up gives the unable-to-get toast instead.
        screen.showDialog(3);
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
