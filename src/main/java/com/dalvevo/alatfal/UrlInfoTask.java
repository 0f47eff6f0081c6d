/*
 * In the background, the task asks the host and port of the stream URL given as its first
 * parameter for the status page, then parses the comma-separated fields into a StreamMetadata.
 * TrackInfoTask.onPostExecute passes the result to the listener. A bad URL, network failure,
 * non-200 answer, short body or non-numeric field each gives StreamMetadata.empty().
 */
package com.dalvevo.alatfal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from its SHOUTcast server's status page (7.html).
 */
public class UrlInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLIS = 5000;

    public UrlInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            URL streamUrl = new URL(urls[0]);
            // The page is always fetched over plain http. getPort returns -1 when the stream URL
            // names no port, and URL then uses http's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL("http", streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
            // The server answers 7.html only to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamMetadata.empty();
                }
                String body;
                // The \A delimiter makes the whole body a single token. An empty body has no
                // token, which the hasNext check covers.
                try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                    body = scanner.hasNext() ? scanner.next() : "";
                }
                // currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle (which may hold commas)
                String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
                // Tags are stripped before splitting, and the split limit of 7 keeps any commas in
                // the song title. For example, "12,1,30,100,9,128,A, B" gives the title "A, B".
                if (fields.length < 7) {
                    return StreamMetadata.empty();
                }
                int[] values = new int[6];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Integer.parseInt(fields[i].trim());
                }
                return new StreamMetadata(values[0], values[1], values[2], values[3], values[4], values[5], fields[6]);
            } finally {
                // Runs on every path, including the early empty() returns.
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }
}
