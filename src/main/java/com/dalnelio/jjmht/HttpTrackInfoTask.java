/*
 * Reads track metadata from a remote address on AsyncTask's background thread and passes the
 * retriever to TrackInfo.read. It then delivers the TrackInfo, or null, to the callback on the
 * main thread.
 */
package com.dalnelio.jjmht;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a remote track; the callback gets null when it cannot be read.
 */
public class HttpTrackInfoTask extends TrackInfoLoader<String, TrackInfo> {
    private final ResultCallback callback;

    public HttpTrackInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map opens the address with no extra request headers; a source that
            // cannot be opened or parsed throws RuntimeException, turned into null below.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release runs on both the success and the failure path.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onResult(result);
    }
}
