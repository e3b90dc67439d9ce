/*
 * Fetches and parses a Shoutcast status page off the main thread, then reports back on the main
 * thread. doInBackground returns either a ShoutcastInfo or one of the negative Integer codes, and
 * onPostExecute tells the two apart by type. The url field written in the background is read there
 * to name the failed stream.
 */
package com.galravik.californiaradio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's Shoutcast v1 status page, {@code <stream URL>/7.html}: one comma-separated line
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}
 * (the title may hold commas). On the main thread it calls onResult with the status; on failure it first
 * calls onError with the URL it was given and a negative code, then onResult with ShoutcastInfo.empty().
 */
final class StreamInfoTask extends TrackInfoTask {
    interface AudioListener {
        void onResult(ShoutcastInfo info);

        void onError(String url, int code);
    }

    /** No connection, or the connection failed. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with something other than 200. */
    static final int ERROR_RESPONSE = -2;
    /** The page is not a status line. */
    static final int ERROR_NOT_STATUS = -3;

    private final AudioListener listener;
    private String url;

    StreamInfoTask(AudioListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... urls) {
        url = (String) urls[0];
        String page;
        try {
            String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
            // Shoutcast v1 serves the page only to browsers; other user agents get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The nested try makes disconnect run on every path, including the early
            // ERROR_RESPONSE return and a failed read.
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ERROR_RESPONSE;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException ends here, whether it comes from a malformed URL, opening the
            // connection, the response code, a 15-second timeout or the read.
            return ERROR_CONNECTION;
        }
        // Keeps only the text between the body tags, matching case-insensitively and across lines,
        // then drops any remaining tags. A page with no body tag keeps all its text, minus the
        // tags.
        String line = page.replaceAll("(?is)^.*<body[^>]*>|</body>.*$", "").replaceAll("<[^>]*>", "").trim();
        // The limit of 7 leaves any commas in the title alone: "3,1,10,100,2,128,A, B" gives the
        // title "A, B".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return ERROR_NOT_STATUS;
        }
        try {
            return new ShoutcastInfo(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
                    number(fields[4]), number(fields[5]), fields[6]);
        } catch (NumberFormatException e) {
            return ERROR_NOT_STATUS;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Only the error codes are Integers, so this check separates a failure from a parsed
        // status.
        if (result instanceof Integer) {
            listener.onError(url, (Integer) result);
            result = ShoutcastInfo.empty();
        }
        listener.onResult((ShoutcastInfo) result);
    }

    private static int number(String field) {
        // Trims first, so a padded field such as " 128" still parses.
        return Integer.parseInt(field.trim());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // All bytes are decoded at once after the stream ends, so a UTF-8 character split across
        // two buffer reads stays whole.
        return out.toString("UTF-8");
    }
}
