/*
 * Fetches the status page at the root of a stream URL's server on a background thread and parses
 * it. It then reports the result to its listener on the main thread, as loaded or as failed. Any
 * failure along the way becomes a null result, and so a failure call.
 */
package com.bravenix.pop.rezare;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a live stream's server.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Listener {
        void onInfoLoaded(ShoutcastInfo info);

        void onInfoFailed();
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // The server gives its status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                // A cancelled task stops reading early, and whatever was read is still handed to
                // parse.
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                    page.write(buffer, 0, count);
                }
                in.close();
                return ShoutcastInfo.parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onInfoLoaded(info);
        } else {
            listener.onInfoFailed();
        }
    }
}
