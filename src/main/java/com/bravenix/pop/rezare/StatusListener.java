/*
 * Callback carrying a cache entry's file name and its new status.
 */
package com.bravenix.pop.rezare;

/**
 * Told of each change of a cache entry's status.
 */
public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.Status status);
}
