/*
 * Base of the background lookups for track information. Subclasses hand readTags a retriever and a
 * step that sets its source, then pass the four tags to deliver on the main thread.
 */
package com.bravenix.pop.rezare;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The lookup of a track's information that the screen runs while its progress dialog shows.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /** Retriever tags read into a task's result, in the order title, album, artist, year. */
    private static final int[] KEYS = {
            MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};

    /**
     * Reads the tags through a retriever that the source was given to, and releases it; a source
     * that can't be read leaves the tags empty.
     */
    static String[] readTags(MediaMetadataRetriever retriever, Runnable setDataSource) {
        // Tags start empty, so a missing tag or an unreadable source still yields four non-null
        // strings.
        String[] tags = {"", "", "", ""};
        // setDataSource runs inside the try, so its failure is caught like a failed read and the
        // retriever is still released.
        try {
            setDataSource.run();
            for (int i = 0; i < KEYS.length; ++i) {
                String value = retriever.extractMetadata(KEYS[i]);
                if (value != null) {
                    tags[i] = value;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
        return tags;
    }

    static void deliver(Listener listener, String[] tags) {
        if (listener != null) {
            // The indices follow KEYS: 0 is title, 1 album, 2 artist and 3 year.
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
