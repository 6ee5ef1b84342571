/*
 * Runs an Android service that keeps a map of audio cache entries keyed by URL, starts downloads,
 * saves and loads of that map, and reports each change through local broadcasts. Requests come in
 * as action intents to onStartCommand or as direct calls through the binder from onBind. The work
 * is handed to the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services, whose broadcasts come back to four inner receivers registered in onCreate. Maps are
 * shared through a static registry keyed by cache filename, and the cacheMap field holds the map
 * for currentFilename. savingFilename and loadingFilename drop repeat requests while a save or
 * load is running, and activeDownloads and pendingUrls keep the download notification in the
 * foreground until the last tracked download ends.
 */
package com.bravenix.pop.rezare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both started and bound use: onStartCommand dispatches action intents, and onBind hands
 * out a binder over this same instance.
 */
public class AudioCacheService extends Service implements AudioCache {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file the active cacheMap belongs to. It is the fallback when SAVE_CACHE or
     * LOAD_CACHE has no filename, and it is sent with each download so that results can be matched
     * back to it.
     */
    String currentFilename = "";
    /**
     * File whose save is running, or empty. startSaving skips a repeat request for it, and the
     * saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * File whose load is running, or empty. loadFile skips a repeat request for it, and the loader
     * receiver matches CANCELLED, FILE_NOT_FOUND and ERROR results against it.
     */
    private String loadingFilename;
    /**
     * Load queued behind a running save. The saver receiver starts it once the save ends in any
     * outcome, and loadFile clears it when that name starts loading.
     */
    private String pendingLoadFilename = "";

    private StatusListener listener;

    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Wall-clock stamps compared by hasPendingChanges. Both start at 0, so no save is owed until
     * some activity is stamped.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    /**
     * Count of downloads that put the service in the foreground. The notification is removed when
     * onDownloadFinished brings it to zero.
     */
    private int activeDownloads;

    /**
     * Capacity given to each AudioCacheMap this class constructs.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * URLs with a download started here or reported running. The field is null rather than an
     * empty set when nothing is pending.
     */
    private Set<String> pendingUrls;

    /**
     * Turns the map's delete outcome into a DELETED broadcast or an error message naming the path.
     * It is declared above cacheMap because field initializers run in text order, so the callback
     * is already set when that map is built.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDelete(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map of the current cache file. onDestroy sets it to null, which is why the accessors below
     * check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Each status change is stamped as unsaved activity, broadcast as STATUS_CHANGE with the
     * enum's name, and passed to listener when one is set. It is attached in onCreate because this
     * field is initialized after cacheMap.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            updateLastActivity();

            Intent intent = new Intent();
            intent.setAction("com.bravenix.pop.rezare.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bravenix.pop.rezare.extra.STATUS", status.name());
            intent.putExtra("com.bravenix.pop.rezare.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Process-wide registry of maps by cache filename, created lazily. Because the field is
     * static, a map stays reachable by name through getCacheMap after a service instance lets go
     * of it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0 on. This one is low importance and
        // hidden on the lock screen, with no badge, lights or vibration, and its id matches the
        // one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map, so the service starts with a map of its
        // own to write to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Attached here rather than in the field initializer because statusListener is declared
        // after cacheMap.
        cacheMap.statusListener = statusListener;
        // Registers for the five per-download events that FileDownloaderReceiver handles.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.pop.rezare.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bravenix.pop.rezare.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bravenix.pop.rezare.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bravenix.pop.rezare.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bravenix.pop.rezare.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Registers for save results. savingFilename is reset so that the first save request is
        // not taken as a repeat.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.pop.rezare.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bravenix.pop.rezare.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bravenix.pop.rezare.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        // Registers for load results. loadingFilename is reset for the same reason.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.pop.rezare.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bravenix.pop.rezare.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bravenix.pop.rezare.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bravenix.pop.rezare.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Registers for results of downloads forwarded to another cache file through
        // sendSetDownloaded.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.pop.rezare.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bravenix.pop.rezare.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bravenix.pop.rezare.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no late broadcast reaches this instance while
        // it shuts down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a last save when changes are unsaved. startSaving registers the map in the static
        // registry before it launches the saver, so the map stays reachable after this instance
        // drops it.
        saveCurrentIfChanged();
        // Listeners are detached so that the map, which may live on in the registry, no longer
        // calls back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.bravenix.pop.rezare.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.bravenix.pop.rezare.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bravenix.pop.rezare.extra.FILENAME");
            // An absent or empty FILENAME extra falls back to the current cache file. If that is
            // empty too, the save or load call ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save runs only when activity is newer than the last
            // completed save. For example, activity at 5000 ms and a save at 4000 ms leads to a
            // save; the reverse does not.
            boolean onlyIfChanged = intent.getBooleanExtra("com.bravenix.pop.rezare.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.bravenix.pop.rezare.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bravenix.pop.rezare.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.bravenix.pop.rezare.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.bravenix.pop.rezare.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.bravenix.pop.rezare.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bravenix.pop.rezare.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bravenix.pop.rezare.extra.AUTOPLAY", false);
            // The autoplay PendingIntent travels with the download and is sent once the file is
            // reported in the cache.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravenix.pop.rezare.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.bravenix.pop.rezare.AudioCache.action.DELETE")) {
            // DELETE names the entry with the same FROM_URI extra that DOWNLOAD uses, because
            // entries are keyed by URL.
            String filename = intent.getStringExtra("com.bravenix.pop.rezare.extra.FROM_URI");
            deleteCachedFile(filename);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    final void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Starts AudioCacheSaver for a non-empty filename and a non-null map, unless that same file is
     * already being saved. The map is registered under the filename first because the intent
     * carries only the name. On Android 8.0+ the saver is started as a foreground service, since
     * background service starts are restricted there.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.bravenix.pop.rezare.extra.FILENAME", filename);
            savingFilename = filename;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(this, intent);
            } else {
                startService(intent);
            }
        }
    }

    /**
     * A null map removes the entry, and a null or empty filename is ignored. ConcurrentHashMap
     * rejects null keys and values, and these checks keep both out.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * When no map is registered for filename, a fresh empty map is registered and a load starts;
     * the loader's LOADED result later calls back here with mergeOldCache true. When a map is
     * registered, it takes over this service's listeners and, if asked, is given the previous map
     * through merge before it becomes current.
     */
    final void setCurrentFile(String filename, boolean mergeOldCache) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusListener;
            if (mergeOldCache && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set once the load has been requested. The LOADED receiver accepts a result only when its
        // name equals this field.
        currentFilename = filename;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or a new
     * download has started. Returns false when there is no map, the URL is empty, or there is no
     * connection. A cached entry whose file has gone missing is downloaded again.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        if (cacheMap != null && url != null && url.length() > 0) {
            if (!overwrite && cacheMap.isCached(url)) {
                // getPath gives the stored file location. The entry is reported READY only if that
                // file still exists.
                String filename = cacheMap.getPath(url);
                File f = new File(filename);
                if (f.exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, filename);
                    return true;
                }
            }
            if (Connectivity.isConnected()) {
                // Each started download raises activeDownloads and keeps the service in the
                // foreground with the shared builder. Its text is cleared because an earlier
                // progress update may have set a file name.
                Notification notification = getNotificationBuilder()
                        .setContentText("").build();
                showForegroundNotification(notification);
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                File dir = new File(cacheMap.getDirectory());
                // Creates the cache directory on demand. mkdirs returns false without throwing
                // when the directory already exists.
                dir.mkdirs();

                // The target filename is stored in the map before the intent is built, so getPath
                // below resolves to it.
                String filename = cacheMap.createFilename(url);
                cacheMap.setFilename(url, filename);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.bravenix.pop.rezare.extra.FROM_URI", url);
                intent.putExtra("com.bravenix.pop.rezare.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.bravenix.pop.rezare.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bravenix.pop.rezare.extra.AUTOPLAY", autoplay);
                // Tags the download with its cache file. FileDownloaderReceiver compares this tag
                // with currentFilename to decide whether the result belongs to the current map.
                intent.putExtra("com.bravenix.pop.rezare.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.bravenix.pop.rezare.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.bravenix.pop.rezare.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.bravenix.pop.rezare.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.bravenix.pop.rezare.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                startService(intent);
                // Marked pending after the start, so a second request for this URL returns early
                // until a result removes it.
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    public final boolean downloadFile(String url) {
        return download(url, false, false, null);
    }

    /**
     * Acts only on a cached entry while connected. It returns true once those checks pass, before
     * the asynchronous delete has finished, and false otherwise. When the file is already gone,
     * the entry is reset directly with no DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String filename) {
        if (cacheMap != null && filename != null && filename.length() > 0 && Connectivity.isConnected()
                && cacheMap.isCached(filename)) {
            final String cachePath = cacheMap.getPath(filename);
            if (cachePath != null && cachePath.length() > 0) {
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    // On success the callback clears the downloaded flag and sets READY, so the
                    // entry stays listed but must be downloaded again.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(filename, false);
                                cacheMap.setStatus(filename, CacheItem.Status.READY);
                                broadcastDeleted(filename, cachePath);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, cachePath));
                            }
                        }
                    }).execute(cachePath);
                } else {
                    cacheMap.setDownloaded(filename, false);
                    cacheMap.setStatus(filename, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() once onDestroy has cleared the map.
     */
    public final CacheItem getCacheItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.getItem(filename);
        }
        return CacheItem.empty();
    }

    /**
     * These delegating accessors do nothing, or return false or an empty string, once the map is
     * null.
     */
    public final void setItemProgress(String filename, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(filename, progress);
        }
    }

    public final void setItemStatusWithProgress(String filename, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatusWithProgress(filename, progress, status);
        }
    }

    public final void setItemStatus(String filename, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(filename, status);
        }
    }

    public final boolean hasItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.hasItem(filename);
        }
        return false;
    }

    public final boolean isCached(String filename) {
        if (cacheMap != null) {
            return cacheMap.isCached(filename);
        }
        return false;
    }

    public final String getItemPath(String filename) {
        if (cacheMap != null) {
            return cacheMap.getPath(filename);
        }
        return "";
    }

    public final String getItemName(String filename) {
        if (cacheMap != null) {
            return cacheMap.getName(filename);
        }
        return "";
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that file is already loading. A queued
     * load of the same name is cleared because it is now under way. AudioCacheLoaderReceiver
     * resets loadingFilename when the load reports back.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bravenix.pop.rezare.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * The flag sets the entry's downloaded state.
     */
    public final void setItemFlag(String filename, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(filename, flag);
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing is registered under it.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Reads the flag that markNotFound stores under notfound_ plus the filename in the private
     * AudioCacheService preferences. It defaults to false.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean value = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                value = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return value;
    }

    /**
     * apply writes to disk asynchronously, but later reads in this process see the new value at
     * once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Merges a loaded cache into the current one, then deletes its file and forgets it.
    private boolean mergeAndDelete(String filename) {
        // Only a file other than the current one is merged, so the current file's map is never
        // folded into itself.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cached = getCacheMap(filename);
            if (cached != null) {
                // The loaded map takes over this service's listeners, receives the current map
                // through merge, and becomes the current map. It is then re-registered under
                // currentFilename, so the current name points at the merged result.
                cached.deleteListener = deleteCallback;
                cached.statusListener = statusListener;
                if (cached != cacheMap && cacheMap != null) {
                    cached.merge(cacheMap);
                }
                cacheMap = cached;
                registerCacheMap(currentFilename, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs asynchronously and its result is ignored.
                File f = getFileStreamPath(filename);
                String filepath = f.getAbsolutePath();
                if (f.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                        }
                    }).execute(filepath);
                }
                // After this, wasNotFound reports true for the merged name, and its registry entry
                // is gone.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Example: with two downloads running, the count is 2. The first finish leaves 1 and the
     * notification stays. The second brings the count to 0, starts a save if changes are pending,
     * and removes the foreground notification. Clamping at 0 keeps an extra finish from driving
     * the count negative.
     */
    private void onDownloadFinished() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    private void saveCurrentIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    private void showForegroundNotification(Notification notification) {
        // Called once per started download. Repeating startForeground with the same id updates the
        // one notification.
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    final void broadcastErrorMessage(String id, String message) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.pop.rezare.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.pop.rezare.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bravenix.pop.rezare.extra.FILE", id);
        broadcastManager.sendBroadcast(intent);
    }

    private void updateLastActivity() {
        // Stamped by each status change and by completed loads.
        lastActivityTime = System.currentTimeMillis();
    }

    private void updateLastSaveTime() {
        // Stamped only when the saver reports SAVED for the file being saved, so after a cancel or
        // an error the changes still count as unsaved.
        lastSaveTime = System.currentTimeMillis();
    }

    // The cache changed since it was last saved.
    private boolean hasPendingChanges() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Built once and reused, so the foreground notification and the progress updates share one
     * builder and one notification id. setOnlyAlertOnce stops repeated updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void broadcastDeleted(String url, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.pop.rezare.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.pop.rezare.extra.FROM_URI", url);
        intent.putExtra("com.bravenix.pop.rezare.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String url, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.pop.rezare.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.pop.rezare.extra.FROM_URI", url);
        intent.putExtra("com.bravenix.pop.rezare.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.pop.rezare.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.pop.rezare.extra.FROM_URI", url);
        intent.putExtra("com.bravenix.pop.rezare.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures not tied to one entry or
     * without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.pop.rezare.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.pop.rezare.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.pop.rezare.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.pop.rezare.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.pop.rezare.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.pop.rezare.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False when the set is null, which is its state whenever nothing is pending.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * The set is dropped when its last URL is removed, returning to the null state that isPending
     * and addPendingUrl handle.
     */
    private void removePendingUrl(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Takes the text after the last '/', or after the last backslash when there is no '/'. For
     * example, "cache/a/b.mp3" gives "b.mp3", "b.mp3" comes back unchanged, and null gives an
     * empty string.
     */
    private static String getFileName(String filename) {
        String basename = "";
        if (filename != null) {
            basename = filename;
            int sepPos = filename.lastIndexOf('/');
            if (sepPos < 0) {
                sepPos = filename.lastIndexOf('\\');
            }
            if (sepPos >= 0) {
                basename = filename.substring(sepPos + 1);
            }
        }
        return basename;
    }

    /**
     * Results for any name other than savingFilename are ignored as stale. Each of SAVED,
     * CANCELLED and ERROR clears savingFilename so a new save can start, then starts any load that
     * was waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.pop.rezare.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bravenix.pop.rezare.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    updateLastSaveTime();
                    Intent saved = new Intent();
                    saved.setAction("com.bravenix.pop.rezare.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.bravenix.pop.rezare.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.bravenix.pop.rezare.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bravenix.pop.rezare.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.bravenix.pop.rezare.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bravenix.pop.rezare.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE folds the loaded file into the current map. Without that flag,
     * a result is applied only when it is for the current file. With the flag, FILE_NOT_FOUND only
     * records the name as not found and ERROR is ignored, with no error broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.pop.rezare.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bravenix.pop.rezare.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.bravenix.pop.rezare.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            updateLastActivity();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // setCurrentFile picks up the map now registered under this name. If it
                        // differs from the current map, setCurrentFile passes the current map to
                        // its merge.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        updateLastActivity();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.bravenix.pop.rezare.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bravenix.pop.rezare.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.bravenix.pop.rezare.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bravenix.pop.rezare.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bravenix.pop.rezare.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.bravenix.pop.rezare.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bravenix.pop.rezare.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bravenix.pop.rezare.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results of sendSetDownloaded, keyed by the download URL in KEY. SAVED sends the
     * autoplay intent if requested, then broadcasts DOWNLOADED. Only a URL still pending also ends
     * its download count, so each tracked download is finished once. CANCELLED and ERROR only
     * clear pending state and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.pop.rezare.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bravenix.pop.rezare.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filepath = intent.getStringExtra("com.bravenix.pop.rezare.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.bravenix.pop.rezare.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravenix.pop.rezare.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled PendingIntent is skipped without any report.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing
                            }
                        }
                    }
                    if (isPending(key)) {
                        removePendingUrl(key);
                        broadcastDownloaded(key, filepath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, filepath);
                    }
                }
            } else if ("com.bravenix.pop.rezare.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bravenix.pop.rezare.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingUrl(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.bravenix.pop.rezare.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bravenix.pop.rezare.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingUrl(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * isCurrent is true when the event's AUDIO_CACHE_FILENAME matches the current file. Events for
     * other files are still handled when the URL is an entry of the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.bravenix.pop.rezare.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.bravenix.pop.rezare.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.bravenix.pop.rezare.extra.FROM_URI");
                // DOWNLOADING marks the URL pending even when this instance did not start it, so
                // its later end passes through onDownloadFinished.
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.hasItem(url))) {
                    String filepath = intent.getStringExtra("com.bravenix.pop.rezare.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(url);
                    Intent downloading = new Intent();
                    downloading.setAction("com.bravenix.pop.rezare.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.bravenix.pop.rezare.extra.FROM_URI", url);
                    downloading.putExtra("com.bravenix.pop.rezare.extra.TO_PATH", filepath);
                    broadcastManager.sendBroadcast(downloading);
                }
            }
            if ("com.bravenix.pop.rezare.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.bravenix.pop.rezare.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(url)) {
                        String filepath = intent.getStringExtra("com.bravenix.pop.rezare.extra.TO_PATH");
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.bravenix.pop.rezare.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravenix.pop.rezare.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing
                                }
                            }
                        }
                        // Read before removePendingUrl, which would make isPending false.
                        // Downloads for the current file always count as tracked.
                        boolean wasPending = isCurrent || isPending(url);
                        removePendingUrl(url);
                        broadcastDownloaded(url, filepath);
                        if (wasPending) {
                            onDownloadFinished();
                        }
                    }
                    // A download for another cache file is also forwarded to AudioCacheUpdater so
                    // that file's map records it. The updater's reply reaches
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String filepath = intent.getStringExtra("com.bravenix.pop.rezare.extra.TO_PATH");
                        sendSetDownloaded(filename, url, filepath, intent);
                    }
                }
            } else if ("com.bravenix.pop.rezare.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.bravenix.pop.rezare.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(url)) {
                        long progressBytes = intent.getLongExtra("com.bravenix.pop.rezare.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.bravenix.pop.rezare.extra.TOTAL_BYTES", 0);
                        String filepath = intent.getStringExtra("com.bravenix.pop.rezare.extra.TO_PATH");
                        String downloadName = "";
                        if (filepath != null) {
                            downloadName = getFileName(filepath);
                        }
                        // Progress reuses the shared builder and the foreground notification id,
                        // so one notification shows the file name and a determinate bar. For
                        // example, 512 of 2048 bytes fills a quarter of the bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(downloadName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.bravenix.pop.rezare.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.bravenix.pop.rezare.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(url)) {
                        // Sets the entry's status. Only URLs for the current file, or URLs still
                        // pending, end a tracked download.
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(url)) {
                            removePendingUrl(url);
                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.bravenix.pop.rezare.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.bravenix.pop.rezare.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.bravenix.pop.rezare.extra.ERROR_MESSAGE");
                        // The downloader's own message is forwarded when present; otherwise a
                        // generic ERROR is sent.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(url, message);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(url)) {
                            removePendingUrl(url);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the cache filename, key and path are all non-empty. All extras of the
     * downloader's intent are copied first, then the three named extras replace any of the same
     * key.
     */
    private void sendSetDownloaded(String filename, String key, String filepath, Intent intent) {
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty()
                && filepath != null && !filepath.isEmpty()) {
            Intent serviceIntent = new Intent("com.bravenix.pop.rezare.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                serviceIntent.putExtras(intent.getExtras());
            }
            serviceIntent.putExtra("com.bravenix.pop.rezare.extra.AUDIO_CACHE_FILENAME", filename);
            serviceIntent.putExtra("com.bravenix.pop.rezare.extra.KEY", key);
            serviceIntent.putExtra("com.bravenix.pop.rezare.extra.PATH", filepath);
            // From Android 8.0 on, the updater is started as a foreground service because
            // background service starts are restricted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(this, serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }
}
