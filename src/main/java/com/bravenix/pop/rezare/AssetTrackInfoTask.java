/*
 * Reads an asset track's tags off the main thread and hands them to the listener on the main
 * thread. doInBackground passes readTags a fresh MediaMetadataRetriever and a runnable that points
 * the retriever at the asset.
 */
package com.bravenix.pop.rezare;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(final AssetFileDescriptor... descriptors) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        return readTags(retriever, new Runnable() {
            @Override
            public void run() {
                // The offset and length pick the track's bytes out of the descriptor's file; only
                // the first descriptor given is used.
                retriever.setDataSource(descriptors[0].getFileDescriptor(),
                        descriptors[0].getStartOffset(), descriptors[0].getLength());
            }
        });
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
