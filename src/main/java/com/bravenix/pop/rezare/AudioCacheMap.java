/*
 * Keeps cache entries in an insertion-ordered LinkedHashMap whose removeEldestEntry hook evicts
 * the oldest entry once the size passes capacity. Eviction deletes that entry's file and tells the
 * delete listener. Setters create missing entries through getOrAdd, getters fall back to
 * CacheItem.empty(), and setStatus also notifies the status listener. The map persists as a JSON
 * object keyed by URL through save and load, and merge folds in another map's entries.
 */
package com.bravenix.pop.rezare;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries, keyed by the URL each file is downloaded from, oldest first. Past its
 * capacity the map drops its oldest entry and deletes that entry's file.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDelete(String filename, String path, boolean success);
    }

    /**
     * With capacity 0, every entry added is evicted at once, so this shared map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and read once into a local before use, so a change from another
     * thread is seen and cannot turn null between the check and the call.
     */
    volatile StatusListener statusListener;
    volatile CacheDeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put of a new key. With capacity 3, the fourth new key makes
                // the size 4 and drops the first-inserted entry; a put to an existing key keeps
                // its place.
                if (size() <= capacity) {
                    return false;
                }
                // The path is read while the evicted entry is still in the map. Its file is
                // deleted only when a file name is set and the file exists, and the listener hears
                // only of such deletions.
                String path = getPath(eldest.getKey());
                File file = new File(path);
                if (eldest.getValue().filename != null && file.exists()) {
                    boolean success = file.delete();
                    CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /** The folder that downloads go to. */
    public String getDirectory() {
        // External music storage is preferred; when it is unavailable, the private files folder is
        // used instead.
        File dir = Connectivity.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return new File(dir != null ? dir : Connectivity.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A file name for the URL's download, unique to the URL, ending in the URL's own name. */
    public String createFilename(String url) {
        // The URL's hash, in hex, goes before the guessed name, so two URLs that end in the same
        // song.mp3 get names with different prefixes.
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    /**
     * Every setter goes through this, so setting any field of an unknown key adds an entry, which
     * may evict the oldest one.
     */
    private synchronized CacheItem getOrAdd(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // An absent or null key yields CacheItem.empty(), which isCached, getStatus and getName
        // read directly without a null check.
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public String getName(String key) {
        String name = getItem(key).filename;
        return (name != null) ? name : "";
    }

    /** The full path of the key's downloaded file, "" while it has no file name. */
    public String getPath(String key) {
        String name = getName(key);
        // An unknown key or an entry with no file name gives "", not the cache folder itself.
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    public void setFilename(String key, String filename) {
        getOrAdd(key).filename = filename;
    }

    public void setDownloaded(String key, boolean cached) {
        getOrAdd(key).cached = cached;
    }

    public void setProgress(String key, int progress) {
        getOrAdd(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        getOrAdd(key).status = status;
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setStatusWithProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Adds the other map's entries that this one lacks or holds without a cached file. */
    public synchronized void merge(AudioCacheMap other) {
        // This map is locked first, then the other. Where this map holds a key uncached and the
        // other holds it cached, the other's item object replaces it and is then shared by both
        // maps; a key already cached here is kept.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem own = items.get(entry.getKey());
                if (own == null || (!own.cached && entry.getValue().cached)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes the entries to a file in the app's private storage. */
    public synchronized void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Each entry becomes an object holding the status name, cached flag, file name and
                // progress, under its URL. JSONObject.put drops a null file name, and load reads
                // that back as null through optString.
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                        .put("cached", item.cached).put("filename", item.filename).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier file of that name.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads a map from a file in the app's private storage. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The loaded map gets the default capacity and no delete listener. If the file holds more
        // entries than that capacity, the earliest ones in json.keys() order are evicted as they
        // are read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.getOrAdd(key);
                // An unknown status name makes valueOf throw IllegalArgumentException; like a
                // missing field, it surfaces as IOException.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.cached = entry.getBoolean("cached");
                item.filename = entry.optString("filename", null);
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
