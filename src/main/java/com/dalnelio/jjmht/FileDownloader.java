/*
 * Runs queued download requests on the IntentService worker thread. onHandleIntent reads the
 * source URL, target path, Accept header, rejected MIME types and overwrite flag from the intent
 * extras. fetchToFile then streams the file through HttpTransfer while holding a Wi-Fi lock, and
 * the outcome goes out as local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR)
 * that carry the request's own extras. A cancel arrives through onStartCommand or onDestroy, which
 * set the volatile cancelled flags on the service and on the current ProgressReporter; the
 * reporter hands its flag back to HttpTransfer on each progress call.
 */
package com.dalnelio.jjmht;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a URL to a local file.
 */
public class FileDownloader extends IntentService {
    /**
     * Reporter for the running download; volatile because onStartCommand and onDestroy read it on
     * a different thread than the worker that assigns it.
     */
    volatile ProgressReporter progressReporter;
    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Source and timestamp of the request being handled, kept so a CANCEL command can be matched
     * against it; a timestamp of 0 means the request carried none.
     */
    private volatile String sourceUri;
    private volatile long requestTimestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Gets a file.
     *
     * @param from               HTTP URL pointing to the file to download.
     * @param to                 Local file path. If it is a directory, a filename will be
     *                           determined.
     * @param acceptedMimeTypes  Value to send as ACCEPT header when retrieving data.
     * @param unacceptableMimeTypes Mime types that aren't desired. Set to null to accept anything.
     * @param overwrite          When false, if a file with the same name already exists this
     *                           attempt will be skipped and the existing file returned.
     * @param requestingIntent   This is the intent passed to this service (used so we can broadcast
     *                           back extras and data).
     * @return On success, returns a file; otherwise null.
     * @throws IllegalArgumentException If the target is a directory and a filename could not be determined.
     */
    private File fetchToFile(String from, String to, String acceptedMimeTypes, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestingIntent) {
        File f = null;

        if ((from != null) && (to != null)) {
            f = new File(to);
            // A directory target gets a file name guessed from the URL; if none can be guessed the
            // IllegalArgumentException is not caught here and leaves onHandleIntent.
            if (f.isDirectory()) {
                // Try and guess filename.
                String fileName = URLUtil.guessFileName(from, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                f = new File(f, fileName);
            }

            // Returns the existing file only when overwrite is false and the file already exists;
            // nothing is broadcast here, so onHandleIntent reports it as DOWNLOADED.
            if (!(overwrite || !f.exists())) {
                return f;       // Don't overwrite, just return the File that already exists.
            }

            // Hold a Wi-Fi lock while downloading.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {

                if (wifiLock != null) {
                    // The lock is not reference-counted, so the single release in finally frees
                    // it; a device that rejects the lock only logs the exception and the download
                    // goes on.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException noWifi) {
                        noWifi.printStackTrace();
                    }
                }

                String toPath = f.getAbsolutePath();

                Intent downloadingBroadcast = new Intent();
                downloadingBroadcast.setAction("com.dalnelio.jjmht.FileDownloader.broadcast.DOWNLOADING");
                downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Listeners receive the original request's extras plus the resolved absolute
                // target path, which differs from TO_PATH when that was a directory.
                if (requestingIntent != null) downloadingBroadcast.putExtras(requestingIntent.getExtras());
                downloadingBroadcast.putExtra("com.dalnelio.jjmht.extra.FROM_URI", from);
                downloadingBroadcast.putExtra("com.dalnelio.jjmht.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloadingBroadcast);

                // Stored in the field before the transfer starts so a cancel arriving on another
                // thread can reach it, while the local copy keeps this download tied to its own
                // reporter.
                progressReporter = new ProgressReporter(from, new Intent(requestingIntent));
                ProgressReporter reporter = progressReporter;
                HttpURLConnection connection = HttpTransfer.openConnection(from, acceptedMimeTypes, null, 30 * 1000, 60 * 1000);
                if (connection != null) {
                    // A response whose content type is in the rejected list is dropped and turned
                    // into an IOException, so it takes the same error path as a network failure.
                    if (unacceptableMimeTypes != null && HttpTransfer.hasContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpTransfer.downloadToFile(connection, f, reporter);
                }
                return f;
            } catch (IOException ioex) {
                ioex.printStackTrace();
                broadcastError(from, ioex.getMessage(), requestingIntent);
            } finally {
                // Runs on success and on exception, so the lock never outlives the transfer.
                if ((wifiLock != null) && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    /**
     * Broadcast a cancellation.
     */
    private void broadcastCancelled(String fromUri, Intent requestingIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalnelio.jjmht.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestingIntent != null) broadcastIntent.putExtras(requestingIntent.getExtras());
        broadcastIntent.putExtra("com.dalnelio.jjmht.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast an error.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestingIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalnelio.jjmht.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestingIntent != null) broadcastIntent.putExtras(requestingIntent.getExtras());
        broadcastIntent.putExtra("com.dalnelio.jjmht.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dalnelio.jjmht.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance, so it must be set before any
        // request is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service also flags the running reporter, so its next progress callback
        // reports cancellation.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Each queued request overwrites these fields so onStartCommand compares cancels against
        // the download now running.
        sourceUri = intent.getStringExtra("com.dalnelio.jjmht.extra.FROM_URI");
        requestTimestamp = intent.getLongExtra("com.dalnelio.jjmht.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.dalnelio.jjmht.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.dalnelio.jjmht.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dalnelio.jjmht.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.dalnelio.jjmht.extra.OVERWRITE", true);
        File f;

        if ((sourceUri != null) && (toPath != null)) {
            f = fetchToFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Determine reason for null result (may be nothing to be returned)
            if (cancelled) {
                // Cancellation takes precedence over the result. A null result without a cancel
                // sends nothing here, because fetchToFile has already broadcast the error.
                broadcastCancelled(sourceUri, intent);
            } else if (f != null) {
                // Broadcast successful file download.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalnelio.jjmht.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra("com.dalnelio.jjmht.extra.FROM_URI", sourceUri);
                broadcastIntent.putExtra("com.dalnelio.jjmht.extra.TO_PATH", f.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // A request lacking a source URL or target path is reported as an error without any
            // download attempt.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Called to process commands.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // Cancel commands are handled here on the main thread while the download itself keeps
            // running on the worker thread.
            if ((action != null) && action.equals("com.dalnelio.jjmht.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.dalnelio.jjmht.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.dalnelio.jjmht.extra.TIMESTAMP", 0);

                // Is the cancellation current?
                boolean isCurrent = true;
                // A cancel is stale only when both timestamps are set and the cancel's is older. A
                // request stamped 5000 ignores a cancel stamped 4000, but honours one stamped 5000
                // or later, or one with no stamp.
                if ((timestamp != 0) && (requestTimestamp != 0)) {
                    isCurrent = (timestamp >= requestTimestamp);
                }

                // A cancel without FROM_URI stops whatever is running; otherwise it must name the
                // current source exactly, and an empty string never matches.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(sourceUri) && isCurrent)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Used by {@link #fetchToFile(String, String, String, Collection, boolean, Intent)} to report
     * progress while downloading.
     */
    final class ProgressReporter implements HttpTransfer.DownloadProgressListener {
        /**
         * Written on the main thread by the cancel paths and read on the worker thread during the
         * transfer, hence volatile.
         */
        volatile boolean cancelled;
        private String sourceUri;
        private Intent requestIntent;
        private long totalBytes;

        ProgressReporter(String sourceUri, Intent requestIntent) {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        /**
         * The buffer is 5% of the total size but never below 2 MiB. A 100 MiB file gives 5 MiB
         * chunks, while 10 MiB gives 512 KiB, so 2 MiB is used; before setTotalBytes runs the
         * total is 0 and 2 MiB is used.
         */
        @Override
        public int getBufferSize() {
            // Use 5% (0.05) chunks.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Until cancelled, sends a PROGRESS broadcast with bytes so far and the total, then
         * returns the cancel flag so HttpTransfer sees a cancel at each chunk.
         */
        @Override
        public boolean onProgress(long progressBytes) {
            // Cancel download?
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalnelio.jjmht.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) broadcastIntent.putExtras(requestIntent.getExtras());
                broadcastIntent.putExtra("com.dalnelio.jjmht.extra.FROM_URI", sourceUri);
                broadcastIntent.putExtra("com.dalnelio.jjmht.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.dalnelio.jjmht.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
