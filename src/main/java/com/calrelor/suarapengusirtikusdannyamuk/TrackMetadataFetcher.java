package com.calrelor.suarapengusirtikusdannyamuk;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a stream server's status page, Shoutcast's 7.html beside the stream, off the main thread.
 * Its body holds seven comma-separated figures; the last is the song now playing. The listener
 * answers on the main thread.
 */
class TrackMetadataFetcher extends AsyncTask<String, Void, TrackMetadata> {
    interface Listener {
        void onMetadata(TrackMetadata trackMetadata);

        void onError(String text, int code);
    }

    /**
     * The page has no body. The text is the page.
     */
    static final int ERROR_NO_BODY = -1;
    /**
     * No page came back. There is no text.
     */
    static final int ERROR_NO_ANSWER = -2;
    /**
     * The body holds fewer than seven figures. The text is the page.
     */
    static final int ERROR_TOO_FEW_FIGURES = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private String errorText;
    private int errorCode;

    TrackMetadataFetcher(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUrls) {
        final String page;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            // Shoutcast servers give the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                page = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
            return null;
        }
        final Matcher body = BODY.matcher(page);
        if (!body.find()) {
            errorText = page;
            errorCode = ERROR_NO_BODY;
            return null;
        }
        // The song's title may hold commas of its own.
        final String[] figures = body.group(1).split(",", 7);
        if (figures.length < 7) {
            errorText = page;
            errorCode = ERROR_TOO_FEW_FIGURES;
            return null;
        }
        return new TrackMetadata(figures[6].trim());
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        if (trackMetadata != null) {
            listener.onMetadata(trackMetadata);
        } else {
            listener.onError(errorText, errorCode);
        }
    }
}
