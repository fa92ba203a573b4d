/*
 * Handles download requests one at a time on the IntentService worker thread. It opens an HTTP
 * connection with the requested Accept header, rejects non-2xx codes and listed content types,
 * then streams the body into the file. Every report goes through broadcast, which merges the
 * request's extras with the step's own, so a receiver can match each broadcast to its request. A
 * failure at any step ends in ERROR, and a partly written file is removed.
 */
package com.norlerex.ahmed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, refusing the UNACCEPTABLE_MIME_TYPES, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED or ERROR, each with the extras that it was started with.
 */
public class FileDownloader extends IntentService {

    /**
     * Progress broadcasts come at most once per this interval, plus one when the byte count
     * reaches the total.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The request's extras go in first, so a step extra with the same key overrides them.
     */
    private void broadcast(Intent request, String name, Intent extras) {
        Intent intent = new Intent("org.example.audio.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null request has nothing to fetch, so nothing is broadcast.
        if (request == null) {
            return;
        }
        final String fromURI = request.getStringExtra("org.example.audio.extra.FROM_URI");
        final File file = new File(request.getStringExtra("org.example.audio.extra.TO_PATH"));
        HttpURLConnection connection = null;
        boolean writing = false;
        try {
            // DOWNLOADING goes out before connecting, so even a connection failure follows it.
            broadcast(request, "DOWNLOADING", null);
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("org.example.audio.extra.ACCEPT_HEADER"));
            final int responseCode = connection.getResponseCode();
            // A 404, for example, throws here and ends as ERROR with the message "HTTP 404 Not
            // Found". Redirect codes such as 3xx also fail.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra("org.example.audio.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable MIME type " + contentType);
            }
            // This is -1 when the server gives no length; then the equality test never holds and
            // only the timer drives progress.
            final long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always pass the interval test, so a progress
            // broadcast comes at once.
            long lastProgressMillis = 0;
            // This is set only after the checks, so a rejected response never deletes a file
            // already at the path.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // With a total of 1,000,000 bytes, the chunk that brings progressBytes to
                    // 1,000,000 is reported even within 500 ms of the last report.
                    if (now - lastProgressMillis >= PROGRESS_INTERVAL_MILLIS || progressBytes == totalBytes) {
                        lastProgressMillis = now;
                        broadcast(request, "PROGRESS", new Intent()
                                .putExtra("org.example.audio.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("org.example.audio.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            broadcast(request, "DOWNLOADED", null);
        } catch (IOException e) {
            if (writing) {
                // Removing the partial file keeps a truncated download from being taken for a
                // complete one.
                file.delete();
            }
            // String.valueOf turns a null message into "null", so the extra is always a string.
            broadcast(request, "ERROR", new Intent().putExtra("org.example.audio.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on success, on error and on
                // rejection alike.
                connection.disconnect();
            }
        }
    }
}
