/*
 * Holds the state of one cached audio entry: its status, whether its file is cached, its key, its
 * cache file name and its saved playback position.
 */
package com.bravenix.pop.rezare;

/**
 * One entry of an {@link AudioCacheMap}.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * A single instance is shared by every empty() call, so writes to its public fields are seen
     * by all callers.
     */
    private static final CacheItem EMPTY = new CacheItem(null);

    public Status status = Status.NONE;
    /** Whether the downloaded file is in the cache. */
    public boolean cached;
    /** The source the entry caches, its key; {@link AudioCacheMap#getPath} maps it to the file. */
    public String filePath;
    /** The name of the downloaded file in the cache directory. */
    public String filename;
    /** The saved playback position in milliseconds. */
    public int progress;

    public CacheItem(String filePath) {
        this.filePath = filePath;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
