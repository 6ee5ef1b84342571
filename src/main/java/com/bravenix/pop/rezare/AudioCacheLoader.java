/*
 * An intent service that reads the named cache file into an AudioCacheMap on its worker thread. It
 * registers the map with AudioCacheService under that name. It then broadcasts the outcome
 * locally, with the file name and the request's merge flag.
 */
package com.bravenix.pop.rezare;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file from the app's private storage, registers its map and answers LOADED,
 * FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bravenix.pop.rezare.extra.FILENAME");
        String action;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            action = "com.bravenix.pop.rezare.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.bravenix.pop.rezare.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.bravenix.pop.rezare.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.bravenix.pop.rezare.extra.FILENAME", filename);
        // The merge flag is only echoed back, defaulting to false; what to do with the loaded map
        // is left to whoever receives the broadcast.
        result.putExtra("com.bravenix.pop.rezare.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.bravenix.pop.rezare.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
