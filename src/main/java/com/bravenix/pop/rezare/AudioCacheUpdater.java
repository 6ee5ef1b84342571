/*
 * Records a finished download in the foreground. It takes the map registered for the cache file,
 * or loads it, or starts an empty one when the file does not exist. It then marks the key's entry
 * downloaded under the file's name, saves the map and broadcasts the outcome.
 */
package com.bravenix.pop.rezare;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, saves that file and
 * answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CacheNotification.startForeground(this);
        String filename = intent.getStringExtra("com.bravenix.pop.rezare.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bravenix.pop.rezare.extra.KEY");
        String path = intent.getStringExtra("com.bravenix.pop.rezare.extra.PATH");
        String action = "com.bravenix.pop.rezare.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // A map that was loaded or newly made is registered, so later requests and the
                // saver work on this same instance.
                AudioCacheService.registerCacheMap(filename, map);
            }
            // Only the last path segment is stored, because getPath rebuilds the full path from
            // the cache folder.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.bravenix.pop.rezare.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, so the receiver knows which key and path the result
        // belongs to.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }
}
