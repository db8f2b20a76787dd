/*
 * Reads track metadata from an asset descriptor's byte range on AsyncTask's background thread. It
 * delivers the TrackInfo, or null, to the callback on the main thread. The task consumes the
 * descriptor and closes it after the read attempt, so callers must not use it again.
 */
package com.dalnelio.jjmht;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track and closes its descriptor; the callback gets null when it
 * cannot be read.
 */
public class LocalTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final ResultCallback callback;

    public LocalTrackInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine the retriever to this asset's bytes, because an asset
            // descriptor can point into a larger packaged file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // An unreadable or unsupported source surfaces as RuntimeException and becomes a null
            // result.
            return null;
        } finally {
            // The task owns the descriptor it is given.
            try {
                retriever.release();
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onResult(result);
    }
}
