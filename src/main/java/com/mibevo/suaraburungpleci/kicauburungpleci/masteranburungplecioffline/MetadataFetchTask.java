package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html at the server's root) of the live stream whose uri it is given
 * and hands back what it tells as a StreamMetadata.
 */
final class MetadataFetchTask extends MetadataTask<String, StreamMetadata> {

    /** Receives, on the UI thread, an optional onError and then always one onMetadata. */
    interface DownloadCallback {

        /** The page's data, or StreamMetadata.empty() after an error. */
        void onMetadata(StreamMetadata metadata);

        /**
         * The stream's uri and why it has no status page: -1 the server answered with an error
         * status, -3 it answered with a page that is no status page (for both, asking again gives
         * the same), -2 no answer could be had (so asking again later may work).
         */
        void onError(String uri, int code);
    }

    private final DownloadCallback callback;
    private String uri;
    private int error;

    MetadataFetchTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // The server gives its status page, not the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -1;
                    return StreamMetadata.empty();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder body = new StringBuilder();
                for (String line; body.length() < 8192 && (line = reader.readLine()) != null; ) {
                    body.append(line);
                }
                page = body.toString();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -2;
            return StreamMetadata.empty();
        }
        // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (RuntimeException e) {
            error = -3;
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (error != 0) {
            callback.onError(uri, error);
        }
        callback.onMetadata(metadata);
    }
}
