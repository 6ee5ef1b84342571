/*
 * Declares the download cache's contract: starting a download of a URL, with optional overwrite
 * and autoplay through a pending intent, and reading or setting each entry's status, progress,
 * path and name by file name.
 */
package com.bravenix.pop.rezare;

import android.app.PendingIntent;

/**
 * The download cache of audio files, keyed by the URL each file was downloaded from.
 */
public interface AudioCache {
    String getCacheDirectory();

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String url);

    boolean deleteCachedFile(String filename);

    CacheItem getCacheItem(String filename);

    void setItemProgress(String filename, int progress);

    void setItemStatusWithProgress(String filename, int progress, CacheItem.Status status);

    void setItemStatus(String filename, CacheItem.Status status);

    boolean hasItem(String filename);

    boolean isCached(String filename);

    String getItemPath(String filename);

    String getItemName(String filename);
}
