/*
 * Runs in the foreground while it writes the map registered in AudioCacheService under the
 * requested file name back to that file. It broadcasts SAVED, or ERROR when no map is registered
 * or the write fails, and then leaves the foreground.
 */
package com.bravenix.pop.rezare;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered for FILENAME to that file in the app's private storage and
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CacheNotification.startForeground(this);
        String filename = intent.getStringExtra("com.bravenix.pop.rezare.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a missing map and a failed write end in the same broadcast.
        String action = "com.bravenix.pop.rezare.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                action = "com.bravenix.pop.rezare.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.bravenix.pop.rezare.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // Comes after the broadcast, so the notification stays up for the whole save.
        stopForeground(true);
    }
}
