/*
 * Tests the track-metadata loaders against Robolectric's ShadowMediaMetadataRetriever, which
 * answers from metadata or exceptions registered per DataSource. Each test registers a source,
 * runs a task, waits for it and idles the main looper. It then inspects what the callback appended
 * to results.
 */
package com.dalnelio.jjmht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Filled only by the callback. A null entry means a track that could not be read.
     */
    private final List<TrackInfo> results = new ArrayList<>();
    private final ResultCallback callback = results::add;

    /**
     * Registers values under this exact DataSource. The shadow answers a retriever only when it is
     * given an equal source, so every key is tied to one track.
     */
    private static void describe(DataSource source, String artist) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
    }

    private void finish(TrackInfoLoader<?, ?> task) throws Exception {
        // Waits at most 10 s for the background result, throwing TimeoutException past that. The
        // main looper is then idled so anything the task posted there, such as the callback, has
        // run before the asserts.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsAnAssetTrack() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Shoutcastradio_1617284123_b0b6cf5415/radio_playlist_10/tone.wav");
        // For the shadow to match, the key is built from the same descriptor, start offset and
        // length as the asset the task reads.
        describe(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), "Tone");

        LocalTrackInfoTask local = new LocalTrackInfoTask(callback);
        local.execute(fd);
        finish(local);

        assertEquals("Tone", results.get(0).artist);
        assertEquals("Album", results.get(0).album);
        assertEquals("2021", results.get(0).year);
    }

    @Test
    public void aTrackThatCannotBeReadGivesNull() throws Exception {
        String url = "http://127.0.0.1/missing.wav";
        // Any retriever given this URL with an empty header map throws. The test then expects one
        // null result instead of a propagated exception.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("no such track"));
        HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
        task.execute(url);
        finish(task);
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
