/*
 * Runs playback as a started service driven by action intents handled in onStartCommand, while
 * bound clients read its state through the accessors. A PLAY that names a playlist the service
 * does not hold stores the wanted id and index and fires the load intent. bindPlaylist later
 * finishes that play on the main thread. Each play builds a fresh MediaPlayer, prepares it
 * asynchronously and starts it when prepared, and completion either advances the playlist or
 * stops. Every state change is mirrored into the playlist and broadcast locally.
 */
package com.bravenix.pop.rezare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, moves on at each track's end by the
 * playlist's repeat and shuffle modes, and broadcasts its state to the screen.
 */
public class AudioService extends Service {

    /**
     * Only Playing and Paused have a prepared player; Preparing lasts from setting the source
     * until the prepared callback.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.bravenix.pop.rezare.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.bravenix.pop.rezare.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.bravenix.pop.rezare.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.bravenix.pop.rezare.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.bravenix.pop.rezare.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.bravenix.pop.rezare.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.bravenix.pop.rezare.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.bravenix.pop.rezare.extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, which the playlist manager reaches from its worker thread. */
    private static volatile AudioService instance;
    /**
     * Tied to the main looper, so the static hooks touch the service's fields on the thread that
     * runs its callbacks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where a newly started track begins, in milliseconds. */
    int startPosition;
    private boolean resumePlayback = true;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True for URL and live tracks, that is, for every source other than an asset or a local file.
     */
    private boolean streaming;
    /**
     * The playlist id that a PLAY is waiting on, or null when nothing waits; the index goes with
     * it, and -1 lets play fall back to the start index.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points here, so an older instance's teardown cannot clear a
        // newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A load is needed only when an id is given that differs from the held playlist's;
            // with no id, the current playlist is played.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Load that playlist first; bindPlaylist then plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled intent will never load, so the wait is dropped; the stored
                        // index stays but goes unused.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Playback changes only when the playlist reports a move; otherwise the current track
            // goes on.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: a service the system kills is not recreated until a new intent arrives.
        return START_NOT_STICKY;
    }

    /** Hands a playlist loaded by the playlist manager to a PLAY that waits for it. */
    static void bindPlaylist(final Playlist loaded) {
        // Posted because the caller runs on another thread. A missing service, a null playlist or
        // an id other than the pending one makes the post do nothing.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // The stored index is used as given; play falls back on its own when the index
                    // is out of range.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * The playlist has been expanded into a new one: a stopped service lets go of the old copy, so
     * that its next client hands it the new one.
     */
    static void notifyPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a stopped service drops its copy; while a track plays or is paused, the old
                // playlist is kept.
                if (service != null && service.isStopped() && expanded != null
                        && expanded.isSamePlaylist(service.playlist)) {
                    service.playlist = null;
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With resume on, a PLAY of the paused current track goes on where it was. It is on unless
     * cleared, and a clearing holds for the next play only.
     */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        // Only a prepared player is asked; -1 means unknown while the track prepares or after it
        // stops.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // The new position is reported by the POSITION_CHANGED broadcast from the
            // seek-complete listener.
            player.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The title of the track it holds, or its URL where it has none; "" without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.url;
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, with 5 tracks and index -1 or 7, play starts at startIndex when that is
            // in range, otherwise at track 0.
            index = playlist.isValidIndex(playlist.startIndex) ? playlist.startIndex : 0;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        boolean resume = resumePlayback;
        resumePlayback = true;
        // Resuming needs the flag, a paused player and the same track by isSameItem; the player
        // then goes on from its position, with no rebuild and no track-change broadcast.
        if (resume && state == State.Paused && AudioItem.isSameItem(item, currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // Every other case tears down the old player and starts over, even for the same track when
        // it is stopped or playing.
        releasePlayer();
        currentItem = item;
        streaming = !item.isAsset() && item.type != AudioItem.Type.FILE;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // startPosition applies to every track prepared while it is above 0, and the seek
                // happens before start.
                if (startPosition > 0) {
                    mediaPlayer.seekTo(startPosition);
                }
                mediaPlayer.start();
                setState(State.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The advance is passed as TRACK_END, not MANUAL, so the playlist can tell a
                // track's end from a button press; when it reports no move, playback stops.
                if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_END)) {
                    play(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                Intent intent = newBroadcast("com.bravenix.pop.rezare.broadcast.POSITION_CHANGED");
                intent.putExtra("com.bravenix.pop.rezare.extra.SEEK_POSITION", mediaPlayer.getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener, which would advance to the next track.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // Asset names are relative to the playlist's folder when it has one: folder
                // "music" and url "a.mp3" open "music/a.mp3".
                String path = (playlist.folder != null && playlist.folder.length() > 0)
                        ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                descriptor.close();
            } else {
                player.setDataSource(item.url);
            }
            // The state and the track and text broadcasts go out before prepareAsync, so listeners
            // see Preparing for the new track before they see Playing.
            setState(State.Preparing);
            broadcastManager.sendBroadcast(newBroadcast("com.bravenix.pop.rezare.broadcast.TRACK_CHANGED"));
            Intent text = newBroadcast("com.bravenix.pop.rezare.broadcast.NOW_PLAYING_TEXT_CHANGED");
            text.putExtra("com.bravenix.pop.rezare.extra.NOW_PLAYING_TEXT", getNowPlayingText());
            broadcastManager.sendBroadcast(text);
            showNotification();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        // In Preparing the call is ignored, so the track still starts once it is prepared.
        if (isPlaying()) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // Passing true also removes the notification.
        stopForeground(true);
    }

    private void fail() {
        String title = getNowPlayingText();
        stop();
        Intent intent = newBroadcast("com.bravenix.pop.rezare.broadcast.ERROR");
        intent.putExtra("com.bravenix.pop.rezare.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // The playlist carries the last player state, so anything holding the same playlist object
        // can read it.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("com.bravenix.pop.rezare.broadcast.STATE_CHANGED");
        intent.putExtra("com.bravenix.pop.rezare.extra.STATE", newState.name());
        intent.putExtra("com.bravenix.pop.rezare.extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every category on an intent must appear in a receiver's filter, so receivers must list
        // the default category to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Keeps the service in the foreground with the track; a tap opens the playlist's screen. */
    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API level O; creating one that already exists is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // When the playlist names no activity class, a tap opens the app's launcher screen.
        Intent open = (playlist.activityClassName != null)
                ? new Intent().setClassName(this, playlist.activityClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The extra lets the opened screen tell that it was reached from the notification.
        open.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.name)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
        // Each call replaces the earlier notification that has the same id.
        startForeground(R.id.audio_playback_notification, notification);
    }
}
