package com.bravenix.pop.rezare;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for playlist loading, expanding and saving. <br />
 * This service consumes four intent actions and broadcasts corresponding
 * events: <br />
 * <br />
 * - To load a playlist, the service accepts an intent with the action
 * {@link #LOAD} and labeled with the extra {@link #FILENAME}. A value for the
 * extra {@link #MAX_AGE_MILLISECS} is optional. When loading finishes
 * successfully the service broadcasts the event {@link #PLAYLIST_LOADED}. If
 * loading fails, it broadcasts {@link #PLAYLIST_NOT_LOADED}. <br />
 * <br />
 * - To save the current playlist, the service accepts an intent with the action
 * {@link #SAVE} and labeled with the extra {@link #FILENAME}. On success it
 * broadcasts the {@link #PLAYLIST_SAVED} event. <br />
 * <br />
 * - To expand the current playlist with new tracks, the service accepts an
 * intent with the action {@link #EXPAND} and parameterized with the Android
 * resource IDs of the arrays that contain the properties of the tracks to add
 * ({@link #FILES_RES_ID}, {@link #TITLES_RES_ID}, {@link #DESCRIPTIONS_RES_ID},
 * {@link #TRACK_TYPES_RES_ID}). If {@link #SAVE_AFTER_EXPANDING} is set and a
 * {@link #FILENAME} is supplied, the expanded playlist is saved to that file.
 * On success the service broadcasts {@link #PLAYLIST_EXPANDED}. <br />
 * <br />
 * If a request fails or gets cancelled, the service broadcasts {@link #ERROR}
 * containing the final status and, where known, the file name or playlist ID. <br />
 * <br />
 * - To cancel a running task, the service accepts an intent with the action
 * {@link #CANCEL}.
 */
public class Audio569167_PlaylistManager extends IntentService {
    
    /** LoadTask */
    private volatile Playlist.LoadTask loader;
    
    /** ExpandTask */
    private volatile Playlist.ExpandTask expander;
    
    /**
     * Determines whether a {@link #CANCEL} request has been received.
     */
    private volatile boolean cancelled;
    
    /** The current status of the PlaylistManager service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** The currently loaded playlist. */
    private static Playlist currentPlaylist;
    
    /** The LocalBroadcastManager that the PlaylistManager uses
    in order to pass intents to other application components of the same process. */
    private LocalBroadcastManager broadcastManager;    

    /**
     * Creates a PlaylistManager with a name for the worker thread.
     */
    public Audio569167_PlaylistManager() {
        super("Audio569167_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();        
        
        // Instantiate broadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the save task created by savePlaylist, so it is
        // left untouched. Otherwise, only a load still pending or running is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.LoadTask.State.PENDING || loader.state == Playlist.LoadTask.State.RUNNING)) {
            loader.state = Playlist.LoadTask.State.CANCELLED;
        }
        
        if (expander != null && (expander.state == Playlist.ExpandTask.State.PENDING || expander.state == Playlist.ExpandTask.State.RUNNING)) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    // Intent actions broadcasted from the intent service component
    
    /** A playlist has been loaded. */
    private static final String PLAYLIST_LOADED = "com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * The requested playlist has not been found on disk or
     * otherwise could not be loaded.
     */
    private static final String PLAYLIST_NOT_LOADED = "com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /** The PlaylistManager has expanded its playlist. */
    private static final String PLAYLIST_EXPANDED = "com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /** The PlaylistManager has saved its playlist. */
    private static final String PLAYLIST_SAVED = "com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * The PlaylistManager has encountered an error either while 
     * trying to load, expand or save a playlist, or otherwise has
     * been cancelled while performing one of these tasks.
     */
    private static final String ERROR = "com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.ERROR";
    
    // Intent actions which this service responds to
    
    /** Load a playlist from a file. */
    private static final String LOAD = "com.bravenix.pop.rezare.Audio569167.PlaylistManager.action.LOAD";
    
    /**
     * Expand the currently loaded playlist with new tracks.
     */
    private static final String EXPAND = "com.bravenix.pop.rezare.Audio569167.PlaylistManager.action.EXPAND";
    
    /** Save the currently loaded playlist to disk. */
    private static final String SAVE = "com.bravenix.pop.rezare.Audio569167.PlaylistManager.action.SAVE";
    
    /**
     * Cancel the current loader or expander task and stop this intent service.
     */
    private static final String CANCEL = "com.bravenix.pop.rezare.Audio569167.PlaylistManager.action.CANCEL";
    
    /** Reference to the file a playlist is persisted on disk as. */
    private static final String FILENAME = "com.bravenix.pop.rezare.PlaylistManager.extra.FILENAME";
    
    /** Reference to the status name attached to error and not-loaded broadcasts. */
    private static final String STATUS = "com.bravenix.pop.rezare.PlaylistManager.extra.STATUS";
    
    /** Reference to the ID of the playlist a broadcast concerns. */
    private static final String PLAYLIST_ID = "com.bravenix.pop.rezare.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Reference to the string array Android resource ID of the file names 
     * of the tracks to add when expanding.
     */
    private static final String FILES_RES_ID = "com.bravenix.pop.rezare.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Reference to the string array Android resource ID of the titles
     * of the tracks to add when expanding.
     */
    private static final String TITLES_RES_ID = "com.bravenix.pop.rezare.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Reference to the string array Android resource ID of the descriptions
     * of the tracks to add when expanding.
     */
    private static final String DESCRIPTIONS_RES_ID = "com.bravenix.pop.rezare.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Reference to the string array Android resource ID of the track types
     * of the tracks to add when expanding.
     */
    private static final String TRACK_TYPES_RES_ID = "com.bravenix.pop.rezare.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
    
    /**
     * Reference to the boolean indicator whether the expanded playlist is saved
     * under the FILENAME after it has been expanded.
     */
    private static final String SAVE_AFTER_EXPANDING = "com.bravenix.pop.rezare.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Reference to the maximum age in milliseconds a loaded playlist may have. <br />
     * <br />
     * If a loaded playlist is older, it is reported as stale and not used.
     * A value of zero or less disables the check.
     */
    private static final String MAX_AGE_MILLISECS = "com.bravenix.pop.rezare.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Creates an intent which represents an action to load an existing playlist file.
     * @param context
     * @param filename
     *            The name of the file to load.
     * @return An intent that represents an action to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audio569167_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        
        // Zero turns the age check off, so playlists created by this intent are accepted at any
        // age. The one-day default in onHandleIntent applies only when the extra is absent.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist file.
     * @param filename
     *            The path and name of the playlist file, combined to a {@link String}.
     * @param maxAgeMilliseconds
     *            The maximum age of the playlist; zero or less to accept any age.
     * @return The loaded playlist, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist retVal = null;
        
        loader = new Playlist.LoadTask();
        
        if (loader != null) {
            try {
                // The time is taken before loading. The age is this value minus the creation time
                // the loader reads. For example, 1,000,000 − 900,000 = 100,000 ms, which is well
                // under a one-day limit, so the playlist counts as FRESH.
                long creationTimeMilliseconds = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                // A cancelled load returns null without setting a status; the caller reports it as
                // CANCELLED_LOADING. A failed load is reported as ERROR_LOADING.
                if (!loader.isCancelled() && loader.state != Playlist.LoadTask.State.FAILED) {
                    long ageMilliseconds = creationTimeMilliseconds - loader.creationTime;
                    
                    // If the playlist is too old, ignore it
                    if (maxAgeMilliseconds > 0L && (ageMilliseconds < 0L || ageMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        retVal = new Playlist(loader, this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Bind current instance of Playlist to an AudioService
                        AudioService.bindPlaylist(retVal);
                    }
                } else if (loader.state == Playlist.LoadTask.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return retVal;
    }

    /**
     * Gets the currently loaded {@link Playlist} object.
     * @return Playlist
     *            The currently loaded playlist or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Reads the last stored status of the PlaylistManager service from the
     * shared preferences and returns it. <br />
     * <br />
     * If no previous status is available, the default is {@link PlaylistStatus#UNKNOWN}.
     * @param context Context        
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The stored status persists across service instances and process restarts. If a run ends
        // mid-task, the last written value, such as LOADING, remains.
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        
        // The file name and the "STATUS" key must match those used in putStatus. Enum.valueOf
        // throws IllegalArgumentException if the stored name is not a PlaylistStatus constant, for
        // example after a constant has been renamed.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.bravenix.pop.rezare.Audio569167.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            retVal = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return retVal;
    }
    
    /**
     * Determines if the status of the service is {@link PlaylistStatus#EXPANDING}.
     * @param context Context
     * @return expanding
     *            Whether the service is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean retVal = false;
        
        retVal = readStatus(context) == PlaylistStatus.EXPANDING;
        
        return retVal;
    }    
    
    /**
     * Determines if the status of the service is {@link PlaylistStatus#LOADING}
     * or {@link PlaylistStatus#EXPANDING}.
     * @param context Context
     * @return loading
     *            Whether the service is loading.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean retVal = false;
        
        PlaylistStatus state = readStatus(context);
        
        // EXPANDING counts as both loading and saving, since an expand request may end with a
        // save.
        retVal = state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
        
        return retVal;
    }
    
    /**
     * Determines if the status of the service is {@link PlaylistStatus#SAVING}
     * or {@link PlaylistStatus#EXPANDING}.
     * @param context Context  
     * @return saving
     *            Whether the service is saving.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean retVal = false;
        
        PlaylistStatus state = readStatus(context);
        
        retVal = state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
        
        return retVal;
    }
    
    /**
     * Gets the common prefix of the PlaylistManager's string constants.
     * @return keyPrefix
     *            The key base.
     */
    public static String getKeyPrefix() {
        String keyPrefix = "com.bravenix.pop.rezare.Audio569167.PlaylistManager.";
        
        return keyPrefix;
    }

    /**
     * Sets the currently loaded playlist.
     * @param playlist The currently loaded playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the given Playlist object to disk under the given filename.
     * @param playlist
     *            The {@link Playlist} object to persist on disk.
     * @param filename
     *            The name of the file to persist the {@link Playlist} object to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Check passed arguments
        if (playlist == null || filename == null || "".equals(filename)) {
            // The status is set before broadcastError so the ERROR broadcast carries ERROR_SAVING.
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(filename, null);
            
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        
        // The loader field is reused for the save task. onDestroy and a CANCEL request act on
        // whatever task it holds at that moment.
        loader = new Playlist.LoadTask(playlist);
        
        if (loader == null) {
            return;
        }
        
        try {
            loader.save(this, filename);
            
            setStatus(PlaylistStatus.SAVED);
            
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status of the PlaylistManager service and stores it
     * in the shared preferences.
     * @param status The current status of the PlaylistManager service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        putStatus("STATUS", status);
    }

    /**
     * Writes a status value under the given key to the SharedPreferences.
     * @param key
     * @param value
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = null;
        SharedPreferences.Editor editor = null;
        
        sharedPreferences = getSharedPreferences("com.bravenix.pop.rezare.Audio569167.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously. The status is therefore stored before the
                // broadcast that follows, and receivers calling readStatus see it.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an event announcing that saving the playlist has completed.
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent save = new Intent();
        save.setAction(PLAYLIST_SAVED);
        save.addCategory(Intent.CATEGORY_DEFAULT);
        
        save.putExtra(FILENAME, filename);
        
        broadcastManager.sendBroadcast(save);
    }

    /**
     * Broadcasts an error event carrying the current status, if the
     * PlaylistManager service has been unable to fulfill a {@link #LOAD}, 
     * {@link #EXPAND}, or {@link #SAVE} request.
     * @param filename
     *            The name of the file that could not be loaded or saved, or null.
     * @param playlistId
     *            The ID of the playlist concerned, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is read when the broadcast is sent, so setStatus must be called before
        // broadcastError.
        error.putExtra(STATUS, status.name());
        
        if (filename != null) {
            error.putExtra(FILENAME, filename);
        }
        
        if (playlistId != null) {
            error.putExtra(PLAYLIST_ID, playlistId);
        }            
        
        broadcastManager.sendBroadcast(error);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(FILENAME);
                
                // One day applies only when the intent carries no MAX_AGE_MILLISECS extra.
                long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(filename, null);
                    
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                
                // Report cancellation if the service or one of its tasks has been cancelled
                if (cancelled || !(loader == null || !loader.isCancelled()) || !(expander == null || !expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    
                    broadcastError(filename, null);
                    
                    return;
                } else if (playlist == null) {
                    // Inform the governing AudioService component(s) that the loader task has failed
                    Intent retry = new Intent();
                    retry.setAction(PLAYLIST_NOT_LOADED);
                    retry.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // The status name tells receivers why loading failed, for example NOT_FOUND,
                    // STALE or ERROR_LOADING.
                    retry.putExtra(STATUS, status.name());
                    retry.putExtra(FILENAME, filename);
                    
                    broadcastManager.sendBroadcast(retry);
                    
                    return;
                } else if (playlist != null) {
                    Intent load = new Intent();
                    load.setAction(PLAYLIST_LOADED);
                    load.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // This is set before the broadcast, so receivers calling getCurrentPlaylist
                    // see the new playlist. The field is static and so outlives this service
                    // instance.
                    currentPlaylist = playlist;
            
                    load.putExtra(FILENAME, filename);
                    load.putExtra(PLAYLIST_ID, playlist.id);
    
                    broadcastManager.sendBroadcast(load);
                } 
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                
                if (playlist != null) {
                    playlistId = playlist.id;
                    
                    // Handle expander task
                    int filesResId = (intent != null ? intent.getIntExtra(FILES_RES_ID, 0): 0);
                    int titlesResId = (intent != null ? intent.getIntExtra(TITLES_RES_ID, 0): 0);
                    int descriptionsResId = (intent != null ? intent.getIntExtra(DESCRIPTIONS_RES_ID, 0): 0);
                    int trackTypesResId = (intent != null ? intent.getIntExtra(TRACK_TYPES_RES_ID, 0): 0);
                    String filename = intent != null ? intent.getStringExtra(FILENAME) : "";
                    // A save is attempted only when SAVE_AFTER_EXPANDING is true and the file name
                    // is not empty. A missing FILENAME gives null, which passes this test and is
                    // then rejected in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ? (intent != null ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) : false) : false;
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, playlist.id);
                        
                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        
                        if (resources != null) {
                            expander = new Playlist.ExpandTask(playlist.id, playlist.name);
                            
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                
                                // The expander starts from the current playlist's track arrays,
                                // and the new tracks are added to them.
                                expander.files = playlist.files;
                                expander.descriptions = playlist.descriptions;
                                expander.titles = playlist.titles;
                                expander.trackTypes = playlist.trackTypes;
                                
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    
                    // Cancellation is checked after addTracks. An expansion cancelled midway is
                    // discarded even though a playlist was built, and currentPlaylist keeps the
                    // previous one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, playlistId);
                        
                        return;
                    } else if (playlist != null) {
                        // The AudioService notification below runs before currentPlaylist is
                        // replaced, so getCurrentPlaylist() there still returns the playlist from
                        // before expansion.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Notify the AudioService about the playlist that has been expanded
                        AudioService.notifyPlaylistExpanded(getCurrentPlaylist());
                        
                        if (playlist != null) {
                            Intent expand = new Intent();
                            expand.setAction(PLAYLIST_EXPANDED);
                            expand.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            currentPlaylist = playlist;
                            
                            expand.putExtra(PLAYLIST_ID, playlist.id);
                            
                            broadcastManager.sendBroadcast(expand); 
                        }
                        
                        // Handle save task
                        if (saveAfterExpanding) {
                            // The save runs after PLAYLIST_EXPANDED has been sent. The status then
                            // moves from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING, each
                            // with its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        
                        broadcastError(null, playlistId);
                        
                        return;
                    }
                } else {
                    // With no playlist loaded there is nothing to expand. The error therefore
                    // carries neither a file name nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                    
                    return;
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra(FILENAME);
                        
                // If no playlist has been loaded yet, savePlaylist reports ERROR_SAVING and
                // PLAYLIST_SAVED is not sent.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, while onHandleIntent runs on the worker thread.
        // CANCEL therefore takes effect at once, even while a request is being handled, and the
        // shared fields are volatile for this reason.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // Nothing in this class resets this flag. It stays set for the rest of this service
            // instance.
            cancelled = true;
            
            // Stop a running loader task
            if (loader != null) {
                loader.state = Playlist.LoadTask.State.CANCELLED;
            }
            
            // Stop a running expander task
            if (expander != null) {
                expander.cancel();
            }
            
            // Once the service is destroyed, requests still waiting in the queue are not handled.
            stopSelf();
        }
        
        // The CANCEL intent is still queued by the superclass. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
