/*
 * Handles queued requests on the IntentService's worker thread. Each request first broadcasts
 * DOWNLOADING, then streams the response into the .part file with PROGRESS along the way. It ends
 * in exactly one of DOWNLOADED, CANCELLED or ERROR. Destroying the service sets a flag that stops
 * the copy loop at its next buffer.
 */
package com.calrelor.suarapengusirtikusdannyamuk;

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
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, one request at a time. Each broadcast carries the
 * request's extras, FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and AUTOPLAY among them. The file is
 * written beside TO_PATH first and takes its name only when complete.
 */
public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by onDestroy and read by the worker, hence volatile; never reset.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private Intent result(Intent request, String name) {
        final Intent bi = new Intent("com.calrelor.suarapengusirtikusdannyamuk.FileDownloader.broadcast." + name);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtras(request);
        return bi;
    }

    private void broadcast(Intent bi) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }

    private void broadcastError(Intent request, String message) {
        broadcast(result(request, "ERROR").putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String toPath = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.TO_PATH");
        // E.g. "/x/a.mp3" is written as "/x/a.mp3.part" until complete.
        final File part = new File(toPath + ".part");
        broadcast(result(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FROM_URI")).openConnection();
            // The requester's Accept header is passed through as given.
            connection.setRequestProperty("Accept", intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // Any code but 200, e.g. "404 Not Found", is reported before any file is created.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, code + " " + connection.getResponseMessage());
                return;
            }
            // The type is compared without its parameters, such as "; charset=utf-8".
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, getString(R.string.unacceptable_type, type));
                return;
            }
            // -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            final long total = connection.getContentLength();
            long received = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    // Progress goes out every 64 KiB, not for each buffer.
                    if (received - reported >= 65536) {
                        reported = received;
                        broadcast(result(intent, "PROGRESS")
                                .putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.PROGRESS_BYTES", received)
                                .putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // The partial file is removed, and TO_PATH is never created.
            if (cancelled) {
                part.delete();
                broadcast(result(intent, "CANCELLED"));
            } else if (part.renameTo(new File(toPath))) {
                broadcast(result(intent, "DOWNLOADED"));
            } else {
                // Thrown so the catch below deletes the part file and reports ERROR.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Covers connection and write failures too, each reported with the exception's text.
            part.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Runs on the early returns as well.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
