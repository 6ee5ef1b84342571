/*
 * Reads the podcast playback mode from the default shared preferences.
 */
package com.bravenix.pop.rezare;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The playback mode stored under "playback_mode", STREAM when none is stored. */
    static PlaybackMode getPlaybackMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string names no PlaybackMode.
        return PlaybackMode.valueOf(name);
    }
}
