/*
 * Reads the title, album, artist and year of a remote track off the main thread and gives them to
 * its listener.
 */
package com.bravenix.pop.rezare;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track behind a URL.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, String[]> {

    private final Listener listener;

    public UrlTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        return readTags(retriever, new Runnable() {
            @Override
            public void run() {
                // An empty header map sends the request with no extra headers. readTags releases
                // the retriever afterwards.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
