/*
 * Opens HTTP connections with timeouts and optional headers, checks a response's media type, and
 * streams a body into a file. downloadToFile calls setTotalBytes once with the declared length,
 * then onProgress after each stretch of at least getBufferSize bytes and once at the end. An
 * onProgress that returns true stops the copy.
 */
package com.dalnelio.jjmht;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads for FileDownloader.
 */
final class HttpTransfer {
    interface DownloadProgressListener {
        /** Bytes between two progress reports. */
        int getBufferSize();

        /** Returns true to stop the transfer. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpTransfer() {
    }

    static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /** True when the answer's content type (without parameters) is one of types. */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters are dropped before comparing: "audio/mpeg; charset=x" becomes "audio/mpeg",
        // which then matches "AUDIO/MPEG" too.
        String mimeType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the answer's body to file, reporting progress; an HTTP error status throws. A transfer
     * that fails or is stopped leaves no file behind.
     */
    static void downloadToFile(HttpURLConnection connection, File file, DownloadProgressListener listener) throws IOException {
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            listener.setTotalBytes(connection.getContentLength());
            int bufferSize = listener.getBufferSize();
            // The buffer stays 8192 bytes; the listener's size only spaces the reports. Example:
            // with 20000 and full reads, the first report comes at 24576 bytes, the third read.
            byte[] buffer = new byte[8192];
            long total = 0;
            long reported = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                total += n;
                if (total - reported >= bufferSize) {
                    reported = total;
                    if (listener.onProgress(total)) {
                        // Leaves complete false, so finally deletes the partial file.
                        return;
                    }
                }
            }
            // This final report runs even when the loop just reported the same total; a stop here
            // still discards the whole file.
            complete = !listener.onProgress(total);
        } finally {
            // The try-with-resources streams are already closed here, so the delete acts on a
            // closed file.
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
