/*
 * PodcastPreferences reads these constant names back from preferences with valueOf.
 */
package com.bravenix.pop.rezare;

/** Whether tracks are streamed or downloaded before they play. */
public enum PlaybackMode {
    STREAM, DOWNLOAD
}
