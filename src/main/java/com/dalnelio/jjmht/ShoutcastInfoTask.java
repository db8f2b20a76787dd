/*
 * Looks up a Shoutcast stream's status on AsyncTask's worker thread. doInBackground downloads the
 * status page from the stream's host and port, cuts out the body, splits it into seven
 * comma-separated fields and builds a TrackData from them. Each failure goes through fail, which
 * records a text and a code and returns the shared empty instance. onPostExecute then runs on the
 * main thread, reports a recorded error first and always delivers the result afterwards.
 */
package com.dalnelio.jjmht;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast stream's status page (7.html at the stream's host and port). On failure the
 * callback gets the error, then TrackData.empty(): -1 when the page is not a status page, -3 when
 * its fields do not parse (both with the stream URL), -2 for an I/O error.
 */
public class ShoutcastInfoTask extends TrackInfoLoader<String, TrackData> {
    private final TrackInfoLookup.LookupCallback callback;
    private String error;
    /**
     * 0 means no failure. fail sets -1, -2 or -3, and onPostExecute reads it to decide whether to
     * report an error.
     */
    private int errorCode;

    public ShoutcastInfoTask(TrackInfoLookup.LookupCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackData doInBackground(String... params) {
        String streamUrl = params[0];
        String page;
        try {
            URL url = new URL(streamUrl);
            // Keeps the stream's protocol, host and port and only swaps the path. A URL with no
            // explicit port gives -1, which means the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(),
                    url.getPort(), "/7.html").openConnection();
            // Shoutcast v1 serves the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                page = Playlist.readText(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // An I/O failure reports the exception text instead of the stream URL.
            return fail(e.toString(), -2);
        }

        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // Also rejects a page whose closing body tag comes before the opening one.
        if (start < 0 || end < start) {
            return fail(streamUrl, -1);
        }
        // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
        String[] fields = page.substring(start + 6, end).split(",", 7);
        // A body with fewer than six commas cannot hold all the fields.
        if (fields.length < 7) {
            return fail(streamUrl, -3);
        }
        try {
            // Maps fields to constructor order: title from 6, online from 1, current from 0,
            // unique from 4, peak from 2, max from 3, bitrate from 5. Only the numbers are
            // trimmed, and the title is kept as sent.
            return new TrackData(fields[6], Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()));
        } catch (NumberFormatException e) {
            return fail(streamUrl, -3);
        }
    }

    /**
     * Returns the shared empty instance so each failure path can return this call directly.
     */
    private TrackData fail(String text, int code) {
        error = text;
        errorCode = code;
        return TrackData.empty();
    }

    @Override
    protected void onPostExecute(TrackData result) {
        // The error comes before the result, and the result is delivered in both cases.
        if (errorCode != 0) {
            callback.onLookupError(error, errorCode);
        }
        callback.onLookupResult(result);
    }
}
